package cz.obrirel.anuc;

import cz.obrirel.anuc.exceptions.AnucDataException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * One query parameter. The value may be any object; its toString() is what gets sent.
 */
public class AnucPair {

    public final String key;

    public final Object value;

    public AnucPair(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    /**
     * This function builds URL query out of the pairs.
     *
     * @param pairs AnucPair list which goes to function. This should be built by ArrayBuilder helper class.
     * @return Query String build out of pairs
     * @throws AnucDataException Not UTF-8 exception, should not happen
     */
    public static String buildQuery(AnucPair[] pairs) throws AnucDataException {
        // Only values are URL-encoded as UTF-8, and keys are appended as given. Example: ("q", "a
        // b") and ("n", 1) give "q=a+b&n=1". An empty array gives "". A null value throws
        // NullPointerException.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < pairs.length; i++) {
            AnucPair pair = pairs[i];
            try {
                builder.append(pair.key);
                builder.append("=");
                builder.append(URLEncoder.encode(pair.value.toString(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // Every JVM must support UTF-8, so this branch is not expected to run.
                throw new AnucDataException("Unsupported encoding exception! Param: " + pair.toString(), e);
            }
            if (i < pairs.length - 1) {
                builder.append("&");
            }
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        return super.toString() + "\n(" + key + "=" + value + ")";
    }

    public static class ArrayBuilder {

        private ArrayList<AnucPair> mAnucPairs;

        public ArrayBuilder() {
            mAnucPairs = new ArrayList<AnucPair>();
        }

        /**
         * Adds parameter to request
         * @param key Key of parameter
         * @param value Value of parameter
         * @return ArrayBuilder for adding more parameters
         */
        public ArrayBuilder add(String key, Object value) {
            mAnucPairs.add(new AnucPair(key, value));
            return this;
        }

        /**
         * Builds AnucPair array
         * @return AnucPair array
         */
        public AnucPair[] buildArray() {
            // Presized so toArray fills this array instead of allocating another.
            AnucPair[] array = new AnucPair[mAnucPairs.size()];
            return mAnucPairs.toArray(array);
        }
    }
}

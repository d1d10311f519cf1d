/*
 * Reads a whole InputStream in 1024-byte chunks into memory, closes it, and decodes the bytes with
 * the platform default charset. A null stream gives an empty string.
 */
package cz.telsavan.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StringUtils {

    public static String stringFromInputStream(InputStream inputStream) {
        if (inputStream == null) {
            return "";
        }

        // bytes are decoded at once so multi-byte characters split between reads stay intact
        final ByteArrayOutputStream builder = new ByteArrayOutputStream();
        final byte[] buffer = new byte[1024];

        try {
            while (true) {
                final int bytesRead = inputStream.read(buffer);
                if (-1 == bytesRead) {
                    break;
                }

                builder.write(buffer, 0, bytesRead);
            }

            inputStream.close();
        } catch (IOException e) {
        }

        // If a read fails, the bytes that arrived before the failure are still decoded and
        // returned.
        return new String(builder.toByteArray());
    }
}

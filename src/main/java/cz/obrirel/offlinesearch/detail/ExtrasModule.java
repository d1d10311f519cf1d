/*
 * Turns a native extras module into plain Java data. Each extra becomes one map holding its name
 * and, when present, a table of string rows, all read by index through native calls on the shared
 * handle.
 */
package cz.obrirel.offlinesearch.detail;

import java.util.HashMap;

public class ExtrasModule extends PoiDetailModule {

    public ExtrasModule(long nativeHandle) {
        super(nativeHandle);
    }

    /**
     * @return data format:
     *         <pre>
     *         [
     *            {key: 'name', value: 'Vchody do Obchodního centra', key: 'table',
     *             value: [ undefined, [<b>Východ</b>, <b>Cíl</b>], [řvrd, obchodní centrim řvrd, obchod, obchodní centrim řvrd] ]}
     *         ]
     *         </pre>
     */
    private Object getExtras() {
        // Stays null when the native count is zero, so callers get null rather than an empty
        // array.
        Object[] result = null;
        int extrasCount = nativeGetExtrasCount(mNativeHandle);

        if (extrasCount != 0) {
            result = new Object[extrasCount];
            for (int e = 0; e < extrasCount; e++) {
                HashMap<String, Object> extra = new HashMap<>();
                extra.put(KEY_EXTRAS_NAME, nativeGetExtraName(mNativeHandle, e));
                int rowCount = nativeGetExtraRowsCount(mNativeHandle, e);
                // With zero rows the "table" key is left out, so such a map holds only "name".
                if (rowCount != 0) {
                    // Rows keep their native index, so row r always lands in rows[r].
                    Object[] rows = new Object[rowCount];
                    for (int r = 0; r < rowCount; r++) {
                        String[] cells = nativeGetExtraTableRow(mNativeHandle, e, r);
                        // An empty row leaves its slot null: rows of lengths 0 and 3 give [null,
                        // cells], which matches the undefined first entry in the format above.
                        if (cells.length != 0) {
                            rows[r] = cells;
                        }
                    }
                    extra.put(KEY_EXTRAS_TABLE, rows);
                }
                result[e] = extra;
            }
        }

        return result;
    }

    @Override
    public Object getData() {
        return getExtras();
    }

    @Override
    public String getKey() {
        return KEY_EXTRA;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    // -------------------------------------------------------------------------------

    private static final String KEY_EXTRA = "extra";
    private static final String KEY_EXTRAS_NAME = "name";
    private static final String KEY_EXTRAS_TABLE = "table";

    private native int nativeGetExtrasCount(long handle);
    private native String nativeGetExtraName(long handle, int index);
    private native int nativeGetExtraRowsCount(long handle, int index);
    private native String[] nativeGetExtraTableRow(long handle, int index, int tableRowIndex);
}

/*
 * Two offline modes, each paired with a string id that getById maps back to its constant.
 */
package cz.dalretra.pubtran.domain;

public enum OfflineMode {

    AUTOMATIC("automatic"),

    ALWAYS("always");

    private final String id;

    OfflineMode(String id) {
        this.id = id;
    }

    /**
     * Linear scan over the constants; an unknown or null id throws RuntimeException rather than
     * returning null.
     */
    public static OfflineMode getById(String id) {
        for (OfflineMode mode: values()) {
            if (mode.id.equals(id)) {
                return mode;
            }
        }
        throw new RuntimeException();
    }

    public String getId() {
        return id;
    }
}

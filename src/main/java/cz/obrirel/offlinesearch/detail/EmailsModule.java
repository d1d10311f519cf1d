/*
 * Exposes the email addresses of a native POI detail module as a string array read through the
 * shared handle, and reports them under the "emails" key; the base class frees the handle.
 */
package cz.obrirel.offlinesearch.detail;

public class EmailsModule extends PoiDetailModule {

    public EmailsModule(long nativeHandle) {
        super(nativeHandle);
    }

    public String[] getEmails() {
        return nativeGetEmails(mNativeHandle);
    }

    @Override
    public Object getData() {
        return getEmails();
    }

    @Override
    public String getKey() {
        return KEY_EMAILS;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    // -------------------------------------------------------------------------------

    private static final String KEY_EMAILS = "emails";

    private native String[] nativeGetEmails(long handle);
}

/*
 * Public handle for one started request, carrying its URL, method and tag. The cancel and
 * isCancelled methods forward to the task that registered itself through setTask when it was
 * constructed.
 */
package cz.obrirel.anuc;

public class CallRequest {

    private AnucHandledAsyncTask mTask;

    public final String url;

    public final String method;

    public final Object tag;

    CallRequest(String url, String method, Object tag) {
        this.url = url;
        this.method = method;
        this.tag = tag;
    }

    public void cancel() {
        mTask.abort();
    }

    public boolean isCancelled() {
        return mTask.isCancelled();
    }

    void setTask(AnucHandledAsyncTask mTask) {
        this.mTask = mTask;
    }

    @Override
    public String toString() {
        return super.toString() + "\n(" + method.toString() + " - " + url + ")";
    }
}

/*
 * Holds one result: a thread blocks in get() until another thread calls setResult, which stores
 * the value and wakes all waiters. Only setResult and the untimed get work; the other Future
 * methods throw UnsupportedOperationException.
 */
package app.util;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class BlockingFuture implements Future {

    private Object result;

    public synchronized void setResult(Object o) {
        result = o;
        notifyAll();
    }

    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized boolean isCancelled() {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized boolean isDone() {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized Object get() throws InterruptedException {
        // A null result counts as not yet set, so setResult(null) leaves waiters blocked.
        // Re-checking in a loop also covers spurious wakeups.
        while (result == null) {
            try {
                wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
                throw e;
            }
        }
        return result;
    }

    @Override
    public Object get(long l, TimeUnit timeUnit) {
        throw new UnsupportedOperationException();
    }
}

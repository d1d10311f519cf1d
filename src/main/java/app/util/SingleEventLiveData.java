/*
 * LiveData that passes each setValue value on at most once: setValue raises a pending flag, and
 * each observer is wrapped so that the first wrapper to run clears the flag and forwards the
 * value. Other observers, and redelivery of the same value to a new or reactivated observer, find
 * the flag cleared and receive nothing.
 */
package app.util;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

public class SingleEventLiveData extends MutableLiveData {

    private final AtomicBoolean pending = new AtomicBoolean(false);

    // Only the first delivery after setValue() reaches an observer.
    private void dispatch(final Observer observer, Object value) {

        if (pending.compareAndSet(true, false)) {
            observer.onChanged(value);
        }
    }

    @Override
    public void observe(LifecycleOwner owner, final Observer observer) {
        super.observe(owner, value -> {
            dispatch(observer, value);
        });
    }

    @Override
    public void setValue(Object value) {
        pending.set(true);
        super.setValue(value);
    }
}

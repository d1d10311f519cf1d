/*
 * A LiveData that delivers each set value only once. setValue raises a pending flag, and each
 * observer's wrapper clears it atomically before passing the value on. So only the first wrapper
 * to run after a set receives the value, and observers that start later do not get an already
 * delivered value.
 */
package cz.dalretra.pubtran.utils;

import androidx.annotation.MainThread;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

public class LiveEvent<T> extends MutableLiveData<T> {
    private final AtomicBoolean pending = new AtomicBoolean(false) ;

    @Override
    public void observe(LifecycleOwner owner, final Observer<? super T> observer) {
        super.observe(owner, t -> {
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(t);
            }
        });
    }

    @MainThread
    @Override
    public void setValue(T t) {
        // The flag is raised before super.setValue, which dispatches synchronously on the main
        // thread, so the wrappers see it.
        pending.set(true);
        super.setValue(t);
    }

}

/*
 * LiveData that hands each set value to an observer once, so an observer that subscribes again
 * does not receive an old event a second time.
 */
package com.syterex.assistant.model;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.MutableLiveData;

import java.util.concurrent.atomic.AtomicBoolean;

public class SingleLiveEvent<T> extends MutableLiveData<T> {

    private static final String TAG = "SingleLiveEvent";

    /**
     * setValue raises this flag, and the first observer wrapper to see it clears it.
     */
    private final AtomicBoolean mPending = new AtomicBoolean(false);

    // Delivers each value to the observer only once
    @Override
    public void observe(LifecycleOwner owner, final Observer<? super T> observer) {
        super.observe(owner, new Observer<T>() {
            @Override
            public void onChanged(T t) {
                // compareAndSet lets exactly one wrapper take the pending flag, so with two
                // observers only the first one notified receives the value.
                if (mPending.compareAndSet(true, false)) {
                    observer.onChanged(t);
                }
            }
        });
    }

    @Override
    public void setValue(T t) {
        mPending.set(true);
        super.setValue(t);
    }

    /**
     * Fires an event with no payload; observers receive null.
     */
    public void call() {
        setValue(null);
    }
}

/*
 * A Handler on the main looper that holds its target only weakly. Messages that arrive after the
 * target is collected are dropped. The target must implement MessageListener, otherwise a
 * ClassCastException is thrown.
 */
package ru.ralvivio.tourmap;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

class WeakHandler<T> extends Handler {
    private final WeakReference<T> targetRef;

    public WeakHandler(T target) {
        super(Looper.getMainLooper());
        this.targetRef = new WeakReference<T>(target);
    }

    @Override
    public void handleMessage(Message msg) {
        T target = targetRef.get();
        if (target != null)
            ((MessageListener) target).onMessage(msg);
    }
}

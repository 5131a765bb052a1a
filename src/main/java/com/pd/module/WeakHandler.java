/*
 * Handler base that holds its owner only weakly, so getOwner returns null once the owner has been
 * collected, and subclasses must check for that.
 */
package com.pd.module;

import android.os.Handler;

import java.lang.ref.WeakReference;

public abstract class WeakHandler<T> extends Handler {
    private WeakReference<T> mOwner;

    public WeakHandler(T owner) {
        mOwner = new WeakReference<T>(owner);
    }

    public T getOwner() {
        return mOwner.get();
    }
}

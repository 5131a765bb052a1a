/*
 * Handler base holding its owner weakly, so getOwner returns null once the owner is garbage
 * collected; subclasses must check for that.
 */
package com.briralin.camera.common.module;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

public abstract class WeakReferenceHandler<T> extends Handler {
    private WeakReference<T> owner;

    public WeakReferenceHandler(T owner , Looper looper) {
        super(looper);
        this.owner = new WeakReference<>(owner);
    }

    public T getOwner() {
        return owner.get();
    }
}

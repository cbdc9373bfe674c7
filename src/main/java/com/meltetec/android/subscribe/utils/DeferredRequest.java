/*
 * Reports a view's width and height to a listener once the view is measured, either right away
 * from the constructor or from the first pre-draw pass in which both sizes are above zero. The
 * view and listener are held through weak references, so a pending request keeps neither alive and
 * reports nothing once either has been collected. cancel unregisters a request that has not yet
 * fired.
 */
package com.meltetec.android.subscribe.utils;

import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class DeferredRequest implements ViewTreeObserver.OnPreDrawListener {
    private final WeakReference<View> mTarget;
    private final WeakReference<ContainerMeasuredListener> mCallback;

    public DeferredRequest(View target, ContainerMeasuredListener callback) {
        this(target, callback, false);
    }

    public DeferredRequest(View target, ContainerMeasuredListener callback, boolean waitForListScroll) {
        if (target == null) {
            mTarget = null;
            mCallback = null;
        } else {
            // Report right away if the view is already measured, unless asked to wait
            if (!waitForListScroll && (target.getWidth() > 0 || target.getHeight() > 0)) {
                callback.onContainerMeasured(target.getWidth(), target.getHeight());
                mTarget = null;
                mCallback = null;
            } else {
                // With waitForListScroll true the request always registers, so even an already
                // measured view is reported on a later pre-draw pass.
                mTarget = new WeakReference<View>(target);
                mCallback = new WeakReference<ContainerMeasuredListener>(callback);
                target.getViewTreeObserver().addOnPreDrawListener(this);
            }
        }
    }

    @Override
    public boolean onPreDraw() {
        View target = mTarget.get();
        ContainerMeasuredListener callback = mCallback.get();
        if (target != null) {
            ViewTreeObserver vto = target.getViewTreeObserver();
            if (vto.isAlive()) {
                int width = target.getWidth();
                int height = target.getHeight();
                if (width > 0 && height > 0) {
                    // The listener is removed before the callback runs, so each request reports at
                    // most once.
                    vto.removeOnPreDrawListener(this);

                    if (callback != null) {
                        callback.onContainerMeasured(width, height);
                    }
                }
            }
        }
        // Returning true lets the current frame draw; the request never holds back drawing.
        return true;
    }

    public void cancel() {
        if (mTarget != null) {
            View target = mTarget.get();
            if (null != target) {
                ViewTreeObserver viewTreeObserver = target.getViewTreeObserver();
                if (viewTreeObserver.isAlive()) {
                    viewTreeObserver.removeOnPreDrawListener(this);
                }
            }
        }
    }

    public interface ContainerMeasuredListener {
        void onContainerMeasured(int width, int height);
    }
}

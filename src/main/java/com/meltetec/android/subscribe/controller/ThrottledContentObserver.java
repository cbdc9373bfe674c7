package com.meltetec.android.subscribe.controller;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

/**
 * Merges a burst of changes into one callback, fired on the main thread once no change has come
 * for THROTTLE_DELAY ms. A refresh that deletes and then inserts rows thus fires once.
 */
public class ThrottledContentObserver extends ContentObserver {
    private static final long THROTTLE_DELAY = 1000;

    private final Handler mHandler;
    private final Callbacks mCallback;

    private final Runnable mFireRunnable = new Runnable() {
        @Override
        public void run() {
            mCallback.onThrottledContentObserverFired();
        }
    };

    public ThrottledContentObserver(Callbacks callback) {
        this(new Handler(Looper.getMainLooper()), callback);
    }

    private ThrottledContentObserver(Handler handler, Callbacks callback) {
        super(handler);
        mHandler = handler;
        mCallback = callback;
    }

    @Override
    public void onChange(boolean selfChange) {
        mHandler.removeCallbacks(mFireRunnable);
        mHandler.postDelayed(mFireRunnable, THROTTLE_DELAY);
    }

    public interface Callbacks {
        void onThrottledContentObserverFired();
    }
}

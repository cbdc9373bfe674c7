/*
 * Passes each update on to every registered background listener in the order they were added. A
 * random int, the state, serves as both equals and hashCode; adding or removing with changeState
 * true draws a new one. A caller that saves hashCode can later compare it to tell whether the set
 * of listeners has been changed in the meantime.
 */
package com.meltetec.android.subscribe.designer;

import com.meltetec.android.subscribe.designer.popups.UpdateBundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CompositeBackgroundUpdateListener implements BackgroundSingleton.BackgroundUpdateListener {

    /**
     * One shared generator, seeded from the clock, supplies every state value.
     */
    private static final Random randGen = new Random(System.currentTimeMillis());

    private List<BackgroundSingleton.BackgroundUpdateListener> mListenerList;
    private int mState;

    public CompositeBackgroundUpdateListener() {
        mListenerList = new ArrayList<>();
        mState = randGen.nextInt();
    }

    /**
     * Equality depends only on the state value, so two composites holding different listeners
     * count as equal if their states match.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = true;

        if (!(obj instanceof CompositeBackgroundUpdateListener)) {
            result = false;
        } else {
            if (obj != this) {
                CompositeBackgroundUpdateListener listener = (CompositeBackgroundUpdateListener) obj;
                if (listener.getState() != this.getState()) {
                    result = false;
                }
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        return getState();
    }

    @Override
    public void update(UpdateBundle bundle) {

        // Listeners must not add or remove listeners from inside update, because changing the
        // ArrayList during this loop throws ConcurrentModificationException.
        for(BackgroundSingleton.BackgroundUpdateListener listener : mListenerList) {
            listener.update(bundle);
        }
    }

    public void addListener(BackgroundSingleton.BackgroundUpdateListener listener, boolean changeState) {
        // Duplicates are kept, so a listener added twice receives each update twice; remove takes
        // out only the first matching entry.
        mListenerList.add(listener);
        if (changeState) {
            mState = randGen.nextInt();
        }
    }

    public void removeListener(BackgroundSingleton.BackgroundUpdateListener listener, boolean changeState) {
        mListenerList.remove(listener);
        if (changeState) {
            mState = randGen.nextInt();
        }
    }

    public int getState() {
        return mState;
    }
}

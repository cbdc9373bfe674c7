package com.meltetec.android.subscribe.controller;

import android.view.animation.Interpolator;

import java.util.HashMap;

/**
 * Lookup table from x, rounded to two decimals, to y for a cubic Bezier running from (0,0) to
 * (1,1), with control points (x1,y1) and (x2,y2).
 */
public class CubicBezierInterpolator implements Interpolator {
    //smaller = more detailed
    private static final float RESOLUTION = .001f;

    private HashMap<Float,Float> mBezierHashMap;
    private float mLast = 0.0f;

    public CubicBezierInterpolator(float x1, float y1, float x2, float y2){
        // initialize bezierHashMap with RESOLUTION steps
        mBezierHashMap = new HashMap<>();

        initBezierInterpolator(x1, y1, x2, y2);
    }

    private void initBezierInterpolator(float x1, float y1, float x2, float y2) {
        // Many t steps round to the same x key; a later step overwrites an earlier one, so each
        // key keeps the y of its largest t.
        for(float t = 0.0f; t <= 1.0f; t = t + RESOLUTION){
            float x = 0.0f + 3*(1-t)*(1-t)*t*x1 + 3*(1-t)*t*t*x2 + t*t*t;
            float y = 0.0f + 3*(1-t)*(1-t)*t*y1 + 3*(1-t)*t*t*y2 + t*t*t;
            //double round
            x = Math.round(x*100d)/100.0f;
            mBezierHashMap.put(x, y);
        }
    }

    @Override
    public float getInterpolation(float input) {
        //return the interpolation value for the curve from the HashMap
        // if there is no value, default to the last closest value (should only happen at end of curve)

        //double round
        input = Math.round(input*100d)/100.0f;

        if(mBezierHashMap.get(input) != null){
            mLast = mBezierHashMap.get(input);
            return mLast;
        } else {
            // If no key matches, the previously returned value is returned. mLast starts at 0 and
            // persists per instance, across animations.
            return mLast;
        }
    }
}

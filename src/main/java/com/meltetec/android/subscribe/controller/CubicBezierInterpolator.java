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
        for(float i = 0.0f; i <= 1.0f; i = i + RESOLUTION){
            float tempX = 0.0f + 3*(1-i)*(1-i)*i*x1 + 3*(1-i)*i*i*x2 + i*i*i;
            float tempY = 0.0f + 3*(1-i)*(1-i)*i*y1 + 3*(1-i)*i*i*y2 + i*i*i;
            //double round
            tempX = (float)(Math.round(tempX*100d))/100.0f;
            mBezierHashMap.put(tempX, tempY);
        }
    }

    @Override
    public float getInterpolation(float input) {
        //return the interpolation value for the curve from the HashMap
        // if there is no value, default to the last closest value (should only happen at end of curve)

        //double round
        input = (float)(Math.round(input*100d))/100.0f;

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

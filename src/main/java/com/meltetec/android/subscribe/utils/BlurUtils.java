/*
 * Blurs bitmaps with the RenderScript intrinsic blur, mapping a blur level from 0 to 100 onto a
 * radius. setParams fits straight-line segments to the curve y = 0.055x² between the breakpoints
 * 0, 6, 20, 55 and 100, and stores each segment's slope and intercept in static fields. It must
 * run before either blur method, because until then every slope and intercept is 0 and every
 * radius clamps to 0.01. Higher levels blur a half, quarter or eighth size copy and divide the
 * segment value by a fixed constant for that tier. seekbarBlur writes into the precomputed bitmaps
 * of BackgroundSingleton's active collection, while blur creates new bitmaps.
 */
package com.meltetec.android.subscribe.utils;

import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.util.Log;

import com.meltetec.android.subscribe.designer.BackgroundSingleton;
import com.meltetec.android.subscribe.designer.BitmapCollection;

public class BlurUtils {
    private static final int BREAKPOINT_1 = 6;
    private static final int BREAKPOINT_2 = 20;
    private static final int BREAKPOINT_3 = 55;
    private static final double CURVE_COEFFICIENT = 0.055;
    private static double sSlope1;
    private static double sSlope2;
    private static double sSlope4;
    private static double sSlope8;
    private static double sIntercept1;
    private static double sIntercept2;
    private static double sIntercept4;
    private static double sIntercept8;
    /**
     * Set once by setParams, so later calls skip the recomputation.
     */
    private static boolean sAreParamsSet = false;

    public static void setParams() {
        if (!sAreParamsSet) {
            setParamsInternal();
            sAreParamsSet = true;
        }
    }

    /**
     * Position 0 returns the collection's unblurred full-size bitmap itself. Any other position
     * blurs the tier's source bitmap into the matching preallocated blurred bitmap, which is
     * overwritten and returned, so a later call changes what an earlier caller received.
     */
    public static Bitmap seekbarBlur(RenderScript rs, int blurSeekBarPosition) {
        BitmapCollection collection = BackgroundSingleton.getInstance().getActiveCollection();
        Bitmap blurredBitmap;

        if (blurSeekBarPosition == 0) {
            blurredBitmap = collection.getBackgroundResBitmap();
        } else {
            Bitmap sourceBitmap;
            float blurDegree;

            if (blurSeekBarPosition <= BREAKPOINT_1) {
                sourceBitmap = collection.getBackgroundResBitmap();
                blurredBitmap = collection.getBackgroundResBlurredBitmap();
                blurDegree = (float) (sSlope1 * blurSeekBarPosition + sIntercept1);
            } else if (blurSeekBarPosition <= BREAKPOINT_2) {
                sourceBitmap = collection.getHalfResBitmap();
                blurredBitmap = collection.getHalfResBlurredBitmap();
                // Position 10 gives (1.43 * 10 - 6.6) / 4.12, about 1.87.
                blurDegree = (float) ((sSlope2 * blurSeekBarPosition + sIntercept2) / 4.12);
            } else if (blurSeekBarPosition <= BREAKPOINT_3) {
                sourceBitmap = collection.getFourthResBitmap();
                blurredBitmap = collection.getFourthResBlurredBitmap();
                blurDegree = (float) ((sSlope4 * blurSeekBarPosition + sIntercept4) / 16);
            } else {
                sourceBitmap = collection.getEighthResBitmap();
                blurredBitmap = collection.getEighthResBlurredBitmap();
                blurDegree = (float) ((sSlope8 * blurSeekBarPosition + sIntercept8) / 40.96);
            }

            // ScriptIntrinsicBlur.setRadius accepts only radii above 0 and up to 25, so
            // out-of-range values are pulled just inside that range.
            if (blurDegree <= 0) {
                blurDegree = 0.01f;
            }
            if (blurDegree >= 25) {
                blurDegree = 24.9f;
            }

            Log.d("BlurUtils", Float.toString(blurDegree));

            Allocation inputAllocation = Allocation.createFromBitmap(rs, sourceBitmap);
            // The output allocation takes the input's type, so it has the source's size, and
            // copyTo needs blurredBitmap to have that same size.
            Allocation outputAllocation = Allocation.createTyped(rs, inputAllocation.getType());
            ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            scriptIntrinsicBlur.setRadius(blurDegree);
            scriptIntrinsicBlur.setInput(inputAllocation);
            scriptIntrinsicBlur.forEach(outputAllocation);
            outputAllocation.copyTo(blurredBitmap);
            // The allocations and script are destroyed on every call; the RenderScript context
            // stays owned by the caller.
            inputAllocation.destroy();
            outputAllocation.destroy();
            scriptIntrinsicBlur.destroy();
        }

        return blurredBitmap;
    }

    /**
     * Uses the same level-to-radius mapping as seekbarBlur, but the downscaled copy and the output
     * are new bitmaps, and level 0 returns sourceBitmap itself. Level 100 scales to an eighth and
     * uses (8.525 * 100 - 302.5) / 40.96, about 13.4.
     */
    public static Bitmap blur(Bitmap sourceBitmap, RenderScript rs, int newBlurPercent) {
        Bitmap croppedBitmap = sourceBitmap;

        if (newBlurPercent != 0) {
            float blurDegree;

            if (newBlurPercent <= BREAKPOINT_1) {
                blurDegree = (float) (sSlope1 * newBlurPercent + sIntercept1);
            } else if (newBlurPercent <= BREAKPOINT_2) {
                croppedBitmap = BitmapUtils.halveTheResolution(croppedBitmap);
                blurDegree = (float) ((sSlope2 * newBlurPercent + sIntercept2) / 4.12);
            } else if (newBlurPercent <= BREAKPOINT_3) {
                croppedBitmap = BitmapUtils.fourthTheResolution(croppedBitmap);
                blurDegree = (float) ((sSlope4 * newBlurPercent + sIntercept4) / 16);
            } else {
                croppedBitmap = BitmapUtils.eighthTheResolution(croppedBitmap);
                blurDegree = (float) ((sSlope8 * newBlurPercent + sIntercept8) / 40.96);
            }

            if (blurDegree <= 0) {
                blurDegree = 0.01f;
            }
            if (blurDegree >= 25) {
                blurDegree = 24.9f;
            }

            Bitmap blurredBitmap = BitmapUtils.createEmptyTemplate(croppedBitmap);
            Allocation inputAllocation = Allocation.createFromBitmap(rs, croppedBitmap);
            Allocation outputAllocation = Allocation.createTyped(rs, inputAllocation.getType());
            ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            scriptIntrinsicBlur.setRadius(blurDegree);
            scriptIntrinsicBlur.setInput(inputAllocation);
            scriptIntrinsicBlur.forEach(outputAllocation);
            outputAllocation.copyTo(blurredBitmap);
            inputAllocation.destroy();
            outputAllocation.destroy();
            scriptIntrinsicBlur.destroy();
            croppedBitmap = blurredBitmap;
        }

        return croppedBitmap;
    }

    @SuppressWarnings("unused")
    public static int getBreakpoint1() {
        return BREAKPOINT_1;
    }

    @SuppressWarnings("unused")
    public static int getBreakpoint2() {
        return BREAKPOINT_2;
    }

    @SuppressWarnings("unused")
    public static int getBreakpoint3() {
        return BREAKPOINT_3;
    }

    private static void setParamsInternal() {
        // bp0 is always 0
        double bp0 = 0;
        double bp1 = BREAKPOINT_1;
        double bp2 = BREAKPOINT_2;
        double bp3 = BREAKPOINT_3;
        double bp4 = 100;

        double x0 = bp0;
        double x1 = bp1;
        double x2 = bp2;
        double x3 = bp3;
        double x4 = bp4;

        double y0 = getY(x0);
        double y1 = getY(x1);
        double y2 = getY(x2);
        double y3 = getY(x3);

        sSlope1 = getSlope(x0, x1);

        sIntercept1 = getIntercept(sSlope1, x0, y0);

        sSlope2 = getSlope(x1, x2);

        sIntercept2 = getIntercept(sSlope2, x1, y1);

        sSlope4 = getSlope(x2, x3);

        sIntercept4 = getIntercept(sSlope4, x2, y2);

        sSlope8 = getSlope(x3, x4);

        sIntercept8 = getIntercept(sSlope8, x3, y3);
    }

    // y=ax^2
    private static double getY(double xValue) {
        return CURVE_COEFFICIENT * xValue * xValue;
    }

    private static double getSlope(double xVal1, double xVal2) {
        // Chord slope between two points on the curve, so the two x values must differ.
        double slope = (getY(xVal2) - getY(xVal1)) / (xVal2 - xVal1);
        return slope;
    }

    private static double getIntercept(double slope, double xValue, double yValue) {
        double intercept = yValue - (slope * xValue);
        return intercept;
    }
}

/*
 * Builds ObjectAnimator instances for fading and sliding a view without starting them, so callers
 * can start, chain or combine them. Each factory reads its duration in milliseconds from an
 * integer resource through the view's own context, so that context's resources must contain the
 * id. The fades animate the alpha property and the slides animate translation, and the slides also
 * set an interpolator from ViewUtils.
 */
package com.meltetec.android.subscribe.utils;

import android.animation.ObjectAnimator;
import android.view.View;

public class AnimateUtils {

    /**
     * Always starts from fully transparent, even if the view is already visible, so a half-visible
     * view jumps to 0 before rising to finalAlpha.
     */
    public static ObjectAnimator fadeIn(View v, float finalAlpha, int durationResId) {
        int duration = v.getContext().getResources().getInteger(durationResId);
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(v, "alpha", 0f, finalAlpha);
        objectAnimator.setDuration(duration);
        return objectAnimator;
    }

    public static ObjectAnimator fadeOut(View v, int durationResId) {
        int duration = v.getContext().getResources().getInteger(durationResId);
        // Reads the current alpha when the animator is built, so a view at 0.4 fades from 0.4 to
        // 0, and it still starts at 0.4 if alpha changes before start.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(v, "alpha", v.getAlpha(), 0f);
        objectAnimator.setDuration(duration);
        return objectAnimator;
    }

    public static ObjectAnimator fadeOutFromFull(View v, int durationResId) {
        int duration = v.getContext().getResources().getInteger(durationResId);
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(v, "alpha", 1f, 0f);
        objectAnimator.setDuration(duration);
        return objectAnimator;
    }

    public static ObjectAnimator translationY(View v, float start, float end,
                                              int durationResId) {
        int duration = v.getContext().getResources().getInteger(durationResId);
        // The property name resolves to the view's setTranslationY; start and end are pixel
        // offsets from the laid-out position.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(v, "TranslationY", start, end);
        objectAnimator.setDuration(duration);
        objectAnimator.setInterpolator(ViewUtils.createBezierInterpolator());
        return objectAnimator;
    }

    public static ObjectAnimator translationYReverseBezier(View v, float start, float end,
                                                           int durationResId) {
        int duration = v.getContext().getResources().getInteger(durationResId);
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(v, "TranslationY", start, end);
        objectAnimator.setDuration(duration);
        // Same as translationY except for the interpolator, which is the reverse curve from
        // ViewUtils.
        objectAnimator.setInterpolator(ViewUtils.createReverseBezierInterpolator());
        return objectAnimator;
    }

    public static ObjectAnimator translationX(View v, float start, float end,
                                              int durationResId) {
        int duration = v.getContext().getResources().getInteger(durationResId);
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(v, "TranslationX", start, end);
        objectAnimator.setDuration(duration);
        objectAnimator.setInterpolator(ViewUtils.createBezierInterpolator());
        return objectAnimator;
    }
}

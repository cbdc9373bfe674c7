/*
 * Draws a dashed border of small filled bars around this layout and, while marching is on, redraws
 * it about forty times a second with the dashes shifted slightly each frame so they seem to crawl.
 * The constructor builds the bar stamp from dimension resources. onSizeChanged fits the dash
 * spacing to the view's perimeter. onDraw then draws with that spacing, advances the shared phase
 * and schedules the next frame. setIsMarching starts or stops the loop and fades the paint in.
 */
package com.meltetec.android.subscribe.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.meltetec.chimpadeedoo.R;

public class AntLayout extends FrameLayout {

    /**
     * Pixels the dash pattern shifts per frame, which at 40 frames a second is 60 pixels a second.
     */
    private static final float PROGRESS = 1.5f;

    private final float ANT_LENGTH;
    private final float ANT_WIDTH;
    private final float ANT_GAP_LENGTH;
    private final int FADE_IN_DURATION;
    /**
     * Distance from the start of one ant to the next, used as the first dash advance and as the
     * wrap point for mPhase.
     */
    private final float ANT_TOTAL_LENGTH;

    private Paint mPaint;

    private boolean mIsMarching;
    private float mPhase;
    private long mLastDraw;

    private static final long FPS = 40;
    private static final long FPS_INTERVAL_MS = 1000 / FPS;

    private Path mMainPath;
    private Path mStampPath;
    private PathDashPathEffect mPathDashPathEffect;

    public AntLayout(Context context) {
        this(context, null);
    }

    public AntLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // FrameLayout skips onDraw by default, and without this the ants would never be drawn.
        setWillNotDraw(false);

        mMainPath = new Path();
        mPaint = createAntsPaint();

        Resources resources = getResources();
        ANT_LENGTH = resources.getDimension(R.dimen.ant_length);
        ANT_WIDTH = resources.getDimension(R.dimen.ant_width);
        ANT_GAP_LENGTH = resources.getDimension(R.dimen.ant_gap_length);
        FADE_IN_DURATION = resources.getInteger(R.integer.designer_background_fade_in_duration);

        ANT_TOTAL_LENGTH = ANT_LENGTH + ANT_GAP_LENGTH;

        // Paint style and effects
        mStampPath = new Path();
        mStampPath.lineTo(ANT_LENGTH, 0);
        mStampPath.lineTo(ANT_LENGTH, ANT_WIDTH);
        mStampPath.lineTo(0, ANT_WIDTH);
        mStampPath.close();

        // This spacing holds only until onSizeChanged swaps in one fitted to the real perimeter;
        // MORPH bends each bar around the corners of the path.
        mPathDashPathEffect = new PathDashPathEffect(mStampPath, ANT_TOTAL_LENGTH, 0,
                PathDashPathEffect.Style.MORPH);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        if (!mIsMarching) {
            canvas.drawColor(Color.TRANSPARENT);
        } else {
            // phases the dotted line path so it has a "marching ants" effect
            mPaint.setPathEffect(mPathDashPathEffect);

            int width = getWidth();
            int height = getHeight();

            mMainPath.reset();
            // Starting the outline mPhase pixels along the top edge moves where the first dash
            // falls, which makes the ants move between frames.
            mMainPath.moveTo(mPhase, 0f);
            mMainPath.lineTo(width, 0f);
            mMainPath.lineTo(width, height);
            mMainPath.lineTo(0f, height);
            mMainPath.lineTo(0f, 0f);
            mMainPath.close();

            canvas.drawPath(mMainPath, mPaint);

            // Wraps into the range [0, ANT_TOTAL_LENGTH); with a total length of 14, 13.5 + 1.5
            // gives 0.
            mPhase = (mPhase + PROGRESS) % ANT_TOTAL_LENGTH;

            if (mIsMarching) {
                long timeDelta = System.currentTimeMillis() - mLastDraw;
                // Time left until the next 25 ms slot: a frame drawn 10 ms after the previous one
                // posts the next redraw 15 ms later, and 25 ms or more redraws at once. The first
                // frame sees mLastDraw as 0, so it redraws at once.
                long timeDiff = FPS_INTERVAL_MS - timeDelta;

                if (timeDiff <= 0) {
                    invalidate();
                } else {
                    postDelayed(mInvalidateRunnable, timeDiff);
                }
            }

            mLastDraw = System.currentTimeMillis();
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        Path p = new Path();
        p.addRect(0f, 0f, w, h, Path.Direction.CW);
        final PathMeasure pathMeasure = new PathMeasure(p, true);
        float length = pathMeasure.getLength();
        float numAnts = length / ANT_TOTAL_LENGTH;
        float gap = length % ANT_TOTAL_LENGTH;
        // Adds the leftover length spread over the fractional ant count; a 100 by 50 view has
        // perimeter 300, which with a total length of 14 is 21.43 ants and 6 left over, so advance
        // is about 14.28.
        float advance = ANT_TOTAL_LENGTH + gap / numAnts;
        mPathDashPathEffect = new PathDashPathEffect(mStampPath, advance, 0,
                PathDashPathEffect.Style.MORPH);
    }

    public void setPaintAlpha(float value) {
        mPaint.setAlpha((int) (255 * value));
    }

    public void setIsMarching(boolean isMarching) {
        // True only on a switch from not marching to marching, so repeated calls with true do not
        // restart the fade.
        boolean shouldFadeIn = mIsMarching != isMarching && isMarching;
        if (shouldFadeIn) {
            mPaint.setAlpha(0);
            // The property name paintAlpha makes the animator call setPaintAlpha, which maps 0..1
            // onto alpha 0..255, so 0.5 gives 127.
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(this, "paintAlpha", 0, 1);
            alphaAnimator.setDuration(FADE_IN_DURATION);
            alphaAnimator.start();
        }
        mIsMarching = isMarching;
        invalidate();
    }

    private Runnable mInvalidateRunnable = new Runnable() {
        @Override
        public void run() {
            AntLayout.this.postInvalidate();
        }
    };

    private Paint createAntsPaint() {
        Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.chimp_white));
        paint.setStyle(Paint.Style.STROKE);
        return paint;
    }
}

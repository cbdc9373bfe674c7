/*
 * Plays a timed confirmation in which the container, a checkmark image and a subscribed text fade
 * and slide in, hold, then fade and slide back out, all run by one AnimatorSet that play() builds
 * afresh on each call. A flag decides whether the view takes touches, and the set's listener
 * clears it when the sequence ends or is cancelled; a cancel also hides everything through
 * reset(). A separate listener on the text's slide-in tells the host through OnAnimateListener
 * when the entry finishes, well before the exit.
 */
package com.meltetec.android.subscribe.live;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltetec.android.subscribe.utils.AnimateUtils;
import com.meltetec.chimpadeedoo.R;

public class SuccessView extends LinearLayout {
    private boolean mTouchDisabled;
    private OnAnimateListener mOnAnimateListener;
    private ImageView mCheckMarkView;
    private TextView mSubscribedView;

    public interface OnAnimateListener {
        void onTransitionInEndOrCancel();
    }

    public SuccessView(Context context) {
        this(context, null);
    }

    public SuccessView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_success, this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Returning true claims the gesture, so parents and views behind do not receive it; while
        // the flag is false every touch is declined and passes on.
        return mTouchDisabled;
    }

    public void setOnAnimateListener(OnAnimateListener onAnimateListener) {
        mOnAnimateListener = onAnimateListener;
    }

    public void disableTouch() {
        mTouchDisabled = true;
    }

    public void enableTouch() {
        mTouchDisabled = false;
    }

    public void play() {
        AnimatorSet animSet = new AnimatorSet();

        int translationY = getResources().getInteger(R.integer.list_instance_y_translate);
        int delay_short = getResources().getInteger(R.integer.delay_100);
        int delay_medium = getResources().getInteger(R.integer.delay_150);
        int delay_success = getResources().getInteger(R.integer.success_delay);

        // The child references are looked up here rather than in the constructor, so reset()
        // relies on play() having run at least once.
        mCheckMarkView = (ImageView) findViewById(R.id.view_success_checkmark_imageview);
        mSubscribedView = (TextView) findViewById(R.id.view_success_subscribed_textview);

        // Everything starts hidden and offset so each piece stays invisible during its start delay
        // and matches the value its entry animator moves from.
        setAlpha(0f);
        mCheckMarkView.setAlpha(0f);
        mSubscribedView.setAlpha(0f);

        mCheckMarkView.setTranslationY(translationY);
        mSubscribedView.setTranslationY(translationY);

        // Transition in
        ObjectAnimator fadeInContainer = AnimateUtils.fadeIn(this, 1f, R.integer.triple_fade_in_duration);
        ObjectAnimator fadeInCheckMark = AnimateUtils.fadeIn(mCheckMarkView, 1f, R.integer.double_fade_in_duration);
        ObjectAnimator fadeInSubscribed = AnimateUtils.fadeIn(mSubscribedView, 1f, R.integer.double_fade_in_duration);

        ObjectAnimator translateInCheckMark =
                AnimateUtils.translationY(mCheckMarkView, translationY, 0f, R.integer.triple_fade_in_duration);
        ObjectAnimator translateInSubscribed =
                AnimateUtils.translationY(mSubscribedView, translationY, 0f, R.integer.triple_fade_in_duration);

        // Transition out
        ObjectAnimator fadeOutContainer = AnimateUtils.fadeOutFromFull(this, R.integer.triple_fade_in_duration);
        ObjectAnimator fadeOutCheckMark = AnimateUtils.fadeOutFromFull(mCheckMarkView, R.integer.triple_fade_in_duration);
        ObjectAnimator fadeOutSubscribed = AnimateUtils.fadeOutFromFull(mSubscribedView, R.integer.triple_fade_in_duration);

        ObjectAnimator translateOutCheckMark =
                AnimateUtils.translationYReverseBezier(mCheckMarkView, 0f, translationY, R.integer.triple_fade_in_duration);
        ObjectAnimator translateOutSubscribed =
                AnimateUtils.translationYReverseBezier(mSubscribedView, 0f, translationY, R.integer.triple_fade_in_duration);

        // Hooked to the text's slide-in rather than to the set, so the host is told when the entry
        // ends, not after the exit; mOnAnimateListener must be set by then or the call fails.
        translateInSubscribed.addListener(mTransitionInListener);

        animSet.play(fadeInContainer);
        // Each after(delay) counts from the set's own start, so the container enters at once, the
        // checkmark after the short delay and the text after the medium delay.
        animSet.play(fadeInCheckMark).after(delay_short).with(translateInCheckMark);
        animSet.play(fadeInSubscribed).after(delay_medium).with(translateInSubscribed);

        // Exits also count from the set's start and run in reverse order: with a hold of S, the
        // text leaves at S, the checkmark at S plus the short delay and the container at S plus
        // the medium delay.
        animSet.play(fadeOutContainer).after(delay_medium + delay_success);
        animSet.play(fadeOutCheckMark).after(delay_short + delay_success).with(translateOutCheckMark);
        animSet.play(fadeOutSubscribed).after(delay_success).with(translateOutSubscribed);

        animSet.addListener(mAnimSetListener);

        animSet.start();
    }

    /**
     * Return alpha to 0, but keep on the screen.
     */
    public void reset() {
        setAlpha(0f);
        mCheckMarkView.setAlpha(0f);
        mSubscribedView.setAlpha(0f);
    }

    /**
     * Fires on end, which also follows a cancel, so the host hears exactly one signal even if the
     * set is cancelled mid-way.
     */
    private Animator.AnimatorListener mTransitionInListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) { }

        @Override
        public void onAnimationEnd(Animator animation) {
            mOnAnimateListener.onTransitionInEndOrCancel();
        }

        @Override
        public void onAnimationCancel(Animator animation) { }

        @Override
        public void onAnimationRepeat(Animator animation) { }
    };

    private Animator.AnimatorListener mAnimSetListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) { }

        @Override
        public void onAnimationEnd(Animator animation) {
            enableTouch();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            // A cancelled set still goes on to call onAnimationEnd, so touch is re-enabled twice;
            // reset() hides the half-animated views but leaves their translations where they
            // stopped.
            enableTouch();
            reset();
        }

        @Override
        public void onAnimationRepeat(Animator animation) { }
    };
}

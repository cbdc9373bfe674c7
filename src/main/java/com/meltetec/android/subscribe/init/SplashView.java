/*
 * Lays out and animates the splash screen: a hat image, a brand block, a letters-and-stars image
 * placed over the hat, and a connect button. The work waits for a DeferredRequest, which calls
 * onContainerMeasured once the root layout has been measured. init creates that request at once
 * for a restored instance or for an API level below Lollipop. Otherwise
 * onIntroEnterAnimationComplete creates it after the window's enter transition. The entrance
 * animation runs only while the stored preference allows it, and that flag is cleared before the
 * animation starts, so later displays show the static end state.
 */
package com.meltetec.android.subscribe.init;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.meltetec.android.subscribe.model.SharedPreferencesHelper;
import com.meltetec.android.subscribe.utils.DeferredRequest;
import com.meltetec.android.subscribe.utils.ViewUtils;
import com.meltetec.chimpadeedoo.R;

public class SplashView extends RelativeLayout implements DeferredRequest.ContainerMeasuredListener {
    /**
     * Distance in dp that the letters-and-stars image is placed above the hat's top edge.
     */
    private static final int LETTERS_AND_STARS_PLACEMENT_OFFSET_DP = 60;
    /**
     * Milliseconds the brand animation waits after the hat animation starts. With ANIM_DURATION of
     * 800, the brand runs from 650 ms to 1450 ms, overlapping the hat's 0 to 800 ms.
     */
    private static final int BRAND_ANIM_DELAY = 650;
    private static final int ANIM_DURATION = 800;
    /**
     * Distances in dp that the brand and the hat start below their final positions before sliding
     * up.
     */
    private static final int BRAND_ANIM_OFFSET_DP = 40;
    private static final int HAT_ANIM_OFFSET_DP = 20;

    private SharedPreferencesHelper mSharedPreferencesHelper;
    private OnLetsGoClickedListener mOnLetsGoClickedListener;
    private RelativeLayout mRootLayout;
    private ImageView mLetterAndStarsImageView;
    private DeferredRequest mDeferredRequest;
    private LinearLayout mContainerLayout;
    private ImageView mHatImageView;
    private LinearLayout mBrandLayout;

    private OnClickListener mOnConnectClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            mOnLetsGoClickedListener.onLetsGoClicked();
        }
    };

    public interface OnLetsGoClickedListener {
        void onLetsGoClicked();
    }

    public SplashView(Context context) {
        this(context, null);
    }

    public SplashView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mSharedPreferencesHelper = new SharedPreferencesHelper(context);
    }

    //-- Public Methods
    public void init(Bundle savedInstanceState) {
        mRootLayout = (RelativeLayout) findViewById(R.id.activity_splash_root_relativelayout);
        mContainerLayout = (LinearLayout) findViewById(R.id.activity_splash_content_linearlayout);
        mHatImageView = (ImageView) findViewById(R.id.activity_splash_hat_imageview);
        mBrandLayout = (LinearLayout) findViewById(R.id.activity_splash_brand_linearlayout);
        Button connectButton = (Button) findViewById(R.id.activity_splash_connect_button);
        mLetterAndStarsImageView = (ImageView) findViewById(R.id.activity_splash_letter_and_stars_imageview);

        connectButton.setOnClickListener(mOnConnectClickListener);
        // A restored instance skips waiting for the enter transition and measures right away.
        if (savedInstanceState != null) {
            mDeferredRequest = new DeferredRequest(mRootLayout, this);
        }
        // Below Lollipop there is no activity enter transition to wait for, so the measure request
        // is created here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mDeferredRequest = new DeferredRequest(mRootLayout, this);
        }
    }

    public void onIntroEnterAnimationComplete() {
        // On Lollipop and above with no saved state, this is the point where the layout request is
        // made; below Lollipop init has already made it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mDeferredRequest = new DeferredRequest(mRootLayout, this);
        }
    }

    /**
     * Cancels the pending deferred request, if any.
     */
    public void cancelDeferredRequest() {
        if (mDeferredRequest != null) {
            mDeferredRequest.cancel();
            mDeferredRequest = null;
        }
    }

    @Override
    public void onContainerMeasured(int width, int height) {
        // When the root has been pushed down, its top is reset to a quarter of the letters image
        // height: a 200 px image gives a top of 50 px.
        if (mRootLayout.getTop() != 0) {
            int containerLayoutTopOffset = mLetterAndStarsImageView.getHeight();
            mRootLayout.setTop(containerLayoutTopOffset / 4);
        }

        float letterAndStarOffset = ViewUtils.dpToPx(getContext(), LETTERS_AND_STARS_PLACEMENT_OFFSET_DP);
        // The image's position combines the container's and the hat's positions, because the hat's
        // X and Y are relative to the container while this image sits in the root layout.
        mLetterAndStarsImageView.setX(mContainerLayout.getX() + mHatImageView.getX());
        mLetterAndStarsImageView.setY(
                mContainerLayout.getY() + mHatImageView.getY() - letterAndStarOffset);

        if (mSharedPreferencesHelper.shouldAnimateSplash()) {
            // The flag is cleared before animating, so a later measure callback or launch shows
            // the static layout instead of repeating the animation.
            mSharedPreferencesHelper.setAnimateSplash(false);
            animateSplash();
        } else {
            defaultSplashNoAnimation();
        }
    }

    public void setOnLetsGoClickedListener(OnLetsGoClickedListener listener) {
        mOnLetsGoClickedListener = listener;
    }

    private void defaultSplashNoAnimation() {
        mHatImageView.setAlpha(1);
        mBrandLayout.setAlpha(1);
        // Without animation, a fixed drawable replaces the frame animation, and the hat and brand
        // are shown fully opaque at once.
        mLetterAndStarsImageView.setBackgroundResource(R.drawable.letter_and_stars_33);
    }

    private void animateSplash() {
        float distance = ViewUtils.dpToPx(getContext(), HAT_ANIM_OFFSET_DP);

        ObjectAnimator hatTranslateY = ObjectAnimator
                .ofFloat(mHatImageView, "translationY", distance, 0f);
        hatTranslateY.setInterpolator(ViewUtils.createBezierInterpolator());

        ObjectAnimator hatFade = ObjectAnimator.ofFloat(mHatImageView, "alpha", 0f, 1f);

        // The cast requires the image's background to be an AnimationDrawable at this point. It
        // starts at once, so the frames play alongside the hat animation.
        AnimationDrawable frameAnimation = (AnimationDrawable) mLetterAndStarsImageView
                .getBackground();
        frameAnimation.start();

        distance = ViewUtils.dpToPx(getContext(), BRAND_ANIM_OFFSET_DP);

        ObjectAnimator brandTranslateY = ObjectAnimator
                .ofFloat(mBrandLayout, "translationY", distance, 0f);
        brandTranslateY.setInterpolator(ViewUtils.createBezierInterpolator());

        ObjectAnimator brandFade = ObjectAnimator.ofFloat(mBrandLayout, "alpha", 0f, 1f);

        // The hat slides up 20 dp while fading in, and the brand later does the same over 40 dp.
        // Both end at translation 0 and alpha 1, the same state as the no-animation path.
        AnimatorSet hatAnimatorSet = new AnimatorSet();
        hatAnimatorSet.play(hatTranslateY).with(hatFade);
        hatAnimatorSet.setDuration(ANIM_DURATION);
        hatAnimatorSet.start();

        AnimatorSet brandAnimatorSet = new AnimatorSet();
        brandAnimatorSet.play(brandTranslateY).with(brandFade);
        brandAnimatorSet.setStartDelay(BRAND_ANIM_DELAY);
        brandAnimatorSet.setDuration(ANIM_DURATION);
        brandAnimatorSet.start();

    }
}

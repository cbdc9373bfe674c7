/*
 * Carries one request to update an activity's background: the kind of update, container size,
 * image file path, orientation, background color, blur and alpha. Instances come only from
 * UpdateBundleBuilder, whose constructor takes the mode and sets blur and alpha to the
 * BackgroundSingleton defaults. The other values are optional and stay zero or null when not set.
 * Only blur and alpha can change after build.
 */
package com.meltetec.android.subscribe.designer.popups;

import com.meltetec.android.subscribe.designer.BackgroundSingleton;

import java.io.Serializable;

/**
 * A wrapper class that holds information to update the background of an activity
 */

public class UpdateBundle implements Serializable {

    public static enum UpdateMode {
        ACTIVITY_INIT,
        ORIENTATION_CHANGE,
        LOAD_NEW_IMAGE,
        DELETE_IMAGE,
        CHANGE_ALPHA,
        CHANGE_BLUR,
        CHANGE_BACKGROUND_COLOR,
        UNDEFINED
    }

    /**
     * Every field is a primitive, a String or an enum, so the class serializes without custom
     * code.
     */
    private final UpdateMode mMode;
    private final int mContainerWidth;
    private final int mContainerHeight;
    private final String mFilePath;
    private final int mOrientation;
    private final int mBackgroundColor;
    /**
     * Blur and alpha are not final, so their setters can adjust them after build.
     */
    private int mBlur;
    private int mAlpha;

    /**
     * Copies the builder's current values, so later builder calls do not change this bundle and
     * one builder can build several bundles.
     */
    private UpdateBundle(UpdateBundleBuilder builder) {
        mMode = builder.mMode;
        mContainerWidth = builder.mContainerWidth;
        mContainerHeight = builder.mContainerHeight;
        mFilePath = builder.mFilePath;
        mOrientation = builder.mOrientation;
        mBackgroundColor = builder.mBackgroundColor;
        mBlur = builder.mBlur;
        mAlpha = builder.mAlpha;
    }

    public UpdateMode getMode() {
        return mMode;
    }

    public int getContainerWidth() {
        return mContainerWidth;
    }

    public int getContainerHeight() {
        return mContainerHeight;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public int getOrientation() {
        return mOrientation;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public int getBlur() {
        return mBlur;
    }

    public int getAlpha() {
        return mAlpha;
    }

    public void setBlur(int blur) {
        this.mBlur = blur;
    }

    public void setAlpha(int alpha) {
        this.mAlpha = alpha;
    }

    public static class UpdateBundleBuilder {
        /**
         * The mode is the only value the builder requires; it is set once in the constructor.
         */
        private final UpdateMode mMode;
        private int mContainerWidth;
        private int mContainerHeight;
        private String mFilePath;
        private int mOrientation;
        private int mBackgroundColor;
        private int mBlur;
        private int mAlpha;

        /**
         * A bundle built without calling blur or alpha therefore carries these defaults rather
         * than zero.
         */
        public UpdateBundleBuilder(UpdateMode updateMode) {
            mMode = updateMode;
            mBlur = BackgroundSingleton.DEFAULT_BLUR; // default value
            mAlpha = BackgroundSingleton.DEFAULT_ALPHA; //default value
        }

        /**
         * Each setter returns this so calls chain, as in new
         * UpdateBundleBuilder(UpdateMode.CHANGE_ALPHA).alpha(a).build().
         */
        public UpdateBundleBuilder containerWidth(int containerWidth) {
            mContainerWidth = containerWidth;
            return this;
        }

        public UpdateBundleBuilder containerHeight(int containerHeight) {
            mContainerHeight = containerHeight;
            return this;
        }

        public UpdateBundleBuilder filePath(String filePath) {
            mFilePath = filePath;
            return this;
        }

        public UpdateBundleBuilder orientation(int orientation) {
            mOrientation = orientation;
            return this;
        }

        public UpdateBundleBuilder backgroundColor(int backgroundColor) {
            mBackgroundColor = backgroundColor;
            return this;
        }

        public UpdateBundleBuilder blur(int blur) {
            mBlur = blur;
            return this;
        }

        public UpdateBundleBuilder alpha(int alpha) {
            mAlpha = alpha;
            return this;
        }

        public UpdateBundle build() {
            return new UpdateBundle(this);
        }
    }
}

/*
 * Holds the bitmaps made from one image file, kept separately for each orientation slot, plus a
 * single thumbnail shared by all slots. Every size-specific getter and setter reads or writes the
 * slot picked by the current orientation, so setOrientation must come before storing or reading
 * another orientation's bitmaps. A per-slot flag records which orientations have been filled.
 * addOrientationChangeBitmaps merges another collection's slot into this one, which lets a second
 * orientation be loaded without dropping the first.
 */
package com.meltetec.android.subscribe.designer;

import android.graphics.Bitmap;

import com.meltetec.android.subscribe.utils.ViewUtils;

/**
 * All the bitmaps of different sizes that the DesignerActivity uses to show the current background image.
 * A background may have been loaded in a landscape or a portrait orientation - all the information that's
 * needed to best show it in either form fit and full screen mode.
 */
public class BitmapCollection {

    private String mFilePath;
    private int mOrientation;
    private Bitmap mThumbnailBitmap;
    /**
     * Each per-size array has one entry per orientation id, indexed directly by mOrientation; an
     * entry stays null until its setter runs for that orientation.
     */
    private Bitmap[] mBackgroundResBitmaps;
    private Bitmap[] mHalfResBitmaps;
    private Bitmap[] mFourthResBitmaps;
    private Bitmap[] mEighthResBitmaps;
    private Bitmap[] mBackgroundResBlurredBitmaps;
    private Bitmap[] mHalfResBlurredBitmaps;
    private Bitmap[] mFourthResBlurredBitmaps;
    private Bitmap[] mEighthResBlurredBitmaps;
    /**
     * The loaded flags use the same orientation indexing as the bitmap arrays, so one entry covers
     * all eight bitmaps of that slot.
     */
    private boolean[] mOrientationLoaded;

    public BitmapCollection(String filePath, int orientation) {
        mFilePath = filePath;
        mOrientation = orientation;
        // Every array has three slots, so any orientation value outside 0 to 2 makes the indexed
        // accessors throw ArrayIndexOutOfBoundsException.
        mBackgroundResBitmaps = new Bitmap[3];
        mHalfResBitmaps = new Bitmap[3];
        mFourthResBitmaps = new Bitmap[3];
        mEighthResBitmaps = new Bitmap[3];

        mBackgroundResBlurredBitmaps = new Bitmap[3];
        mHalfResBlurredBitmaps = new Bitmap[3];
        mFourthResBlurredBitmaps = new Bitmap[3];
        mEighthResBlurredBitmaps = new Bitmap[3];

        mOrientationLoaded = new boolean[3];
        // A new boolean array already holds false, so these two lines only make the starting state
        // of the two named orientations explicit.
        mOrientationLoaded[ViewUtils.Orientation.LANDSCAPE.getId()] = false;
        mOrientationLoaded[ViewUtils.Orientation.PORTRAIT.getId()] = false;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public int getOrientation() {
        return mOrientation;
    }

    /**
     * Switches which slot every per-size accessor uses; it neither clears the bitmaps nor marks
     * the slot as loaded.
     */
    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    public Bitmap getThumbnailBitmap() {
        return mThumbnailBitmap;
    }

    /**
     * The thumbnail is not indexed by orientation, so setting it for one orientation replaces it
     * for all of them.
     */
    public void setThumbnailBitmap(Bitmap thumbnailBitmap) {
        mThumbnailBitmap = thumbnailBitmap;
    }

    public Bitmap getBackgroundResBitmap() {
        return mBackgroundResBitmaps[mOrientation];
    }

    public void setBackgroundResBitmap(Bitmap backgroundResBitmap) {
        mBackgroundResBitmaps[mOrientation] = backgroundResBitmap;
    }

    public Bitmap getHalfResBitmap() {
        return mHalfResBitmaps[mOrientation];
    }

    public void setHalfResBitmap(Bitmap halfResBitmap) {
        mHalfResBitmaps[mOrientation] = halfResBitmap;
    }

    public Bitmap getFourthResBitmap() {
        return mFourthResBitmaps[mOrientation];
    }

    public void setFourthResBitmap(Bitmap fourthResBitmap) {
        mFourthResBitmaps[mOrientation] = fourthResBitmap;
    }

    public Bitmap getEighthResBitmap() {
        return mEighthResBitmaps[mOrientation];
    }

    public void setEighthResBitmap(Bitmap eighthResBitmap) {
        mEighthResBitmaps[mOrientation] = eighthResBitmap;
    }

    public Bitmap getBackgroundResBlurredBitmap() {
        return mBackgroundResBlurredBitmaps[mOrientation];
    }

    public void setBackgroundResBlurredBitmap(Bitmap backgroundResBlurredBitmap) {
        mBackgroundResBlurredBitmaps[mOrientation] = backgroundResBlurredBitmap;
    }

    public Bitmap getHalfResBlurredBitmap() {
        return mHalfResBlurredBitmaps[mOrientation];
    }

    public void setHalfResBlurredBitmap(Bitmap halfResBlurredBitmap) {
        mHalfResBlurredBitmaps[mOrientation] = halfResBlurredBitmap;
    }

    public Bitmap getFourthResBlurredBitmap() {
        return mFourthResBlurredBitmaps[mOrientation];
    }

    public void setFourthResBlurredBitmap(Bitmap fourthResBlurredBitmap) {
        mFourthResBlurredBitmaps[mOrientation] = fourthResBlurredBitmap;
    }

    public Bitmap getEighthResBlurredBitmap() {
        return mEighthResBlurredBitmaps[mOrientation];
    }

    public void setEighthResBlurredBitmap(Bitmap eighthResBlurredBitmap) {
        mEighthResBlurredBitmaps[mOrientation] = eighthResBlurredBitmap;
    }

    /**
     * Checks if bitmaps for the specified orientation have been loaded
     * @param orientation orientation of concern
     * @return true if the bitmaps for the requested orientation have been loaded into memory
     */
    public boolean isOrientationLoaded(int orientation) {
        // Reports only the flag set by setOrientationLoaded; it does not check whether any bitmap
        // in the slot is non-null.
        return mOrientationLoaded[orientation];
    }

    /**
     * Flags can only be turned on; nothing here resets a slot to unloaded.
     */
    public void setOrientationLoaded(int orientation) {
        mOrientationLoaded[orientation] = true;
    }

    public void addOrientationChangeBitmaps(BitmapCollection newCollection) {
        // Orientation is set first so the setters below write into the new slot, and the other
        // collection's getters read its own current slot, which holds the same value. For example,
        // an active portrait collection merging a landscape one switches to landscape, fills the
        // landscape slots, keeps the portrait bitmaps and ends with both flags true. The file path
        // and thumbnail are not copied.
        setOrientation(newCollection.getOrientation());
        setBackgroundResBitmap(newCollection.getBackgroundResBitmap());
        setBackgroundResBlurredBitmap(newCollection.getBackgroundResBlurredBitmap());
        setHalfResBitmap(newCollection.getHalfResBitmap());
        setHalfResBlurredBitmap(newCollection.getHalfResBlurredBitmap());
        setFourthResBitmap(newCollection.getFourthResBitmap());
        setFourthResBlurredBitmap(newCollection.getFourthResBlurredBitmap());
        setEighthResBitmap(newCollection.getEighthResBitmap());
        setEighthResBlurredBitmap(newCollection.getEighthResBlurredBitmap());
        setOrientationLoaded(newCollection.getOrientation());
    }
}

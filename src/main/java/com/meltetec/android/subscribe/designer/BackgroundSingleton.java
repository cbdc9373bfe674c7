package com.meltetec.android.subscribe.designer;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.meltetec.android.subscribe.SubscribeBroadcastHelper;
import com.meltetec.android.subscribe.designer.popups.UpdateBundle;
import com.meltetec.android.subscribe.model.DataManager;
import com.meltetec.android.subscribe.utils.BitmapUtils;
import com.meltetec.chimpadeedoo.R;

import java.io.IOException;

/**
 * Handles updating any changes to the form background, from storing the data into the db to updating every view
 * on the designer screen that displays the current form background. Must be the glue between the two.
 */
public class BackgroundSingleton {

    /**
     * Stored for the form by LOAD_NEW_IMAGE; ACTIVITY_INIT keeps the alpha and blur carried in its
     * bundle instead.
     */
    private static final String TAG = "BackgroundSingleton";
    public static final int DEFAULT_ALPHA = 100;
    public static final int DEFAULT_BLUR = 0;

    private static BackgroundSingleton sInstance;
    private static final Object sInstanceLock = new Object();
    private static final Object sLoadBitmapLock = new Object();

    private CompositeBackgroundUpdateListener mCompositeListener;

    private String mFormId;
    private Bitmap mActiveBitmap;
    private BitmapCollection mActiveCollection;
    private LoadBitmapTask mCurrentTask;

    public static BackgroundSingleton getInstance() {
        synchronized (sInstanceLock) {
            if (sInstance == null) {
                sInstance = new BackgroundSingleton();
            }
            return sInstance;
        }
    }

    private BackgroundSingleton() {
        mCompositeListener = new CompositeBackgroundUpdateListener();
    }

    /**
     * Passing changeState true gives the composite a new hashCode, so any load task already
     * running will not deliver its success update to the new set of listeners.
     */
    public void setBackgroundUpdatedListener(BackgroundUpdateListener listener, boolean changeState) {
        mCompositeListener.addListener(listener, changeState);
    }

    public void removeBackgroundUpdatedListener(BackgroundUpdateListener listener, boolean changeState) {
        mCompositeListener.removeListener(listener, changeState);
    }

    public void setFormId(String formId) {
        mFormId = formId;
    }

    public void setActiveBitmap(Bitmap activeBitmap) {
        mActiveBitmap = activeBitmap;
    }

    public Bitmap getActiveBitmap() {
        return mActiveBitmap;
    }

    public BitmapCollection getActiveCollection() {
        return mActiveCollection;
    }

    public void deleteActiveCollection() {
        mActiveCollection = null;
        System.gc();
    }

    /**
     * Any mode not listed, ACTIVITY_INIT included, falls to the default and always starts a fresh
     * load.
     */
    public void updateBackground(Context context, UpdateBundle bundle) {
        switch (bundle.getMode()) {
            case ORIENTATION_CHANGE:
                orientationChangeUpdate(context, bundle);
                break;

            case LOAD_NEW_IMAGE:
                loadNewImageUpdate(context, bundle);
                break;

            case DELETE_IMAGE:
                deleteImageUpdate(context, bundle);
                break;

            case CHANGE_BACKGROUND_COLOR:
            case CHANGE_ALPHA:
            case CHANGE_BLUR:
                changeAttributeUpdate(context, bundle);
                break;

            default:
                activityInitUpdate(context, bundle);
                break;
        }

    }

    private void activityInitUpdate(Context context, UpdateBundle bundle) {
        loadAndUpdate(context, bundle);
    }

    /**
     * Does nothing when no collection is active, so an orientation change before the first load
     * finishes starts no load.
     */
    private void orientationChangeUpdate(Context context, UpdateBundle bundle) {
        if (mActiveCollection != null) {
            // only want to do work if the ui hasn't been updated yet. this takes care of
            // multiple orientation change attempts to the same orientation
            if (mActiveCollection.getOrientation() != bundle.getOrientation()) {
                // The loaded orientation is only reused when the path matches too; a different
                // image in the bundle forces a reload.
                if (mActiveCollection.isOrientationLoaded(bundle.getOrientation())
                        && mActiveCollection.getFilePath().equals(bundle.getFilePath())) {
                    // we already have the bitmaps for the new orientation - just update the ui
                    // with the orientation change
                    updateWithoutLoad(bundle);
                } else {
                    // need to load the new orientation, then update the ui
                    loadAndUpdate(context, bundle);
                }
            }
        }
    }

    /**
     * The bundle must carry a non-null file path when a collection is active, since equals is
     * called on it.
     */
    private void loadNewImageUpdate(Context context, UpdateBundle bundle) {
        // is it the same image or a new image? the user may try to call load on the same image
        // if it's the same we don't do anything

        if (mActiveCollection == null || !bundle.getFilePath().equals(mActiveCollection.getFilePath())) {
            loadAndUpdate(context, bundle);
        }
    }

    /**
     * With no active collection this is a no-op and listeners are not told.
     */
    private void deleteImageUpdate(Context context, UpdateBundle bundle) {
        if (mActiveCollection != null) {
            DataManager dataManager = new DataManager(context.getApplicationContext());
            mActiveBitmap = null;
            mActiveCollection = null;
            dataManager.deleteFormOriginalBackgroundImage(mFormId);

            mCompositeListener.update(bundle);
        }
    }

    /**
     * setFormId must have been called first; every write is keyed on mFormId. Listeners are
     * notified after the write.
     */
    private void changeAttributeUpdate(Context context, UpdateBundle bundle) {
        DataManager dataManager = new DataManager(context.getApplicationContext());

        switch (bundle.getMode()) {
            case CHANGE_BACKGROUND_COLOR:
                dataManager.setFormBackgroundColor(mFormId, bundle.getBackgroundColor());
                break;

            case CHANGE_ALPHA:
                dataManager.setFormBackgroundAlpha(mFormId, bundle.getAlpha());
                break;

            case CHANGE_BLUR:
                dataManager.setFormBackgroundBlur(mFormId, bundle.getBlur());
                break;
        }

        mCompositeListener.update(bundle);
    }

    private void loadAndUpdate(Context context, UpdateBundle bundle) {
        // Both sides use the same dimension, so the thumbnail target is square.
        int width = context.getResources().getDimensionPixelSize(R.dimen.bgimage_thumbnail);
        int height = context.getResources().getDimensionPixelSize(R.dimen.bgimage_thumbnail);

        // Replaces the previous task reference without stopping it; an earlier task keeps running
        // and still commits, but stopLoadBitmapTask can only reach this one.
        mCurrentTask = new LoadBitmapTask(context, width, height, mFormId, bundle);
        mCurrentTask.execute();
    }

    /**
     * Callers must ensure mActiveCollection is non-null.
     */
    private void updateWithoutLoad(UpdateBundle bundle) {
        mActiveCollection.setOrientation(bundle.getOrientation());
        mCompositeListener.update(bundle);
    }

    /**
     * Attempt to stop the asyncTask. Only stop if it hasn't finished yet.
     * @return true if the task has been stopped.
     */
    public boolean stopLoadBitmapTask() {
        // Returns false when there is no task, it has finished, or it was already stopped.
        // Stopping only sets a flag that the task checks between load steps, so a step already
        // under way runs to its end.
        boolean result;
        if (mCurrentTask != null && mCurrentTask.getStatus() != AsyncTask.Status.FINISHED && !mCurrentTask.isStopped()) {
            mCurrentTask.stop();
            result = true;
        } else {
            Log.d(TAG, "failed to cancel asynctask");
            result = false;
        }
        return result;
    }

    /**
     * Kills the low level pieces of the background image - anything that could possibly
     * be a leak. Further calls to manipulate the state of this singleton will fail.
     */
    public void destroy() {
        // check if asynctask is still running and force stop it
        stopLoadBitmapTask();

        // get rid of all references so they can be gc'd (might need activities this is holding a reference to)
        mCompositeListener = null;

        // get rid of all bitmaps
        mActiveCollection = null;
        // After this, getInstance builds a new instance; this one has no listener left.
        mActiveBitmap = null;

        // say good-bye
        sInstance = null;
        mCurrentTask = null;

        // attempt to gc before returning
        System.gc();
    }

    /**
     * Destroy this singleton but keeps the composite listener - it's being reused for whatever reason,
     * like if re-opening a form immediately
     */
    public void destroyForFormReset() {
        // get rid of all bitmaps
        mActiveCollection = null;
        mActiveBitmap = null;
        // Only the reference is dropped; a task still running is not stopped and can set
        // mActiveCollection when it commits. mFormId and the listener are kept.
        mCurrentTask = null;
        System.gc();
    }

    public interface BackgroundUpdateListener {
        public void update(UpdateBundle bundle);
    }

    /**
     * onPreExecute and onPostExecute run on the main thread, doInBackground on a worker thread.
     */
    private class LoadBitmapTask extends AsyncTask<Void, Void, LoadResults> {
        private BitmapCollection mNewBitmapCollection;
        private int mThumbnailViewHeight;
        private int mThumbnailViewWidth;
        private int mListenerSnapshotHashcode;
        private Context mAppContext;
        private boolean mStopped;
        private UpdateBundle mBundle;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            System.gc();

            // The progress dialog is shown only for LOAD_NEW_IMAGE; onPostExecute dismisses it for
            // the same mode. stop never cancels the AsyncTask, so onPostExecute always runs and
            // the dialog is always dismissed.
            if (mBundle.getMode() == UpdateBundle.UpdateMode.LOAD_NEW_IMAGE) {
                Intent intent = SubscribeBroadcastHelper.newShowProgressDialogIntent();
                LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
            }
        }

        public LoadBitmapTask(Context appContext, int thumbnailViewWidth, int thumbnailViewHeight, String formId, UpdateBundle bundle) {
            mAppContext = appContext.getApplicationContext();
            mThumbnailViewWidth = thumbnailViewWidth;
            mThumbnailViewHeight = thumbnailViewHeight;
            // LoadBitmapTask has no mFormId of its own, so this assigns the singleton's field.
            mFormId = formId;
            mStopped = false;
            mBundle = bundle;

            // save the listener hashcode at the point where it's created. if this changes before this task finishes
            // don't call update - it's not the intended listener for the update. only call update if the listener hasn't
            // changed. If we don't check the loaded bitmaps will not be sent to the correct ui
            mListenerSnapshotHashcode = mCompositeListener.hashCode();
        }

        @Override
        protected LoadResults doInBackground(Void... voids) {

            LoadResults loadResults;

            try {
                // Every setter used below writes into the slot of the bundle's orientation.
                mNewBitmapCollection = new BitmapCollection(mBundle.getFilePath(), mBundle.getOrientation());

                // The stop flag is checked after each expensive step; an interrupted task returns
                // LOAD_INTERRUPTED and its bitmaps are dropped.
                if (isStopped()) {
                    cleanUpAsyncTask();
                    loadResults = LoadResults.LOAD_INTERRUPTED;
                } else {
                    loadBackgroundBitmaps();

                    if (isStopped()) {
                        cleanUpAsyncTask();
                        loadResults = LoadResults.LOAD_INTERRUPTED;
                    } else {
                        loadThumbnailBitmap();

                        if (isStopped()) {
                            cleanUpAsyncTask();
                            loadResults = LoadResults.LOAD_INTERRUPTED;
                        } else {
                            loadResults = batchUpdate();
                        }
                    }
                }

            } catch (IOException e) {
                // Covers both a read error and an image that decoded to null or zero size.
                cleanUpAsyncTask();
                loadResults = LoadResults.FILE_DOESNT_EXIST;
            }

            return loadResults;
        }

        /**
         * Commits the newly loaded bitmaps to the active collection and stores the background settings,
         * holding the load lock so only one batch is applied at a time.
         */
        private LoadResults batchUpdate() {
            // Serialises commits, since overlapping tasks can run when a new load starts before
            // the previous one finishes.
            synchronized (sLoadBitmapLock) {
                // an orientation load has nothing left to add to once the image was deleted or the form reset
                if (mBundle.getMode() == UpdateBundle.UpdateMode.ORIENTATION_CHANGE && mActiveCollection == null) {
                    cleanUpAsyncTask();
                    return LoadResults.LOAD_INTERRUPTED;
                }

                // for new bitmaps set orientation loaded to true so reloads aren't needed
                mNewBitmapCollection.setOrientationLoaded(mBundle.getOrientation());

                DataManager dataManager = new DataManager(mAppContext);
                // The path is stored for every mode, orientation changes included.
                dataManager.setFormOriginalBackgroundImage(mFormId, mBundle.getFilePath());

                switch (mBundle.getMode()) {
                    // A new image always starts at DEFAULT_ALPHA and DEFAULT_BLUR.
                    case LOAD_NEW_IMAGE:
                        mActiveCollection = mNewBitmapCollection;
                        dataManager.setFormBackgroundAlpha(mFormId, DEFAULT_ALPHA);
                        dataManager.setFormBackgroundBlur(mFormId, DEFAULT_BLUR);
                        break;

                    case ORIENTATION_CHANGE:
                        // if the file paths are the same just add the new orientation
                        if (mNewBitmapCollection.getFilePath().equals(mActiveCollection.getFilePath())) {
                            mActiveCollection.addOrientationChangeBitmaps(mNewBitmapCollection);
                        } else {
                            // user may have loaded an image while the orientation bitmaps were loading. it's pretty much a new image
                            // as far as activeCollection is concerned
                            mActiveCollection = mNewBitmapCollection;
                        }
                        break;

                    case ACTIVITY_INIT:
                        mActiveCollection = mNewBitmapCollection;
                        dataManager.setFormBackgroundAlpha(mFormId, mBundle.getAlpha());
                        dataManager.setFormBackgroundBlur(mFormId, mBundle.getBlur());
                        break;

                }
                // Dropped so the bitmaps are referenced only through mActiveCollection.
                mNewBitmapCollection = null;
                System.gc();

                return LoadResults.LOAD_SUCCESSFUL;
            }
        }

        @Override
        protected void onPostExecute(LoadResults loadResult) {
            super.onPostExecute(loadResult);

            if (mBundle.getMode() == UpdateBundle.UpdateMode.LOAD_NEW_IMAGE) {
                Intent intent = SubscribeBroadcastHelper.newDismissProgressDialogIntent();
                LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
            }

            // The bundle is replaced with a DELETE_IMAGE one so listeners clear the background.
            // Unlike a success, this is sent without checking the listener snapshot.
            if (loadResult == LoadResults.FILE_DOESNT_EXIST) {
                // if the image came up null here then it's a bad image. clear out the db and the activeCollection and bitmaps
                // this isn't precisely a delete image even though that is what the user is doing (kinda) - there isn't an update
                // mode made for bad images. new instruction bundle wil need to be made for DELETE_IMAGE
                DataManager dataManager = new DataManager(mAppContext);
                dataManager.deleteFormOriginalBackgroundImage(mFormId);

                mBundle = new UpdateBundle.UpdateBundleBuilder(UpdateBundle.UpdateMode.DELETE_IMAGE).build();
                mActiveBitmap = null;
                mActiveCollection = null;
                if (mCompositeListener != null) {
                    mCompositeListener.update(mBundle);
                }
            } else if (loadResult == LoadResults.LOAD_SUCCESSFUL
                    && mCompositeListener != null && mListenerSnapshotHashcode == mCompositeListener.hashCode()) {
                // update registered bg image listener. make the update good enough that the listener doesn't need
                // to traverse the hierarchy to get the data
                mCompositeListener.update(mBundle);
            }
        }

        public void stop() {
            mStopped = true;
        }

        public boolean isStopped() {
            return mStopped;
        }

        private void cleanUpAsyncTask() {
            mNewBitmapCollection = null;
            System.gc();
        }

        /**
         * Each lower resolution is derived from the one above it, not from the file, and each gets
         * a same-sized empty blurred template.
         */
        private void loadBackgroundBitmaps() throws IOException {

            String filePath = mBundle.getFilePath();
            int backgroundViewWidth = mBundle.getContainerWidth();
            int backgroundViewHeight = mBundle.getContainerHeight();
            ContentResolver cr = mAppContext.getContentResolver();

            mNewBitmapCollection.setBackgroundResBitmap(BitmapUtils.loadSampled(cr, filePath, backgroundViewWidth, backgroundViewHeight));

            // A null or zero-sized decode is treated as an unreadable file.
            if (mNewBitmapCollection.getBackgroundResBitmap() != null
                    && mNewBitmapCollection.getBackgroundResBitmap().getWidth() > 0
                    && mNewBitmapCollection.getBackgroundResBitmap().getHeight() > 0) {

                mNewBitmapCollection.setBackgroundResBitmap(BitmapUtils.cropToView(mNewBitmapCollection.getBackgroundResBitmap(), backgroundViewWidth, backgroundViewHeight));
                mNewBitmapCollection.setHalfResBitmap(BitmapUtils.halveTheResolution(mNewBitmapCollection.getBackgroundResBitmap()));
                mNewBitmapCollection.setFourthResBitmap(BitmapUtils.halveTheResolution(mNewBitmapCollection.getHalfResBitmap()));
                mNewBitmapCollection.setEighthResBitmap(BitmapUtils.halveTheResolution(mNewBitmapCollection.getFourthResBitmap()));

                // the blurred bitmaps start out as empty templates matching each resolution
                mNewBitmapCollection.setBackgroundResBlurredBitmap(BitmapUtils.createEmptyTemplate(mNewBitmapCollection.getBackgroundResBitmap()));
                mNewBitmapCollection.setHalfResBlurredBitmap(BitmapUtils.createEmptyTemplate(mNewBitmapCollection.getHalfResBitmap()));
                mNewBitmapCollection.setFourthResBlurredBitmap(BitmapUtils.createEmptyTemplate(mNewBitmapCollection.getFourthResBitmap()));
                mNewBitmapCollection.setEighthResBlurredBitmap(BitmapUtils.createEmptyTemplate(mNewBitmapCollection.getEighthResBitmap()));

            } else {
                throw new IOException();
            }
        }

        /**
         * Unlike the background, a null thumbnail is stored without raising an error.
         */
        private void loadThumbnailBitmap() throws IOException {
            ContentResolver cr = mAppContext.getContentResolver();
            String filePath = mBundle.getFilePath();

            Bitmap thumbnailBitmap = BitmapUtils.loadSampled(cr, filePath, mThumbnailViewWidth, mThumbnailViewHeight);
            mNewBitmapCollection.setThumbnailBitmap(thumbnailBitmap);
        }
    }

    public enum LoadResults {
        FILE_DOESNT_EXIST,
        LOAD_INTERRUPTED,
        LOAD_SUCCESSFUL
    }
}

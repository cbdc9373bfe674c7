/*
 * Loads, samples, crops, scales and caches form background bitmaps, and snapshots views.
 * LoadCacheBitmapTask ties these together: off the main thread it decodes a file at a sample size
 * fitted to its container and optionally blurs it through BlurUtils. Back on the main thread it
 * either stores the bitmap in a shared LRU cache keyed by path plus blur level or keeps it as the
 * single live bitmap, then announces the result by local broadcast. The cache and a formId-to-key
 * map are static state that initializeCache creates and destroyCache drops, so the update and
 * lookup methods need initializeCache to have run first.
 */
package com.meltetec.android.subscribe.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LruCache;
import android.support.v8.renderscript.RenderScript;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.meltetec.android.chimpbot2.controller.LogUtils;
import com.meltetec.android.subscribe.SubscribeBroadcastHelper;
import com.meltetec.android.subscribe.exceptions.NoIntentHandlerException;
import com.meltetec.android.subscribe.model.DataManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class BitmapUtils {
    private static final String TAG = LogUtils.makeLogTag(BitmapUtils.class);

    // Constants needed for crop direction
    public static final int CROP_WIDTH = 0;
    public static final int CROP_HEIGHT = 1;
    /**
     * CROP_DIRECTION and CROP_PIXELS are indices into the two-element array from getCropInfo, and
     * the value stored at CROP_DIRECTION is CROP_WIDTH or CROP_HEIGHT.
     */
    public static final int CROP_DIRECTION = 0;
    public static final int CROP_PIXELS = 1;
    /**
     * Holds the bitmap from the latest LoadCacheBitmapTask run with shouldCache false. It lives
     * outside the LRU cache and stays until destroyActiveLiveBitmap clears it or another such task
     * replaces it.
     */
    private static Bitmap sActiveLiveBitmap;

    /**
     * The limit is counted in kilobytes, matching sizeOf below, so it bounds bitmap bytes rather
     * than the number of entries.
     */
    private static LruCache<String, Bitmap> sPreviewBitmapsCache;

    /**
     * Strings contain formId, values contain keys for cache
     */
    private static HashMap<String, String> sFormIdToKeyMap;

    /**
     * Asks for any image content. When no installed app can handle the intent it throws
     * NoIntentHandlerException, so the caller never passes an unhandled intent to startActivity.
     */
    public static Intent generateImagePickerIntent(Activity activity) throws NoIntentHandlerException {
        Intent imagePickerIntent = new Intent(Intent.ACTION_GET_CONTENT,
                MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        imagePickerIntent.setType("image/*");
        if (imagePickerIntent.resolveActivity(activity.getPackageManager()) == null) {
            throw new NoIntentHandlerException("ACTION_GET_CONTENT");
        }
        return imagePickerIntent;
    }

    /**
     * Decodes in two passes over two separate streams: the first reads only the dimensions, and
     * the second decodes pixels at the power-of-two sample size from getInSampleSize. The path is
     * turned into a file Uri so the ContentResolver can open it.
     */
    public static Bitmap loadSampled(ContentResolver contentResolver, String pathName,
            int viewWidth, int viewHeight) throws IOException {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        Uri fileUri = Uri.fromFile(new File(pathName));

        // With this flag set, decodeStream returns no bitmap and only fills outWidth and
        // outHeight, so the first stream is used just for the size.
        opts.inJustDecodeBounds = true;
        InputStream input = contentResolver.openInputStream(fileUri);
        BitmapFactory.decodeStream(input, null, opts);
        input.close();

        int imageHeight = opts.outHeight;
        int imageWidth = opts.outWidth;

        opts.inJustDecodeBounds = false;
        int sampleSize = getInSampleSize(imageWidth, imageHeight, viewWidth, viewHeight);
        opts.inSampleSize = sampleSize;
        // A fresh stream is needed because the bounds pass read and closed the first one.
        input = contentResolver.openInputStream(fileUri);
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(input, null, opts);
        } finally {
            input.close();
        }

        return bitmap;
    }

    /**
     * Builds the cache only when none exists, so repeated calls keep the current contents; after
     * destroyCache it builds a new, empty cache and map.
     */
    public static void initializeCache() {
        if (sPreviewBitmapsCache == null) {
            sFormIdToKeyMap = new HashMap<String, String>();
            // Converted to kilobytes to match sizeOf; with a 192 MB heap limit this is 196608 KB,
            // and the cache gets 65536 KB.
            final int maxMemoryInKiloBytes = (int) (Runtime.getRuntime().maxMemory() / 1024);

            // should we use a third of available memory?
            final int cacheSize = maxMemoryInKiloBytes / 3;

            sPreviewBitmapsCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount() / 1024;
                }
            };
        }
    }

    /**
     * Points formId at newKey and caches the bitmap under it, then evicts the form's previous key
     * only when no other form still refers to it.
     */
    public static void updateCacheForNewImage(Bitmap background, String newKey, String formId) {
        //register the key (path) with the new form id
        String oldKey = sFormIdToKeyMap.get(formId);
        // The map is updated before the removal check, so if newKey equals oldKey the form itself
        // still points at it and the bitmap just cached is not evicted.
        sFormIdToKeyMap.put(formId, newKey);

        // we don't need to verify if it's present, LRU cache will take care of this
        sPreviewBitmapsCache.put(newKey, background);

        //if nothing was registered with this formId before, oldKey should be null
        if (!TextUtils.isEmpty(oldKey)) {
            // is this key still needed?
            if (canBeRemovedFromCache(oldKey)) {
                sPreviewBitmapsCache.remove(oldKey);
            }
        }
    }

    /**
     * Drops the form's mapping and evicts its bitmap when this was the last form using the key; a
     * form id with no mapping changes nothing.
     */
    public static void updateCacheForDeletion(String formId) {
        String keyToBeRemoved = sFormIdToKeyMap.get(formId);
        if (!TextUtils.isEmpty(keyToBeRemoved)) {
            sFormIdToKeyMap.remove(formId);

            if (canBeRemovedFromCache(keyToBeRemoved)) {
                sPreviewBitmapsCache.remove(keyToBeRemoved);
                //TODO: Review garbage collection performance on slow devices.
                System.gc();
            }
        }
    }

    /**
     * Only records the mapping; it does not check that a bitmap is cached under oldKey.
     */
    public static void updateMapForCachedImage(String formId, String oldKey) {
        sFormIdToKeyMap.put(formId, oldKey);
    }

    public static Bitmap getCachedBitmap(String cacheKey) {
        // A null or empty key returns null without touching the cache, and the cache also returns
        // null for a key that was evicted, so callers must handle a miss.
        return TextUtils.isEmpty(cacheKey) ? null : sPreviewBitmapsCache.get(cacheKey);
    }

    public static Bitmap getActiveLiveBitmap() {
        return sActiveLiveBitmap;
    }

    public static void destroyActiveLiveBitmap() {
        sActiveLiveBitmap = null;
        System.gc();
    }

    /**
     * Dropping both references lets the bitmaps be collected once nothing else holds them, and the
     * next initializeCache call starts over.
     */
    public static void destroyCache() {
        sPreviewBitmapsCache = null;
        sFormIdToKeyMap = null;
        System.gc();
    }

    /**
     * Center-crops the bitmap to the container's aspect ratio by trimming equal strips from both
     * ends of one axis. A 1000x2000 image for a 500x500 container loses 500 rows at the top and
     * 500 at the bottom, leaving a 1000x1000 region that starts at y 500. The result is not scaled
     * to the container size.
     */
    public static Bitmap cropToView(Bitmap backgroundResBitmap, int containerWidth,
            int containerHeight) {
        int[] cropInformation
                = getCropInfo(backgroundResBitmap.getWidth(), backgroundResBitmap.getHeight(),
                        containerWidth, containerHeight);
        Bitmap croppedBitmap;

        if (cropInformation[CROP_DIRECTION] == CROP_HEIGHT) {
            croppedBitmap
                    = Bitmap.createBitmap(backgroundResBitmap, 0, cropInformation[CROP_PIXELS],
                                    backgroundResBitmap.getWidth(),
                                    backgroundResBitmap.getHeight()
                                            - cropInformation[CROP_PIXELS] * 2);
        } else {
            croppedBitmap
                    = Bitmap.createBitmap(backgroundResBitmap, cropInformation[CROP_PIXELS], 0,
                                    backgroundResBitmap.getWidth()
                                            - cropInformation[CROP_PIXELS] * 2,
                                    backgroundResBitmap.getHeight());
        }

        return croppedBitmap;
    }

    public static Bitmap halveTheResolution(Bitmap backgroundResBitmap) {
        // Integer division floors the new size, so 1001x801 becomes 500x400; false turns off
        // filtering. The fourth and eighth versions below divide by 4 and 8 in the same way.
        return Bitmap
                .createScaledBitmap(backgroundResBitmap, backgroundResBitmap.getWidth() / 2,
                                backgroundResBitmap.getHeight() / 2, false);
    }

    public static Bitmap fourthTheResolution(Bitmap backgroundResBitmap) {
        return Bitmap
                .createScaledBitmap(backgroundResBitmap, backgroundResBitmap.getWidth() / 4,
                                backgroundResBitmap.getHeight() / 4, false);
    }

    public static Bitmap eighthTheResolution(Bitmap backgroundResBitmap) {
        return Bitmap
                .createScaledBitmap(backgroundResBitmap, backgroundResBitmap.getWidth() / 8,
                                backgroundResBitmap.getHeight() / 8, false);
    }

    /**
     * Makes a blank bitmap with the size and config of source to receive blur output. A bitmap
     * whose config is null falls back to ARGB_8888, the four 8-bit channel layout the blur writes.
     */
    public static Bitmap createEmptyTemplate(Bitmap source) {
        Bitmap.Config config = source.getConfig();
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }

        return Bitmap.createBitmap(source.getWidth(), source.getHeight(), config);
    }

    public static Bitmap snapshotView(View view) {
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache(true);
        // The result is created from the drawing cache before caching is turned off again, because
        // disabling the cache can release the bitmap behind it.
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);

        return bitmap;
    }


    /**
     * Verifies that the specified string is a valid url
     *
     * @return boolean - if the string is a valid url or not
     */
    public static boolean isUrl(String url) {
        boolean isUrl = false;
        try {
            // Only checks that java.net.URL accepts the syntax and a known protocol; no connection
            // is made, and a relative path fails.
            new URL(url);
            isUrl = true;
        } catch (MalformedURLException ignored) {
        }
        return isUrl;
    }

    private static int getInSampleSize(int imageWidth, int imageHeight, int containerWidth,
            int containerHeight) {
        // Stays 1 when the image is smaller than the container on either axis, so such images
        // decode at full size. The ratios come from integer division before being stored as
        // floats, so 2999 over 1000 counts as 2.
        int inSampleSize = 1;

        if (imageHeight >= containerHeight && imageWidth >= containerWidth) {
            float scaleRatioHeight = imageHeight / containerHeight;
            float scaleRatioWidth = imageWidth / containerWidth;
            int scaleRatio = (int) Math.min(scaleRatioHeight, scaleRatioWidth);

            // round down to the highest power of two not above the ratio
            int highestPowerOfTwo = 32 - Integer.numberOfLeadingZeros(scaleRatio);
            // 4000x3000 into 1000x1000 gives ratios 4 and 3, min 3, bit length 2, sample size 2. A
            // ratio of exactly 4 gives 4.
            inSampleSize = (int) Math.pow(2, highestPowerOfTwo - 1);
        }

        return inSampleSize;
    }

    /**
     * This determines the approach to becoming the size of the container. Will we cut off on
     * the major axis or minor axis?
     */
    private static int[] getCropInfo(int width, int height, int containerWidth,
            int containerHeight) {
        // Compares aspect ratios: an image as tall as or relatively taller than the container
        // loses rows, otherwise columns. For 1000x2000 into 500x500, 0.5 <= 1, so each end loses
        // (2000 - 1000*500/500)/2 = 500 rows. For 3000x1000 into 500x500, each side loses (3000 -
        // 500*1000/500)/2 = 1000 columns. Equal ratios give 0.
        int[] cropInformation = new int[2];
        float imageAspectRatio = (float) width / height;
        float containerAspectRatio = (float) containerWidth / containerHeight;
        int cropAxis = CROP_HEIGHT;

        if (imageAspectRatio <= containerAspectRatio) {
            cropAxis = CROP_HEIGHT;
            cropInformation[CROP_PIXELS]
                    = (int) ((height - (float) width * containerHeight / containerWidth) / 2f);
        } else {
            cropAxis = CROP_WIDTH;
            cropInformation[CROP_PIXELS]
                    = (int) ((width - (float) containerWidth * height / containerHeight) / 2f);
        }

        cropInformation[CROP_DIRECTION] = cropAxis;
        return cropInformation;
    }

    /**
     * Checks if the key to be deleted is still being pointed at by another formId. If it is,
     * return false, if not then return true.
     */
    private static boolean canBeRemovedFromCache(String keyToBeDeleted) {
        // Linear scan over all forms. Both callers have already replaced or removed the form being
        // changed, so only other forms can keep the key alive.
        for (Map.Entry<String, String> entry : sFormIdToKeyMap.entrySet()) {
            String mapValue = entry.getValue();

            if (keyToBeDeleted.equals(mapValue)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Loads one form's background off the main thread and reports it on the main thread. The
     * constructor keeps only the application context, so the task does not hold the caller's
     * context.
     */
    public static class LoadCacheBitmapTask extends AsyncTask<Void, Void, Bitmap> {
        String mBackgroundPath;
        int mContainerWidth;
        int mContainerHeight;
        int mBackgroundAlpha;
        int mBackgroundBlur;
        String mFormId;
        boolean mShouldCache;
        Context mAppContext;

        public LoadCacheBitmapTask(Context context, String formId, int containerWidth,
                int containerHeight, String backgroundPath, int backgroundAlpha,
                int backgroundBlur, boolean shouldCache) {
            mAppContext = context.getApplicationContext();
            mFormId = formId;
            mBackgroundPath = backgroundPath;
            mContainerWidth = containerWidth;
            mContainerHeight = containerHeight;
            mBackgroundAlpha = backgroundAlpha;
            mBackgroundBlur = backgroundBlur;
            mShouldCache = shouldCache;
        }

        @Override
        protected Bitmap doInBackground(Void[] params) {
            Bitmap backgroundResBitmap = null;

            try {
                // Early exit if we cancelled the task
                if (isCancelled()) return null;

                // If this throws, the IOException handler below leaves the result null, and
                // onPostExecute treats null as a missing image.
                backgroundResBitmap = BitmapUtils.loadSampled(mAppContext.getContentResolver(),
                        mBackgroundPath, mContainerWidth, mContainerHeight);

                // Don't bother with the blur if the blur level is zero
                if (mBackgroundBlur != 0) {
                    // Early exit if we cancelled the task
                    if (isCancelled()) return null;

                    // A RenderScript context is created and destroyed inside each task, so
                    // concurrent tasks never share one.
                    RenderScript rs = RenderScript.create(mAppContext);
                    backgroundResBitmap
                            = BlurUtils.blur(backgroundResBitmap, rs, mBackgroundBlur);
                    rs.destroy();
                }

            } catch (IOException e) {
                Log.e(TAG, "Loading image from disk failed");
            }

            return backgroundResBitmap;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Bitmap backgroundBitmap) {
            super.onPostExecute(backgroundBitmap);

            Intent broadcastIntent;

            // A failed load removes the form's stored original background through DataManager, and
            // no broadcast is sent.
            if (backgroundBitmap == null) {
                DataManager dataManager = new DataManager(mAppContext);
                dataManager.deleteFormOriginalBackgroundImage(mFormId);
            } else {
                if (mShouldCache) {
                    // The blur level is part of the key, so the same file at blur 0 and blur 5
                    // gets separate entries ending in "0" and "5".
                    String cacheKey = mBackgroundPath + Integer.toString(mBackgroundBlur);
                    updateCacheForNewImage(backgroundBitmap, cacheKey, mFormId);
                    broadcastIntent
                            = SubscribeBroadcastHelper
                                    .newLoadedAndCachedBitmapIntent(mFormId, cacheKey);
                } else {
                    // Replaces any previous live bitmap. The not-cached broadcast carries no key,
                    // so the bitmap is reached through getActiveLiveBitmap.
                    sActiveLiveBitmap = backgroundBitmap;
                    broadcastIntent
                            = SubscribeBroadcastHelper.newLoadedNotCachedBitmapIntent();
                }
                LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(broadcastIntent);
            }
        }
    }
}

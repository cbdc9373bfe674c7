/*
 * Drives the image tab of the background popup, letting the user pick a picture, remove it, and
 * tune its opacity and blur. All edits go as update bundles to the background singleton, which
 * holds the active bitmap collection. The fragment registers as that singleton's listener while
 * its view exists and refreshes the thumbnail, button and seek bars in update. Stored opacity and
 * blur for the form arrive through a cursor loader and apply only when an image collection is
 * active. Blur moves on a 0-60 seek bar but travels as 0-100, and drag updates are time-throttled.
 */
package com.meltetec.android.subscribe.designer.popups;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.meltetec.android.subscribe.designer.BackgroundSingleton;
import com.meltetec.android.subscribe.designer.BitmapCollection;
import com.meltetec.android.subscribe.designer.view.ColoredButton;
import com.meltetec.android.subscribe.exceptions.NoIntentHandlerException;
import com.meltetec.android.subscribe.model.SubscribeDataContract;
import com.meltetec.android.subscribe.utils.BitmapUtils;
import com.meltetec.android.subscribe.utils.BlurUtils;
import com.meltetec.android.subscribe.utils.FileUtils;
import com.meltetec.android.subscribe.utils.ViewUtils;
import com.meltetec.chimpadeedoo.R;

public class BackgroundTabImageFragment extends Fragment implements BackgroundSingleton.BackgroundUpdateListener {

    private static final String ARG_FORM_ID = "BackgroundTabImageFragment.FormId";
    private static final String ARG_CONTAINER_WIDTH = "BackgroundTabImageFragment.ContainerWidth";
    private static final String ARG_CONTAINER_HEIGHT = "BackgroundTabImageFragment.ContainerHeight";

    private static final int SELECT_PICTURE_REQUEST_CODE = 1;
    private static final int LOADER_FORM_BACKGROUND_IMAGE = 1;

    private static final int BLUR_MAX = 60; //seekbar range; scaled up to the 0-100 blur when applied
    /**
     * About 1.667: a seek bar value of 30 becomes blur (int)(30 * 1.667) = 50, and a stored blur
     * of 50 shows as (50 / 100) * 60 = 30.
     */
    private static final float BLUR_PROGRESS_MULTIPLE = 100f / BLUR_MAX;
    private static final int BLUR_INCREMENT_PROGRESS = 1;
    /**
     * Minimum gap between blur updates while dragging; the blur listener widens it for low
     * progress values.
     */
    private static final float BLUR_SEEKBAR_TIME_RESOLUTION_MS = 70.0f;

    private int mContainerWidth;
    private int mContainerHeight;
    /**
     * Time of the last blur update sent, read by the blur listener to throttle; it starts at 0, so
     * the first drag event always passes.
     */
    private long mTimeAtLastUpdate;
    private String mFormId;
    private ImageView mThumbnailImageView;
    private Button mDeleteButton;
    private SeekBar mAlphaSeekBar;
    private SeekBar mBlurSeekBar;

    private interface BackgroundImageQuery {
        String SELECTION = "form_id=?";

        String[] PROJECTION = {
                "form_background_alpha",
                "form_background_blur"
        };

        int FORM_BACKGROUND_ALPHA = 0;
        /**
         * Evaluates to 1 and tracks the last entry of PROJECTION, so a column appended after blur
         * would shift this index.
         */
        int FORM_BACKGROUND_BLUR = PROJECTION.length - 1;
    }

    public static BackgroundTabImageFragment newInstance(String formId, int containerWidth, int containerHeight) {
        BackgroundTabImageFragment fragment = new BackgroundTabImageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FORM_ID, formId);
        args.putInt(ARG_CONTAINER_WIDTH, containerWidth);
        args.putInt(ARG_CONTAINER_HEIGHT, containerHeight);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Read in onCreate so mFormId is set before onCreateView starts the loader that binds it.
        mFormId = args.getString(ARG_FORM_ID);
        mContainerWidth = args.getInt(ARG_CONTAINER_WIDTH);
        mContainerHeight = args.getInt(ARG_CONTAINER_HEIGHT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Registration is paired with removal in onDestroyView; update writes to the view fields,
        // so it must only reach this fragment while those views exist.
        BackgroundSingleton.getInstance().setBackgroundUpdatedListener(this, false);

        // Inflating through a themed wrapper gives the popup's widgets this dialog theme instead
        // of the host activity's theme.
        ContextThemeWrapper themedContext = new ContextThemeWrapper(getActivity(), R.style.Theme_Caribbean_Dialog_NoTitle_DesignerNoDim);
        LayoutInflater themedInflater = LayoutInflater.from(themedContext);
        View layout = themedInflater.inflate(R.layout.view_popup_background_image, container, false);

        mThumbnailImageView = (ImageView) layout.findViewById(R.id.view_popup_background_image_thumbnail_imageview);
        ColoredButton chooseImageButton = (ColoredButton) layout.findViewById(R.id.view_popup_background_image_chooseimage_button);
        mDeleteButton = (Button) layout.findViewById(R.id.view_popup_background_image_delete_button);
        mAlphaSeekBar = (SeekBar) layout.findViewById(R.id.view_popup_background_image_opacity_seekbar);
        mBlurSeekBar = (SeekBar) layout.findViewById(R.id.view_popup_background_image_blur_seekbar);

        // Blur is limited to 0..BLUR_MAX; the opacity bar keeps the range from its layout, and its
        // progress is sent as alpha unchanged.
        mBlurSeekBar.incrementProgressBy(BLUR_INCREMENT_PROGRESS);
        mBlurSeekBar.setMax(BLUR_MAX);

        mBlurSeekBar.setOnSeekBarChangeListener(mBlurChangeListener);
        mAlphaSeekBar.setOnSeekBarChangeListener(mOpacityChangeListener);

        chooseImageButton.setOnClickListener(mChooseImageButtonClickListener);
        chooseImageButton.setBackgroundColor(getResources().getColor(R.color.crystal_blue));
        mDeleteButton.setOnClickListener(mDeleteButtonClickListener);

        if (savedInstanceState == null) {
            // restartLoader discards any earlier result, so every new view queries the form again
            // rather than reusing a cached cursor.
            getLoaderManager().restartLoader(LOADER_FORM_BACKGROUND_IMAGE, null, mBackgroundImageLoaderCallbacks);
        } else {
            getLoaderManager().restartLoader(LOADER_FORM_BACKGROUND_IMAGE, null, mBackgroundImageLoaderCallbacks);
        }

        return layout;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Canceled picks and other request codes are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_PICTURE_REQUEST_CODE) {
                Uri selectedImageUri = data.getData();
                String filePath = FileUtils.getPath(getActivity(), selectedImageUri);
                // An empty path from FileUtils stops the load; the user sees a toast and the Uri
                // authority is logged as a custom event.
                if (TextUtils.isEmpty(filePath)) {
                    Toast.makeText(getActivity(), R.string.path_null_toast_invalid_folder, Toast.LENGTH_LONG).show();

                    Answers.getInstance().logCustom(new CustomEvent("Error: Image File Path Empty")
                                    .putCustomAttribute("Uri Authority", selectedImageUri.getAuthority()));
                } else if (BitmapUtils.isUrl(filePath)) {
                    // A path that BitmapUtils.isUrl accepts is refused as well, and the logged
                    // event carries both the authority and the path.
                    Toast.makeText(getActivity(), R.string.path_null_toast_url_image, Toast.LENGTH_LONG).show();

                    Answers.getInstance().logCustom(new CustomEvent("Error: Image From Web")
                                    .putCustomAttribute("Uri Authority", selectedImageUri.getAuthority())
                                    .putCustomAttribute("Url", filePath)
                    );
                } else {
                    //send details to the Singleton, it will take care of the rest
                    UpdateBundle params = new UpdateBundle.UpdateBundleBuilder(
                            UpdateBundle.UpdateMode.LOAD_NEW_IMAGE)
                            .containerWidth(mContainerWidth)
                            .containerHeight(mContainerHeight)
                            .filePath(filePath)
                            .orientation(ViewUtils.getOrientation(getActivity()))
                            .build();

                    BackgroundSingleton.getInstance().updateBackground(getActivity(), params);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the thumbnail bitmap reference with the view, and the listener removal stops later
        // updates from reaching destroyed views.
        mThumbnailImageView.setImageBitmap(null);
        BackgroundSingleton.getInstance().removeBackgroundUpdatedListener(this, false);
    }

    private void updateBlur(int progress) {
        // The timestamp is taken on every send, so both throttled drag updates and the final
        // update on release restart the throttle window.
        mTimeAtLastUpdate = System.currentTimeMillis();
        int blur = (int) (progress * BLUR_PROGRESS_MULTIPLE); //the multiple turns the seekbar value into something that the blur method can use
        UpdateBundle params = new UpdateBundle.UpdateBundleBuilder(
                UpdateBundle.UpdateMode.CHANGE_BLUR)
                .blur(blur)
                .build();

        BackgroundSingleton.getInstance().updateBackground(getActivity(), params);
    }

    private void setupFragment(int alpha, int blur) {
        // The active collection decides whether stored values apply; with none, the controls are
        // disabled and reset instead.
        BitmapCollection collection = BackgroundSingleton.getInstance().getActiveCollection();
        setThumbnailImageViewHelper();

        if (collection == null) {
            disableControls();
        } else {
            enableControls();

            mAlphaSeekBar.setProgress(alpha);
            // Stored blur is 0-100 and is scaled by BLUR_MAX / 100 onto the seek bar, truncating
            // toward zero, so a stored 75 becomes 45.
            mBlurSeekBar.setProgress((int) ((blur / 100.0f) * BLUR_MAX));
        }
    }

    private void enableControls() {
        mDeleteButton.setEnabled(true);
        mAlphaSeekBar.setEnabled(true);
        mBlurSeekBar.setEnabled(true);
    }

    private void disableControls() {
        mDeleteButton.setEnabled(false);
        mAlphaSeekBar.setEnabled(false);
        mBlurSeekBar.setEnabled(false);
        // While no image is loaded, the reset values show no blur and opacity progress 100.
        mBlurSeekBar.setProgress(0);
        mAlphaSeekBar.setProgress(100);
    }

    /**
     * Falls back to the placeholder both when there is no active collection and when the
     * collection has no thumbnail.
     */
    private void setThumbnailImageViewHelper() {
        BitmapCollection collection = BackgroundSingleton.getInstance().getActiveCollection();
        if (collection != null) {
            if (collection.getThumbnailBitmap() != null) {
                mThumbnailImageView.setImageBitmap(collection.getThumbnailBitmap());
            } else {
                mThumbnailImageView.setImageResource(R.drawable.image_placeholder);
            }
        } else {
            mThumbnailImageView.setImageResource(R.drawable.image_placeholder);
        }
    }

    @Override
    public void update(UpdateBundle bundle) {
        // A delete clears the thumbnail and disables the controls without consulting the active
        // collection.
        if (bundle.getMode() == UpdateBundle.UpdateMode.DELETE_IMAGE) {
            mThumbnailImageView.setImageResource(R.drawable.image_placeholder);
            disableControls();
        } else {
            setThumbnailImageViewHelper();
            // Enabled state and seek bars follow the bundle only when it carries a file path;
            // other bundles just refresh the thumbnail. setProgress here is not a user change, so
            // the seek bar listeners send nothing back.
            if (!TextUtils.isEmpty(bundle.getFilePath())) {
                enableControls();
                mAlphaSeekBar.setProgress(bundle.getAlpha());
                mBlurSeekBar.setProgress((int) ((bundle.getBlur() / 100.0f) * BLUR_MAX));
            }
        }
    }

    private View.OnClickListener mChooseImageButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                Intent intent = BitmapUtils.generateImagePickerIntent(getActivity());
                // The picker is started through the parent fragment, so the result is delivered to
                // that fragment with SELECT_PICTURE_REQUEST_CODE.
                getParentFragment().startActivityForResult(intent, SELECT_PICTURE_REQUEST_CODE);
            }
            catch (NoIntentHandlerException e) {
                // When no app handles the picker intent nothing opens, and the exception message
                // is logged as a custom event.
                Answers.getInstance().logCustom(new CustomEvent(e.getMessage()));
            }
        }
    };

    private View.OnClickListener mDeleteButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The UI is cleared locally before the singleton is told, so the tab shows the delete
            // at once.
            mThumbnailImageView.setImageResource(R.drawable.image_placeholder);
            disableControls();

            UpdateBundle params = new UpdateBundle.UpdateBundleBuilder(
                    UpdateBundle.UpdateMode.DELETE_IMAGE)
                    .build();

            BackgroundSingleton.getInstance().updateBackground(getActivity(), params);
        }
    };

    private SeekBar.OnSeekBarChangeListener mOpacityChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
            // Only user drags are sent; progress set by setupFragment or update arrives with
            // fromTouch false, which keeps loaded values from being echoed back.
            if (fromTouch) {
                UpdateBundle params = new UpdateBundle.UpdateBundleBuilder(
                        UpdateBundle.UpdateMode.CHANGE_ALPHA)
                        .alpha(progress)
                        .build();

                BackgroundSingleton.getInstance().updateBackground(getActivity(), params);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    private SeekBar.OnSeekBarChangeListener mBlurChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                // Breakpoints are compared against raw seek bar progress (0-60), not the 0-100
                // blur. With 70 ms as the base, progress below breakpoint 2 needs 126 ms between
                // updates, and progress below both breakpoints needs 70 * 1.8 * 1.5 = 189 ms.
                float time_resolution = BLUR_SEEKBAR_TIME_RESOLUTION_MS;
                //below the second breakpoint, throttle blur updates more
                if (progress < BlurUtils.getBreakpoint2()) {
                    time_resolution = (float) (time_resolution * 1.8);
                }
                //below the first breakpoint, throttle even more
                if (progress < BlurUtils.getBreakpoint1()) {
                    time_resolution = (float) (time_resolution * 1.5);
                }

                // Events inside the window are dropped, not queued; the release handler sends the
                // final position.
                if (System.currentTimeMillis() - mTimeAtLastUpdate < time_resolution) {
                    //do nothing
                } else {
                    updateBlur(progress);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            //sharp update when dragging stops
            updateBlur(seekBar.getProgress());
        }
    };

    private LoaderManager.LoaderCallbacks<Cursor> mBackgroundImageLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // mFormId is bound as the only selection argument, so the query returns rows for this
            // form alone.
            String[] selectionArgs = {mFormId};
            String[] projection = BackgroundImageQuery.PROJECTION;

            return new CursorLoader(getActivity(),
                    SubscribeDataContract.FormTable.CONTENT_URI,
                    projection,
                    BackgroundImageQuery.SELECTION,
                    selectionArgs,
                    null);
        }

        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            if (data != null) {
                // Only the first row is read; a null or empty cursor leaves the controls as
                // onCreateView set them.
                if (data.moveToFirst()) {
                    int alpha = data.getInt(BackgroundImageQuery.FORM_BACKGROUND_ALPHA);
                    int blur = data.getInt(BackgroundImageQuery.FORM_BACKGROUND_BLUR);
                    setupFragment(alpha, blur);
                }
            }
        }

        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

}

package com.meltetec.android.subscribe.designer.popups;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.meltetec.android.subscribe.designer.view.ColoredButton;
import com.meltetec.android.subscribe.exceptions.NoIntentHandlerException;
import com.meltetec.android.subscribe.model.DataManager;
import com.meltetec.android.subscribe.model.SubscribeDataContract;
import com.meltetec.android.subscribe.utils.BitmapUtils;
import com.meltetec.android.subscribe.utils.FileUtils;
import com.meltetec.chimpadeedoo.R;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Dialog for setting the logo image.
 */
public class LogoImageDialog extends DesignerPopupDialog {

  /**
   * Form logo loader ID.
   */
  private static final int LOADER_FORM_LOGO_IMAGE = 1;

  /**
   * Request code used when picking an image from the gallery.
   */
  private static final int SELECT_PICTURE_REQUEST_CODE = 1;

  /**
   * Projection for the logo image query.
   */
  private interface LogoImageQuery {

    /**
     * The only column fetched; its position must match FORM_LOGO_PATH.
     */
    String[] PROJECTION = { "form_logo_path" };

    int FORM_LOGO_PATH = 0;
  }

  /**
   * Current form's ID.
   */
  private String mFormId;

  /**
   * Image logo thumbnail {@link android.widget.ImageView}.
   */
  private ImageView mThumbnailImageView;

  /**
   * Delete logo {@link android.widget.Button}.
   */
  private Button mDeleteButton;

  /**
   * An {@link com.squareup.picasso.Picasso} instance.
   */
  private Picasso mPicasso;

  /**
   * Object that will eventually talk to the database.
   *
   * @see com.meltetec.android.subscribe.model.DataManager
   */
  private DataManager mDataManager;

  // API methods

  /**
   * @param formId ID of the form for this dialog
   * @return a new {@link com.meltetec.android.subscribe.designer.popups.LogoImageDialog} object
   */
  public static LogoImageDialog newInstance(final String formId) {
    final LogoImageDialog fragment = new LogoImageDialog();
    Bundle args = new Bundle();
    // This key must match the one read in onCreate, or mFormId is null there.
    args.putString(ARG_FORM_ID, formId);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mDataManager = new DataManager(getActivity());

    // Fetch form ID from arguments
    mFormId = getArguments().getString(ARG_FORM_ID);

    mPicasso = Picasso.with(getActivity());
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    // Take the layout from XML and setup a new view
    final View view = inflater.inflate(R.layout.view_popup_logo_image, container, false);

    // Fetch UI elements
    final PopupHeaderView popupHeaderView = (PopupHeaderView) view.findViewById(R.id.view_popup_logo_image_popupheaderview);
    mThumbnailImageView = (ImageView) view.findViewById(R.id.view_popup_logo_image_thumbnail_imageview);
    final ColoredButton chooseImageButton = (ColoredButton) view.findViewById(R.id.view_popup_logo_image_chooseimage_button);
    mDeleteButton = (Button) view.findViewById(R.id.view_popup_logo_image_delete_button);

    // Setup UI
    popupHeaderView.setHeader(R.drawable.color, R.string.logo_image);

    // Setup listeners
    chooseImageButton.setOnClickListener(mChooseImageButtonClickListener);
    chooseImageButton.setBackgroundColor(getResources().getColor(R.color.crystal_blue));
    mDeleteButton.setOnClickListener(mDeleteButtonClickListener);

    // Disable delete button by default
    mDeleteButton.setEnabled(false);

    // The delete button starts disabled and only a loaded, non-empty logo path enables it.
    getLoaderManager().initLoader(LOADER_FORM_LOGO_IMAGE, null, mLogoImageCallbacks);

    return view;
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Canceled picks and other request codes are ignored, and the stored logo stays as it was.
    if (resultCode == Activity.RESULT_OK) {
      if (requestCode == SELECT_PICTURE_REQUEST_CODE) {
        // The picker returns a Uri; it is turned into a file path because onLoadFinished loads the
        // logo as a File.
        Uri selectedImageUri = data.getData();
        String filePath = FileUtils.getPath(getActivity(), selectedImageUri);

        // Update value in database
        mDataManager.setLogoImage(mFormId, filePath);
      }
    }
  }

  /**
   * {@link android.view.View.OnClickListener} for the choose image button.
   */
  private View.OnClickListener mChooseImageButtonClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      try {
        // Show user the gallery
        final Intent intent = BitmapUtils.generateImagePickerIntent(getActivity());
        // The picker is started from this fragment, so the result is delivered to its
        // onActivityResult with this request code.
        startActivityForResult(intent, SELECT_PICTURE_REQUEST_CODE);
      }
      catch (NoIntentHandlerException e) {
        // Log custom event to Answers
        Answers.getInstance().logCustom(new CustomEvent(e.getMessage()));
      }
    }
  };

  /**
   * {@link android.view.View.OnClickListener} for the delete button.
   */
  private View.OnClickListener mDeleteButtonClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      // Disabled before the delete so a second tap cannot repeat it; the placeholder branch of
      // onLoadFinished never enables it again.
      mDeleteButton.setEnabled(false);

      mDataManager.deleteLogoImage(mFormId);
    }
  };

  /**
   * {@link android.support.v4.app.LoaderManager.LoaderCallbacks} for the logo image.
   */
  private LoaderManager.LoaderCallbacks<Cursor> mLogoImageCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
      String selection = "form_id=?";
      String[] selectionArgs = { mFormId };

      String[] projection = LogoImageQuery.PROJECTION;

      return new CursorLoader(getActivity(), SubscribeDataContract.FormTable.CONTENT_URI, projection, selection,
          selectionArgs, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
      // With no row for this form, the thumbnail and the delete button are left unchanged.
      if (cursor != null && cursor.moveToFirst()) {
        String logoPath = cursor.getString(LogoImageQuery.FORM_LOGO_PATH);

        // If the form has a logo
        if (!TextUtils.isEmpty(logoPath) && !logoPath.equals("")) {
          // Load the image
          File logoImage = new File(logoPath);

          // Only a non-empty path enables delete; the placeholder branch does not disable it, so
          // it keeps whatever state it last had.
          mDeleteButton.setEnabled(true);
          // Without a placeholder the previous image stays until the new one loads; width is
          // capped by logo_max_side_dimension, and a zero height lets Picasso keep the aspect
          // ratio.
          mPicasso.load(logoImage)
              .noPlaceholder()
              .resizeDimen(R.dimen.logo_max_side_dimension, R.dimen.zero)
              .into(mThumbnailImageView);
        }
        else {
          // Shown for a null or empty path, including right after a delete.
          mThumbnailImageView.setImageResource(R.drawable.placeholder_logo);
        }
      }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
  };
}

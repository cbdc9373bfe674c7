package com.meltetec.android.subscribe.designer.popups;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.meltetec.android.subscribe.designer.BackgroundSingleton;
import com.meltetec.android.subscribe.designer.OptInType;
import com.meltetec.android.subscribe.model.DataManager;
import com.meltetec.android.subscribe.model.SubscribeDataContract;
import com.meltetec.android.subscribe.utils.ViewUtils;
import com.meltetec.android.subscribe.view.DialogTitleView;
import com.meltetec.android.subscribe.view.SummaryRadioButton;
import com.meltetec.android.subscribe.view.SummaryTextView;
import com.meltetec.chimpadeedoo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Form settings dialog containing Reset Design, Form Field Settings, and Opt-in Type settings.
 */
public class FormSettingsDialog extends DesignerPopupDialog {

  /**
   * Loader ID for form settings
   */
  private static final int LOADER_FORM_SETTINGS = 1;

  /**
   * Argument holding the ID of the form for this dialog.
   */
  private static final String ARG_FORM_ID = "DesignerActivity.FormId";

  /**
   * Projection and selection for the form settings query.
   */
  private interface FormSettingsQuery {

    /**
     * The only column fetched; its position must match OPT_IN_TYPE below, so change the two
     * together.
     */
    String[] PROJECTION = { "form_opt_in_type" };

    /**
     * Cursor index of form_opt_in_type in PROJECTION.
     */
    int OPT_IN_TYPE = 0;

    /**
     * The one placeholder is bound to mFormId when the loader is created, so at most the rows of
     * this form are read.
     */
    String SELECTION = "form_id=?";
  }

  /**
   * Callbacks to be filled by the parent {@link android.app.Activity}.
   */
  private FormSettingsCallbacks mFormSettingsCallbacks;

  /**
   * Current form's ID.
   */
  private String mFormId;

  /**
   * Opt-in Type's {@link com.meltetec.android.subscribe.view.SummaryRadioButton} objects.
   */
  private List<SummaryRadioButton> mSummaryRadioGroup;

  /**
   * Object that will eventually talk to the database.
   *
   * @see com.meltetec.android.subscribe.model.DataManager
   */
  private DataManager mDataManager;

  // API methods

  /**
   * @param formId ID of the form for this dialog
   * @return a new {@link com.meltetec.android.subscribe.designer.popups.FormSettingsDialog} object
   */
  public static FormSettingsDialog newInstance(final String formId) {
    final FormSettingsDialog fragment = new FormSettingsDialog();
    Bundle args = new Bundle();
    args.putString(ARG_FORM_ID, formId);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onAttach(final Activity activity) {
    super.onAttach(activity);
    // Casting here means a host that does not implement FormSettingsCallbacks fails with
    // ClassCastException at attach time, not on the first click.
    mFormSettingsCallbacks = (FormSettingsCallbacks) activity;
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Fetch form ID from arguments
    mFormId = getArguments().getString(ARG_FORM_ID);

    // Filled in onCreateView with the double and single buttons; the click listener and
    // selectRadioButton keep exactly one of them checked.
    mSummaryRadioGroup = new ArrayList<SummaryRadioButton>();
    mDataManager = new DataManager(getActivity());
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    // Take the layout from XML and setup a new view
    final View view = inflater.inflate(R.layout.view_popup_form_settings, container, false);

    // Fetch UI elements
    final SummaryTextView resetSummaryTextView = (SummaryTextView) view.findViewById(R.id
        .view_popup_form_settings_reset_summarytextview);
    final SummaryTextView formFieldSettingsTextView = (SummaryTextView) view.findViewById(R.id
        .view_popup_form_settings_form_field_settings_summarytextview);

    // Add radio items to the group of opt-in type radio buttons
    mSummaryRadioGroup.add((SummaryRadioButton) view.findViewById(R.id.view_popup_form_settings_double_summaryradiobutton));
    // List order has no meaning; both loops match by view or ID, not by position.
    mSummaryRadioGroup.add((SummaryRadioButton) view.findViewById(R.id.view_popup_form_settings_single_summaryradiobutton));

    // Setup UI
    final PopupHeaderView popupHeaderView = (PopupHeaderView) view.findViewById(R.id.view_popup_form_settings_popupheaderview);
    popupHeaderView.setHeader(R.drawable.settings, R.string.form_settings);

    // Setup listeners

    for (SummaryRadioButton summaryRadioButton : mSummaryRadioGroup) {
      summaryRadioButton.setOnClickListener(mOnOptInClickListener);
    }

    resetSummaryTextView.setOnClickListener(mOnResetClickListener);
    formFieldSettingsTextView.setOnClickListener(mOnFormFieldSettingsClickListener);

    // Init loader

    getLoaderManager().initLoader(LOADER_FORM_SETTINGS, null, mFormSettingsLoaderCallbacks);
    return view;
  }

  /**
   * {@link android.view.View.OnClickListener} for {@link com.meltetec.android.subscribe.view.SummaryRadioButton}
   * objects.
   */
  private View.OnClickListener mOnOptInClickListener = new View.OnClickListener() {

    @Override
    public void onClick(final View view) {
      // These buttons are kept exclusive by hand, so each click sets every button in the group,
      // not only the clicked one.
      for (SummaryRadioButton radioButton : mSummaryRadioGroup) {
        if (view == radioButton) {
          radioButton.setChecked(true);
        }
        else {
          radioButton.setChecked(false);
        }
      }

      // A view with neither ID still updates the checks above but writes nothing to the database.
      switch (view.getId()) {
        case R.id.view_popup_form_settings_double_summaryradiobutton:
          mDataManager.updateFormSettings(mFormId, OptInType.DOUBLE);
          break;
        case R.id.view_popup_form_settings_single_summaryradiobutton:
          mDataManager.updateFormSettings(mFormId, OptInType.SINGLE);
          break;
      }
    }
  };

  /**
   * {@link android.view.View.OnClickListener} for form reset.
   */
  private View.OnClickListener mOnResetClickListener = new View.OnClickListener() {

    @Override
    public void onClick(final View v) {
      // The alert is built on the host activity, so it stays shown after this popup dismisses
      // itself at the end of this handler.
      AlertDialog.Builder resetFormAlertDialogBuilder = new AlertDialog.Builder(getActivity());
      DialogTitleView resetFormDialogTitleView = new DialogTitleView(getActivity());
      resetFormDialogTitleView.setTitle(getString(R.string.reset_form_design));
      resetFormDialogTitleView.showSeparator(false);

      resetFormAlertDialogBuilder
          .setCustomTitle(resetFormDialogTitleView)
          .setMessage(R.string.reset_form_confirmation_message)
          .setPositiveButton(R.string.reset_allcaps, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              // The reset is only started here; the host and the background are reset before the
              // database work is known to be done.
              mDataManager.resetFormAsync(mFormId);
              mFormSettingsCallbacks.onFormDesignReset();
              BackgroundSingleton.getInstance().destroyForFormReset();

              // Log custom event to Answers
              Answers.getInstance().logCustom(new CustomEvent("Form Design Reset"));

              dialog.dismiss();
            }
          })
          .setNegativeButton(R.string.cancel_allcaps, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.dismiss();
            }
          });

      // show message
      AlertDialog resetFormAlertDialog = resetFormAlertDialogBuilder.create();
      ViewUtils.setupGenericDialogLayout(resetFormAlertDialog);
      // AlertDialog buttons exist only once the dialog is shown, so the negative button is styled
      // after this call.
      resetFormAlertDialog.show();

      // Set gray color to the cancel button
      ViewUtils.setupAlertDialogNegativeButton(resetFormAlertDialog);

      // Dismiss popup
      dismiss();
    }
  };

  /**
   * {@link android.view.View.OnClickListener} for form field settings dialog.
   */
  private View.OnClickListener mOnFormFieldSettingsClickListener = new View.OnClickListener() {

    @Override
    public void onClick(final View v) {
      // The host is told first; the popup is dismissed after the callback returns.
      mFormSettingsCallbacks.onFormFieldSettingsClick();

      // Dismiss popup
      dismiss();
    }
  };

  /**
   * {@link android.support.v4.app.LoaderManager.LoaderCallbacks} for form's settings.
   */
  private LoaderManager.LoaderCallbacks<Cursor> mFormSettingsLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
      // No sort order; only the first row is read.
      return new CursorLoader(getActivity(), SubscribeDataContract.FormTable.CONTENT_URI, FormSettingsQuery.PROJECTION,
          FormSettingsQuery.SELECTION, new String[] { mFormId }, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
      // With no row for this form, neither button is checked.
      if (cursor != null && cursor.moveToFirst()) {
        // Fetch data

        String optInTypeValue = cursor.getString(FormSettingsQuery.OPT_IN_TYPE);
        // Any value that does not map to SINGLE selects double through the default branch below.
        OptInType optInType = OptInType.fromValue(optInTypeValue);

        // Set data on UI

        switch (optInType) {
          case SINGLE:
            selectRadioButton(R.id.view_popup_form_settings_single_summaryradiobutton);
            break;
          case DOUBLE:
          default:
            selectRadioButton(R.id.view_popup_form_settings_double_summaryradiobutton);
            break;
        }
      }
    }

    // No cursor is kept past onLoadFinished, so there is nothing to release.
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
  };

  // Helper methods

  /**
   * Selects a radio button, that is, set it to checked, and deselect its peer radio buttons.
   *
   * @param radioButtonId Resource ID of the radio button
   */
  private void selectRadioButton(int radioButtonId) {
    // Matches by resource ID, so it works from the loader without a reference to the view.
    for (SummaryRadioButton radioButton : mSummaryRadioGroup) {
      if (radioButton.getId() == radioButtonId) {
        radioButton.setChecked(true);
      }
      else {
        radioButton.setChecked(false);
      }
    }
  }

  // Callbacks

  /**
   * Callbacks to be filled by the parent {@link android.app.Activity}.
   */
  public interface FormSettingsCallbacks {

    /**
     * Called when a form field settings view is clicked.
     */
    void onFormFieldSettingsClick();

    /**
     * Called when user confirmed the form reset.
     */
    void onFormDesignReset();
  }
}

/*
 * Lets the user correct a subscriber's merge field and interest values after a server error. It
 * shows the ErrorResponse detail and per-field errors, and fills a FormFieldsAdapter from two
 * loaders: the form's fields, and the member's stored values parsed from JSON. newInstance packs
 * the ids and the error into arguments, and onCreate reads them back. onCreateView builds the
 * adapter and then either queries the member row (first creation) or restores the two value maps
 * from saved state. Field edits go into those maps through a listener, and the primary button
 * passes the maps to DataManager.editMember and dismisses.
 */
package com.meltetec.android.subscribe.subscriber;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.meltetec.android.chimpbot2.model.ErrorResponse;
import com.meltetec.android.subscribe.FiBa;
import com.meltetec.android.subscribe.controller.BaseDialogFragment;
import com.meltetec.android.subscribe.form.FormFieldsAdapter;
import com.meltetec.android.subscribe.form.view.FormFieldsView;
import com.meltetec.android.subscribe.model.DataManager;
import com.meltetec.android.subscribe.model.SubscribeDataContract;
import com.meltetec.android.subscribe.view.DialogFooterView;
import com.meltetec.chimpadeedoo.R;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class EditSubscriberDialogFragment extends BaseDialogFragment
{
    private static final String ARG_FORM_ID
            = "EditSubscriberDialogFragment.FormId";
    private static final String ARG_MEMBER_ID
            = "EditSubscriberDialogFragment.MemberId";
    private static final String ARG_ERROR_RESPONSE
            = "EditSubscriberDialogFragment.ErrorResponse";
    /**
     * Saved-state keys for the two value maps, so that edits in progress survive the fragment
     * being recreated.
     */
    private static final String SAVED_MERGE_FIELDS_VALUES_MAP
            = "EditSubscriberDialogFragment.MergeFieldsValuesMap";
    private static final String SAVED_INTERESTS_VALUES_MAP
            = "EditSubscriberDialogFragment.InterestsValuesMap";

    private String mFormId;
    private String mMemberId;
    /**
     * Read from the arguments in onCreate; onCreateView uses it without a null check, so
     * newInstance must be given a non-null ErrorResponse.
     */
    private ErrorResponse mErrorResponse;

    private FormFieldsAdapter mAdapter;

    private Gson mGson;

    private DataManager mDataManager;

    /**
     * Interest Id => Interest Value
     */
    private Map<String, String> mInterestsValuesMap;
    /**
     * Merge Field Id => Merge Field Value
     */
    private Map<String, String> mMergeFieldsValuesMap;

    /**
     * Creates a new instance of this dialog.
     * @param formId         the ID of the form
     * @param memberId       the ID of the member
     * @param errorResponse  the {@link ErrorResponse} to display errors for
     * @return a new {@link EditSubscriberDialogFragment}
     */
    public static EditSubscriberDialogFragment newInstance(String formId, String memberId,
                                                           ErrorResponse errorResponse)
    {
        EditSubscriberDialogFragment fragment = new EditSubscriberDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FORM_ID, formId);
        args.putString(ARG_MEMBER_ID, memberId);
        // The error is stored as a Serializable in the arguments, which requires ErrorResponse to
        // be Serializable.
        args.putSerializable(ARG_ERROR_RESPONSE, errorResponse);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mDataManager = new DataManager(getActivity());
        mGson = new Gson();

        Bundle args = getArguments();
        mFormId = args.getString(ARG_FORM_ID);
        mMemberId = args.getString(ARG_MEMBER_ID);
        mErrorResponse = (ErrorResponse) args.getSerializable(ARG_ERROR_RESPONSE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        //Content view will be added in onCreateView()
        Dialog dialog = new AppCompatDialog(getActivity());

        Context context = dialog.getContext();
        int width = (int) context.getResources().getDimension(R.dimen
                .edit_subscriber_dialog_width);
        int height = (int) context.getResources().getDimension(R.dimen
                .edit_subscriber_dialog_height);
        // Gives the dialog window a fixed size taken from dimension resources, in pixels,
        // truncated to int.
        dialog.getWindow().setLayout(width, height);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.dialog_fragment_edit_subscriber,
                container, false);

        TextView errorDetailTextView = (TextView) rootView.findViewById(R.id
                .dialog_fragment_edit_subscriber_error_detail_textview);
        Space space = (Space) rootView.findViewById(R.id.dialog_fragment_edit_subscriber_space);
        FormFieldsView formFieldsView = (FormFieldsView) rootView.findViewById(R.id
                .dialog_fragment_edit_subscriber_formfieldsview);
        DialogFooterView dialogFooterView = (DialogFooterView) rootView.findViewById(R.id
                .dialog_fragment_sign_out_dialogfooterview);

        mAdapter = new FormFieldsAdapter(getActivity(), false);
        // Passing the errors to the adapter lets each field show its own message.
        mAdapter.setErrors(mErrorResponse.getErrors());
        mAdapter.setOnFormFieldChangedListener(mOnFormFieldChangedListener);

        String detail = mErrorResponse.getDetail();

        // The detail line is shown only when it has text; the spacer is hidden then, so the line
        // takes its place.
        if (!TextUtils.isEmpty(detail))
        {
            errorDetailTextView.setText(detail);
            errorDetailTextView.setVisibility(View.VISIBLE);

            space.setVisibility(View.GONE);
        }

        formFieldsView.setAdapter(mAdapter);
        dialogFooterView.setOnFooterButtonClickListener(mOnFooterButtonClickListener);

        // Form fields are loaded on every view creation; the rows arrive in
        // mFormFieldsLoaderCallbacks.
        getLoaderManager().initLoader(LOADER_FORM_FIELDS, null,
                mFormFieldsLoaderCallbacks);

        // Only on first creation are the maps new and empty and the stored member values queried;
        // after recreation the saved maps are used instead, so the user's edits are not replaced
        // by the stored values.
        if (savedInstanceState == null)
        {
            mInterestsValuesMap = new HashMap<>();
            mMergeFieldsValuesMap = new HashMap<>();

            getLoaderManager().initLoader(LOADER_SUBSCRIBER, null, mSubscriberLoaderCallbacks);
        }
        else
        {
            mInterestsValuesMap = (Map<String, String>) savedInstanceState
                    .getSerializable(SAVED_INTERESTS_VALUES_MAP);
            mMergeFieldsValuesMap = (Map<String, String>) savedInstanceState
                    .getSerializable(SAVED_MERGE_FIELDS_VALUES_MAP);

            // Restored values are pushed to the adapter at once; when the form field cursor
            // arrives, updateAdapter runs again.
            updateAdapter();
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The cast requires that both maps are Serializable at runtime, which holds for the
        // HashMaps created on first creation.
        outState.putSerializable(SAVED_MERGE_FIELDS_VALUES_MAP, (Serializable) mMergeFieldsValuesMap);
        outState.putSerializable(SAVED_INTERESTS_VALUES_MAP, (Serializable) mInterestsValuesMap);
    }

    /**
     * Looks up one member row by member_id; both columns hold JSON objects that map ids to values.
     */
    private interface SubscriberQuery
    {
        String SELECTION = "member_id=?";

        String[] PROJECTION = new String[]
                {
                        "member_merge_fields_map", //0
                        "member_interest_categories_map" //1
                };

        int MERGE_FIELDS_MAP = 0;
        int INTEREST_CATEGORIES_MAP = 1;
    }

    /**
     * Hands the current maps to the adapter and redraws it; it is called after restore and after
     * each loader finishes, so the newest maps are always shown.
     */
    private void updateAdapter()
    {
        mAdapter.setMergeFieldsValuesMap(mMergeFieldsValuesMap);
        mAdapter.setInterestsValuesMap(mInterestsValuesMap);
        mAdapter.notifyDataSetChanged();
    }

    private FormFieldsAdapter.OnFormFieldChangedListener mOnFormFieldChangedListener =
            new FormFieldsAdapter.OnFormFieldChangedListener()
            {
                @Override
                public void onMergeFieldChanged(String mergeFieldId, String mergeFieldValue)
                {
                    // A later value for the same id replaces the earlier one; these maps are
                    // exactly what the primary button submits.
                    mMergeFieldsValuesMap.put(mergeFieldId, mergeFieldValue);
                }

                @Override
                public void onInterestChanged(String interestId, String interestValue)
                {
                    mInterestsValuesMap.put(interestId, interestValue);
                }
            };

    private static final int LOADER_FORM_FIELDS = 1;
    private LoaderManager.LoaderCallbacks<Cursor> mFormFieldsLoaderCallbacks
            = new LoaderManager.LoaderCallbacks<Cursor>()
    {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args)
        {
            // Selects only this form's fields, ordered by their display order; a null projection
            // returns every column.
            final String selection = "form_field_form_id=?";
            final String[] selectionArgs = new String[]
                    {
                            mFormId
                    };
            final String sortOrder = "form_field_display_order";

            return new CursorLoader(getActivity(), SubscribeDataContract.FormFieldTable.CONTENT_URI,
                    null, selection, selectionArgs, sortOrder);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data)
        {
            // A null or empty cursor clears the field list.
            if (data != null && data.moveToFirst())
            {
                mAdapter.swapCursor(data);
            }
            else
            {
                mAdapter.swapCursor(null);
            }

            // Runs in both branches, so the newly bound fields show the current values.
            updateAdapter();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader)
        {
            mAdapter.swapCursor(null);
        }
    };

    private static final int LOADER_SUBSCRIBER = 2;
    private LoaderManager.LoaderCallbacks<Cursor> mSubscriberLoaderCallbacks
            = new LoaderManager.LoaderCallbacks<Cursor>()
    {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args)
        {
            String[] selectionArgs = new String[]
                    {
                            mMemberId
                    };

            return new CursorLoader(getActivity(), SubscribeDataContract.MemberTable.CONTENT_URI,
                    SubscriberQuery.PROJECTION, SubscriberQuery.SELECTION, selectionArgs, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data)
        {
            // With no member row the maps stay as they are, empty on first creation.
            if (data == null || !data.moveToFirst())
            {
                return;
            }

            String mergeFieldsMapValue = data.getString(SubscriberQuery.MERGE_FIELDS_MAP);
            String interestCategoriesMapValue = data.getString(SubscriberQuery.INTEREST_CATEGORIES_MAP);

            // The TypeToken captures the generic Map type that Gson needs to build the result.
            Type mapType = new TypeToken<Map<String, String>>(){}.getType();

            // Each parse replaces the map as a whole; for example '{"FNAME":"x"}' becomes a map
            // from FNAME to x, and later edits are written into this new map.
            mMergeFieldsValuesMap = mGson.fromJson(mergeFieldsMapValue, mapType);
            mInterestsValuesMap = mGson.fromJson(interestCategoriesMapValue, mapType);

            updateAdapter();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader)
        {

        }
    };

    private DialogFooterView.OnFooterButtonClickListener mOnFooterButtonClickListener =
            new DialogFooterView.OnFooterButtonClickListener()
            {
                @Override
                public void onPrimaryButtonClicked()
                {
                    // The edit is recorded as an Answers custom event before it is saved.
                    Answers.getInstance().logCustom(new CustomEvent("Subscriber Edited"));

                    // The maps are submitted exactly as edited; nothing here validates them
                    // against the form's errors.
                    mDataManager.editMember(mMemberId, mMergeFieldsValuesMap,
                            mInterestsValuesMap);

                    //FiBa: Subscriber Edited
                    FiBa.log(getActivity(), "Subscriber Edited");

                    dismiss();
                }

                @Override
                public void onSecondaryButtonClicked()
                {
                    dismiss();
                }

                @Override
                public void onTertiaryButtonClicked()
                {

                }
            };
}

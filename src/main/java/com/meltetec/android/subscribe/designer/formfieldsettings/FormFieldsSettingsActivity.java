/*
 * Lets the user configure the fields of one form: their order, default values, and required and
 * visible flags. A CursorLoader queries the field rows of the form id passed in the Intent, sorted
 * by display order. Each row becomes a FormField, and the list is shown in a RecyclerView wrapped
 * by a drag-and-drop manager. The activity and the adapter share that list, so reordering and
 * edits change the same objects. Each change is written through DataManager right away and then
 * mirrored in memory so later binds show it.
 */
package com.meltetec.android.subscribe.designer.formfieldsettings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.meltetec.android.chimpbot2.model.MergeField;
import com.meltetec.android.subscribe.controller.Converter;
import com.meltetec.android.subscribe.form.FormFieldChoice;
import com.meltetec.android.subscribe.form.FormFieldType;
import com.meltetec.android.subscribe.form.FormFieldValueType;
import com.meltetec.android.subscribe.form.view.FieldView;
import com.meltetec.android.subscribe.model.Address;
import com.meltetec.android.subscribe.model.Birthday;
import com.meltetec.android.subscribe.model.DataManager;
import com.meltetec.android.subscribe.model.SubscribeDataContract;
import com.meltetec.android.subscribe.onboarding.TooltipsUtils;
import com.meltetec.android.subscribe.utils.FormatUtils;
import com.meltetec.android.subscribe.utils.ViewUtils;
import com.meltetec.android.subscribe.view.DialogTitleView;
import com.meltetec.android.subscribe.view.MultiChoiceDialogUtils;
import com.meltetec.chimpadeedoo.R;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Hosts the list and also implements FieldView.OnValueChangedListener, so default-value edits from
 * the dialog fragment and from the checkbox and radio dialogs all end up in onValueChanged.
 */
public class FormFieldsSettingsActivity extends AppCompatActivity implements FieldView.OnValueChangedListener {
    /**
     * Intent extra key under which newIntent stores the form id that onCreate reads back.
     */
    private static final String EXTRA_FORM_ID = "FormFieldsSettingsActivity.FormId";
    /**
     * Fragment tag used when showing DefaultValueDialogFragment.
     */
    private static final String DIALOG_DEFAULT_VALUE = "FormFieldsSettingsActivity.DefaultValue";
    /**
     * Loader id shared by initLoader and restartLoader in onCreate, so both address the same
     * loader.
     */
    private static final int LOADER_FORM_FIELDS = 1;

    private DataManager mDataManager;
    private Gson mGson;
    private String mFormId;
    /**
     * Filled by onLoadFinished and passed to the adapter as the same list instance, so the
     * adapter's moves and the activity's updates act on one list; stays unset until a non-empty
     * cursor arrives.
     */
    private List<FormField> mFormFields;

    private RecyclerView mRecyclerView;
    private FormFieldsAdapter mAdapter;
    private RecyclerViewDragDropManager mRecyclerViewDragDropManager;
    /**
     * Kept so cleanUp can release the wrapper chain before a new adapter replaces it.
     */
    private RecyclerView.Adapter mWrappedAdapter;

    /**
     * Builds the launch Intent; the form id selects which rows the loader queries and which form
     * DataManager updates.
     */
    public static Intent newIntent(Context context, String formId) {
        Intent intent = new Intent(context, FormFieldsSettingsActivity.class);
        intent.putExtra(EXTRA_FORM_ID, formId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_fields_settings);

        mDataManager = new DataManager(this);
        mGson = new Gson();

        // Every loader query and DataManager write uses this id, so it must be set before the
        // loader starts below.
        mFormId = getIntent().getStringExtra(EXTRA_FORM_ID);

        mRecyclerView = (RecyclerView) findViewById(R.id.activity_form_fields_settings_recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setItemAnimator(new RefactoredDefaultItemAnimator());

        // Installs an empty adapter first, so the list has an adapter before any data arrives; the
        // loader later replaces it.
        initAdapters();
        // A fresh start reuses any existing loader, while a recreated activity restarts it so the
        // rows are read again from the provider.
        if (savedInstanceState == null) {
            getSupportLoaderManager().initLoader(LOADER_FORM_FIELDS, null, mFormFieldsLoaderCallbacks);
        } else {
            getSupportLoaderManager().restartLoader(LOADER_FORM_FIELDS, null, mFormFieldsLoaderCallbacks);
        }

        // The transaction is handed to TooltipsUtils together with a preference key, and that
        // helper decides whether to show the tooltip.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        TooltipsUtils.showTooltipsAttempt(this, ft, "SharedPreferencesHelper.TooltipFormFieldSettings");
    }

    /**
     * Used when nothing is loaded yet or the cursor is empty; it gives the adapter a new empty
     * list and leaves mFormFields as it was.
     */
    private void initAdapters() {
        List<FormField> formFields = new ArrayList<>();
        initAdapters(formFields);
    }

    /**
     * Rebuilds the whole adapter stack for the given list. The new adapter is wrapped by a new
     * drag manager, set on the RecyclerView, and then the manager is attached. Wrapping must come
     * before setAdapter, because the RecyclerView has to receive the wrapper for drag handling to
     * work.
     */
    private void initAdapters(List<FormField> formFields) {
        mAdapter = new FormFieldsAdapter(this, formFields);
        /*
         * Clean up everything in case that data is loaded asynchronously
         */
        cleanUp();

        mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();

        NinePatchDrawable draggingShadowDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.material_shadow_z3);
        mRecyclerViewDragDropManager.setDraggingItemShadowDrawable(draggingShadowDrawable);

        // The wrapper, not mAdapter, is what the RecyclerView sees, and it routes drag callbacks
        // to the FormFieldsAdapter methods below.
        mWrappedAdapter = mRecyclerViewDragDropManager.createWrappedAdapter(mAdapter);
        mRecyclerView.setAdapter(mWrappedAdapter);
        mRecyclerViewDragDropManager.attachRecyclerView(mRecyclerView);
    }

    /**
     * Releases the previous drag manager and wrapper and detaches the adapter. Each step is
     * guarded or unconditional, so it runs safely on the first call, when nothing exists yet.
     */
    private void cleanUp() {
        if (mRecyclerViewDragDropManager != null) {
            mRecyclerViewDragDropManager.release();
        }
        mRecyclerView.setAdapter(null);

        if (mWrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(mWrappedAdapter);
        }
    }

    /**
     * Loads the form's field rows and rebuilds the adapters whenever a new cursor arrives.
     */
    private LoaderManager.LoaderCallbacks<Cursor> mFormFieldsLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Binds the single ? in FormFieldsQuery.SELECTION to this form's id, and the sort
            // keeps rows in their stored display order.
            String[] selectionArgs = new String[]{mFormId};
            String sortOrder = "form_field_display_order";
            return new CursorLoader(FormFieldsSettingsActivity.this,
                    SubscribeDataContract.FormFieldTable.SILENT_CONTENT_URI, FormFieldsQuery.PROJECTION,
                    FormFieldsQuery.SELECTION, selectionArgs, sortOrder);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // Walks the cursor from the first row until it is past the last. Each row becomes a
            // FormField that holds its own copies of the values, so the list stays valid after the
            // cursor is closed.
            if (data != null && data.moveToFirst()) {
                mFormFields = new ArrayList<>();
                while (!data.isAfterLast()) {
                    FormField formField = new FormField(data);
                    mFormFields.add(formField);

                    data.moveToNext();
                }
                // Passes the same list the activity keeps, which is what lets onValueChanged and
                // the settings listener find and update the objects the adapter binds.
                initAdapters(mFormFields);
            } else {
                // A null or empty cursor leaves the screen with an empty list.
                initAdapters();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            cleanUp();
        }
    };

    /**
     * Persists the new default value first, then updates the in-memory copy so the row re-renders.
     * For example, a checkbox dialog passes the field id and "[\"a\",\"b\"]", and that JSON string
     * is both stored and later parsed by bindFormField.
     */
    @Override
    public void onValueChanged(String id, String val) {
        mDataManager.updateFormFieldDefaultValue(mFormId, id, val);

        // Finds the entry by id rather than position, because drags may have reordered the list
        // since the dialog opened.
        for (int i = 0; i < mFormFields.size(); i++) {
            if (mFormFields.get(i).getId().equals(id)) {
                mFormFields.get(i).setDefaultValue(val);
                break;
            }
        }
        // The adapter normally holds this same list, so its call mainly triggers notifyItemChanged
        // for the matching row.
        mAdapter.updateDefaultValue(id, val);
    }

    /**
     * Row snapshot of one form field. It is Serializable so it can be handed to
     * DefaultValueDialogFragment.newInstance.
     */
    public static class FormField implements Serializable {
        private String mId;
        private FormFieldType mFormFieldType;
        private String mName;
        private List<FormFieldChoice> mFormFieldChoices;
        private String mDefaultValue;
        private FormFieldValueType mFormFieldValueType;
        private boolean mIsRequired;
        private boolean mIsVisible;

        /**
         * Reads columns by the FormFieldsQuery indices, so the cursor must come from a query using
         * that PROJECTION in that order.
         */
        public FormField(Cursor c) {
            mId = c.getString(FormFieldsQuery.ID);
            String type = c.getString(FormFieldsQuery.TYPE);
            mName = c.getString(FormFieldsQuery.NAME);
            String choices = c.getString(FormFieldsQuery.CHOICES);
            mDefaultValue = c.getString(FormFieldsQuery.DEFAULT_VALUE);
            String valueType = c.getString(FormFieldsQuery.VALUE_TYPE);
            // Stored as integers; only 1 means true, and any other value reads as false.
            mIsRequired = c.getInt(FormFieldsQuery.REQUIRED) == 1;
            mIsVisible = c.getInt(FormFieldsQuery.VISIBLE) == 1;
            mFormFieldType = FormFieldType.fromValue(type);
            // Enum.valueOf needs the stored string to match a constant name exactly, and it throws
            // IllegalArgumentException otherwise.
            mFormFieldValueType = FormFieldValueType.valueOf(valueType);
            Gson gson = new Gson();
            // The choices column has two JSON shapes. Interest categories store a bare array of
            // FormFieldChoice, while other fields store an options object whose choices Converter
            // turns into FormFieldChoice items.
            if (mFormFieldType == FormFieldType.INTEREST_CATEGORY) {
                Type formFieldChoicesType = new TypeToken<List<FormFieldChoice>>() {
                }
                        .getType();
                mFormFieldChoices = gson.fromJson(choices, formFieldChoicesType);
            } else {
                MergeField.Options options = gson.fromJson(choices, MergeField.Options.class);
                mFormFieldChoices = Converter.choicesToFormFieldChoices(options.getChoices());
            }
        }

        public String getId() {
            return mId;
        }

        public void setId(String id) {
            mId = id;
        }

        public FormFieldType getFormFieldType() {
            return mFormFieldType;
        }

        public void setFormFieldType(FormFieldType formFieldType) {
            mFormFieldType = formFieldType;
        }

        public String getName() {
            return mName;
        }

        public void setName(String name) {
            mName = name;
        }

        public List<FormFieldChoice> getFormFieldChoices() {
            return mFormFieldChoices;
        }

        public void setFormFieldChoices(List<FormFieldChoice> formFieldChoices) {
            mFormFieldChoices = formFieldChoices;
        }

        public String getDefaultValue() {
            return mDefaultValue;
        }

        public void setDefaultValue(String defaultValue) {
            mDefaultValue = defaultValue;
        }

        public FormFieldValueType getFormFieldValueType() {
            return mFormFieldValueType;
        }

        public void setFormFieldValueType(FormFieldValueType formFieldValueType) {
            mFormFieldValueType = formFieldValueType;
        }

        public boolean isRequired() {
            return mIsRequired;
        }

        public void setIsRequired(boolean isRequired) {
            mIsRequired = isRequired;
        }

        public boolean isVisible() {
            return mIsVisible;
        }

        public void setIsVisible(boolean isVisible) {
            mIsVisible = isVisible;
        }
    }

    /**
     * Column list and matching indices for the loader query. Each index constant must equal the
     * position of its column in PROJECTION, or FormField reads the wrong values.
     */
    public interface FormFieldsQuery {
        String[] PROJECTION = {
                "form_field_id",
                "form_field_type",
                "form_field_name",
                "form_field_choices",
                "form_field_default_value",
                "form_field_value_type",
                "form_field_required",
                "form_field_visible"
        };

        int ID = 0;
        int TYPE = 1;
        int NAME = 2;
        int CHOICES = 3;
        int DEFAULT_VALUE = 4;
        int VALUE_TYPE = 5;
        int REQUIRED = 6;
        int VISIBLE = 7;

        /**
         * Filters rows to one form; the single placeholder is filled with mFormId in
         * onCreateLoader.
         */
        String SELECTION = "form_field_form_id=?";
    }

    /**
     * Binds FormField rows and implements the drag library's callbacks. Moves reorder the shared
     * list and are written to DataManager at once.
     */
    private class FormFieldsAdapter extends RecyclerView.Adapter<FormFieldHolder> implements DraggableItemAdapter<FormFieldHolder> {
        private List<FormField> mFormFields;
        private Context mContext;

        public FormFieldsAdapter(Context context, List<FormField> formFields) {
            mContext = context;
            mFormFields = formFields;
            // Stable ids let the drag manager and item animator track rows while they move.
            setHasStableIds(true);
        }

        @Override
        public FormFieldHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View view = inflater.inflate(R.layout.view_form_field_setting, parent, false);

            return new FormFieldHolder(view);
        }

        @Override
        public void onBindViewHolder(FormFieldHolder holder, int position) {
            FormField formField = mFormFields.get(position);
            holder.bindFormField(formField);
        }

        @Override
        public int getItemCount() {
            return mFormFields.size();
        }

        /**
         * FormField does not override hashCode, so ids come from object identity and follow each
         * object through moves, because onMoveItem reorders the same instances.
         */
        @Override
        public long getItemId(int position) {
            return mFormFields.get(position).hashCode();
        }

        /**
         * Allows a drag only when the touch lands inside the drag handle. The library reports x
         * and y relative to the item, so they are offset by the container's location to match the
         * handle's location. For example, a touch at (30,20) in a container at (0,400) becomes
         * (30,420) and starts a drag if the handle spans 10–58 by 400–448.
         */
        @Override
        public boolean onCheckCanStartDrag(FormFieldHolder holder, int position, int x, int y) {
            FormFieldSettingView formFieldSettingView = holder.getFormFieldSettingView();

            int[] containerLocation = formFieldSettingView.getContainerLocation();
            x = containerLocation[0] + x;
            y = containerLocation[1] + y;

            int[] dragHandleLocation = formFieldSettingView.getDragHandleLocation();
            int left = dragHandleLocation[0];
            int top = dragHandleLocation[1];
            int right = dragHandleLocation[0] + formFieldSettingView.getDragHandleWidth();
            int bottom = dragHandleLocation[1] + formFieldSettingView.getDragHandleHeight();
            Rect dragHandleBounds = new Rect(left, top, right, bottom);
            boolean canDrag = dragHandleBounds.contains(x, y);
            return canDrag;
        }

        /**
         * Any row may be dropped at any position from 0 to the last index.
         */
        @Override
        public ItemDraggableRange onGetItemDraggableRange(FormFieldHolder holder, int position) {
            return new ItemDraggableRange(0, mFormFields.size() - 1);
        }

        /**
         * Called for each step of a drag. Removing and reinserting shifts the items in between;
         * for example [A,B,C] moved from 0 to 2 becomes [B,C,A]. The full new order is persisted
         * each time, so an interrupted drag still leaves the stored order matching the screen.
         */
        @Override
        public void onMoveItem(int fromPosition, int toPosition) {
            if (fromPosition != toPosition) {
                mFormFields.add(toPosition, mFormFields.remove(fromPosition));
                notifyItemMoved(fromPosition, toPosition);
                mDataManager.updateDisplayOrders(mFormId, mFormFields);
            }
        }

        @Override
        public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
            return true;
        }

        /**
         * Rebinds every row when a drag starts and when it ends, so all views reflect the drag
         * state and final positions.
         */
        @Override
        public void onItemDragStarted(int position) {
            notifyDataSetChanged();
        }

        @Override
        public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
            notifyDataSetChanged();
        }

        /**
         * Sets the value on the entry with that id and refreshes only its row. An unknown id
         * changes nothing.
         */
        public void updateDefaultValue(String id, String defaultValue) {
            for (int i = 0; i < mFormFields.size(); i++) {
                FormField formField = mFormFields.get(i);
                if (id.equals(formField.getId())) {
                    formField.setDefaultValue(defaultValue);
                    notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    /**
     * Wraps the FormFieldSettingView that forms the whole row layout, which the cast below relies
     * on.
     */
    private class FormFieldHolder extends AbstractDraggableItemViewHolder {
        private FormFieldSettingView mFormFieldSettingView;

        public FormFieldHolder(View itemView) {
            super(itemView);
            mFormFieldSettingView = (FormFieldSettingView) itemView;
        }

        /**
         * Turns the stored default value into display text according to the value type, then
         * configures the row view. An empty result falls back to the "set default value" prompt.
         */
        public void bindFormField(FormField formField) {
            String id = formField.getId();
            String name = formField.getName();
            List<FormFieldChoice> formFieldChoices = formField.getFormFieldChoices();
            String defaultValue = formField.getDefaultValue();
            FormFieldValueType formFieldValueType = formField.getFormFieldValueType();
            boolean isRequired = formField.isRequired();
            boolean isVisible = formField.isVisible();

            String defaultValueTxt = null;
            if (!TextUtils.isEmpty(defaultValue)) {
                switch (formFieldValueType) {
                    case CHECKBOXES:
                    case RADIO:
                    case DROPDOWN:
                        // For choice types the stored value is a JSON array of choice ids. It is
                        // mapped to choice values in the order of the choices, not the stored
                        // order. For example, choices a=Red and b=Blue with ["b","a"] give Red and
                        // Blue joined by commaCombine.
                        Type defaultValueType = new TypeToken<List<String>>() {
                        }.getType();
                        List<String> defaultValueIds = mGson.fromJson(defaultValue, defaultValueType);
                        List<String> defaultValues = new ArrayList<>();
                        for (FormFieldChoice formFieldChoice : formFieldChoices) {
                            if (defaultValueIds.contains(formFieldChoice.getId())) {
                                defaultValues.add(formFieldChoice.getValue());
                            }
                        }
                        defaultValueTxt = FormatUtils.commaCombine(defaultValues);
                        break;
                    // Plain value types store the text itself and show it unchanged.
                    case TEXT:
                    case NUMBER:
                    case DATE:
                    case PHONE:
                    case URL:
                    case IMAGE_URL:
                    case ZIP:
                        defaultValueTxt = defaultValue;
                        break;
                    // Address and birthday defaults are JSON objects that are parsed and shown via
                    // their toString.
                    case ADDRESS:
                        Address address = mGson.fromJson(defaultValue, Address.class);
                        defaultValueTxt = address.toString();
                        break;
                    case BIRTHDAY:
                        Birthday birthday = mGson.fromJson(defaultValue, Birthday.class);
                        defaultValueTxt = birthday.toString();
                        break;
                    default:
                        break;
                }
            }

            if (TextUtils.isEmpty(defaultValueTxt)) {
                defaultValueTxt = getString(R.string.set_default_value);
            }
            // The tag carries the bound FormField, so the shared listener can tell which field a
            // callback is for, even after the holder is reused.
            mFormFieldSettingView.setTag(formField);
            mFormFieldSettingView.setup(name, defaultValueTxt, isRequired, isVisible);
            mFormFieldSettingView.setOnSettingChangedListener(mOnSettingChangedListener);
            // The required and visible controls are hidden for the field whose id is the email
            // merge tag.
            mFormFieldSettingView.setSettingsVisibility(!id.equals(DataManager.MERGE_FIELD_TAG_EMAIL));
        }

        /**
         * One listener per holder, reused across binds; every callback reads the current field
         * from the view's tag instead of capturing it.
         */
        private FormFieldSettingView.OnSettingChangedListener mOnSettingChangedListener = new FormFieldSettingView.OnSettingChangedListener() {
            @Override
            public void onChangeDefaultValue(View view) {
                // Opens the editor that fits the value type: a dialog fragment for text-like types
                // and dropdowns, or an in-place multi-choice or single-choice AlertDialog for
                // checkboxes and radio buttons.
                FormField formField = (FormField) view.getTag();
                final String id = formField.getId();
                String name = formField.getName();
                String defaultValue = formField.getDefaultValue();
                final List<FormFieldChoice> formFieldChoices = formField.getFormFieldChoices();
                FormFieldValueType formFieldValueType = formField.getFormFieldValueType();
                Context context = FormFieldsSettingsActivity.this;
                switch (formFieldValueType) {
                    case TEXT:
                    case NUMBER:
                    case DATE:
                    case PHONE:
                    case URL:
                    case IMAGE_URL:
                    case ZIP:
                    case ADDRESS:
                    case BIRTHDAY:
                    // Dropdown defaults are edited in the fragment, even though bindFormField
                    // decodes them as choice-id arrays like checkboxes and radio buttons.
                    case DROPDOWN:
                        FragmentManager fm = getSupportFragmentManager();
                        DefaultValueDialogFragment defaultValueDialogFragment = DefaultValueDialogFragment.newInstance(formField);
                        defaultValueDialogFragment.show(fm, DIALOG_DEFAULT_VALUE);
                        break;
                    case CHECKBOXES: {
                        Type defaultCheckBoxValueType = new TypeToken<List<String>>() {
                        }.getType();
                        // Here defaultValue is a JSON array of choice ids, or empty when none is stored yet.
                        List<String> defaultCheckBoxValueIds = mGson.fromJson(defaultValue, defaultCheckBoxValueType);
                        // Gson returns null for a null or empty string, so a field with no stored
                        // default starts with nothing checked.
                        if (defaultCheckBoxValueIds == null) {
                            defaultCheckBoxValueIds = new ArrayList<>();
                        }
                        // A working copy collects the user's toggles, so the stored value changes
                        // only when the positive button is pressed.
                        final List<String> checkBoxValueIds = new ArrayList<>(defaultCheckBoxValueIds);
                        AlertDialog.Builder checkBoxAlertDialogBuilder = new AlertDialog.Builder(context);
                        CharSequence[] checkBoxChoices = MultiChoiceDialogUtils.createChoices(formFieldChoices);
                        boolean[] checkedChoices = MultiChoiceDialogUtils.createCheckedChoices(formFieldChoices, defaultCheckBoxValueIds);
                        String checkBoxTitle = getString(R.string.default_value_title_message, name);
                        DialogTitleView checkBoxDialogTitleView = new DialogTitleView(context);
                        checkBoxDialogTitleView.setTitle(checkBoxTitle);
                        checkBoxAlertDialogBuilder.setCustomTitle(checkBoxDialogTitleView)
                                .setMultiChoiceItems(checkBoxChoices, checkedChoices, new DialogInterface.OnMultiChoiceClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                        // The index maps back to formFieldChoices because the
                                        // dialog items were built from that same list in the same
                                        // order. Checking adds the id at the end, and unchecking
                                        // removes one occurrence.
                                        FormFieldChoice choice = formFieldChoices.get(which);
                                        String id = choice.getId();
                                        if (isChecked) {
                                            checkBoxValueIds.add(id);
                                        } else {
                                            checkBoxValueIds.remove(id);
                                        }
                                    }
                                })
                                .setPositiveButton(R.string.continue_allcaps, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Saves the selected ids as a JSON array through the same
                                        // path the dialog fragment uses, which persists the value
                                        // and refreshes the row.
                                        onValueChanged(id, mGson.toJson(checkBoxValueIds));
                                    }
                                })
                                .setNegativeButton(R.string.clear_allcaps, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Clear stores an empty JSON array instead of removing the
                                        // value, and bindFormField then shows the prompt because
                                        // the joined text is empty.
                                        onValueChanged(id, mGson.toJson(Collections.emptyList()));
                                        dialog.dismiss();
                                    }
                                });

                        AlertDialog alertDialog = checkBoxAlertDialogBuilder.create();
                        ViewUtils.setupGenericDialogLayout(alertDialog);
                        alertDialog.show();

                        // The list and button styling runs after show(), once the dialog's views
                        // exist.
                        ListView listView = alertDialog.getListView();
                        ViewUtils.setupAlertDialogListViewUI(context, listView, true);
                        ViewUtils.setupAlertDialogNegativeButton(alertDialog);
                        break;
                    }
                    // Same flow as the checkboxes, but with one choice: the stored id list picks
                    // the initially checked index, and the title is the bare field name.
                    case RADIO: {
                        Type defaultRadioValueType = new TypeToken<List<String>>() {
                        }.getType();
                        List<String> defaultRadioValueIds = mGson.fromJson(defaultValue, defaultRadioValueType);
                        if (defaultRadioValueIds == null) {
                            defaultRadioValueIds = new ArrayList<>();
                        }
                        final List<String> radioValueIds = new ArrayList<>(defaultRadioValueIds);
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        CharSequence[] choices = MultiChoiceDialogUtils.createChoices(formFieldChoices);
                        int checkedChoiceIndex = MultiChoiceDialogUtils.findCheckedChoiceIndex(formFieldChoices, radioValueIds);
                        DialogTitleView dialogTitleView = new DialogTitleView(context);
                        dialogTitleView.setTitle(name);
                        builder.setCustomTitle(dialogTitleView).setSingleChoiceItems(choices, checkedChoiceIndex,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Single choice replaces the working list with just the
                                        // tapped id, so the saved JSON always holds at most one
                                        // id.
                                        radioValueIds.clear();
                                        FormFieldChoice choice = formFieldChoices.get(which);
                                        String id = choice.getId();
                                        radioValueIds.add(id);
                                    }
                                })
                                .setPositiveButton(R.string.continue_allcaps, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        onValueChanged(id, mGson.toJson(radioValueIds));
                                    }
                                })
                                .setNegativeButton(R.string.clear_allcaps, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        onValueChanged(id, mGson.toJson(Collections.emptyList()));
                                        dialog.dismiss();
                                    }
                                });

                        AlertDialog alertDialog = builder.create();
                        ViewUtils.setupGenericDialogLayout(alertDialog);
                        alertDialog.show();

                        ListView listView = alertDialog.getListView();
                        ViewUtils.setupAlertDialogListViewUI(context, listView, true);

                        ViewUtils.setupAlertDialogNegativeButton(alertDialog);
                        break;
                    }
                    default:
                        break;
                }
            }

            // Persists the flag, then updates the in-memory entry by id so a later rebind shows
            // the same state. The row itself is not refreshed, because its toggle already shows
            // the new value.
            @Override
            public void onRequiredChanged(View view, boolean isChecked) {
                FormField formField = (FormField) view.getTag();
                mDataManager.setFormFieldRequired(mFormId, formField.getId(), isChecked);

                for (int i = 0; i < mFormFields.size(); i++) {
                    if (mFormFields.get(i).getId().equals(formField.getId())) {
                        mFormFields.get(i).setIsRequired(isChecked);
                        break;
                    }
                }
            }

            // Same pattern as onRequiredChanged, for the visibility flag.
            @Override
            public void onVisibilityChanged(View view, boolean isChecked) {
                FormField formField = (FormField) view.getTag();
                mDataManager.setFormFieldVisibility(mFormId, formField.getId(), isChecked);

                for (int i = 0; i < mFormFields.size(); i++) {
                    if (mFormFields.get(i).getId().equals(formField.getId())) {
                        mFormFields.get(i).setIsVisible(isChecked);
                        break;
                    }
                }
            }
        };

        /**
         * Exposed for onCheckCanStartDrag, which needs the container and handle geometry.
         */
        public FormFieldSettingView getFormFieldSettingView() {
            return mFormFieldSettingView;
        }
    }
}

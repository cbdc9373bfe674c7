/*
 * Shows a popup that edits the font of one text element of a form (the heading, message or button,
 * chosen by the selection state) and saves each change at once. newInstance puts the form id,
 * selection state and title into the arguments, and onCreate reads them back before onCreateView
 * builds the views. onCreateView fills the spinner, wires the listeners and starts a cursor loader
 * that reads the element's stored font description. setupPopup then copies that description into
 * the family and style fields and the views. Each later spinner pick or style click updates those
 * fields and calls writeToDb, which saves the rebuilt description for the same element.
 */
package com.meltetec.android.subscribe.designer.popups;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.meltetec.android.subscribe.designer.SelectionState;
import com.meltetec.android.subscribe.model.DataManager;
import com.meltetec.android.subscribe.model.SubscribeDataContract;
import com.meltetec.android.subscribe.utils.FontUtils;
import com.meltetec.chimpadeedoo.R;

import java.util.Arrays;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

/**
 * Modal popup for changing font settings of a Form's heading, message, and button text.
 */
public class TextStylerDialog extends DesignerPopupDialog {
    /**
     * Id of the one loader this dialog runs; initLoader reuses an existing loader with this id
     * instead of creating a new one.
     */
    private static final int LOADER_FORM_TEXT_FONT = 1;

    private DataManager mDataManager;
    private String mFormId;
    private SelectionState mSelectionState;
    private int mTitleResId;
    private TextStylerAdapter mAdapter;
    /**
     * Null until the first load finishes, and the spinner listener writes nothing while it is
     * null.
     */
    private String mCurrentFontFamily;
    /**
     * Shared by the adapter and setupPopup, so a spinner position indexes the same family in both.
     */
    private String[] mFontFamiliesArray;
    /**
     * The three style flags are shown as the activated state of their button views, and writeToDb
     * saves them.
     */
    private boolean mIsBold;
    private boolean mIsItalic;
    private boolean mIsUnderline;

    Spinner mSpinner;
    View mBoldView;
    View mItalicView;
    View mUnderlineView;

    /**
     * Keeps the inputs in the arguments bundle rather than in fields, so onCreate can read them
     * back when the framework recreates the dialog.
     */
    public static TextStylerDialog newInstance(String formId, SelectionState selectionState, int titleResId) {
        TextStylerDialog textStylerDialog = new TextStylerDialog();
        Bundle args = new Bundle();
        args.putString(ARG_FORM_ID, formId);
        args.putSerializable(ARG_SELECTION_STATE, selectionState);
        args.putInt(ARG_TITLE_RES_ID, titleResId);
        textStylerDialog.setArguments(args);
        return textStylerDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDataManager = new DataManager(getActivity());

		/* Get bundle args */
        Bundle args = getArguments();
        mFormId = args.getString(ARG_FORM_ID);
        // The selection state decides which column the loader reads and which setter writeToDb
        // calls.
        mSelectionState = (SelectionState) args.getSerializable(ARG_SELECTION_STATE);
        mTitleResId = args.getInt(ARG_TITLE_RES_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_popup_text_styler, container, false);
        PopupHeaderView popupHeaderView = (PopupHeaderView) view.findViewById(R.id.view_popup_text_styler_popupheaderview);
        mSpinner = (Spinner) view.findViewById(R.id.view_popup_text_styler_font_spinner);
        mBoldView = view.findViewById(R.id.view_popup_text_styler_dropdown_bold_imagebutton);
        mItalicView = view.findViewById(R.id.view_popup_text_styler_dropdown_italic_imagebutton);
        mUnderlineView = view.findViewById(R.id.view_popup_text_styler_dropdown_underline_imagebutton);

        /* Init popup header view */
        popupHeaderView.setHeader(R.drawable.text_style, mTitleResId);

        // Initialize font family list
        mFontFamiliesArray = FontUtils.getFontFamilyArray();
        mAdapter = new TextStylerAdapter(getActivity(), mFontFamiliesArray);

        /* Setup views and click listeners */
        mSpinner.setAdapter(mAdapter);
        mSpinner.setOnItemSelectedListener(mOnItemSelectedListener);
        mBoldView.setOnClickListener(mBoldClickListener);
        mItalicView.setOnClickListener(mItalicClickListener);
        mUnderlineView.setOnClickListener(mUnderlineClickListener);

        // Trigger form font load to update popup
        getLoaderManager().initLoader(LOADER_FORM_TEXT_FONT, null, mTextFontLoaderCallbacks);

        return view;
    }

    /**
     * Applies a stored font description to the popup. The family is located with
     * Arrays.binarySearch, which expects the array sorted in ascending order, and each style flag
     * is stored and shown as its button's activated state. Setting the selection can fire the item
     * listener, but the family has already been stored, so the listener finds it unchanged and
     * writes nothing.
     */
    private void setupPopup(String fontDescription) {
        mCurrentFontFamily = FontUtils.getFontFamily(fontDescription);
        int pos = Arrays.binarySearch(mFontFamiliesArray, mCurrentFontFamily);
        mSpinner.setSelection(pos);

        mIsBold = FontUtils.isBold(fontDescription);
        mBoldView.setActivated(mIsBold);

        mIsItalic = FontUtils.isItalic(fontDescription);
        mItalicView.setActivated(mIsItalic);

        mIsUnderline = FontUtils.isUnderline(fontDescription);
        mUnderlineView.setActivated(mIsUnderline);
    }

    /**
     * Rebuilds the description from the current family and the three flags, then saves it to the
     * column of the selected element; TITLE and any other state both go to the title font.
     */
    private void writeToDb() {
        String fontDbString = FontUtils.toFontDescription(mCurrentFontFamily, mIsBold, mIsItalic, mIsUnderline);
        switch (mSelectionState) {
            case MESSAGE:
                mDataManager.setFormMessageFont(mFormId, fontDbString);
                break;
            case BUTTON:
                mDataManager.setFormButtonFont(mFormId, fontDbString);
                break;
            case TITLE:
            default:
                mDataManager.setFormTitleFont(mFormId, fontDbString);
                break;
        }
    }

    private AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // The spinner's first layout and setSelection in setupPopup fire this listener too,
            // so the check writes nothing before the family is loaded or when it is unchanged.
            if (mCurrentFontFamily != null && !mAdapter.getItem(pos).equals(mCurrentFontFamily)) {
                mCurrentFontFamily = mAdapter.getItem(pos);

                // If the new family has no typeface for the current bold and italic pair, both
                // flags are dropped. For example, a bold italic heading switched to such a family
                // is saved with bold and italic off, keeping underline as it was.
                if (!FontUtils.isTypefaceAvailable(mCurrentFontFamily, mIsBold, mIsItalic)) {
                    mIsBold = false;
                    mIsItalic = false;
                }

                writeToDb();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    private View.OnClickListener mBoldClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Toggles bold only if the family has a typeface for the new pair. For example, with
            // italic on and bold off it checks (family, true, true), and if that is unavailable
            // the click changes and writes nothing.
            if (FontUtils.isTypefaceAvailable(mCurrentFontFamily, !mIsBold, mIsItalic)) {
                mIsBold = !mIsBold;
                view.setActivated(!view.isActivated());
                writeToDb();
            }
        }
    };

    private View.OnClickListener mItalicClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (FontUtils.isTypefaceAvailable(mCurrentFontFamily, mIsBold, !mIsItalic)) {
                mIsItalic = !mIsItalic;
                view.setActivated(!view.isActivated());
                writeToDb();
            }
        }
    };

    private View.OnClickListener mUnderlineClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Underline needs no typeface check, so every click toggles it and saves.
            mIsUnderline = !mIsUnderline;
            view.setActivated(!view.isActivated());
            writeToDb();
        }
    };

    private LoaderManager.LoaderCallbacks<Cursor> mTextFontLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {

            // Restricts the query to the rows of this form.
            String selection = "form_id=?";
            String[] selectionArgs = new String[] { mFormId };

            // Only load the column necessary depending on user selection state
            String[] projection = null;
            // Each projection holds a single column, so onLoadFinished reads the description at
            // index 0.
            switch (mSelectionState) {
                case TITLE:
                    projection = TitleQuery.PROJECTION;
                    break;
                case MESSAGE:
                    projection = MessageQuery.PROJECTION;
                    break;
                case BUTTON:
                    projection = ButtonQuery.PROJECTION;
                    break;
                default:
                    break;
            }

            return new CursorLoader(getActivity(), SubscribeDataContract.FormTable.CONTENT_URI, projection, selection, selectionArgs, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // Load form font description
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first row is used; an empty cursor leaves the popup untouched, with the
                // family still null.
                String fontDescription = cursor.getString(0);
                setupPopup(fontDescription);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    };

    /**
     * The Adapter class for {@link TextStylerDialog}
     */
    private static class TextStylerAdapter extends BaseAdapter {
        /**
         * Holds the family names as given, so adapter positions match mFontFamiliesArray.
         */
        private LayoutInflater mInflater;
        private String[] mItems;

        public TextStylerAdapter(Context context, String[] items) {
            mInflater = LayoutInflater.from(context);
            mItems = items;
        }

        @Override
        public int getCount() {
            return mItems.length;
        }

        @Override
        public String getItem(int position) {
            return mItems[position];
        }

        @Override
        public long getItemId(int position) {
            // Ids are simply positions, since the family names carry no ids of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The closed spinner and its dropdown inflate different layouts, but both reuse a
            // supplied view and pass it to getTextStylerView for the same text and typeface.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.view_text_styler_spinner_current_textview, parent, false);
            }

            convertView = getTextStylerView(position, convertView, parent);
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.view_text_styler_spinner_dropdown_textview, parent, false);
            }

            convertView = getTextStylerView(position, convertView, parent);
            return convertView;
        }

        private View getTextStylerView(int position, View convertView, ViewGroup parent) {
            // The cast requires both spinner layouts to have a TextView as their root.
            TextView textView = (TextView)convertView;
            String fontFamily = getItem(position);
            textView.setText(fontFamily);

            // Set font typeface
            Typeface typeface = FontUtils.getTypefaceFromFontFamily(fontFamily);
            CalligraphyUtils.applyFontToTextView(textView, typeface);

            return textView;
        }
    }

    /**
     * Projection class for a cursor query
     */
    private interface TitleQuery {
        /**
         * Column name the loader reads when the selection state is TITLE; the two interfaces below
         * serve MESSAGE and BUTTON.
         */
        String[] PROJECTION = {
                "form_title_text_font"
        };
    }

    /**
     * Projection class for a cursor query
     */
    private interface MessageQuery {
        String[] PROJECTION = {
                "form_message_text_font"
        };
    }

    /**
     * Projection class for a cursor query
     */
    private interface ButtonQuery {
        String[] PROJECTION = {
                "form_button_text_font"
        };
    }
}

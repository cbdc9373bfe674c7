/*
 * A designer popup that edits one color of a form, chosen by the SelectionState argument: title
 * text, message text or button background. newInstance packs the form id, the state and the header
 * title resource into arguments, and onCreate unpacks them. onCreateView then inflates the layout,
 * sets the header, sizes the color grid and starts a loader. The loader selects only the one
 * column for the current state, so the result is read at index 0 and pushed into the grid. The
 * grid's listener writes the user's choice through the DataManager setter chosen by that same
 * state.
 */
package com.meltetec.android.subscribe.designer.popups;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meltetec.android.subscribe.designer.SelectionState;
import com.meltetec.android.subscribe.model.DataManager;
import com.meltetec.android.subscribe.model.SubscribeDataContract;
import com.meltetec.chimpadeedoo.R;

public class ColorPickerDialog extends DesignerPopupDialog {

    private ColorGridView mColorGridView;
    private String mFormId;
    private SelectionState mSelectionState;

    private DataManager mDataManager;
    private int mTitleResId;

    /**
     * The argument keys come from DesignerPopupDialog, and onCreate reads them back, so dialogs
     * need to be created here to have their arguments.
     */
    public static ColorPickerDialog newInstance(String formId, SelectionState selectionState, int titleResId) {
        ColorPickerDialog colorPickerDialog = new ColorPickerDialog();

        Bundle args = new Bundle();
        args.putString(ARG_FORM_ID, formId);
        args.putSerializable(ARG_SELECTION_STATE, selectionState);
        args.putInt(ARG_TITLE_RES_ID, titleResId);
        colorPickerDialog.setArguments(args);
        return colorPickerDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDataManager = new DataManager(getActivity());

        Bundle args = getArguments();
        mFormId = args.getString(ARG_FORM_ID);
        mSelectionState = (SelectionState) args.getSerializable(ARG_SELECTION_STATE);
        mTitleResId = args.getInt(ARG_TITLE_RES_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_popup_colorpicker, container, false);

        // The header pairs a fixed color icon with the caller's title resource.
        PopupHeaderView popupHeaderView = (PopupHeaderView) view.findViewById(R.id.view_popup_colorpicker_popupheaderview);
        popupHeaderView.setHeader(R.drawable.color, mTitleResId);

        mColorGridView = (ColorGridView) view.findViewById(R.id.view_popup_colorpicker_colorgridview);

        int gridHeight = getResources().getDimensionPixelSize(R.dimen.color_picker_colorgrid_height);
        mColorGridView.setGridHeight(gridHeight);
        mColorGridView.setOnColorChangedListener(mOnColorChangedByUserListener);

        // This is the dialog's only loader; its callbacks ignore the id and build the query from
        // mSelectionState.
        getLoaderManager().initLoader(LOADER_FORM_TEXT_COLOR, null, mTextColorLoaderCallbacks);

        return view;
    }

    private static final int LOADER_FORM_TEXT_COLOR = 1;

    /**
     * The switch covers TITLE, MESSAGE and BUTTON, mirroring the projections chosen in
     * onCreateLoader.
     */
    private ColorGridView.OnColorChangedByUserListener mOnColorChangedByUserListener = new ColorGridView.OnColorChangedByUserListener() {
        @Override
        public void onColorChanged(int colorCode) {
            switch (mSelectionState) {
                case TITLE: {
                    mDataManager.setFormTitleTextColor(mFormId, colorCode);
                    break;
                }

                case MESSAGE:
                    mDataManager.setFormMessageTextColor(mFormId, colorCode);
                    break;

                // BUTTON writes the button background color, matching the column that ButtonQuery
                // loads.
                case BUTTON:
                    mDataManager.setFormButtonBackgroundColor(mFormId, colorCode);
                    break;
            }
        }
    };

    private LoaderManager.LoaderCallbacks<Cursor> mTextColorLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            String selection = "form_id=?";
            String[] selectionArgs = {mFormId};
            String[] projection = null;

            // The selection state picks which single column is loaded; for example, MESSAGE
            // selects form_message_text_color.
            switch (mSelectionState) {
                case TITLE: {
                    projection = TitleQuery.PROJECTION;
                    break;
                }

                case MESSAGE:
                    projection = MessageQuery.PROJECTION;
                    break;

                case BUTTON:
                    projection = ButtonQuery.PROJECTION;
                    break;
            }

            return new CursorLoader(getActivity(), SubscribeDataContract.FormTable.CONTENT_URI, projection, selection, selectionArgs, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // A form id with no row gives an empty cursor, so moveToFirst fails and the grid keeps
            // its current color.
            if (data != null && data.moveToFirst()) {
                int color = data.getInt(0);
                mColorGridView.setColor(color);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    };

    /**
     * Each query interface holds exactly one column, which is what lets onLoadFinished read index
     * 0 for every state.
     */
    private interface TitleQuery {

        String[] PROJECTION = {
                "form_title_text_color"
        };

    }

    private interface MessageQuery {

        String[] PROJECTION = {
                "form_message_text_color"
        };
    }

    private interface ButtonQuery {

        String[] PROJECTION = {
                "form_button_background_color"
        };
    }
}

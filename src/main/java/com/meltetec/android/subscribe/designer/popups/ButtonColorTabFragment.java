/*
 * Shows a ColorGridView for one form's button, editing either its background color or its text
 * color depending on the ColorType passed to a factory method. onCreate reads the form id and
 * color type from the arguments, onCreateView builds the grid, and a loader then queries the form
 * table for both button color columns. When the load finishes, the column that matches the color
 * type is pushed into the grid. When the grid reports a color change, the listener writes it back
 * through DataManager with the setter for that same color type.
 */
package com.meltetec.android.subscribe.designer.popups;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meltetec.android.subscribe.model.DataManager;
import com.meltetec.android.subscribe.model.SubscribeDataContract;
import com.meltetec.chimpadeedoo.R;

public class ButtonColorTabFragment extends Fragment {

    private static final String EXTRA_FORM_ID = "DesignerActivity.FormId";
    private static final String EXTRA_COLOR_TYPE = "DesignerActivity.ColorType";

    public enum ColorType {
        BACKGROUND, TEXT
    }

    private ColorType mColorType;
    private String mFormId;
    private ColorGridView mColorGridView;
    private DataManager mDataManager;

    /**
     * Returns an instance of {@link ButtonColorTabFragment}
     */
    public static Fragment newBackgroundColorInstance(String formId) {
        return newInstance(formId, ColorType.BACKGROUND);
    }

    /**
     * Returns an instance of {@link ButtonColorTabFragment}
     */
    public static Fragment newTextColorInstance(String formId) {
        return newInstance(formId, ColorType.TEXT);
    }

    /**
     * Both public factories go through here so the form id and color type travel in the arguments
     * bundle, which onCreate reads back; an instance made any other way has no arguments to read.
     */
    private static ButtonColorTabFragment newInstance(String formId, ColorType colorType) {
        ButtonColorTabFragment fragment = new ButtonColorTabFragment();

        Bundle args = new Bundle();
        args.putString(EXTRA_FORM_ID, formId);
        args.putSerializable(EXTRA_COLOR_TYPE, colorType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDataManager = new DataManager(getActivity());

        // The arguments bundle is kept across fragment re-creation, so both values are restored
        // from it each time rather than from savedInstanceState.
        Bundle args = getArguments();
        mFormId = args.getString(EXTRA_FORM_ID);
        mColorType = (ColorType) args.getSerializable(EXTRA_COLOR_TYPE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mColorGridView = new ColorGridView(getActivity());
        // The grid is built in code rather than inflated from a layout, so its height comes from
        // this tab-specific dimension.
        int gridHeight = getResources().getDimensionPixelSize(R.dimen.tabs_colorgrid_height);
        mColorGridView.setGridHeight(gridHeight);
        mColorGridView.setOnColorChangedListener(mOnColorChangedByUserListener);

        // The loader id is the enum ordinal, so BACKGROUND uses 0 and TEXT uses 1; the callbacks
        // ignore the id and build the same query either way.
        getLoaderManager().initLoader(mColorType.ordinal(), null, mBackgroundColorCallbacks);

        return mColorGridView;
    }

    /**
     * Receives each color the grid reports through its listener and stores it with the DataManager
     * setter that matches this tab's color type.
     */
    private ColorGridView.OnColorChangedByUserListener mOnColorChangedByUserListener = new ColorGridView.OnColorChangedByUserListener() {
        @Override
        public void onColorChanged(int colorCode) {
            switch (mColorType) {

                case BACKGROUND: {
                    mDataManager.setFormButtonBackgroundColor(mFormId, colorCode);
                    break;
                }

                case TEXT:
                    mDataManager.setFormButtonTextColor(mFormId, colorCode);
                    break;
            }
        }
    };

    /**
     * Loads the form row whose form_id equals mFormId and selects both button color columns, so
     * one query serves either color type.
     */
    LoaderManager.LoaderCallbacks<Cursor> mBackgroundColorCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            String selection = BackgroundColorQuery.SELECTION;
            String[] selectionArgs = {mFormId};
            String[] projection = BackgroundColorQuery.PROJECTION;

            return new CursorLoader(getActivity(), SubscribeDataContract.FormTable.CONTENT_URI, projection, selection, selectionArgs, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // moveToFirst fails on an empty cursor, so a form id with no row leaves the grid
            // showing whatever color it already has.
            if (data != null && data.moveToFirst()) {
                switch (mColorType) {
                    case BACKGROUND: {
                        int backgroundColor = data.getInt(BackgroundColorQuery.FORM_BUTTON_BACKGROUND_COLOR);
                        mColorGridView.setColor(backgroundColor);
                        break;
                    }

                    case TEXT: {
                        int textColor = data.getInt(BackgroundColorQuery.FORM_BUTTON_TEXT_COLOR);
                        mColorGridView.setColor(textColor);
                        break;
                    }
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    };

    /**
     * The index constants below must match the order in PROJECTION: the text color is at 0 and the
     * background color is at 1.
     */
    private interface BackgroundColorQuery {

        String[] PROJECTION = {
                "form_button_text_color",
                "form_button_background_color",
        };

        String SELECTION = "form_id=?";

        int FORM_BUTTON_TEXT_COLOR = 0;
        int FORM_BUTTON_BACKGROUND_COLOR = 1;
    }
}

/*
 * Shows a color grid for one form's background and keeps it in step with stored data. A cursor
 * loader reads the form's saved background color into the grid, and each color the user picks is
 * wrapped in an update bundle and handed to the background singleton. The form id travels in the
 * fragment arguments, is read in onCreate, and then serves as the loader's selection argument.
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

import com.meltetec.android.subscribe.designer.BackgroundSingleton;
import com.meltetec.android.subscribe.model.SubscribeDataContract;
import com.meltetec.chimpadeedoo.R;

public class BackgroundTabColorFragment extends Fragment {

    private static final String EXTRA_FORM_ID = "DesignerActivity.FormId";

    private static final int LOADER_BACKGROUND_COLOR = 1;
    private ColorGridView mColorGridView;
    private String mFormId;

    public BackgroundTabColorFragment() {
    }

    public static BackgroundTabColorFragment newInstance(String formId) {
        BackgroundTabColorFragment fragment = new BackgroundTabColorFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_FORM_ID, formId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Relies on newInstance having set the arguments, since getArguments returns null
        // otherwise.
        mFormId = args.getString(EXTRA_FORM_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The grid is built in code and returned as the whole view, so no layout is inflated; its
        // height comes from a dimension resource.
        mColorGridView = new ColorGridView(getActivity());
        int gridHeight = getResources().getDimensionPixelSize(R.dimen.tabs_colorgrid_height);
        mColorGridView.setGridHeight(gridHeight);
        mColorGridView.setOnColorChangedListener(mOnColorChangedByUserListener);
        // initLoader reuses a loader that already exists for this id, so a recreated view gets the
        // last loaded color without a new query.
        getLoaderManager().initLoader(LOADER_BACKGROUND_COLOR, null, mBackgroundColorCallbacks);
        return mColorGridView;
    }

    private ColorGridView.OnColorChangedByUserListener mOnColorChangedByUserListener = new ColorGridView.OnColorChangedByUserListener() {
        @Override
        public void onColorChanged(int value) {
            // Only the color is set on the bundle, and the CHANGE_BACKGROUND_COLOR mode marks
            // which field it carries.
            UpdateBundle params = new UpdateBundle.UpdateBundleBuilder(
                    UpdateBundle.UpdateMode.CHANGE_BACKGROUND_COLOR)
                    .backgroundColor(value)
                    .build();
            BackgroundSingleton.getInstance().updateBackground(getActivity(), params);
        }
    };

    private interface BackgroundColorQuery {
        String[] PROJECTION = {
                "form_background_color",
        };
        /**
         * Column index into PROJECTION, so it must stay in step with the order of that array.
         */
        int FORM_BACKGROUND_COLOR = 0;
        String SELECTION = "form_id=?";
    }

    LoaderManager.LoaderCallbacks<Cursor> mBackgroundColorCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            String[] selectionArgs = {mFormId};
            String[] projection = BackgroundColorQuery.PROJECTION;

            return new CursorLoader(getActivity(),
                    SubscribeDataContract.FormTable.CONTENT_URI,
                    projection,
                    BackgroundColorQuery.SELECTION,
                    selectionArgs,
                    null);
        }

        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            if (data != null) {
                // Only the first matching row is read; an empty result leaves the grid at whatever
                // color it already shows.
                if (data.moveToFirst()) {
                    int color = data.getInt(BackgroundColorQuery.FORM_BACKGROUND_COLOR);
                    mColorGridView.setColor(color);
                }
            }
        }

        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };
}

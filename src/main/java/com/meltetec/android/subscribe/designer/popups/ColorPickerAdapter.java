package com.meltetec.android.subscribe.designer.popups;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.meltetec.android.subscribe.utils.ColorUtils;
import com.meltetec.chimpadeedoo.R;

/**
 * Grid of preset colors from R.array.colors. Every entry must be accepted by Color.parseColor, or
 * getView throws.
 */
public class ColorPickerAdapter extends BaseAdapter {

    private Context mContext;
    private String[] mColors;

    public ColorPickerAdapter(Context context) {
        mContext = context;
        mColors = mContext.getResources().getStringArray(R.array.colors);
    }

    @Override
    public int getCount() {
        return mColors.length;
    }

    @Override
    public String getItem(int position) {
        return mColors[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.view_popup_colorgrid_colorcircle, parent, false);
        }

        ImageView circleImageView = (ImageView) convertView;
        LayerDrawable colorGridLayerDrawable = (LayerDrawable) circleImageView.getDrawable();

        // If the item layout supplied no drawable, it is loaded from resources.
        // Context.getDrawable(int) exists only from API 21.
        if (colorGridLayerDrawable == null) {
            // fall back to loading the drawable from resources
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                colorGridLayerDrawable = (LayerDrawable) mContext.getDrawable(R.drawable.color_circle_big);
            } else {
                colorGridLayerDrawable = (LayerDrawable) mContext.getResources().getDrawable(R.drawable.color_circle_big);
            }
        }

        // mutated so recoloring this item leaves the drawable state shared by the other items alone
        colorGridLayerDrawable.mutate();

        /**
         * We are reusing the layer drawable, but we have to use different colors on different grid items.
         * Get reference to the solid color drawable.
         */
        GradientDrawable colorGridShapeDrawable = (GradientDrawable) colorGridLayerDrawable.findDrawableByLayerId(R.id.color_circle_big_drawable);

        int colorInt = Color.parseColor(getItem(position)); // create color of the grid item
        colorGridShapeDrawable.setColor(colorInt); // update the color of the grid item drawable

        circleImageView.setImageDrawable(colorGridLayerDrawable);
        // ColorGridView's click listener reads this tag back as the picked color.
        circleImageView.setTag(colorInt);

        return convertView;
    }

    /**
     * Compares the formatted color string with the raw array entries. A preset matches only if
     * ColorUtils.toString gives the same form and letter case. Returns -1 when nothing matches.
     */
    public int checkGridForColor(int inputColor) {
        for (int gridPosition = 0; gridPosition < mColors.length; gridPosition++) {
            if (ColorUtils.toString(inputColor).equals(mColors[gridPosition])) {
                return gridPosition;
            }
        }
        return -1;

    }
}

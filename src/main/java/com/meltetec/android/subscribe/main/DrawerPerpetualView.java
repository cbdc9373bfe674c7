/*
 * Drawer row that inflates a fixed icon-and-title layout into itself and fills both from the
 * android:icon and android:title attributes given in XML.
 */
package com.meltetec.android.subscribe.main;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltetec.chimpadeedoo.R;

public class DrawerPerpetualView extends FrameLayout {

    public DrawerPerpetualView(Context context) {
        this(context, null);
    }

    public DrawerPerpetualView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(getContext()).inflate(R.layout.view_drawer_perpetual, this, true);
        
        // The one-argument constructor passes null attrs; unset attributes then read as null,
        // which leaves the image cleared and the title empty.
        TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.DrawerPerpetualView);
        if (values != null) {
            ImageView iconView = (ImageView) findViewById(R.id.view_drawer_perpetual_imageview);
            TextView titleView = (TextView) findViewById(R.id.view_drawer_perpetual_textview);

            Drawable icon = values.getDrawable(R.styleable.DrawerPerpetualView_android_icon);
            CharSequence title = values.getText(R.styleable.DrawerPerpetualView_android_title);

            iconView.setImageDrawable(icon);
            titleView.setText(title);

            // Recycling returns the array to a shared pool, so it must come after the last read
            // from it.
            values.recycle();
        }
    }
}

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
        
        // The attribute indices follow the order in the DrawerPerpetualView styleable: 0 is the
        // icon, 1 the title. Reordering the attributes there swaps them.
        TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.DrawerPerpetualView);
        if (values != null) {
            ImageView iconView = (ImageView) findViewById(R.id.view_drawer_perpetual_imageview);
            TextView titleView = (TextView) findViewById(R.id.view_drawer_perpetual_textview);

            // If an attribute is absent, the icon or title is null and the view shows nothing for
            // it.
            Drawable icon = values.getDrawable(0);
            CharSequence title = values.getText(1);

            iconView.setImageDrawable(icon);
            titleView.setText(title);

            // Recycle only after both values have been read.
            values.recycle();
        }
    }
}

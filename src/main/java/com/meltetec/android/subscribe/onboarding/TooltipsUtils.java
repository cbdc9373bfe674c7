/*
 * Shows a tooltip dialog at most once per tag: when the stored preferences say the tooltips for
 * that tag should still appear, it first marks them as shown, then loads that tag's message and
 * image arrays and shows a TooltipsDialog in the given transaction. The tag picks the resources
 * and the tooltip type, and is also used as the dialog's fragment tag.
 */
package com.meltetec.android.subscribe.onboarding;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v4.app.FragmentTransaction;

import com.meltetec.android.subscribe.model.SharedPreferencesHelper;
import com.meltetec.chimpadeedoo.R;

public class TooltipsUtils {

    public static void showTooltipsAttempt(Context context, FragmentTransaction ft, String tag) {
        SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(context);

        if (sharedPreferencesHelper.shouldShowTooltips(tag)) {
            // Marked as shown before the resources are read, so even if loading returns early
            // below, these tooltips are not offered again for this tag.
            sharedPreferencesHelper.disableTooltips(tag);
            String[] messagesArray;

            TooltipsDialog.TooltipType tooltipType;
            TypedArray imageResIdTypedArray;
            Resources res = context.getResources();

            // Three known tag strings each select their own message array, image array and type;
            // any other tag, including an unknown one, gets the forms list set.
            switch (tag) {

                case "SharedPreferencesHelper.TooltipDesigner":
                    tooltipType = TooltipsDialog.TooltipType.DESIGNER;
                    messagesArray = res.getStringArray(R.array.designer_tooltips_messages);
                    imageResIdTypedArray = res.obtainTypedArray(R.array.designer_tooltips_images);
                    break;

                case "SharedPreferencesHelper.TooltipFormsList":
                    tooltipType = TooltipsDialog.TooltipType.FORMS_LIST;
                    messagesArray = res.getStringArray(R.array.forms_list_tooltips_messages);
                    imageResIdTypedArray = res.obtainTypedArray(R.array.forms_list_tooltips_images);
                    break;

                case "SharedPreferencesHelper.TooltipFormFieldSettings":
                    tooltipType = TooltipsDialog.TooltipType.FORM_FIELD_SETTINGS;
                    messagesArray = res.getStringArray(R.array.form_field_settings_tooltips_messages);
                    imageResIdTypedArray = res.obtainTypedArray(R.array.form_field_settings_tooltips_images);
                    break;

                // tag default is FORMS LIST
                default:
                    tooltipType = TooltipsDialog.TooltipType.FORMS_LIST;
                    messagesArray = res.getStringArray(R.array.forms_list_tooltips_messages);
                    imageResIdTypedArray = res.obtainTypedArray(R.array.forms_list_tooltips_images);
                    break;
            }

            int[] imageResIdArray = new int[imageResIdTypedArray.length()];
            for (int i = 0; i < imageResIdArray.length; i++) {
                // A value of -1 means the entry is not a resource reference, and then the whole
                // dialog is abandoned instead of showing a page without an image.
                int resId = imageResIdTypedArray.getResourceId(i, -1);
                if (resId == -1) {
                    // Something strange happened with resource. :-/
                    return;
                }
                imageResIdArray[i] = resId;
            }
            // TypedArray instances are pooled by the framework and must be recycled once their
            // values have been copied out.
            imageResIdTypedArray.recycle();

            TooltipsDialog tooltips = TooltipsDialog.newInstance(messagesArray, imageResIdArray, tooltipType);
            tooltips.show(ft, tag);
        }
    }

}

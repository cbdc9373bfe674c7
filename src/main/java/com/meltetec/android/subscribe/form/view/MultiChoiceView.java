/*
 * Common base for the form views that let a user pick among a field's choices. Each subclass
 * implements setup to build its controls from the field id, the value type, the label, the
 * choices, the preselected ids and an optional validator.
 */
package com.meltetec.android.subscribe.form.view;

import android.content.Context;
import android.util.AttributeSet;

import com.meltetec.android.subscribe.form.FormFieldChoice;
import com.meltetec.android.subscribe.form.FormFieldValueType;
import com.mobsandgeeks.saripaar.Validator;

import java.util.List;

public abstract class MultiChoiceView extends FieldView {

    public MultiChoiceView(Context context) {
        this(context, null);
    }

    public MultiChoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void setup(
            final String formFieldId,
            FormFieldValueType formFieldValueType,
            String name,
            List<FormFieldChoice> formFieldChoices,
            List<String> selectedValueIds,
            Validator validator);
}

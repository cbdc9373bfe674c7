package com.meltetec.android.subscribe.view;

import com.meltetec.android.subscribe.form.FormFieldChoice;

import java.util.List;

/**
 * Builds parallel arrays for choice dialogs. Index i in every result matches index i in
 * formFieldChoices.
 */
public class MultiChoiceDialogUtils {

    /**
     * Creates a list of choices for a dialog from a list of choice objects.
     *
     * @param formFieldChoices The form field choice objects.
     *
     * @return The CharSequence with the choices.
     */
    public static CharSequence[] createChoices(List<FormFieldChoice> formFieldChoices) {
        // Dialog labels come from getValue, while checked state is matched by getId.
        final CharSequence[] choices = new CharSequence[formFieldChoices.size()];
        for (int i = 0; i < formFieldChoices.size(); ++i) {
            FormFieldChoice formFieldChoice = formFieldChoices.get(i);
            choices[i] = formFieldChoice.getValue();
        }

        return choices;
    }

    /**
     * Creates boolean array for a list of choices. This is used by a dialog to mark which choice checkboxes are checked.
     *
     * @param formFieldChoices The form field choice objects.
     * @param choiceIds        The array of choice ids.
     *
     * @return The array of booleans with true for the checked choices.
     */
    public static boolean[] createCheckedChoices(List<FormFieldChoice> formFieldChoices, List<String> choiceIds) {
        final boolean[] choicesChecked = new boolean[formFieldChoices.size()];
        for (int i = 0; i < formFieldChoices.size(); ++i) {
            FormFieldChoice formFieldChoice = formFieldChoices.get(i);
            // Ids in choiceIds that match no choice are ignored. An empty choiceIds leaves every
            // entry false.
            choicesChecked[i] = choiceIds.contains(formFieldChoice.getId());
        }

        return choicesChecked;
    }

    /**
     * Returns the index of the first choice whose id is in choiceIds. Returns -1 when none match,
     * which a single-choice dialog reads as no selection.
     */
    public static int findCheckedChoiceIndex(List<FormFieldChoice> formFieldChoices, List<String> choiceIds) {
        for (int i = 0; i < formFieldChoices.size(); ++i) {
            FormFieldChoice formFieldChoice = formFieldChoices.get(i);
            if (choiceIds.contains(formFieldChoice.getId())) {
                return i;
            }
        }

        return -1;
    }
}

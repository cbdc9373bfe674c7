/*
 * Static helpers that turn API model objects into form-field objects. The list converters build a
 * new list in input order, one choice per element. Interests keep their id, their name as value
 * and their display order, while plain strings become both id and value with no display order set.
 * The two type mappers translate enum values one to one, except that a HIDDEN interest category
 * maps to CHECKBOXES. Any value not listed throws IllegalArgumentException, and a null type throws
 * NullPointerException from the switch.
 */
package com.meltetec.android.subscribe.controller;

import com.meltetec.android.chimpbot2.model.Interest;
import com.meltetec.android.chimpbot2.model.InterestCategory;
import com.meltetec.android.chimpbot2.model.MergeField;
import com.meltetec.android.subscribe.form.FormFieldChoice;
import com.meltetec.android.subscribe.form.FormFieldValueType;

import java.util.ArrayList;
import java.util.List;

public class Converter {
    /**
     * A null list throws NullPointerException in the for-each; an empty list gives an empty
     * result.
     */
    public static List<FormFieldChoice> interestsToFormFieldChoices(List<Interest> interests) {
        List<FormFieldChoice> formFieldChoices = new ArrayList<>();

        for(Interest interest : interests) {
            FormFieldChoice formFieldChoice = interestToFormFieldChoice(interest);
            formFieldChoices.add(formFieldChoice);
        }

        return formFieldChoices;
    }

    private static FormFieldChoice interestToFormFieldChoice(Interest interest) {
        FormFieldChoice formFieldChoice = new FormFieldChoice();
        formFieldChoice.setId(interest.getId());
        formFieldChoice.setValue(interest.getName());
        formFieldChoice.setDisplayOrder(interest.getDisplayOrder());
        return formFieldChoice;
    }

    /**
     * Same shape as interestsToFormFieldChoices: order is kept and each element, null included, is
     * passed straight to choiceToFormFieldChoice.
     */
    public static List<FormFieldChoice> choicesToFormFieldChoices(List<String> choices) {
        List<FormFieldChoice> formFieldChoices = new ArrayList<>();

        for(String choice : choices) {
            FormFieldChoice formFieldChoice = choiceToFormFieldChoice(choice);
            formFieldChoices.add(formFieldChoice);
        }

        return formFieldChoices;
    }

    /**
     * The same string is used as id and value, so duplicate choices give duplicate ids.
     */
    private static FormFieldChoice choiceToFormFieldChoice(String choice) {
        FormFieldChoice formFieldChoice = new FormFieldChoice();
        formFieldChoice.setId(choice);
        formFieldChoice.setValue(choice);
        return formFieldChoice;
    }

    public static FormFieldValueType interestCategoryTypeToFormFieldValueType(InterestCategory.Type type) {
        FormFieldValueType formFieldValueType;
        switch(type) {
            case CHECKBOXES:
            // HIDDEN falls through to CHECKBOXES, so a hidden category is rendered as checkboxes.
            case HIDDEN:
                formFieldValueType = FormFieldValueType.CHECKBOXES;
                break;
            case DROPDOWN:
                formFieldValueType = FormFieldValueType.DROPDOWN;
                break;
            case RADIO:
                formFieldValueType = FormFieldValueType.RADIO;
                break;
            // Reached for any InterestCategory.Type constant without a case above.
            default:
                throw new IllegalArgumentException();
        }
        return formFieldValueType;
    }

    public static FormFieldValueType mergeFieldTypeToFormFieldValueType(MergeField.Type type) {
        FormFieldValueType formFieldValueType;
        switch(type) {
            case TEXT:
                formFieldValueType = FormFieldValueType.TEXT;
                break;
            case NUMBER:
                formFieldValueType = FormFieldValueType.NUMBER;
                break;
            case RADIO:
                formFieldValueType = FormFieldValueType.RADIO;
                break;
            case DROPDOWN:
                formFieldValueType = FormFieldValueType.DROPDOWN;
                break;
            case DATE:
                formFieldValueType = FormFieldValueType.DATE;
                break;
            case ADDRESS:
                formFieldValueType = FormFieldValueType.ADDRESS;
                break;
            case PHONE:
                formFieldValueType = FormFieldValueType.PHONE;
                break;
            case URL:
                formFieldValueType = FormFieldValueType.URL;
                break;
            case IMAGE_URL:
                formFieldValueType = FormFieldValueType.IMAGE_URL;
                break;
            case ZIP:
                formFieldValueType = FormFieldValueType.ZIP;
                break;
            case BIRTHDAY:
                formFieldValueType = FormFieldValueType.BIRTHDAY;
                break;
            // Any MergeField.Type without a case here fails with an exception instead of returning
            // null.
            default:
                throw new IllegalArgumentException();
        }
        return formFieldValueType;
    }
}

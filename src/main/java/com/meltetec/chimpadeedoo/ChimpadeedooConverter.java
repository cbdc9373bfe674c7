/*
 * Turns a Subscription's merge fields into string maps ready for sending. One method builds the
 * merge-field map, skipping the GROUPINGS field and reshaping each other value by its form field
 * type. The other reads only that GROUPINGS field, parses its JSON, and maps interest category ids
 * to JSON arrays of interest ids through the caller's name-to-id maps. The two methods share no
 * state and can be called in either order.
 */
package com.meltetec.chimpadeedoo;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.meltetec.android.subscribe.form.FormFieldValueType;
import com.meltetec.android.subscribe.model.Address;
import com.meltetec.android.subscribe.model.Birthday;
import com.meltetec.android.subscribe.model.DataManager;
import com.meltetec.android.subscribe.utils.FormatUtils;
import com.meltetec.api.MergeField;
import com.meltetec.chimpadeedoo.model.Subscription;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChimpadeedooConverter {

  private static final String VALUES = "values";
  private static final String NAME_VALUE_PAIRS = "nameValuePairs";
  private static final String GROUPS = "groups";
  private static final String NAME = "name";
  private static final String GROUPINGS = "GROUPINGS";

  /**
   * The email is always included. Other fields are added only when their toString() is non-empty,
   * so blank answers are left out of the result rather than sent as empty strings.
   */
  public static Map<String, String> subscriptionToMergeFieldsMap(final Subscription subscription,
      Map<String, FormFieldValueType> formFieldIdToValueTypeMap) {
    Gson gson = new Gson();
    Map<String, String> mergeFieldsMap = new HashMap<>();

    mergeFieldsMap.put(DataManager.MERGE_FIELD_TAG_EMAIL, subscription.email);

    for (MergeField mergeField : subscription.mergeFields) {
      String key = mergeField.key;
      if (!key.equals(GROUPINGS)) {
        String value = mergeField.value.toString();
        if (!TextUtils.isEmpty(value)) {

          FormFieldValueType formFieldValueType = formFieldIdToValueTypeMap.get(mergeField.key);
          // A field with no known type is passed through unchanged.
          if (formFieldValueType == null) {
            mergeFieldsMap.put(key, value);
            continue;
          }

          switch (formFieldValueType) {
            case CHECKBOXES:
            case RADIO:
            case DROPDOWN:
              // Multi-choice answers arrive joined by comma-space, so "Red, Blue" becomes the JSON
              // array ["Red","Blue"].
              String[] values = value.split(", ");
              List<String> valuesList = Arrays.asList(values);
              mergeFieldsMap.put(key, gson.toJson(valuesList));
              break;

            case DATE:
              long dateEpochTime = FormatUtils.chimpadeedooShortDateToEpochTime(value);
              // Calendar.getInstance() uses the device's default time zone when splitting the
              // epoch time. MONTH here is zero-based and is passed on as such.
              Calendar dateCalendar = Calendar.getInstance();
              dateCalendar.setTimeInMillis(dateEpochTime);
              int dateYear = dateCalendar.get(Calendar.YEAR);
              int dateMonth = dateCalendar.get(Calendar.MONTH);
              int dateDay = dateCalendar.get(Calendar.DAY_OF_MONTH);
              mergeFieldsMap.put(key, FormatUtils
                  .yearMonthDayToWebDefault(dateYear, dateMonth, dateDay));
              break;

            case BIRTHDAY:
              long birthdayEpochTime = FormatUtils.chimpadeedooShortDateToEpochTime(value);
              Calendar birthdayCalendar = Calendar.getInstance();
              birthdayCalendar.setTimeInMillis(birthdayEpochTime);
              // Calendar.MONTH is zero-based, so March yields 2 and is stored as 3 in the
              // Birthday; the year is dropped.
              int birthdayMonth = birthdayCalendar.get(Calendar.MONTH) + 1;
              int birthdayDay = birthdayCalendar.get(Calendar.DAY_OF_MONTH);
              Birthday birthday = new Birthday(birthdayMonth, birthdayDay);
              mergeFieldsMap.put(key, gson.toJson(birthday));
              break;

            case ADDRESS:
              Address address = new Address();
              // The whole answer goes into the first address line; no other Address part is set
              // here.
              address.setLine1(value);
              mergeFieldsMap.put(key, gson.toJson(address));
              break;

            default:
              mergeFieldsMap.put(key, value);
              break;
          }
        }
      }
    }

    return mergeFieldsMap;
  }

  public static Map<String, String> subscriptionToInterestCategoriesMap(
      final Subscription subscription,
      final Map<String, String> interestCategoryNameToIdMap,
      final Map<String, String> interestNameToIdMap) {

    Gson gson = new Gson();
    Map<String, String> interestCategoriesMap = new HashMap<>();
    Object groupings = null;

    for (MergeField mergeField : subscription.mergeFields) {
      String key = mergeField.key;

      // Only the first GROUPINGS field is read, and its value must be a String for the cast below.
      if (key.equals(GROUPINGS)) {
        groupings = mergeField.value;
        break;
      }
    }

    if (groupings != null) {
      try {
        // Expected shape: {"values":[{"nameValuePairs":{"name":"Colors","groups":"Red, Blue"}}]}.
        // This yields the id of Colors mapped to a JSON array holding the ids of Red and Blue.
        JSONObject groupingsJsonObject = new JSONObject((String) groupings);
        JSONArray valuesJsonArray = groupingsJsonObject.getJSONArray(VALUES);
        for (int i = 0; i < valuesJsonArray.length(); i++) {
          JSONObject value = valuesJsonArray.getJSONObject(i);
          JSONObject nameValuePairs = value.getJSONObject(NAME_VALUE_PAIRS);
          String groups = nameValuePairs.getString(GROUPS);
          String name = nameValuePairs.getString(NAME);
          if (!TextUtils.isEmpty(groups)) {
            String[] groupsArray = groups.split(", ");
            String interestCategoryId = interestCategoryNameToIdMap.get(name);
            List<String> interests = new ArrayList<>();
            for (String group : groupsArray) {
              // A group name missing from the map adds a null entry, which is serialized as null
              // in the array.
              String interestId = interestNameToIdMap.get(group);
              interests.add(interestId);
            }
            // A later entry with the same category id overwrites an earlier one, and a category
            // with empty groups is left out.
            interestCategoriesMap.put(interestCategoryId, gson.toJson(interests));
          }
        }
      } catch (JSONException e) {
        // Malformed groupings are ignored; whatever was parsed so far is returned.
      }
    }

    return interestCategoriesMap;
  }
}

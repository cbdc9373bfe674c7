/*
 * Persists the form's title, description and button text: each setter serializes a Text to JSON
 * and stores it in the app's default shared preferences, under a key whose string equals the
 * matching ChimpadeedooKeys entry.
 */
package com.meltetec.chimpadeedoo;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.meltetec.chimpadeedoo.data.Serializer;
import com.meltetec.chimpadeedoo.model.Text;

public class Chimpadeedoo {

  public static final String PREFS_TITLE = "title";
  public static final String PREFS_DESCRIPTION = "content";
  public static final String PREFS_BUTTON = "button";

  public static void setTitle(Context context, Text title) {
    // commit() writes synchronously, so the calling thread waits until the value is saved.
    getSettings(context).edit()
        .putString(PREFS_TITLE, Serializer.toJson(title))
        .commit();
  }

  public static void setDescription(Context context, Text description) {
    getSettings(context).edit()
        .putString(PREFS_DESCRIPTION, Serializer.toJson(description))
        .commit();
  }

  public static void setButton(Context context, Text buttonText) {
    getSettings(context).edit()
        .putString(PREFS_BUTTON, Serializer.toJson(buttonText))
        .commit();
  }

  private static SharedPreferences getSettings(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(
        context.getApplicationContext());
  }
}

/*
 * String keys naming the app's stored settings. TITLE, CONTENT and BUTTON hold the same strings as
 * the keys Chimpadeedoo writes its Text values under.
 */
package com.meltetec.chimpadeedoo;

public interface ChimpadeedooKeys {

  String USERNAME = "username";
  String APIKEY = "apikey";
  String LAYOUT = "layout";
  String TITLE = "title";
  String CONTENT = "content";
  String BACKGROUND = "background";
  String BACKGROUND_IS_ASSET = "backgroundIsAsset";
  String LOGO = "logo";
  String LOGO_IS_ASSET = "logoIsAsset";
  String BUTTON = "button";
  String WIZARDED = "wizarded";
  String LISTS = "lists";
  String OPT_IN = "opt_in";
  String IMMERSIVE_MODE = "immersive_mode";
  String LOCK_PASSWORD = "lock_password";
  String LOCK_DEVICE = "lock_device";
}

/*
 * Plain mutable holder for the app's settings, with one field for each of the 16 ChimpadeedooKeys
 * entries. Nothing here reads or writes storage. Setters assign without validation or copying, so
 * Text objects are shared with the caller and null is accepted.
 */
package com.meltetec.chimpadeedoo;

import com.meltetec.chimpadeedoo.model.Text;

public class ChimpadeedooPreferences {

  private String mUsername;
  private String mApikey;
  /**
   * Defaults to 0 until set. The booleans likewise default to false and the object fields to null.
   */
  private int mLayout;
  /**
   * Title, content and button are Text, the same type Chimpadeedoo serializes under the title,
   * content and button keys.
   */
  private Text mTitle;
  private Text mContent;
  /**
   * Held as a plain String, which ChimpadeedooOptInType.messageEquals can compare with a choice's
   * message.
   */
  private String mOptIn;
  private Text mButton;
  private String mLogo;
  private String mBackground;
  /**
   * All lists are held in one String, and its format is not enforced here.
   */
  private String mLists;
  private String mLockPassword;
  private boolean mLockDevice;
  private boolean mLogoIsAsset;
  private boolean mBackgroundIsAsset;
  private boolean mWizarded;
  private boolean mImmersiveMode;

  public String getLockPassword() {
    return mLockPassword;
  }

  public void setLockPassword(String lockPassword) {
    mLockPassword = lockPassword;
  }

  public Text getButton() {
    return mButton;
  }

  public void setButton(Text button) {
    mButton = button;
  }

  public String getBackground() {
    return mBackground;
  }

  public void setBackground(String background) {
    mBackground = background;
  }

  public String getApikey() {
    return mApikey;
  }

  public void setApikey(String apikey) {
    mApikey = apikey;
  }

  public Text getContent() {
    return mContent;
  }

  public void setContent(Text content) {
    mContent = content;
  }

  public boolean isLockDevice() {
    return mLockDevice;
  }

  public void setLockDevice(boolean lockDevice) {
    mLockDevice = lockDevice;
  }

  public int getLayout() {
    return mLayout;
  }

  public void setLayout(int layout) {
    mLayout = layout;
  }

  public String getOptIn() {
    return mOptIn;
  }

  public void setOptIn(String optIn) {
    mOptIn = optIn;
  }

  public Text getTitle() {
    return mTitle;
  }

  public void setTitle(Text title) {
    mTitle = title;
  }

  public String getUsername() {
    return mUsername;
  }

  public void setUsername(String username) {
    mUsername = username;
  }

  public boolean isLogoIsAsset() {
    return mLogoIsAsset;
  }

  public void setLogoIsAsset(boolean logoIsAsset) {
    mLogoIsAsset = logoIsAsset;
  }

  public String getLists() {
    return mLists;
  }

  public void setLists(String lists) {
    mLists = lists;
  }

  public String getLogo() {
    return mLogo;
  }

  public void setLogo(String logo) {
    mLogo = logo;
  }

  public boolean isImmersiveMode() {
    return mImmersiveMode;
  }

  public void setImmersiveMode(boolean immersiveMode) {
    mImmersiveMode = immersiveMode;
  }

  public boolean isWizarded() {
    return mWizarded;
  }

  public void setWizarded(boolean wizarded) {
    mWizarded = wizarded;
  }

  public boolean isBackgroundIsAsset() {
    return mBackgroundIsAsset;
  }

  public void setBackgroundIsAsset(boolean backgroundIsAsset) {
    mBackgroundIsAsset = backgroundIsAsset;
  }
}

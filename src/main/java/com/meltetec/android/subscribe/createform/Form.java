/*
 * Holds every setting of one subscribe form in a mutable bean with no validation. It covers its id
 * and name, the list it signs up to, landscape alignment, logo, title, message, background, button
 * styling and opt-in type. Colours are stored as int values, and the background alpha and blur as
 * ints. FormHelper fills a new instance either with defaults or with values migrated from stored
 * preferences. A freshly constructed Form has null references and zero numbers until its setters
 * run.
 */
package com.meltetec.android.subscribe.createform;

import com.meltetec.android.subscribe.designer.LandscapeAlignment;
import com.meltetec.android.subscribe.designer.LogoVisibility;
import com.meltetec.android.subscribe.designer.OptInType;

public class Form {

	private String mId;
	private String mName;
	/**
	 * Set to CENTER, LEFT or RIGHT by FormHelper.
	 */
	private LandscapeAlignment mLandscapeAlignment;

	/**
	 * May hold a path to a file copied out of the app assets during migration.
	 */
	private String mLogoPath;
	private LogoVisibility mLogoVisibility;

	private String mTitleText;
	private String mTitleTextFont;
	private int mTitleTextColor;

	private String mMessageText;
	private String mMessageTextFont;
	private int mMessageTextColor;

	/**
	 * The background image path before any alpha or blur is applied; migration may point it at a
	 * copied asset file.
	 */
	private String mOriginalBackgroundFilePath;
	/**
	 * Defaults to BackgroundSingleton.DEFAULT_ALPHA when built by FormHelper.
	 */
	private int mBackgroundAlpha;
	/**
	 * Defaults to BackgroundSingleton.DEFAULT_BLUR when built by FormHelper.
	 */
	private int mBackgroundBlur;
	private int mBackgroundColor;

	private String mButtonText;
	private String mButtonTextFont;
	private int mButtonTextColor;
	private int mButtonBackgroundColor;

	/**
	 * FormHelper sets DOUBLE unless a migrated preference selects single opt-in.
	 */
	private OptInType mOptInType;

	/**
	 * Links the form to the list it subscribes to, with mListName kept alongside for display.
	 */
	private String mListInstanceId;
	private String mListName;

	/**
	 * Leaves every field unset, so callers must fill the fields they read.
	 */
	public Form() {

	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public String getListInstanceId() {
		return mListInstanceId;
	}

	public void setListInstanceId(String listInstanceId) {
		this.mListInstanceId = listInstanceId;
	}

	public String getListName() {
		return mListName;
	}

	public void setListName(String listName) {
		this.mListName = listName;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public LandscapeAlignment getLandscapeAlignment() {
		return mLandscapeAlignment;
	}

	public void setLandscapeAlignment(LandscapeAlignment landscapeAlignment) {
		this.mLandscapeAlignment = landscapeAlignment;
	}

	public String getLogoPath() {
		return mLogoPath;
	}

	public void setLogoPath(String logoPath) {
		this.mLogoPath = logoPath;
	}

	public LogoVisibility getLogoVisibility() {
		return mLogoVisibility;
	}

	public void setLogoVisibility(LogoVisibility logoVisibility) {
		this.mLogoVisibility = logoVisibility;
	}

	public String getTitleText() {
		return mTitleText;
	}

	public void setTitleText(String titleText) {
		this.mTitleText = titleText;
	}

	public String getTitleTextFont() {
		return mTitleTextFont;
	}

	public void setTitleTextFont(String titleTextFont) {
		this.mTitleTextFont = titleTextFont;
	}

	public int getTitleTextColor() {
		return mTitleTextColor;
	}

	public void setTitleTextColor(int titleTextColor) {
		this.mTitleTextColor = titleTextColor;
	}

	public String getMessageText() {
		return mMessageText;
	}

	public void setMessageText(String messageText) {
		this.mMessageText = messageText;
	}

	public String getMessageTextFont() {
		return mMessageTextFont;
	}

	public void setMessageTextFont(String messageTextFont) {
		this.mMessageTextFont = messageTextFont;
	}

	public int getMessageTextColor() {
		return mMessageTextColor;
	}

	public void setMessageTextColor(int messageTextColor) {
		this.mMessageTextColor = messageTextColor;
	}

	public int getBackgroundColor() {
		return mBackgroundColor;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.mBackgroundColor = backgroundColor;
	}

	public String getOriginalBackgroundFilePath() {
		return mOriginalBackgroundFilePath;
	}

	public void setOriginalBackgroundFilePath(String originalBackgroundFilePath) {
		this.mOriginalBackgroundFilePath = originalBackgroundFilePath;
	}

	public int getBackgroundAlpha() {
		return mBackgroundAlpha;
	}

	public void setBackgroundAlpha(int backgroundAlpha) {
		this.mBackgroundAlpha = backgroundAlpha;
	}

	public int getBackgroundBlur() {
		return mBackgroundBlur;
	}

	public void setBackgroundBlur(int backgroundBlur) {
		this.mBackgroundBlur = backgroundBlur;
	}

	public String getButtonText() {
		return mButtonText;
	}

	public void setButtonText(String buttonText) {
		this.mButtonText = buttonText;
	}

	public String getButtonTextFont() {
		return mButtonTextFont;
	}

	public void setButtonTextFont(String buttonFont) {
		this.mButtonTextFont = buttonFont;
	}

	public int getButtonTextColor() {
		return mButtonTextColor;
	}

	public void setButtonTextColor(int buttonTextColor) {
		this.mButtonTextColor = buttonTextColor;
	}

	public int getButtonBackgroundColor() {
		return mButtonBackgroundColor;
	}

	public void setButtonBackgroundColor(int buttonBackgroundColor) {
		this.mButtonBackgroundColor = buttonBackgroundColor;
	}

	public OptInType getOptInType() {
		return mOptInType;
	}

	public void setOptInType(OptInType optInType) {
		this.mOptInType = optInType;
	}

}

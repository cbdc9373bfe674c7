/*
 * Holds one activity feed entry: reflection fills message, url, listId and campaignId from
 * snake_case keys, then the update time and type are converted by hand into a Date and a
 * ChatterType.
 */
package com.meltetec.api.model;

import android.util.Log;

import com.meltetec.api.Constants;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatterMessage extends GenericJsonConverter {
	private String message;
	private ChatterType type;
	private String url;
	private String listId;
	private String campaignId;
	private Date date;
	
	@Override
	public void loadFromJson(JSONObject json) throws JSONException {
		// date and type are skipped because they need conversion; update_time translates to
		// updateTime, which has no field, and is passed over since missing fields are skipped
		// here.
		populateObjectFromJson(this, json, true, new String[] { "date", "type" });
		try {
			// A missing or malformed update_time only logs a warning, leaving date null.
			this.date = Constants.TIME_FMT.parse(json.optString("update_time"));
		} catch (ParseException e) {
			Log.w("MailChimpAPI", "Couldn't parse update_time - invalid time: " + json.optString("update_time"));
		}
		
		// getString throws JSONException when type is absent; a type string matching none of the
		// branches below leaves type null.
		String typeName = json.getString("type");
		if(typeName.equals("lists:unsubscribes")) {
			this.type = ChatterType.UNSUBSCRIBE;
		} else if(typeName.equals("lists:new-subscriber")) {
			this.type = ChatterType.SUBSCRIBE;
		} else if(typeName.equals("lists:profile-updates")) {
			this.type = ChatterType.PROFILE_UPDATE;
		} else if(typeName.equals("lists:imports")) {
			this.type = ChatterType.LIST_IMPORT;
		} else if(typeName.equals("campaigns:inbox-inspections")) {
			this.type = ChatterType.INBOX_INSPECTION;
		} else if(typeName.equals("campaigns:forward-to-friend")) {
			this.type = ChatterType.FORWARD_TO_FRIEND;
		} else if(typeName.equals("campaigns:facebook-likes")) {
			this.type = ChatterType.FACEBOOK_LIKES;
		} else if(typeName.equals("campaigns:facebook-comments")) {
			this.type = ChatterType.FACEBOOK_COMMENTS;
		}
	}
	
	public String getMessage() {
		return message;
	}

	public ChatterType getType() {
		return type;
	}
	
	public String getUrl() {
		return url;
	}

	public String getListId() {
		return listId;
	}

	public String getCampaignId() {
		return campaignId;
	}

	public Date getUpdateTime() {
		return date;
	}

	/**
	 * One constant per recognised type string; the mapping from strings lives in loadFromJson.
	 */
	public enum ChatterType {
		SUBSCRIBE, UNSUBSCRIBE, PROFILE_UPDATE, LIST_IMPORT, FACEBOOK_LIKES, FACEBOOK_COMMENTS, FORWARD_TO_FRIEND, INBOX_INSPECTION;
	}
}

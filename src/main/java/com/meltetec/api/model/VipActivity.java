/*
 * Records one VIP member action together with the member's details and an optional location; flat
 * keys are copied by reflection, while geo is parsed into the nested Geo type by hand.
 */
package com.meltetec.api.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class VipActivity extends GenericJsonConverter {

	private String action;

	/**
	 * Being a Date, timestamp is parsed with Constants.TIME_FMT by the loader and left unset when
	 * blank.
	 */
	private Date timestamp;

	private String url;

	private String uniqueId;

	private String title;

	private String listName;

	private String listId;

	private String email;

	private String fname;

	private String lname;

	private int memberRating;

	private Date memberSince;

	private Geo geo;

	@Override
	public void loadFromJson(JSONObject json) throws JSONException {
		// geo is skipped because a raw JSON value cannot be assigned to a Geo field; unknown keys
		// are ignored.
		populateObjectFromJson(this, json, true, new String[] { "geo" });

		// JSON null and an empty array, whose string form is [], both leave geo null; any other
		// value must be an object or getJSONObject throws JSONException.
		if (!json.isNull("geo") && !json.getString("geo").equals("[]")) {
			this.geo = new Geo();
			this.geo.loadFromJson(json.getJSONObject("geo"));
		}
	}

	public String getAction() {
		return action;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public String getUrl() {
		return url;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public String getTitle() {
		return title;
	}

	public String getListName() {
		return listName;
	}

	public String getListId() {
		return listId;
	}

	public String getEmail() {
		return email;
	}

	public String getFirstName() {
		return fname;
	}

	public String getLastName() {
		return lname;
	}

	public int getMemberRating() {
		return memberRating;
	}

	public Date getMemberSince() {
		return memberSince;
	}

	public Geo getGeo() {
		return this.geo;
	}

	/**
	 * Uses the inherited lenient loader; all seven fields are strings, so a numeric JSON value for
	 * any of them fails in field.set and is rethrown as IllegalArgumentException.
	 */
	public static class Geo extends GenericJsonConverter {

		private String latitude;
		private String longitude;
		private String gmtoff;
		private String dstoff;
		private String timezone;
		private String cc;
		private String region;

		public String getLatitude() {
			return latitude;
		}

		public String getLongitude() {
			return longitude;
		}

		public String getGmtoff() {
			return gmtoff;
		}

		public String getDstoff() {
			return dstoff;
		}

		public String getTimezone() {
			return timezone;
		}

		public String getCc() {
			return cc;
		}

		public String getRegion() {
			return region;
		}

	}

}

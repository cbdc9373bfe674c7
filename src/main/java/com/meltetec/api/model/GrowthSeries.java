/*
 * Holds one month of list growth counts, filled by reflection into month, existing, imports and
 * optins; month stays a string and is parsed only on request.
 */
package com.meltetec.api.model;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class GrowthSeries extends GenericJsonConverter {

	private String month;
	private int existing;
	private int imports;
	private int optins;

	@Override
	public void loadFromJson(JSONObject json) throws JSONException {
		populateObjectFromJson(this, json, true);
	}

	public String getMonth() {
		return month;
	}

	public Date getMonthAsDate(){
		Date date;

		try {
			// Parses month as yyyy-MM in GMT, so 2013-04 gives midnight on the first of April GMT;
			// unparseable text logs an error and returns null.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM",
					Locale.getDefault());
			simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			date = simpleDateFormat.parse(month);
		} catch (ParseException e) {
			Log.e("MailChimpApi", "Unable to parse series date: " + e.toString());
			date = null;
		}

		return date;
	}

	public int getExisting() {
		return existing;
	}

	public int getImports() {
		return imports;
	}

	public int getOptins() {
		return optins;
	}

}

/*
 * Contract for model types that fill themselves from a JSONObject.
 */
package com.meltetec.api.model;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonConverter {	
	public void loadFromJson(JSONObject json) throws JSONException;
}

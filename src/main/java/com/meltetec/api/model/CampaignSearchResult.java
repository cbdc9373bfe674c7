/*
 * Wraps one campaign search hit: reflection copies the flat keys into snippet and summary, then
 * the nested campaign object is parsed on its own into a Campaign.
 */
package com.meltetec.api.model;

import com.meltetec.api.model.campaign.Campaign;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignSearchResult extends GenericJsonConverter {
	private Campaign campaign;
	private String snippet;
	private String summary;

	@Override
	public void loadFromJson(JSONObject json) throws JSONException {
		// Strict mode: any key other than campaign that has no matching declared field throws
		// IllegalArgumentException.
		populateObjectFromJson(this, json, false, new String[] { "campaign" });

		this.campaign = new Campaign();
		// getJSONObject throws JSONException when campaign is missing or not an object.
		this.campaign.loadFromJson(json.getJSONObject("campaign"));
	}

	public Campaign getCampaign() {
		return campaign;
	}

	public String getSnippet() {
		return snippet;
	}

	public String getSummary() {
		return summary;
	}

	
}

/*
 * Holds one unsubscribe record: the member, an optional reason mapped to the Reason enum, and
 * free-form reason text filled generically.
 */
package com.meltetec.api.model.campaign;

import com.meltetec.api.model.GenericJsonConverter;
import com.meltetec.api.model.list.MemberInfo;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignUnsubscribe extends GenericJsonConverter {

	private MemberInfo member;
	private Reason reason;
	private String reasonText;
	
	public static enum Reason {
		NORMAL, NOSIGNUP, INAPPROPRIATE, SPAM, OTHER
	}
	
	@Override
	public void loadFromJson(JSONObject json) throws JSONException { 
		populateObjectFromJson(this, json, true, "member", "reason");

		// The member object is required, and getJSONObject throws JSONException when it is absent.
		member = new MemberInfo();
		member.loadFromJson(json.getJSONObject("member"));
		
        // A missing or null reason leaves reason null. Otherwise the text is upper-cased, so
        // "spam" becomes SPAM, and text matching no constant throws IllegalArgumentException.
        if (!json.isNull("reason")) {
            reason = Reason.valueOf(json.getString("reason").toUpperCase(Locale.US));
        }
	}

	public MemberInfo getMember() {
		return member;
	}

	public Reason getReason() {
		return reason;
	}

	public String getReasonText() {
		return reasonText;
	}
}

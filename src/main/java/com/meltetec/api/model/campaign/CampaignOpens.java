/*
 * Pairs a member with that member's open count: the count is filled generically, and the member is
 * built from the nested member object.
 */
package com.meltetec.api.model.campaign;

import com.meltetec.api.model.GenericJsonConverter;
import com.meltetec.api.model.list.MemberInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignOpens extends GenericJsonConverter {

	private MemberInfo	member;
	private int			opens;
	
	@Override
	public void loadFromJson(JSONObject json) throws JSONException {
		
		populateObjectFromJson(this, json, true, "member");
		
		// getJSONObject throws JSONException when "member" is missing, so every record must carry
		// one.
		member = new MemberInfo();
		member.loadFromJson(json.getJSONObject("member"));
	}
	
	public MemberInfo getMember() {
		return member;
	}
	
	public int getOpens() {
		return opens;
	}
}

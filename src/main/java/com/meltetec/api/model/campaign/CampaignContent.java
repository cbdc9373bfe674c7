/*
 * Holds a campaign's HTML and plain-text bodies and adds no loading logic of its own.
 */
package com.meltetec.api.model.campaign;

import com.meltetec.api.model.GenericJsonConverter;

public class CampaignContent extends GenericJsonConverter {

	private String html;
	private String text;
	
	public String getHtml() {
		return html;
	}
	
	public String getText() { 
		return text;
	}
}

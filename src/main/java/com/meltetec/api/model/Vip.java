/*
 * VIP member record filled by the inherited lenient loader: keys such as member_rating and
 * member_since map to camelCase fields, and memberSince is parsed with Constants.TIME_FMT.
 */
package com.meltetec.api.model;

import java.util.Date;

public class Vip extends GenericJsonConverter {
	private String listName;
	private String listId;
	private String email;
	private String fname;
	private String lname;
	private int memberRating;
	private Date memberSince;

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

}

package com.meltetec.api;

/**
 * Carries the numeric API error code when there is one. It stays 0 for exceptions built from only
 * a message or a cause.
 */
public class MailChimpApiException extends Exception {

	private static final long serialVersionUID = -2170417627629573604L;

	/**
	 * List_CannotRemoveEmailMerge
	 * You cannot delete the Email address field via the API, must be manually deleted via the UI.
	 */
	public static final int LIST_CANNOT_REMOVE_EMAIL_MERGE = 251;
	
	/**
	 * List_InvalidMergeField
	 * Invalid or missing field in the merge_vars data structure.
	 */
	public static final int LIST_INVALID_MERGE_FIELD = 254;
	
	/**
	 * List_MergeFieldRequired
	 * The field specified is a required field
	 */
	public static final int LIST_MERGE_FIELD_REQUIRED = 250;
	
	/**
	 * List_MergeInvalidMergeId
	 * The merge_id provided was invalid for the call
	 */
	public static final int LIST_MERGE_INVALID_MERGE_ID = 252;
	
	/**
	 * List_TooManyMergeFields
	 * List is maxed out of merge_vars
	 */
	public static final int LIST_TOO_MANY_MERGE_FIELDS = 253;
	
	/**
	 * Code for an invalid email address.
	 */
	public static final int ERROR_INVALID_EMAIL = 502;

	private int code;
	
	public MailChimpApiException(String errorMessage) {
		super(errorMessage);
	}

	public MailChimpApiException(Throwable throwable) {
		super(throwable);
	}

	public MailChimpApiException(String errorMessage, Throwable throwable) {
		super(errorMessage, throwable);
	}

	/**
	 * Use this constructor when the response supplies an API error code, so callers can compare it
	 * with the constants above.
	 */
	public MailChimpApiException(String error, int code) {
		super(error);
		this.code = code;
	}
	
	public int getCode() {
		return code;
	}
}

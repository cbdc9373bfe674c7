/*
 * Provides blocking calls for the 1.3 API, each following one pattern: collect name/value pairs,
 * drop the null ones and encode the rest as a JSON object in buildParameters, post it through
 * executeMethod, then parse the reply and fill model objects with loadFromJson. The data center in
 * the URL is the API key's suffix after its last dash. executeMethod does not inspect the reply
 * for errors, so listSubscribe and listMemberInfo check for error fields themselves. A
 * JSONException from building parameters or parsing replies is rethrown as a MailChimpApiException
 * wrapping it.
 */
package com.meltetec.api;

import com.meltetec.api.model.AccountDetails;
import com.meltetec.api.model.ChatterMessage;
import com.meltetec.api.model.GrowthSeries;
import com.meltetec.api.model.campaign.Campaign;
import com.meltetec.api.model.campaign.CampaignStats;
import com.meltetec.api.model.list.ListMember;
import com.meltetec.api.model.list.MailingList;
import com.meltetec.api.model.list.MemberInfo;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for calling the v1.3 MailChimp API methods.
 */
public class MailChimp13 {

	private static final String API_ENDPOINT_V1_3 = "https://%s.api.meltetec.com/1.3/";

	private static HttpURLConnectionClient client = new HttpURLConnectionClient();

	/**
	 * The exclude names become a JSON array parsed from the text Arrays.toString produces, so
	 * calling with no names yields "[]", an empty array. The whole reply object fills one
	 * AccountDetails.
	 */
	public static AccountDetails getAccountDetails(String apikey, String... exclude) throws MailChimpApiException, IOException {
		try {
			Object[][] params = new Object[][]{
				{"apikey", apikey},
				{"exclude", new JSONArray(Arrays.toString(exclude))}
			};
			
			JSONObject result = new JSONObject(executeMethod(apikey, "getAccountDetails", params));
			AccountDetails details = new AccountDetails();
			details.loadFromJson(result);
			return details;
		}
		catch (JSONException e) {
			throw new MailChimpApiException(e);
		}
	}

	// ***** Campaigns *****
	
	public static List<Campaign> campaigns(String apiKey) throws MailChimpApiException, IOException {
		// Asks for the first page, start 0 and at most 25 campaigns, with no filters; an empty
		// filters object is still sent.
		return campaigns(apiKey, 0, 25);
	}
	
	/**
	 * Each filter array gives its first element as key and its second as value; a later filter
	 * with the same key overwrites an earlier one, and an array with fewer than two elements
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static List<Campaign> campaigns(String apiKey, int start, int limit, String[]... filters) throws MailChimpApiException, IOException {
		List<Campaign> campaigns = new ArrayList<Campaign>();

		try {
			JSONObject filterObj = new JSONObject();
			for (String[] filter : filters) {
				filterObj.put(filter[0], filter[1]);
			}

			Object[][] params = new Object[][] { 
				{ "apikey", apiKey },
				{ "filters", filterObj },
				{ "start", start },
				{ "limit", limit }
			};

			// Campaigns are read from the reply's "data" array in order; a reply without that
			// array fails with JSONException, rethrown as MailChimpApiException.
			JSONObject result = new JSONObject(executeMethod(apiKey, "campaigns", params));
			JSONArray array = result.getJSONArray("data");
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				Campaign campaign = new Campaign();
				campaign.loadFromJson(json);
				campaigns.add(campaign);
			}

			return campaigns;
		}
		catch (JSONException e) {
			throw new MailChimpApiException(e);
		}
	}
	
	public static CampaignStats campaignStats(String apiKey, String campaignId) throws MailChimpApiException, IOException {
		Object[][] params = new Object[][] { 
			{ "apikey", apiKey },
			{ "cid", campaignId }
		};

		try {
			// Unlike the list methods, the whole reply object, not a "data" member, fills the
			// CampaignStats.
			JSONObject result = new JSONObject(executeMethod(apiKey, "campaignStats", params));
			CampaignStats stats = new CampaignStats();
			stats.loadFromJson(result);
			return stats;
		}
		catch (JSONException e) {
			throw new MailChimpApiException(e);
		}
	}
	
	// ***** Chatter *****
	
	public static List<ChatterMessage> chimpChatter(String apiKey) throws MailChimpApiException, IOException {
		List<ChatterMessage> messages = new ArrayList<ChatterMessage>();

		Object[][] params = new Object[][] { 
			{ "apikey", apiKey }
		};
		
		try {
			// The reply must be a top-level JSON array; an object reply, such as an error, fails
			// JSONArray parsing and surfaces as MailChimpApiException.
			JSONArray result = new JSONArray(executeMethod(apiKey, "chimpChatter", params));
			for (int i = 0; i < result.length(); i++) {
				JSONObject json = result.getJSONObject(i);
				ChatterMessage chatter = new ChatterMessage();
				chatter.loadFromJson(json);
				messages.add(chatter);
			}

			return messages;
		}
		catch (JSONException e) {
			throw new MailChimpApiException(e);
		}
	}

	// ***** Lists **********

	public static List<MergeVar> listMergeVars(String apiKey, String id) throws MailChimpApiException, IOException {
		List<MergeVar> mergeVars = new ArrayList<MergeVar>();

		Object[][] params = new Object[][] { 
			{ "apikey", apiKey },
			{ "id", id }
		};

		try {
			// As in chimpChatter, the reply is a top-level array and each element yields one
			// MergeVar in order.
			JSONArray result = new JSONArray(executeMethod(apiKey, "listMergeVars", params));
			for (int j = 0; j < result.length(); j++) {
				JSONObject json = result.getJSONObject(j);
				MergeVar field = new MergeVar();
				field.loadFromJson(json);
				mergeVars.add(field);
			}

			return mergeVars;
		}
		catch (JSONException e) {
			throw new MailChimpApiException(e);
		}
	}

	/**
	 * Simplified version of the lists method that sends no filters, paging or sorting.
	 */
	public static List<MailingList> lists(String apikey) throws MailChimpApiException, IOException {
		// Every optional argument is null, so buildParameters sends only the API key.
		return lists(apikey, null, null, null, null, null);
	}
	
	/**
	 * filters holds filter names and values in turn, such as {"list_name", "Club"}.
	 */
	public static List<MailingList> lists(String apiKey, String[] filters, Integer start, Integer limit, String sort_field, String sort_dir) throws MailChimpApiException, IOException {
		List<MailingList> lists = new ArrayList<MailingList>();

		Map<String, String> filterMap = new HashMap<String, String>();
		// Filters are read two at a time and a trailing unpaired name is ignored, so {"list_name",
		// "Club", "x"} yields only list_name=Club. A repeated name keeps its last value.
		for (int i = 0; filters != null && i + 1 < filters.length; i += 2) {
			filterMap.put(filters[i], filters[i + 1]);
		}
		// A null filters array omits the "filters" pair, while an empty array sends an empty
		// object. Null start, limit, sort_field and sort_dir are likewise left out.
		Object[][] params = new Object[][] { 
			{ "apikey", apiKey },
			{ "filters", filters == null ? null : new JSONObject(filterMap) },
			{ "start", start },
			{ "limit", limit },
			{ "sort_field", sort_field },
			{ "sort_dir", sort_dir }
		};

		try {
			JSONObject result = new JSONObject(executeMethod(apiKey, "lists", params));
			JSONArray array = result.getJSONArray("data");
			for (int i = 0; i < array.length(); i++) {
				JSONObject listObject = array.getJSONObject(i);
				MailingList list = new MailingList();
				list.loadFromJson(listObject);
				lists.add(list);
			}

			return lists;
		}
		catch (JSONException e) {
			throw new MailChimpApiException(e);
		}
	}
	
	public static List<GrowthSeries> listGrowthHistory(String apiKey, String id) throws IOException, MailChimpApiException {
		List<GrowthSeries> list = new ArrayList<GrowthSeries>();
		
		try {
			Object[][] params = new Object[][] {
				{ "apikey", apiKey },
				{ "id", id }
			};
			
			// Growth history also comes back as a top-level array, one GrowthSeries per element.
			JSONArray array = new JSONArray(executeMethod(apiKey, "listGrowthHistory", params));
			
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				GrowthSeries series = new GrowthSeries();
				series.loadFromJson(json);
				list.add(series);
			}
			
			return list;
		}
		catch (JSONException e) {
			throw new MailChimpApiException(e);
		}
	}
	
	/**
	 * Subscribe a person to a list.
	 * @param updateExisting Whether to only add the person or update their profile if they are already a member.
	 * @param double_optin Whether to send a double optin email or not.
	 * @param send_welcome Whether to send a subscription confirmation email.
	 * @return true if the subscription succeeded; otherwise a MailChimpApiException is thrown.
	 */
	public static boolean listSubscribe(String apiKey, String id, String email_address, MergeField[] merge_vars, boolean updateExisting, boolean double_optin, boolean send_welcome) throws IOException, MailChimpApiException {
		// Forwards with email type "html" and replace_interests fixed to true; double_optin and
		// updateExisting are passed in the order the longer overload expects, which is the reverse
		// of this overload's parameter order.
		return listSubscribe(apiKey, id, email_address, merge_vars, "html", double_optin, updateExisting, true, send_welcome);
	}
	
	/**
	 * Subscribe a person to a list.
	 * @param double_optin Whether to send a double optin email or not.
	 * @param update_existing Whether to update their profile if they are already a member.
	 * @return true if the subscription succeeded; otherwise a MailChimpApiException is thrown.
	 */
	public static boolean listSubscribe(String apiKey, String id, String email_address, MergeField[] merge_vars, String email_type, 
			boolean double_optin, boolean update_existing, boolean replace_interests, boolean send_welcome) throws IOException, MailChimpApiException {
		
		try {
			JSONObject mergeVars = new JSONObject();
			// merge_vars must not be null, since the loop iterates it directly; a repeated key
			// keeps its last value.
			for (MergeField field : merge_vars) {
				mergeVars.put(field.key, field.value);
			}


			Object[][] params = new Object[][] { 
					{ "apikey", apiKey },
					{ "id", id },
					{ "email_address", email_address },
					{ "merge_vars", mergeVars },
					{ "email_type", email_type },
					{ "double_optin", double_optin },
					{ "update_existing", update_existing },
					{ "replace_interests", replace_interests },
					{ "send_welcome", send_welcome }
			};

			String response = executeMethod(apiKey, "listSubscribe", params);
			// Only a reply reading "true", in any letter case, counts as success. Any other reply
			// is parsed as an object carrying "error" and "code"; if it is not such an object, the
			// JSONException becomes a MailChimpApiException with code 0.
			if (!Boolean.parseBoolean(response)) {
				// an error in subscribing is indicated by the data being false.
				JSONObject json = new JSONObject(response);
				String error = json.getString("error");
				int code = json.getInt("code");
				throw new MailChimpApiException(error, code);
			}

			return true;
		}
		catch (JSONException e) {
			throw new MailChimpApiException(e);
		}
	}

	/**
	 * @param apiKey Provided for a particular user, identifies the user account.
	 * @param id The list id to connect to. Get by calling lists
	 * @param status the status to get members for
	 */
	public static List<ListMember> listMembers(String apiKey, String id, String status) throws IOException, MailChimpApiException {
		// Defaults to no since date, the first 100 members from offset 0, in ascending order.
		return listMembers(apiKey, id, status, null, 0, 100, true);
	}
	
	public static List<ListMember> listMembers(String apiKey, String id, String status, 
			Date since, int start, int limit, boolean sortAcending) throws IOException, MailChimpApiException {
		
		try {
			List<ListMember> members = new ArrayList<ListMember>();

			// A null since is dropped by buildParameters; otherwise it is formatted with
			// Constants.TIME_FMT. sortAcending maps to "ASC" or "DESC".
			Object[][] params = new Object[][] { 
					{ "apikey", apiKey },
					{ "id", id },
					{ "status", status },
					{ "since", since!=null ? Constants.TIME_FMT.format(since) : null },
					{ "start", start },
					{ "limit", limit },
					{ "sort_dir", sortAcending ? "ASC" :"DESC" }
			};

			JSONObject result = new JSONObject(executeMethod(apiKey, "listMembers", params));
			JSONArray array = result.getJSONArray("data");
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				ListMember member = new ListMember();
				member.loadFromJson(json);
				members.add(member);
			}
			return members;
		}
		catch (JSONException e) {
			throw new MailChimpApiException(e);
		}
	}

	public static List<MemberInfo> listMemberInfo(String apiKey, String id, String ... emailAddress) throws IOException, MailChimpApiException {
		try {
			List<MemberInfo> members = new ArrayList<MemberInfo>();
			
			// The addresses are sent as a JSON array; with none given the array is empty.
			JSONArray emails = new JSONArray(Arrays.asList(emailAddress));

			Object[][] params = new Object[][] { 
					{ "apikey", apiKey },
					{ "id", id },
					{ "email_address", emails }
			};

			JSONObject result = new JSONObject(executeMethod(apiKey, "listMemberInfo", params));
			
			// The reply is checked for an "error" key here because executeMethod returns error
			// replies unchanged; its "code" goes into the exception.
			if (result.has("error")) {
				String error = result.getString("error");
				int code = result.getInt("code");
				throw new MailChimpApiException(error, code);
			}
			
			JSONArray array = result.getJSONArray("data");

			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				MemberInfo member = new MemberInfo();
				member.loadFromJson(json);
				members.add(member);
			}
			return members;
		}
		catch (JSONException e) {
			throw new MailChimpApiException(e);
		}
	}
	
	/**
	 * Drops pairs whose value is null so that optional arguments are omitted; JSONException is
	 * passed to the caller, whose catch turns it into MailChimpApiException.
	 */
	private static JSONObject buildParameters(Object[][] params) throws JSONException {
		JSONObject parameters = new JSONObject();
		
		for (Object[] pair : params) {
			if (pair[1] != null) {
				parameters.put((String) pair[0], pair[1]);
			}
		}
		
		return parameters;
	}
	
	private static String executeMethod(String apiKey, String methodName, Object[][] params) throws JSONException, IOException {
		return executeMethod(apiKey, methodName, buildParameters(params));
	}

	/**
	 * The method name goes into the "method" query parameter, and the whole parameter object is
	 * posted as its JSON text, URL-encoded in UTF-8. A key such as "abc-us5" selects "us5"; a key
	 * with no dash after its first character throws IllegalArgumentException, and a null key
	 * throws NullPointerException at lastIndexOf.
	 */
	public static String executeMethod(String apiKey, String methodName, JSONObject params) throws JSONException, IOException {
		int dash = apiKey.lastIndexOf('-');
		if (dash > 0) {
			String dataCenter = apiKey.substring(dash + 1);
			String url = String.format(Constants.endpoint(API_ENDPOINT_V1_3)+"?method=%s", dataCenter, methodName);
			return client.post(url, URLEncoder.encode(params.toString(), "UTF-8"));
		}
		throw new IllegalArgumentException("Could not figure out the data center from API key. Are you sure this is a valid API key?");
	}
}

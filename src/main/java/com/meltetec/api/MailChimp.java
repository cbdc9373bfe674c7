/*
 * Wraps a remote mail-list API (version 2.0 paths such as "lists/list" or "campaigns/send") in
 * static methods. Each public method packs its arguments into an Object[][] of name/value pairs
 * and passes them to executeMethod. It then either builds model objects by calling loadFromJson on
 * new instances, or reads a single field from the reply. executeMethod takes the data-center host
 * from the API key's suffix after its last dash, posts through one shared static client, and turns
 * JSON error bodies into MailChimpApiException. Shorter overloads fill in defaults and delegate to
 * the fullest one, and buildParameters drops null values, so null optional arguments are left out
 * of the request.
 */
package com.meltetec.api;

import com.meltetec.api.model.AccountDetails;
import com.meltetec.api.model.CampaignSearchResult;
import com.meltetec.api.model.ChatterMessage;
import com.meltetec.api.model.GrowthSeries;
import com.meltetec.api.model.Profile;
import com.meltetec.api.model.automation.Automation;
import com.meltetec.api.model.campaign.Campaign;
import com.meltetec.api.model.campaign.CampaignActionResponse;
import com.meltetec.api.model.campaign.CampaignClick;
import com.meltetec.api.model.campaign.CampaignContent;
import com.meltetec.api.model.campaign.CampaignOpens;
import com.meltetec.api.model.campaign.CampaignStats;
import com.meltetec.api.model.campaign.CampaignUnsubscribe;
import com.meltetec.api.model.campaign.ClickDetail;
import com.meltetec.api.model.list.EmailClientList;
import com.meltetec.api.model.list.InterestGroup;
import com.meltetec.api.model.list.Location;
import com.meltetec.api.model.list.MailingList;
import com.meltetec.api.model.list.MemberActivity;
import com.meltetec.api.model.list.MemberInfo;
import com.meltetec.api.model.list.MemberSearchResults;
import com.meltetec.api.model.reports.ReportsMemberActivityResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation for specific MailChimp API methods
 */
public class MailChimp {
    /**
     * Template for the service URL. It first passes through Constants.endpoint; executeMethod then
     * appends "%s.json" and String.format fills the first %s with the data center and the second
     * with the method path.
     */
    private static final String API_ENDPOINT_V2_0 = "https://%s.api.meltetec.com/2.0/";
    /**
     * Default page size used by the short overloads of campaigns, reportOpens and listMembers.
     */
    private static final int LIMIT = 100;

    /**
     * Shared HTTP client used for all API calls.
     */
    private static HttpURLConnectionClient client = new HttpURLConnectionClient();

    /**
     * The varargs are turned into a JSON array through their string form. For example, {"modules",
     * "orders"} becomes "[modules, orders]", which org.json parses leniently into a two-string
     * array. With no arguments the result is "[]", an empty array that is still sent because it is
     * not null.
     */
    public static AccountDetails getAccountDetails(String apikey, String... exclude) throws MailChimpApiException, IOException
    {
        try {
            Object[][] params = {
                { "apikey", apikey },
                { "exclude", new JSONArray(Arrays.toString(exclude)) },
            };

            // There is no "error" check here: executeMethod has already thrown for error bodies
            // that carry an integer code, and loadFromJson receives anything else as is.
            JSONObject result = new JSONObject(executeMethod(apikey, "helper/account-details", params));

            AccountDetails details = new AccountDetails();
            details.loadFromJson(result);

            return details;
        } catch(JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    public static Profile getProfile(String apikey) throws MailChimpApiException, IOException
    {
        try {
            Object[][] params = {
                { "apikey", apikey },
            };

            JSONObject result = new JSONObject(executeMethod(apikey, "users/profile", params));

            Profile profile = new Profile();
            profile.loadFromJson(result);

            return profile;
        } catch(JSONException e) {
            throw new MailChimpApiException(e);
        }

    }

    /**
     * First page of up to LIMIT campaigns with the server's default sort. The empty filter array
     * yields an empty "filters" object, which is still sent.
     */
    public static List<Campaign> campaigns(String apikey) throws MailChimpApiException, IOException {
        return campaigns(apikey, 0, LIMIT, null, null, new String[][] {});
    }

    /**
     * Each filter is a {key, value} pair and must have at least two elements. A later pair with
     * the same key overwrites an earlier one in filterObj. Null sortField or sortDir are dropped
     * by buildParameters, so the server default applies.
     */
    public static List<Campaign> campaigns(String apikey, int start, int limit, String sortField, String sortDir, String[]... filters) throws MailChimpApiException, IOException
    {
        List<Campaign> campaigns = new ArrayList<Campaign>();

        try {
            JSONObject filterObj = new JSONObject();

            if (filters != null) {
                for (String[] filter : filters) {
                    filterObj.put(filter[0], filter[1]);
                }
            }

            Object[][] params = {
                { "apikey", apikey },
                { "filters", filterObj },
                { "start", start },
                { "limit", limit },
                { "sort_field", sortField },
                { "sort_dir", sortDir },
            };

            JSONObject result = new JSONObject(executeMethod(apikey, "campaigns/list", params));

            // Reached when the body has an "error" field but no integer "code". executeMethod's
            // getInt then throws a JSONException that its own catch swallows, so the raw error
            // body is returned to this method.
            if (result.has("error")) {
                throw new MailChimpApiException(result.getString("error"));
            }

            // A reply without a "data" array makes getJSONArray throw, which the catch below wraps
            // as MailChimpApiException.
            JSONArray array = result.getJSONArray("data");

            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);

                Campaign campaign = new Campaign();
                campaign.loadFromJson(json);
                campaigns.add(campaign);
            }
        } catch(JSONException e) {
            throw new MailChimpApiException(e);
        }

        return campaigns;
    }

    /**
     * The IDs are joined into one comma-separated "campaign_id" filter, and limit is set to the ID
     * count so one page can hold them all. For example, ("a1", "b2") sends filter "a1,b2" with
     * limit 2. No IDs send an empty filter string with limit 0.
     */
    public static List<Campaign> campaigns(String apikey, String... campaignIds) throws MailChimpApiException, IOException
    {
        StringBuilder sb = new StringBuilder();

        for (String campaignId : campaignIds) {
            // Adds a separator before every ID except the first, so the joined string has no
            // leading or trailing comma.
            if (sb.length() > 0)
                sb.append(",");

            sb.append(campaignId);
        }

        String[][] filters = {
            { "campaign_id", sb.toString() },
        };

        return campaigns(apikey, 0, campaignIds.length, null, null, filters);
    }

    /**
     * Options are {key, value} pairs collected into one "options" object in the same way as
     * campaign filters. A later duplicate key wins.
     */
    public static CampaignContent campaignContent(String apikey, String campaignId, String[]... options) throws MailChimpApiException, IOException
    {
        try {
            JSONObject opts = new JSONObject();

            if (options != null) {
                for (String[] filter : options) {
                    opts.put(filter[0], filter[1]);
                }
            }

            Object[][] params = {
                { "apikey", apikey },
                { "cid", campaignId },
                { "options", opts },
            };

            JSONObject result = new JSONObject(executeMethod(apikey, "campaigns/content", params));

            // Catches an "error" field that executeMethod let through because it had no integer
            // "code".
            if (result.has("error")) {
                throw new MailChimpApiException(result.getString("error"));
            }

            CampaignContent content = new CampaignContent();
            content.loadFromJson(result);

            return content;

        } catch(JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    /**
     * The campaign ID is sent as "cid" and the whole reply object is handed to CampaignStats.
     */
    public static CampaignStats campaignStats(String apikey, String campaignId) throws MailChimpApiException, IOException
    {
        Object[][] params = {
            { "apikey", apikey },
            { "cid", campaignId },
        };

        try {
            JSONObject result = new JSONObject(executeMethod(apikey, "reports/summary", params));

            CampaignStats stats = new CampaignStats();
            stats.loadFromJson(result);

            return stats;
        } catch(JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    /**
     * First page of up to LIMIT opens with no sort field or direction.
     */
    public static List<CampaignOpens> reportOpens(String apikey, String cid)  throws IOException, MailChimpApiException {
        return reportOpens(apikey, cid, 0, LIMIT, null, null);
    }

    /**
     * Unlike campaigns, paging and sorting go inside a nested "opts" object rather than at the top
     * level. org.json's put with a null value removes the key, so a null sortField or sortDir is
     * simply absent from opts.
     */
    public static List<CampaignOpens> reportOpens(String apikey, String cid, int start, int limit, String sortField, String sortDir)  throws IOException, MailChimpApiException {
        try {
            List<CampaignOpens> opens = new ArrayList<CampaignOpens>();

            JSONObject opts = new JSONObject();
            opts.put("start", start);
            opts.put("limit", limit);
            opts.put("sort_field", sortField);
            opts.put("sort_dir", sortDir);

            Object[][] params = {
                { "apikey", apikey },
                { "cid",    cid },
                { "opts",   opts },
            };

            JSONObject result = new JSONObject(executeMethod(apikey, "reports/opened", params));

            JSONArray array = result.getJSONArray("data");

            for(int i  = 0; i < array.length(); i ++) {
                JSONObject json = array.getJSONObject(i);

                CampaignOpens open = new CampaignOpens();
                open.loadFromJson(json);

                opens.add(open);
            }

            return opens;
        } catch(JSONException e) {
            throw new MailChimpApiException(e);
        }

    }

    /**
     * Passing start 0 and limit 0 makes the full overload send no "opts" at all, leaving paging to
     * the server.
     */
    public static List<CampaignUnsubscribe> reportUnsubscribes(String apikey, String cid)  throws IOException, MailChimpApiException
    {
	return reportUnsubscribes(apikey, cid, 0, 0);
    }

    /**
     * Opts is built only when a caller sets paging explicitly. A null opts is then dropped by
     * buildParameters.
     */
    public static List<CampaignUnsubscribe> reportUnsubscribes(String apikey, String cid, int start, int limit) throws IOException, MailChimpApiException {
        try {
            List<CampaignUnsubscribe> unsubs = new ArrayList<CampaignUnsubscribe>();

            JSONObject opts = null;
            // False only when both values are zero. For example, (0, 0) sends no opts, while (0,
            // 25) and (5, 0) both send start and limit.
            if (start != limit || limit != 0) {
                opts = new JSONObject();
                opts.put("start", start);
                opts.put("limit", limit);
            }

            Object[][] params = {
                { "apikey", apikey },
                { "cid",    cid },
                { "opts",   opts }
            };

            JSONObject result = new JSONObject(executeMethod(apikey, "reports/unsubscribes", params));

            JSONArray array = result.getJSONArray("data");


            for(int i  = 0; i < array.length(); i ++) {
                JSONObject json = array.getJSONObject(i);

                CampaignUnsubscribe unsubInfo = new CampaignUnsubscribe();
                unsubInfo.loadFromJson(json);

                unsubs.add(unsubInfo);
            }

            return unsubs;

        } catch(JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    /**
     * Only the campaign ID is sent, with no paging options.
     */
    public static List<CampaignClick> reportClicks(String apikey, String cid)  throws IOException, MailChimpApiException {
        try {
            List<CampaignClick> clicks = new ArrayList<CampaignClick>();

            Object[][] params = {
                { "apikey", apikey },
                { "cid",    cid },
            };

            JSONObject result = new JSONObject(executeMethod(apikey, "reports/clicks", params));

            // The click entries are read from the "total" array of the reply, not from "data" as
            // in the other report methods.
            JSONArray array = result.getJSONArray("total");

            for(int i  = 0; i < array.length(); i ++) {
                JSONObject json = array.getJSONObject(i);

                CampaignClick click = new CampaignClick();
                click.loadFromJson(json);

                clicks.add(click);
            }

            return clicks;

        } catch(JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    /**
     * The tid is sent boxed as an Integer, and a null opts is omitted from the request.
     */
    public static ClickDetail reportClickDetail(String apikey, String cid, int tid, JSONObject opts) throws IOException, MailChimpApiException {
        try {
            Object[][] params = {
                { "apikey", apikey },
                { "cid",    cid },
                { "tid",    tid },
                { "opts",   opts },
            };

            JSONObject json = new JSONObject(executeMethod(apikey, "reports/click-detail", params));

            ClickDetail click = new ClickDetail();
            click.loadFromJson(json);

            return click;
        } catch(JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    /**
     * Each address becomes a one-key object whose key is format.toString() and whose value is the
     * address. Two addresses therefore produce a two-element "emails" array, all using the same
     * key.
     */
    public static ReportsMemberActivityResult reportsMemberActivity(String apikey, String campaignId, MailChimpApi.EmailFormat format, String... emails) throws IOException, MailChimpApiException {
        try {
            JSONArray emailStructs = new JSONArray();

            for(int i = 0; i < emails.length; i ++) {
                JSONObject emailStruct = new JSONObject();
                emailStruct.put(format.toString(), emails[i]);

                emailStructs.put(emailStruct);
            }

            Object[][] params = {
                { "apikey", apikey },
                { "cid",    campaignId },
                { "emails", emailStructs },
            };

            JSONObject json = new JSONObject(executeMethod(apikey, "reports/member-activity", params));

            ReportsMemberActivityResult memberActivity = new ReportsMemberActivityResult();
            memberActivity.loadFromJson(json);

            return memberActivity;
        } catch(JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    /**
     * Sort direction is fixed at "DESC" and no sort field is sent. Start and limit come only from
     * the caller.
     */
    public static List<Automation> automations(String apikey, int start, int limit)  throws IOException, MailChimpApiException {
        try {

            List<Automation> automations = new ArrayList<Automation>();

            JSONObject opts = new JSONObject();
            opts.put("start", start);
            opts.put("limit", limit);
            opts.put("sort_dir", "DESC");

            Object[][] params = {
                { "apikey", apikey },
                { "opts",   opts },
            };

            // Any error body with an integer code has already been thrown by executeMethod. A
            // reply without "data" fails in getJSONArray and is wrapped below.
            JSONObject result = new JSONObject(executeMethod(apikey, "automations/list", params));

            JSONArray array = result.getJSONArray("data");

            for(int i = 0; i < array.length(); i ++) {
                Automation automation = new Automation();
                automation.loadFromJson(array.getJSONObject(i));

                automations.add(automation);
            }

            return automations;
        } catch (JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    /**
     * Starts at offset 0 with no snippet markers; both null markers are omitted from the request.
     */
    public static List<CampaignSearchResult> searchCampaigns(String apikey, String query) throws IOException, MailChimpApiException {
        return searchCampaigns(apikey, query, 0, null, null);
    }

    public static List<CampaignSearchResult> searchCampaigns(String apikey, String query, int offset, String snip_start, String snip_end) throws IOException, MailChimpApiException {
        List<CampaignSearchResult> results = new ArrayList<CampaignSearchResult>();

        Object[][] params = {
            { "apikey", apikey },
            { "query", query },
            { "offset", offset },
            { "snip_start", snip_start },
            { "snip_end", snip_end },
        };

        try {
            // The reply is an object whose "results" array holds one entry per matching campaign.
            JSONArray result = new JSONObject(executeMethod(apikey, "helper/search-campaigns", params)).getJSONArray("results");

            for (int i = 0; i < result.length(); i++) {
                JSONObject json = result.getJSONObject(i);

                CampaignSearchResult campaign = new CampaignSearchResult();
                campaign.loadFromJson(json);
                results.add(campaign);
            }

            return results;
        } catch(JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    /**
     * @return whether it was sent successfully
     */
    public static boolean sendCampaign(String apikey, String cid) throws IOException, MailChimpApiException
    {
        // optBoolean yields false when "complete" is missing or not a boolean, so false covers
        // both a refused send and an unexpected reply body.
        Object[][] params = {
            { "apikey", apikey },
            { "cid", cid },
        };

        try {
            return new JSONObject(executeMethod(apikey, "campaigns/send", params)).optBoolean("complete");
        } catch(JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    /**
     * scheduleTime is forwarded as given with no parsing here; if it is null, no "schedule_time"
     * is sent. The result is read from "complete" the same way as in sendCampaign.
     */
    public static boolean scheduleCampaign(String apikey, String cid, String scheduleTime) throws IOException, MailChimpApiException
    {
        Object[][] params = {
            { "apikey", apikey },
            { "cid", cid },
            { "schedule_time", scheduleTime },
        };

        try {
            return new JSONObject(executeMethod(apikey, "campaigns/schedule", params)).optBoolean("complete");
        } catch(JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    /**
     * Same request shape and "complete" check as sendCampaign, but against the unschedule path.
     */
    public static boolean unscheduleCampaign(String apikey, String cid) throws IOException, MailChimpApiException
    {
        Object[][] params = {
            { "apikey", apikey },
            { "cid", cid },
        };

        try {
            return new JSONObject(executeMethod(apikey, "campaigns/unschedule", params)).optBoolean("complete");
        } catch(JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    /**
     * Sends only the key; the reply is parsed as a top-level JSON array rather than an object.
     */
    public static List<ChatterMessage> chimpChatter(String apikey) throws MailChimpApiException, IOException
    {
        List<ChatterMessage> messages = new ArrayList<ChatterMessage>();

        Object[][] params = {
            { "apikey", apikey },
        };

        try {
            JSONArray result = new JSONArray(executeMethod(apikey, "helper/chimp-chatter", params));

            for (int i = 0; i < result.length(); i++) {
                JSONObject json = result.getJSONObject(i);

                ChatterMessage chatter = new ChatterMessage();
                chatter.loadFromJson(json);
                messages.add(chatter);
            }

            return messages;
        } catch(JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    /**
     * The single list ID is wrapped in a one-element array as the "id" parameter.
     */
    public static List<MergeVar> listMergeVars(String apikey, String id) throws MailChimpApiException, IOException {

        List<MergeVar> mergeVars = new ArrayList<MergeVar>();

        try {
            JSONArray listIds = new JSONArray();
            listIds.put(id);

            Object[][] params = {
                { "apikey", apikey },
                { "id", listIds },
            };

            // The reply's "data" holds one entry per requested list, each with its own
            // "merge_vars" array. The nested loops flatten all of them into one result list.
            JSONArray dataArray = new JSONObject(executeMethod(apikey, "lists/merge-vars", params)).getJSONArray("data");

            for (int i = 0; i < dataArray.length(); i++) {
                JSONArray result = dataArray.getJSONObject(i).getJSONArray("merge_vars");

                for (int j = 0; j < result.length(); j++) {
                    JSONObject json = result.getJSONObject(j);

                    MergeVar field = new MergeVar();
                    field.loadFromJson(json);
                    mergeVars.add(field);
                }
            }

            return mergeVars;

        } catch(JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    /**
     * Asks for the groupings without subscriber counts.
     */
    public static List<InterestGroup> listInterestGroupings(String apiKey, String listId)
            throws MailChimpApiException, IOException {

        return listInterestGroupings(apiKey, listId, false);

    }

    /**
     * Two kinds of failure give an empty list instead of an exception: an object body with "code"
     * 211, and an API error whose message contains "List_InvalidOption". Any other failure is
     * rethrown.
     */
    public static List<InterestGroup> listInterestGroupings(String apiKey, String listId, boolean includeCounts) throws MailChimpApiException, IOException {

        List<InterestGroup> groups = new ArrayList<InterestGroup>();

        Object[][] params = {
            { "apikey", apiKey },
                { "id", listId },
                { "counts", includeCounts },
        };

        // Declared outside the try so that the JSONException handler can re-parse the same body as
        // an object.
        String result = null;
        try
        {
            result = executeMethod(apiKey, "lists/interest-groupings", params);

            // A successful reply is a top-level array. An object body makes this constructor throw
            // before any grouping is added, so groups is still empty if the error is tolerated.
            JSONArray array = new JSONArray(result);

            for(int i = 0; i < array.length(); i ++) {
                InterestGroup grouping = new InterestGroup();
                grouping.loadFromJson(array.getJSONObject(i));
                groups.add(grouping);
            }

        } catch (JSONException e) {

            // Error code 211 means the list has no interest groupings
            try {
                // Re-parses the raw body as an object. If that parse also fails, the original
                // exception is wrapped, not the new one.
                JSONObject errorBody = new JSONObject(result);
                // optInt gives 0 when "code" is missing or not numeric, so only an exact 211 falls
                // through to return the empty list.
                if (errorBody.optInt("code") != 211) {
                    throw new MailChimpApiException(e);
                }
            } catch (JSONException ex) {
                throw new MailChimpApiException(e);
            }
        } catch (MailChimpApiException e) {
            // executeMethod builds the message for status-error bodies as "name: error", so an
            // error named List_InvalidOption matches this substring and is swallowed.
            if (!e.getMessage().contains("List_InvalidOption")) {
                throw e;
            }
        }

        return groups;
    }

    public static List<MailingList> lists(String apikey) throws MailChimpApiException, IOException {
        // The cast makes the call pick the six-argument overload. A bare null would also match the
        // String varargs overload, and the call would be ambiguous.
        return lists(apikey, (String[][]) null, null, null, null, null);
    }

    /**
     * Like campaigns by ID: the IDs are joined into one comma-separated "list_id" filter, with
     * limit equal to their count. A call with only the key resolves to lists(String), not to this
     * method.
     */
    public static List<MailingList> lists(String apikey, String... listIds) throws MailChimpApiException, IOException {

        StringBuilder sb = new StringBuilder();

        for (String listId : listIds) {
            if (sb.length() > 0)
                sb.append(",");

            sb.append(listId);
        }

        String[][] filters = {
            { "list_id", sb.toString() },
        };

        return lists(apikey, filters, 0, listIds.length, null, null);
    }

    /**
     * start and limit are boxed Integers so they can be null, in which case buildParameters omits
     * them. Filters follow the same pair rules as campaigns.
     */
    public static List<MailingList> lists(String apikey, String[][] filters, Integer start, Integer limit, String sort_field, String sort_dir) throws MailChimpApiException, IOException
    {
        List<MailingList> lists = new ArrayList<MailingList>();

        try {
            JSONObject filterObj = new JSONObject();

            if (filters != null) {
                for (String[] filter : filters) {
                    filterObj.put(filter[0], filter[1]);
                }
            }

            Object[][] params = {
                { "apikey", apikey },
                { "filters", filterObj },
                { "start", start },
                { "limit", limit },
                { "sort_field", sort_field },
                { "sort_dir", sort_dir },
            };

            JSONObject result = new JSONObject(executeMethod(apikey, "lists/list", params));

            // Catches an "error" field that executeMethod let through because it had no integer
            // "code".
            if (result.has("error")) {
                throw new MailChimpApiException(result.getString("error"));
            }

            JSONArray array = result.getJSONArray("data");

            for (int i = 0; i < array.length(); i++) {
                JSONObject listObject = array.getJSONObject(i);

                MailingList list = new MailingList();
                list.loadFromJson(listObject);
                lists.add(list);
            }
        } catch(JSONException e) {
            throw new MailChimpApiException(e);
        }
        return lists;
    }

    public static List<Location> listLocations(String apikey, String listId) throws MailChimpApiException, IOException
    {

        List<Location> list = new ArrayList<Location>();

        try {
            Object[][] params = {
                { "apikey", apikey },
                { "id", listId },
            };

            // The locations reply is a top-level array; each element becomes one Location.
            JSONArray array = new JSONArray(executeMethod(apikey, "lists/locations", params));

            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);

                Location location = new Location();
                location.loadFromJson(json);

                list.add(location);
            }


        } catch(JSONException e) {
            throw new MailChimpApiException(e);
        }


        return list;
    }

    public static EmailClientList listEmailClients(String apikey, String listId) throws MailChimpApiException, IOException
    {
        try {
            Object[][] params = {
                { "apikey", apikey },
                { "id", listId },
            };

            // The whole reply object is loaded into one EmailClientList rather than a list of
            // items.
            JSONObject result = new JSONObject(executeMethod(apikey, "lists/clients", params));

            EmailClientList clientList = new EmailClientList();
            clientList.loadFromJson(result);

            return clientList;

        } catch(JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    public static List<GrowthSeries> listGrowthHistory(String apikey, String id) throws IOException, MailChimpApiException
    {
        List<GrowthSeries> list = new ArrayList<GrowthSeries>();

        try {
            Object[][] params = {
                { "apikey", apikey },
                { "id", id },
            };

            // The reply is a top-level array, one element per GrowthSeries.
            JSONArray array = new JSONArray(executeMethod(apikey, "lists/growth-history", params));

            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);

                GrowthSeries series = new GrowthSeries();
                series.loadFromJson(json);

                list.add(series);
            }

            return list;

        } catch(JSONException e) {
            throw new MailChimpApiException(e);
        }

    }

    /**
     * This overload takes updateExisting before double_optin, but the delegate expects
     * double_optin first; the two are passed into their matching slots. Email type is fixed to
     * "html" and replace_interests to true.
     */
    public static JSONObject listSubscribe(String apikey, String id, String email_address, MergeField[] merge_vars, boolean updateExisting, boolean double_optin, boolean send_welcome)  throws IOException, MailChimpApiException
    {
        return listSubscribe(apikey, id, email_address, merge_vars, "html", double_optin, updateExisting, true, send_welcome);
    }

    public static JSONObject listSubscribe(String apikey, String id, String email_address, MergeField[] merge_vars, String email_type, boolean double_optin, boolean update_existing, boolean replace_interests, boolean send_welcome)  throws IOException, MailChimpApiException
    {
        try {
            JSONObject mergeVars = new JSONObject();

            // Merge fields become key/value entries of one object. A later field with the same key
            // overwrites an earlier one.
            for (MergeField field : merge_vars) {
                mergeVars.put(field.key, field.value);
            }

            return listSubscribe(apikey, id, email_address, mergeVars, email_type, double_optin, update_existing, replace_interests, send_welcome);

        } catch(JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    /**
     * The address is wrapped as {"email": address}. A null mergeVars or email_type is dropped by
     * buildParameters.
     */
    public static JSONObject listSubscribe(String apikey, String id, String email_address, JSONObject mergeVars, String email_type, boolean double_optin, boolean update_existing, boolean replace_interests, boolean send_welcome)  throws IOException, MailChimpApiException
    {
        try {
            JSONObject email = new JSONObject();
            email.put("email", email_address);

            Object[][] params = {
                { "apikey", apikey },
                { "id", id },
                { "email", email },
                { "merge_vars", mergeVars },
                { "email_type", email_type },
                { "double_optin", double_optin },
                { "update_existing", update_existing },
                { "replace_interests", replace_interests },
                { "send_welcome", send_welcome },
            };

            // Returns the reply object as is, with no model mapping. Error bodies carrying an
            // integer code have already been thrown by executeMethod.
            return new JSONObject(executeMethod(apikey, "lists/subscribe", params));
        } catch(JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    /**
     * Same fixed defaults as the single listSubscribe overload: "html" email type and
     * replace_interests true, with the two flags passed into their matching slots.
     */
    public static JSONObject listBatchSubscribe(String apikey, String id, List<String> email_addresses, MergeField[] merge_vars, boolean updateExisting, boolean double_optin)  throws IOException, MailChimpApiException
    {
        return listBatchSubscribe(apikey, id, email_addresses, merge_vars, "html", double_optin, updateExisting, true);
    }

    public static JSONObject listBatchSubscribe(String apikey, String id, List<String> email_addresses, MergeField[] merge_vars, String email_type, boolean double_optin, boolean update_existing, boolean replace_interests)  throws IOException, MailChimpApiException
    {
        try {
            JSONObject mergeVars = new JSONObject();

            // All merge fields go into one object, and that one object is later applied to every
            // address in the batch.
            for (MergeField field : merge_vars) {
                mergeVars.put(field.key, field.value);
            }

            return listBatchSubscribe(apikey, id, email_addresses, mergeVars, email_type, double_optin, update_existing, replace_interests);

        } catch(JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    /**
     * Each address becomes an item {"email": {"email": addr}, "email_type": ..., "merge_vars":
     * ...}. All items share the same mergeVars instance. A null email_type or mergeVars is removed
     * by put, so those items simply lack that key.
     */
    public static JSONObject listBatchSubscribe(String apikey, String id, List<String> emails, JSONObject mergeVars, String email_type, boolean double_optin, boolean update_existing, boolean replace_interests)  throws IOException, MailChimpApiException
    {
        try {
            JSONArray batch = new JSONArray();

            for (String email : emails) {
                JSONObject batchItem = new JSONObject();

                JSONObject emailStruct = new JSONObject();
                emailStruct.put("email", email);

                batchItem.put("email", emailStruct);
                batchItem.put("email_type", email_type);
                batchItem.put("merge_vars", mergeVars);

                batch.put(batchItem);
            }

            Object[][] params = {
                { "apikey", apikey },
                { "id", id },
                { "double_optin", double_optin },
                { "update_existing", update_existing },
                { "replace_interests", replace_interests },
                { "batch", batch },
            };

            return new JSONObject(executeMethod(apikey, "lists/batch-subscribe", params));

        } catch(JSONException e) {
            throw new MailChimpApiException(e);
        }

    }

    /**
     * Sends no email type (null is omitted) and replaces interests.
     */
    public static JSONObject listUpdateMember(String apikey, String id, String email_address, JSONObject mergeVars)  throws IOException, MailChimpApiException
    {
        return listUpdateMember(apikey, id, email_address, mergeVars, null, true);
    }

    public static JSONObject listUpdateMember(String apikey, String id, String email_address, JSONObject mergeVars, String email_type, boolean replace_interests)  throws IOException, MailChimpApiException
    {
        try {
            JSONObject email = new JSONObject();
            email.put("email", email_address);

            // The address is wrapped as {"email": address}, and a null mergeVars or email_type is
            // left out of the request.
            Object[][] params = {
                { "apikey", apikey },
                { "id", id },
                { "email", email },
                { "merge_vars", mergeVars },
                { "email_type", email_type },
                { "replace_interests", replace_interests },
            };

            return new JSONObject(executeMethod(apikey, "lists/update-member", params));
        } catch(JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    /**
     * First page of up to LIMIT members, with no sort and no segment. Those nulls are removed from
     * opts by put.
     */
    public static List<MemberInfo> listMembers(String apikey, String id, String status)  throws IOException, MailChimpApiException {
        return listMembers(apikey, id, status, 0, LIMIT, null, null, null);
    }

    /**
     * Paging, sorting and the optional segment go into one opts object. Null values leave their
     * key out.
     */
    public static List<MemberInfo> listMembers(String apikey, String id, String status, int start, int limit, String sortField, String sortDir, JSONObject segment)  throws IOException, MailChimpApiException {
        try {
            JSONObject opts = new JSONObject();
            opts.put("start", start);
            opts.put("limit", limit);
            opts.put("sort_field", sortField);
            opts.put("sort_dir", sortDir);
            opts.put("segment", segment);

            return listMembers(apikey, id, status, opts);
        } catch(JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    /**
     * A null status or opts is omitted from the request.
     */
    public static List<MemberInfo> listMembers(String apikey, String id, String status, JSONObject opts)  throws IOException, MailChimpApiException {
        try {
            List<MemberInfo> members = new ArrayList<MemberInfo>();

            Object[][] params = {
                { "apikey", apikey },
                { "id", id },
                { "status", status },
                { "opts", opts },
            };

            JSONObject result = new JSONObject(executeMethod(apikey, "lists/members", params));

            // A reply with no "data" field gives an empty list instead of an error.
            if (result.has("data")) {
                JSONArray array = result.getJSONArray("data");

                for (int i  = 0; i < array.length(); i ++) {
                    JSONObject json = array.getJSONObject(i);

                    MemberInfo member = new MemberInfo();
                    member.loadFromJson(json);
                    members.add(member);
                }
            }
            return members;
        } catch(JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    /**
     * Each leid is wrapped as {"leid": value}. This uses the same member-info path as
     * listMemberInfoByEmail, but identifies members by leid instead of address.
     */
    public static List<MemberInfo> listMemberInfoByLeid(String apikey, String id, String... leids)  throws IOException, MailChimpApiException
    {
        try {
            List<MemberInfo> members = new ArrayList<MemberInfo>();

            JSONArray emails = new JSONArray();

            for (int i = 0; i < leids.length; i ++) {
                JSONObject emailStruct = new JSONObject();
                emailStruct.put("leid", leids[i]);

                emails.put(emailStruct);
            }

            Object[][] params = {
                { "apikey", apikey },
                { "id", id },
                { "emails", emails },

            };

            JSONArray array = new JSONObject(executeMethod(apikey, "lists/member-info", params)).getJSONArray("data");

            for (int i  = 0; i < array.length(); i ++) {
                JSONObject json = array.getJSONObject(i);

                MemberInfo member = new MemberInfo();
                member.loadFromJson(json);
                members.add(member);
            }

            return members;

        } catch(JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    /**
     * Each address is wrapped as {"email": value}, and all of them are sent in one request.
     */
    public static List<MemberInfo> listMemberInfoByEmail(String apikey, String id, String... emails)  throws IOException, MailChimpApiException
    {
        try {
            List<MemberInfo> members = new ArrayList<MemberInfo>();

            JSONArray emailStructs = new JSONArray();

            for (int i = 0; i < emails.length; i ++) {
                JSONObject emailStruct = new JSONObject();
                emailStruct.put("email", emails[i]);

                emailStructs.put(emailStruct);
            }

            Object[][] params = {
                { "apikey", apikey },
                { "id", id },
                { "emails", emailStructs },

            };

            JSONArray array = new JSONObject(executeMethod(apikey, "lists/member-info", params)).getJSONArray("data");

            for (int i  = 0; i < array.length(); i ++) {
                JSONObject json = array.getJSONObject(i);

                MemberInfo member = new MemberInfo();
                member.loadFromJson(json);
                members.add(member);
            }

            return members;

        } catch(JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    /**
     * Members are identified by leid structs, as in listMemberInfoByLeid. The reply's "data" array
     * is mapped to MemberActivity entries.
     */
    public static List<MemberActivity> listMemberActivity(String apikey, String id, String... leids)  throws IOException, MailChimpApiException
    {
        try {
            List<MemberActivity> members = new ArrayList<MemberActivity>();

            JSONArray emails = new JSONArray();

            for (int i = 0; i < leids.length; i ++) {
                JSONObject emailStruct = new JSONObject();
                emailStruct.put("leid", leids[i]);

                emails.put(emailStruct);
            }

            Object[][] params = {
                { "apikey", apikey },
                { "id", id },
                { "emails", emails },
            };

            JSONArray array = new JSONObject(executeMethod(apikey, "lists/member-activity", params)).getJSONArray("data");

            for (int i  = 0; i < array.length(); i ++) {
                JSONObject json = array.getJSONObject(i);

                MemberActivity member = new MemberActivity();
                member.loadFromJson(json);
                members.add(member);
            }

            return members;

        } catch(JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    /**
     * Each address is wrapped as {"email": value}. The result is the reply's "success_count", and
     * optInt turns a missing count into 0.
     */
    public static int addVip(String apikey, String id, String... emails) throws IOException, MailChimpApiException
    {
        try {
            JSONArray emailStructs = new JSONArray();

            for (int i = 0; i < emails.length; i ++) {
                JSONObject emailStruct = new JSONObject();
                emailStruct.put("email", emails[i]);

                emailStructs.put(emailStruct);
            }

            Object[][] params = {
                { "apikey", apikey },
                { "id",     id },
                { "emails", emailStructs }
            };

            return new JSONObject(executeMethod(apikey, "vip/add", params)).optInt("success_count");
        } catch(JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    /**
     * Same request shape as addVip, sent to the delete path. A missing "success_count" also reads
     * as 0.
     */
    public static int removeVip(String apikey, String id, String... emails) throws IOException, MailChimpApiException
    {
        try {
            JSONArray emailStructs = new JSONArray();

            for (int i = 0; i < emails.length; i ++) {
                JSONObject emailStruct = new JSONObject();
                emailStruct.put("email", emails[i]);

                emailStructs.put(emailStruct);
            }

            Object[][] params = {
                { "apikey", apikey },
                { "id",     id },
                { "emails", emailStructs }
            };

            return new JSONObject(executeMethod(apikey, "vip/del", params)).optInt("success_count");

        } catch(JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    public static MemberSearchResults searchMembers(String apikey, String query) throws IOException, MailChimpApiException
    {
        // With a null id, no list restriction is sent; the search starts at offset 0.
        return searchMembers(apikey, query, null, 0);
    }

    public static MemberSearchResults searchMembers(String apikey, String query, String id, int offset)
            throws IOException, MailChimpApiException {
        Object[][] params = {
            { "apikey", apikey },
            { "query", query },
            { "id", id },
            { "offset", offset },
        };

        try {
            JSONObject result = new JSONObject(executeMethod(apikey, "helper/search-members", params));

            MemberSearchResults results = new MemberSearchResults();
            results.loadFromJson(result);

            return results;
        } catch(JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    /**
     * Sends the campaign as "cid" and maps the reply into a CampaignActionResponse.
     */
    public static CampaignActionResponse pauseCampaign(String apikey, String campaignId)  throws IOException, MailChimpApiException
    {
        Object[][] params = {
            { "apikey", apikey },
            { "cid", campaignId },
        };

        try {
            JSONObject result = new JSONObject(executeMethod(apikey, "campaigns/pause", params));

            CampaignActionResponse response = new CampaignActionResponse();
            response.loadFromJson(result);

            return response;
        } catch(JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    /**
     * Same request shape as pauseCampaign, sent to the resume path.
     */
    public static CampaignActionResponse resumeCampaign(String apikey, String campaignId)  throws IOException, MailChimpApiException
    {
        Object[][] params = {
            { "apikey", apikey },
            { "cid", campaignId },
        };

        try {
            JSONObject result = new JSONObject(executeMethod(apikey, "campaigns/resume", params));

            CampaignActionResponse response = new CampaignActionResponse();
            response.loadFromJson(result);

            return response;
        } catch(JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    public static CampaignActionResponse pauseAutomationCampaign(String apikey, String campaignId)  throws IOException, MailChimpApiException
    {
        // Automation calls name the campaign parameter "cuid", unlike the "cid" used by the
        // regular campaign methods.
        Object[][] params = {
            { "apikey", apikey },
            { "cuid", campaignId },
        };

        try {
            JSONObject result = new JSONObject(executeMethod(apikey, "automations/pause", params));

            CampaignActionResponse response = new CampaignActionResponse();
            response.loadFromJson(result);

            return response;
        } catch(JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    /**
     * Resuming an automation uses the "automations/start" path with the same "cuid" parameter.
     */
    public static CampaignActionResponse resumeAutomationCampaign(String apikey, String campaignId)  throws IOException, MailChimpApiException
    {
        Object[][] params = {
            { "apikey", apikey },
            { "cuid", campaignId },
        };

        try {
            JSONObject result = new JSONObject(executeMethod(apikey, "automations/start", params));

            CampaignActionResponse response = new CampaignActionResponse();
            response.loadFromJson(result);

            return response;
        } catch(JSONException e) {
            throw new MailChimpApiException(e);
        }
    }
    /**
     * Builds a JSON object containing the parameters passed.
     */
    private static JSONObject buildParameters(Object[][] params) throws JSONException
    {
        JSONObject parameters = new JSONObject();

        for (Object[] pair : params) {
            // Null values are skipped, so optional arguments left null never reach the request.
            // Each pair's first element must be a String, or the cast throws ClassCastException.
            if (pair[1] != null)
                parameters.put((String) pair[0], pair[1]);
        }

        return parameters;
    }

    /**
     * Lets the public methods pass plain name/value pairs; the conversion to JSON happens before
     * the request is sent.
     */
    private static String executeMethod(String apikey, String methodName, Object[][] params) throws JSONException, IOException, MailChimpApiException
    {
        return executeMethod(apikey, methodName, buildParameters(params));
    }

    /**
     * Executes a HTTP POST to the API endpoint.
     */
    public static String executeMethod(String apikey, String methodName, JSONObject params) throws JSONException, IOException, MailChimpApiException
    {
        // Checked first because lastIndexOf below would otherwise throw NullPointerException on a
        // null key.
        if (apikey == null) {
            throw new MailChimpApiException("Null API key!");
        }

        // The data center is the text after the last dash, so earlier dashes in the key do not
        // matter.
        int dash = apikey.lastIndexOf('-');

        // Rejects a key with no dash (-1) or with the dash as its first character. This throws the
        // unchecked IllegalArgumentException rather than MailChimpApiException.
        if (dash <= 0) {
            throw new IllegalArgumentException("Could not figure out the data center from API key. Are you sure this is a valid API key?");
        }

        // For example, the key "0a1b2c-us5" has its last dash at index 6, so the data center is
        // "us5".
        String dataCenter = apikey.substring(dash + 1);
        String url = String.format(Constants.endpoint(API_ENDPOINT_V2_0) + "%s.json", dataCenter, methodName);

        // The whole reply body comes back as one string, and every caller parses it themselves.
        String post = client.postJSON(url, params);

        // See if MailChimp returned an error as a JSON object
        try {
            // Parsed only to detect errors. A top-level array reply makes this constructor throw,
            // and the catch below lets it through unchanged.
            JSONObject errorCheck = new JSONObject(post);

            // Handles two error shapes. With "status" equal to "error", the message becomes "name:
            // error"; optString gives "" for a missing part, so
            // {"status":"error","name":"X","error":"Y","code":2} gives "X: Y" with code 2. In both
            // branches a missing or non-integer "code" makes getInt throw, which the catch
            // swallows, so the raw body is returned.
            if (errorCheck.has("status") && errorCheck.getString("status").equals("error")) {
                throw new MailChimpApiException(errorCheck.optString("name") + ": " + errorCheck.optString("error"), errorCheck.getInt("code"));
            } else if (errorCheck.has("error")) {
                throw new MailChimpApiException(errorCheck.getString("error"), errorCheck.getInt("code"));
            }
        } catch (JSONException e) {
            // Not a JSON object; the raw response is returned
        }
        // Returned both for successful replies and for error bodies that lacked an integer "code";
        // callers such as campaigns and lists check for "error" again themselves.
        return post;
    }
}

package com.meltetec.api;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Helper class for constructing requests to the MailChimp API. Each helper
 * method selects an API method and its parameters; {@link #create()} then
 * builds the Volley request.
 * </p>
 * <p>
 * The helper methods make no assumptions about the arbitrary parameters
 * accepted by the requests; see the API documentation for expected parameters,
 * their types and what type of response is expected.
 * </p>
 */
public class MailChimpRequestBuilder {
    private static final String API_ENDPOINT_V2_0 = "https://%s.api.meltetec.com/2.0/";


    /**
     * Each helper call replaces method and params, so only the last helper called before create()
     * is sent. The API key and both listeners persist across calls.
     */
    private String apikey;
    private JSONObject params;
    private Response.Listener<JSONObject> listener;
    private Response.ErrorListener errorListener;
    private String method;

    /**
     * Called when all parameters are set
     */
    public JsonObjectRequest create(){
        // A helper method must run before this, because it sets params and method and params stays
        // null until then. The key is written into that same params object, so it travels in the
        // JSON body next to the method's own parameters.
        try {
            params.put("apikey", apikey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // makeRequest reads the key from the field again to pick the data center, and rejects a
        // missing or dash-less key.
        return makeRequest(method, params, listener, errorListener);
    }

    public MailChimpRequestBuilder setApikey(String apikey) {
        this.apikey = apikey;
        return this;
    }

    public MailChimpRequestBuilder setListener(Response.Listener<JSONObject> listener) {
        this.listener = listener;
        return this;
    }

    public MailChimpRequestBuilder setErrorListener(Response.ErrorListener errorListener) {
        this.errorListener = errorListener;
        return this;
    }


    /**
     * Retrieve the details for the account of the currently logged in API key
     *
     * @param exclude optional list of any of the return elements to exclud from the response. Valid entries are "lists", "user", "modules", "orders"
     * @return this builder
     */
    public MailChimpRequestBuilder getAccountDetails(String... exclude) {
        try {
            // Arrays.toString turns ("lists", "user") into the text "[lists, user]", which
            // JSONArray reads back as ["lists","user"]. With no arguments the text is "[]" and an
            // empty array is sent.
            Object[][] params = {
                    {"exclude", new JSONArray(Arrays.toString(exclude))}
            };
            this.method = "helper/account-details";
            this.params = buildParameters(params);
            return this;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }



    /**
     * returns a list of campaigns on the account using some default values<br>
     * Campaigns with a status of `save` are campaigns that have been created, but have not been sent.
     * @return this builder
     */
    public MailChimpRequestBuilder campaigns() {
        // Null sort field and direction are dropped by buildParameters, so this sends only the
        // empty filters, start 0 and limit 100.
        return campaigns(0, 100, null, null, new String[][]{});
    }

    /**
     * returns a list of campaigns on the account<br>
     * Campaigns with a status of `save` are campaigns that have been created, but have not been sent.
     *
     * @param start      Offset the list.
     * @param limit      Only return this many campaigns.
     * @param sort_field the field to sort the campaigns by
     * @param sort_dir   Sort the campaigns Ascending with "ASC" or Descending with "DESC"
     * @param filters    Pairs of filters. The first value of each pair is the filter name, and the second is the filter value.
     * @return this builder
     */
    public MailChimpRequestBuilder campaigns(int start, int limit, String sort_field, String sort_dir, String[]... filters) {
        try {
            JSONObject filterObj = new JSONObject();
            // Each filter needs at least two elements, name then value; extra elements are ignored
            // and a repeated name keeps the last value.
            if (filters != null)
                for (String[] filter : filters) {
                    filterObj.put(filter[0], filter[1]);
                }
            // Null entries in this table are left out of the request instead of being sent as JSON
            // null.
            Object[][] params = {
                    {"filters", filterObj},
                    {"start", start},
                    {"limit", limit},
                    {"sort_field", sort_field},
                    {"sort_dir", sort_dir}
            };
            this.method = "campaigns/list";
            this.params = buildParameters(params);
            return this;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * returns a list of campaigns on the account for the given campaign id values<br>
     * Campaigns with a status of `save` are campaigns that have been created, but have not been sent.
     *
     * @param campaign_ids an array of ids to fetch info for.
     * @return this builder
     */
    public MailChimpRequestBuilder campaigns(String... campaign_ids) {
        // Ids are joined into one comma-separated filter value, and limit becomes the id count.
        // For example, ("a1", "b2") gives campaign_id "a1,b2" with limit 2, and an empty call
        // sends an empty value with limit 0.
        StringBuilder sb = new StringBuilder();
        for (String campaign_id : campaign_ids) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(campaign_id);
        }
        String[][] filters = {{"campaign_id", sb.toString()}};
        return campaigns(0, campaign_ids.length, null, null, filters);
    }

    /**
     * get the HTML and text source for a campaign as well as the pre-processed version.
     * Attempting to view the content for campaigns in other states will generate an error.
     * It may take several seconds to fetch the data for campaigns with lots of images or complex HTML.
     *
     * @param cid     the campaign id to pull content for (can be gathered using campaigns())
     * @param options optional name/value pairs used when fetching campaign content
     * @return this builder
     */
    public MailChimpRequestBuilder campaignContent(String cid, String[]... options) {
        try {
            JSONObject opts = new JSONObject();
            // Same pair rule as the campaign filters: index 0 is the option name and index 1 its
            // value.
            if (options != null)
                for (String[] filter : options) {
                    opts.put(filter[0], filter[1]);
                }
            // options is always sent, as {} when no pairs were given.
            Object[][] params = {
                    {"cid", cid},
                    {"options", opts}
            };
            this.method = "campaigns/content";
            this.params = buildParameters(params);
            return this;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }



    /**
     * Generate the summary stats for a campaign. Provides the same top-level metrics that are visible in our app.
     * While you can retrieve these stats from /campaigns/list also, this is a single call you can use if you do not need those.
     *
     * @param cid the campaign id to pull content for (can be gathered using campaigns())
     * @return this builder
     */
    public MailChimpRequestBuilder campaignStats(String cid) {
        // A null cid is dropped, leaving only the API key in the body.
        Object[][] params = {
                {"cid", cid}
        };
        try {
            this.method = "reports/summary";
            this.params = buildParameters(params);
            return this;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Retrieve the list of email addresses that opened a given campaign with how many times they opened - note if a user opens more than once, there will be multiple entries
     * @param cid the campaign id to pull opens for (can be gathered using campaigns())
     * @return this builder
     */
    public MailChimpRequestBuilder reportOpens(String cid) throws IOException, MailChimpApiException {
        // Defaults are the first page, 100 rows and the server's own sort order.
        return reportOpens(cid, 0, 100, null, null);
    }

    /**
     * Retrieve the list of email addresses that opened a given campaign with how many times they opened - note if a user opens more than once, there will be multiple entries
     * @param cid the campaign id to pull opens for (can be gathered using campaigns())
     * @param start optional the page you wish to start pulling results from if there are tons of opens. Defaults to 0, so the first page.
     * @param limit optional number of items to return in this page. Defaults to 100, upper limit set at 5000.
     * @param sort_field the specific sort field responses to sort by. Available values are the keys returned from the call (e.g. <tt>opened_at</tt> or <tt>count</tt>)
     * @param sort_dir <tt>ASC</tt> or <tt>DESC</tt> for the sort direction for paged results.
     * @return this builder
     */
    public MailChimpRequestBuilder reportOpens(String cid, int start, int limit, String sort_field, String sort_dir) throws IOException, MailChimpApiException {
        try {
            // JSONObject.put with a null value stores nothing, so a null sort field or direction
            // is simply absent from opts.
            JSONObject opts = new JSONObject();
            opts.put("start", start);
            opts.put("limit", limit);
            opts.put("sort_field", sort_field);
            opts.put("sort_dir", sort_dir);
            // Paging and sorting go inside the nested opts object, not at the top level as in
            // campaigns().
            Object[][] params = {
                    {"cid", cid},
                    {"opts", opts}
            };
            this.method = "reports/opened";
            this.params = buildParameters(params);
            return this;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Retrieve the list of email addresses that unsubscribed from a given campaign
     * @param cid the campaign id to pull unsubscribes for (can be found using the {@link #campaigns(int, int, String, String, String[]...)}
     * @return this builder
     */
    public MailChimpRequestBuilder reportUnsubscribes(String cid) throws IOException, MailChimpApiException {
        // Zero start and zero limit together mean no paging options at all; see the three-argument
        // form.
        return reportUnsubscribes(cid, 0, 0);
    }

    /**
     * Retrieve the list of email addresses that unsubscribed from a given campaign
     * @param cid the campaign id to pull unsubscribes for (can be found using the {@link #campaigns(int, int, String, String, String[]...)}
     * @param start optional for large data sets, the page number to start at; when both start and limit are 0 no paging options are sent
     * @param limit optional for large data sets, the number of results to return
     * @return this builder
     */
    public MailChimpRequestBuilder reportUnsubscribes(String cid, int start, int limit) throws IOException, MailChimpApiException {
        try {
            // Only the exact pair 0/0 omits opts. (cid, 0, 0) sends just cid, (cid, 0, 50) sends
            // opts {start: 0, limit: 50}, and (cid, 5, 0) sends limit 0 explicitly.
            JSONObject opts = ((start == limit) && (limit == 0)) ? null : new JSONObject();
            if (opts != null) {
                opts.put("start", start);
                opts.put("limit", limit);
            }

            // A null opts is skipped by buildParameters, so the key is absent rather than null.
            Object[][] params = {
                    {"cid", cid},
                    {"opts", opts}
            };
            this.method = "reports/unsubscribes";
            this.params = buildParameters(params);
            return this;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }


    /**
     * Retrieve the URLs that were clicked on for a campaign including how many times they were clicked on, and how many unique people clicked on them
     * @param cid the campaign id to pull clicks for (can be found using the {@link #campaigns(int, int, String, String, String[]...)}
     * @return this builder
     */
    public MailChimpRequestBuilder reportClicks(String cid) throws IOException, MailChimpApiException {
        try {
            Object[][] params = {
                    {"cid", cid}
            };
            this.method = "reports/clicks";
            this.params = buildParameters(params);
            return this;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Lists the email addresses that clicked on a given url, and how many times they clicked
     * @param cid the campaign id to pull clicks for (can be gathered using campaigns())
     * @param tid the unique id for a given url (can be gathered using reportClicks())
     * @param opts optional various options for controlling the return
     *
     * @return this builder
     */
    public MailChimpRequestBuilder reportClickDetail(String cid, int tid, JSONObject opts) throws IOException, MailChimpApiException {
        try {
            Object[][] params = {
                    {"cid", cid},
                    {"tid", tid},
                    {"opts", opts}
            };
            this.method = "reports/click-detail";
            this.params = buildParameters(params);
            return this;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }


    /**
     * Search the campaigns
     * @param query the search query to parse
     * @return this builder
     */
    public MailChimpRequestBuilder searchCampaigns(String query) throws IOException, MailChimpApiException {
        // Defaults are offset 0 and no highlight markers; the nulls are dropped from the request.
        return searchCampaigns(query, 0, null, null);
    }
    /**
     * Search the campaigns
     * @param query the search query to parse
     * @param offset the optional paging offset
     * @param snip_start optional HTML content to prefix highlighted instances with
     * @param snip_end optional HTML content to suffix highlighed instances with
     * @return this builder
     */
    public MailChimpRequestBuilder searchCampaigns(String query, int offset, String snip_start, String snip_end) throws IOException, MailChimpApiException {
        Object[][] params = {
                {"query", query},
                {"offset", offset},
                {"snip_start", snip_start},
                {"snip_end", snip_end}
        };
        try {
            this.method = "helper/search-campaigns";
            this.params = buildParameters(params);
            return this;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Send a given campaign immediately.
     * @param cid the campaign id to send (can be gathered using campaigns())
     * @return this builder
     */
    public MailChimpRequestBuilder sendCampaign(String cid) throws IOException, MailChimpApiException {
        // Nothing is sent here; the campaign goes out only once the request from create() is
        // executed.
        Object[][] params = {
                {"cid", cid}
        };
        try {
            this.method = "campaigns/send";
            this.params = buildParameters(params);
            return this;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Schedule a campaign to be sent in the future
     * @param cid the cid of the campaign to schedule (can be gathered using campaigns())
     * @param schedule_time the UTC time to schedule the campaign for in YYYY-MM-DD HH:II:SS format - all times <em>must</em> be UTC
     * @return this builder
     */
    public MailChimpRequestBuilder scheduleCampaign(String cid, String schedule_time) throws IOException, MailChimpApiException {
        // schedule_time is passed through unchecked, so its format and its being UTC are up to the
        // caller.
        Object[][] params = {
                {"cid", cid},
                {"schedule_time", schedule_time}
        };
        try {
            this.method = "campaigns/schedule";
            this.params = buildParameters(params);
            return this;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }



    /**
     * Retrieve the most recent activity message for an account
     * @return this builder
     */
    public MailChimpRequestBuilder chimpChatter(String apikey) {
        this.apikey = apikey;
        this.method = "helper/chimp-chatter";
        this.params = new JSONObject();
        return this;
    }



    /**
     * Retrieve the list of all possible merge field variables and their properties for the given list ids - note, you must call this with a single list id to have interest groups returned
     * @param id string, a single list id to get vars for (can be gathered using {@link #lists(String[][], int, int, String, String)}
     * @return this builder
     * @see MergeVar
     */
    public MailChimpRequestBuilder listMergeVars(String id) {
        try {
            // The single id is wrapped in a one-element array under "id", whereas
            // listInterestGroupings sends its id as a plain string.
            JSONArray listIds = new JSONArray();
            listIds.put(id);
            Object[][] params = {
                    {"id", listIds}
            };
            this.method = "lists/merge-vars";
            this.params = buildParameters(params);
            return this;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }


    /**
     * Retrieve the list interest groups for a given list
     * @param listId the list id to pull interest groups for (can be gathered using {@link #lists(String[][], int, int, String, String)}
     * @return this builder
     */
    public MailChimpRequestBuilder listInterestGroupings(String listId)  {
        Object[][] params = {
                {"id", listId}
        };
        try {
            this.method = "lists/interest-groupings";
            this.params = buildParameters(params);
            return this;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }


    /**
     * This method simply calls the lists(...) with no filters, for the first 100 lists.
     * @param apikey the API key for the account
     * @return this builder
     */
    public MailChimpRequestBuilder lists(String apikey) {
        this.apikey = apikey;
        return lists((String[][]) null, 0, 100, null, null);
    }

    /**
     * This method will return several lists based on a unique set of ids. This is a useful shorthand for making one request that returns several lists instead of multiple requests to lists(...).
     * This wrapper simply calls the lists(...) with a single filter: <tt>&#123;"list_id", "&lt;ids&gt;"&#125;</tt>
     * @param list_ids One or many ids of lists that should be returned in the response.
     * @return this builder
     */
    public MailChimpRequestBuilder lists(String... list_ids) {
        // Same joining as campaigns(String...): ("x", "y") gives filter list_id "x,y" with limit
        // 2.
        StringBuilder sb = new StringBuilder();
        for (String list_id : list_ids) {
            if (sb.length() > 0)
                sb.append(",");
            sb.append(list_id);
        }
        String[][] filters = {
                {"list_id", sb.toString()},
        };
        return lists(filters, 0, list_ids.length, null, null);
    }

    /**
     * Get all of the lists defined for your user account
     * @param filters pairs of filters to apply to your query
     * @param start optional - for large data sets, the page number to start at - defaults to 1st page of data  (page 0)
     * @param limit optional - for large data sets, the number of results to return - defaults to 500, upper limit set at 1000
     * @param sort_field the field to sort by
     * @param sort_dir the direction to sort, <tt>ASC</tt> or <tt>DESC</tt>
     * @return this builder
     */
    public MailChimpRequestBuilder lists(String[][] filters,  int start, int limit, String sort_field, String sort_dir) {
        try {
            JSONObject filterObj = new JSONObject();
            // Filters follow the same name/value pair rule as in campaigns(int, int, ...).
            if (filters != null)
                for (String[] filter : filters) {
                    filterObj.put(filter[0], filter[1]);
                }
            Object[][] params = {
                    {"filters", filterObj},
                    {"start", start},
                    {"limit", limit},
                    {"sort_field", sort_field},
                    {"sort_dir", sort_dir}
            };
            this.method = "lists/list";
            this.params = buildParameters(params);
            return this;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Get the locations (countries) that the list's subscribers have been tagged to based on geocoding their IP address
     * @param id the list id to connect to. Get by calling {@link #lists(String[][], int, int, String, String)}
     * @return this builder
     */
    public MailChimpRequestBuilder listLocations(String id) {
        try {
            Object[][] params = {
                    {"id", id}
            };
            this.method = "lists/locations";
            this.params = buildParameters(params);
            return this;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Get the most popular email clients for the list.
     * This will tell you the desktop and mobile mail clients, and how many list members opened a campaign using that client.
     * @param id the list id to connect to. Get by calling {@link #lists(String[][], int, int, String, String)}
     * @return this builder
     */
    public MailChimpRequestBuilder listEmailClients(String id) {
        try {
            Object[][] params = {
                    {"id", id}
            };
            this.method = "lists/clients";
            this.params = buildParameters(params);
            return this;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }


    /**
     * Return the history of subscribes and unsubscribes for the list.
     * @param id the list id to connect to. Get by calling {@link #lists(String[][], int, int, String, String)}
     * @return this builder
     */
    public MailChimpRequestBuilder listGrowthHistory(String id) throws IOException, MailChimpApiException {
        try {
            Object[][] params = {
                    {"id", id}
            };
            this.method = "lists/growth-history";
            this.params = buildParameters(params);
            return this;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }



    /**
     * Subscribe a single email address to a list.
     *
     * @param id the list id
     * @param email_address the email address to subscribe
     * @param merge_vars optional merges for the email (FNAME, LNAME, etc.)
     * @param update_existing  flag to control whether a existing subscribers should be updated instead of throwing an error
     * @param double_optin flag to control whether a double opt-in confirmation message is sent, defaults to true. Abusing this may cause your account to be suspended.
     * @param send_welcome flag to control whether a welcome email is sent
     * @return this builder
     */
    public MailChimpRequestBuilder listSubscribe(String id, String email_address, MergeField[] merge_vars, boolean update_existing, boolean double_optin, boolean send_welcome) throws IOException, MailChimpApiException {
        // The two flags are forwarded in the callee's order, double_optin before update_existing,
        // which is the reverse of this method's parameter order. email_type is fixed to "html" and
        // replace_interests to true.
        return listSubscribe(id, email_address, merge_vars, "html", double_optin, update_existing, true,send_welcome);
    }

    /**
     * Subscribe a single email address to a list.
     *
     * @param id the list id
     * @param email_address the email address to subscribe
     * @param merge_vars optional merges for the email (FNAME, LNAME, etc.)
     * @param email_type optional - email type preference for the email (html, text, or mobile) defaults to html
     * @param double_optin flag to control whether a double opt-in confirmation message is sent, defaults to true. Abusing this may cause your account to be suspended.
     * @param update_existing  flag to control whether a existing subscribers should be updated instead of throwing an error
     * @param replace_interests flag to determine whether we replace the interest groups with the updated groups provided, or we add the provided groups to the member's interest groups
     * @return this builder
     * @throws MailChimpApiException if the merge fields cannot be converted to JSON
     */
    public MailChimpRequestBuilder listSubscribe(String id, String email_address, MergeField[] merge_vars, String email_type, boolean double_optin, boolean update_existing, boolean replace_interests, boolean send_welcome) throws IOException, MailChimpApiException {
        try {
            // merge_vars must not be null; an empty array yields an empty merge_vars object. A
            // repeated key keeps the last value, and a null value leaves the key out.
            JSONObject mergeVars = new JSONObject();
            for(MergeField field : merge_vars){
                mergeVars.put(field.key, field.value);
            }
            return listSubscribe(id, email_address, mergeVars, email_type, double_optin, update_existing, replace_interests,send_welcome);
        } catch (JSONException e) {
            // JSON errors here surface as the checked MailChimpApiException, while the delegate
            // throws IllegalArgumentException for its own.
            throw new MailChimpApiException(e);
        }
    }
    /**
     * Subscribe a single email address to a list.
     *
     * @param id the list id
     * @param email_address the email address to subscribe
     * @param merge_vars optional merges for the email (FNAME, LNAME, etc.)
     * @param email_type optional - email type preference for the email (html, text, or mobile) defaults to html
     * @param double_optin flag to control whether a double opt-in confirmation message is sent, defaults to true. Abusing this may cause your account to be suspended.
     * @param update_existing  flag to control whether a existing subscribers should be updated instead of throwing an error
     * @param replace_interests flag to determine whether we replace the interest groups with the updated groups provided, or we add the provided groups to the member's interest groups
     * @return this builder
     */
    public MailChimpRequestBuilder listSubscribe(String id, String email_address, JSONObject merge_vars, String email_type, boolean double_optin, boolean update_existing, boolean replace_interests, boolean send_welcome) throws IOException, MailChimpApiException {
        try {
            // The address is wrapped as {"email": address}, the same per-entry shape the
            // member-info and VIP helpers use.
            JSONObject email = new JSONObject();
            email.put("email", email_address);
            // The boolean flags are always sent because autoboxed values are never null; a null
            // merge_vars or email_type is dropped.
            Object[][] params = {
                    {"id", id},
                    {"email", email},
                    {"merge_vars", merge_vars},
                    {"email_type", email_type},
                    {"double_optin", double_optin},
                    {"update_existing", update_existing},
                    {"replace_interests", replace_interests},
                    {"send_welcome", send_welcome}
            };
            this.method = "lists/subscribe";
            this.params = buildParameters(params);
            return this;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Edit a member's subscription details for a specific list.
     * @param id the list id
     * @param email_address the current email address of the member to update
     * @param merge_vars array of merges for the email (FNAME, LNAME, etc.)
     *
     * @return this builder
     */
    public MailChimpRequestBuilder listUpdateMember(String id, String email_address, JSONObject merge_vars) throws IOException, MailChimpApiException {
        // Default form: email_type is omitted because it is null, and interests are replaced.
        return listUpdateMember(id, email_address, merge_vars, null, true);
    }
    /**
     * Edit a member's subscription details for a specific list.
     * @param id the list id
     * @param email_address the current email address of the member to update
     * @param merge_vars merges for the email (FNAME, LNAME, etc.)
     * @param email_type optional - email type preference for the email (html, text, or mobile) defaults to html
     * @param replace_interests flag to determine whether we replace the interest groups with the updated groups provided, or we add the provided groups to the member's interest groups
     * @return this builder
     */
    public MailChimpRequestBuilder listUpdateMember(String id, String email_address, JSONObject merge_vars, String email_type, boolean replace_interests) throws IOException, MailChimpApiException {
        try {
            JSONObject email = new JSONObject();
            email.put("email", email_address);
            Object[][] params = {
                    {"id", id},
                    {"email", email},
                    {"merge_vars", merge_vars},
                    {"email_type", email_type},
                    {"replace_interests", replace_interests}
            };
            this.method = "lists/update-member";
            this.params = buildParameters(params);
            return this;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }


    /**
     * Get all of the list members for a list that are of a particular status
     * @param id the list id to connect to. Get by calling {@link #lists(String[][], int, int, String, String)}
     * @param status the status to get members for - one of <tt>subscribed</tt>, <tt>unsubscribed</tt>, <tt>cleaned</tt>, or <tt>updated</tt>
     * @return this builder
     */
    public MailChimpRequestBuilder listMembers(String id, String status) throws IOException, MailChimpApiException {
        // Defaults are the first page, 100 members, and no sort or segment options.
        return listMembers(id, status, 0, 100, null, null, null);
    }

    /**
     * Get all of the list members for a list that are of a particular status
     * @param id the list id to connect to. Get by calling {@link #lists(String[][], int, int, String, String)}
     * @param status the status to get members for - one of <tt>subscribed</tt>, <tt>unsubscribed</tt>, <tt>cleaned</tt>, or <tt>updated</tt>
     * @param start optional - for large data sets, the page number to start at - defaults to 1st page of data  (page 0)
     * @param limit optional -  for large data sets, the number of results to return - defaults to 500, upper limit set at 1000
     * @param sort_field this can be static values (options and optin_time), or a merge field, or a date field in YYYY-MM-DD format (don't forget to wrap with {}). Invalid sort fields are simply ignored
     * @param sort_dir either ASC or DESC for ahescending or descending respectively, defaults to ASC when sort_field is a static value, defaults to DESC when sort_field is a datetime merge field
     * @param segment_opts Associative array to control the type of segmenting used.
     * @return this builder
     * @throws MailChimpApiException if the options cannot be converted to JSON
     */
    public MailChimpRequestBuilder listMembers(String id, String status, int start, int limit, String sort_field, String sort_dir, JSONObject segment_opts) throws IOException, MailChimpApiException {
        try {
            // All options go into one nested opts object; a null sort field, direction or segment
            // leaves its key out.
            JSONObject opts = new JSONObject();
            opts.put("start", start);
            opts.put("limit", limit);
            opts.put("sort_field", sort_field);
            opts.put("sort_dir", sort_dir);
            opts.put("segment", segment_opts);
            return listMembers(id, status, opts);
        } catch (JSONException e) {
            // As in listSubscribe, JSON errors become the checked MailChimpApiException here.
            throw new MailChimpApiException(e);
        }
    }

    /**
     * Get all of the list members for a list that are of a particular status
     * @param id the list id to connect to. Get by calling {@link #lists(String[][], int, int, String, String)}
     * @param status the status to get members for - one of <tt>subscribed</tt>, <tt>unsubscribed</tt>, <tt>cleaned</tt>, or <tt>updated</tt>
     * @param opts Additional key/value options for the search - can be:
    <ul>
    <li><b>start</b> - optional - for large data sets, the page number to start at - defaults to 1st page of data  (page 0)</li>
    <li><b>limit</b> - optional -  for large data sets, the number of results to return - defaults to 500, upper limit set at 1000</li>
    <li> <b>sort_field</b> - optional - want to change the sort field? Set this to one of `email`, `last_update`, or `optin_time` and set sort_dir as well</li>
    <li><b>sort_dir</b> optional - want the oldest records first? set to `ASC` to change the sort direction from the default `DESC`</li>
    </ul>
     * @return this builder
     */
    public MailChimpRequestBuilder listMembers(String id, String status, JSONObject opts) throws IOException, MailChimpApiException {
        try {
            Object[][] params = {
                    {"id", id},
                    {"status", status},
                    {"opts", opts}
            };
            this.method = "lists/members";
            this.params = buildParameters(params);
            return this;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Get all of the information for the specified list members
     *
     * @param id   the list id to connect to. Get by calling {@link #lists(String[][], int, int, String, String)}
     * @param leids the Mailchimp leids for the members you want to retrieve info for (from {@link #listMembers(String, String)} as <tt>leid</tt> values).
     * @return this builder
     */
    public MailChimpRequestBuilder listMemberInfoByLeid(String id, String... leids) throws IOException, MailChimpApiException {
        try {
            // Each leid becomes its own object {"leid": value}; no leids gives an empty emails
            // array.
            JSONArray emails = new JSONArray();
            for (int i = 0; i < leids.length; i++) {
                JSONObject emailStruct = new JSONObject();
                emailStruct.put("leid", leids[i]);
                emails.put(emailStruct);
            }
            Object[][] params = {
                    {"id", id},
                    {"emails", emails}
            };
            // Shares the API method with listMemberInfoByEmail; only the key inside each entry
            // differs.
            this.method = "lists/member-info";
            this.params = buildParameters(params);
            return this;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Get all of the information for the specified list members
     * @param id the list id to connect to. Get by calling {@link #lists(String[][], int, int, String, String)}
     * @param emails one or more email addresses
     * @return this builder
     */
    public MailChimpRequestBuilder listMemberInfoByEmail(String id, String... emails) throws IOException, MailChimpApiException {
        try {
            JSONArray emailStructs = new JSONArray();
            for (int i = 0; i < emails.length; i++) {
                JSONObject emailStruct = new JSONObject();
                emailStruct.put("email", emails[i]);
                emailStructs.put(emailStruct);
            }
            Object[][] params = {
                    {"id", id},
                    {"emails", emailStructs}
            };
            this.method = "lists/member-info";
            this.params = buildParameters(params);
            return this;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Get the most recent activity for particular list members (open, click, bounce, unsub, abuse, sent to)
     * @param id the list id to connect to. Get by calling {@link #lists(String[][], int, int, String, String)}
     * @param leids the Mailchimp leids for the members you want to retrieve activity for (from {@link #listMembers(String, String)} as <tt>leid</tt> values)
     * @return this builder
     */
    public MailChimpRequestBuilder listMemberActivity(String id, String... leids) throws IOException, MailChimpApiException {
        try {
            JSONArray emails = new JSONArray();
            for (int i = 0; i < leids.length; i++) {
                JSONObject emailStruct = new JSONObject();
                emailStruct.put("leid", leids[i]);
                emails.put(emailStruct);
            }
            Object[][] params = {
                    {"id", id},
                    {"emails", emails}
            };
            // Same leid wrapping as listMemberInfoByLeid, sent to a different API method.
            this.method = "lists/member-activity";
            this.params = buildParameters(params);
            return this;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }


    /**
     * Add a batch of emails to a VIP list
     * @param id the list id to attach VIP's to (can be gathered using lists())
     * @param emails email addresses to add
     * @return this builder
     */
    public MailChimpRequestBuilder addVip(String id, String... emails) throws IOException, MailChimpApiException {
        try {
            // Each address becomes {"email": address}; an empty call sends an empty array.
            JSONArray emailStructs = new JSONArray();
            for (int i = 0; i < emails.length; i++) {
                JSONObject emailStruct = new JSONObject();
                emailStruct.put("email", emails[i]);
                emailStructs.put(emailStruct);
            }
            Object[][] params = {
                    {"id", id},
                    {"emails", emailStructs}
            };
            this.method = "vip/add";
            this.params = buildParameters(params);
            return this;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Remove a batch of emails from a VIP list
     * @param id the list id to remove VIP's from (can be gathered using lists())
     * @param emails email addresses to remove
     * @return this builder
     */
    public MailChimpRequestBuilder removeVip(String id, String... emails) throws IOException, MailChimpApiException {
        try {
            JSONArray emailStructs = new JSONArray();
            for (int i = 0; i < emails.length; i++) {
                JSONObject emailStruct = new JSONObject();
                emailStruct.put("email", emails[i]);
                emailStructs.put(emailStruct);
            }
            Object[][] params = {
                    {"id", id},
                    {"emails", emailStructs}
            };
            this.method = "vip/del";
            this.params = buildParameters(params);
            return this;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }


    /**
     * Search the data MailChimp has for a particular list member.
     * @param email an email to search for - either a complete address or just the user/mailbox portion
     * @return this builder
     */
    public MailChimpRequestBuilder searchMembers(String email) throws IOException, MailChimpApiException {
        // With no list id, which is then dropped, the search covers all lists from offset 0.
        return searchMembers(email, null, 0);
    }

    /**
     * Search the data MailChimp has for a particular list member.
     * @param email an email to search for - either a complete address or just the user/mailbox portion
     * @param list_id an optional list id to limit results to
     * @param page_num the paging offset
     * @return this builder
     */
    public MailChimpRequestBuilder searchMembers(String email, String list_id, int page_num) throws IOException, MailChimpApiException {
        // Parameter names differ from the API keys: email goes out as query, list_id as id and
        // page_num as offset.
        Object[][] params = {
                {"query", email},
                {"id", list_id},
                {"offset", page_num}
        };
        try {
            this.method = "helper/search-members";
            this.params = buildParameters(params);
            return this;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Creates a JSONObject from a series of parameter pairs; pairs with a
     * <tt>null</tt> value are skipped.
     *
     * @param params pairs of parameters to add to a JSONObject.
     */
    private JSONObject buildParameters(Object[][] params) throws JSONException {
        // Each row must hold a String key at index 0 and the value at index 1, or the cast or
        // index fails. Rows with a null value are skipped, so no top-level key is sent as JSON
        // null. Ints and booleans arrive autoboxed and are always kept.
        JSONObject parameters = new JSONObject();
        for (Object[] param : params) {
            if (param[1] != null)
                parameters.put((String) param[0], param[1]);
        }
        return parameters;
    }


    /**
     * Figures out the correct endpoint from the data center in the API key and then constructs the
     * appropriate {@link com.android.volley.toolbox.JsonObjectRequest}.
     *
     * @param type the API method name this request is intended for.
     * @param params the arbitrary JSON parameters specified in the API documentation that will be sent with the request.
     * @param listener listener used to handle response from Volley
     * @param errorListener listener used to handle errors from Volley
     *
     * @return a Volley {@link JsonObjectRequest} ready to be added to the request queue.
     */
    public JsonObjectRequest makeRequest(String type, JSONObject params, Response.Listener<JSONObject> listener,
                                         Response.ErrorListener errorListener) {

        if (apikey == null) {
            throw new IllegalArgumentException("Null API key!");
        } else {
            // The data center is the text after the last dash. For example, a key "0a1b2c-us6"
            // gives "us6" and, for type "lists/list", a URL on the us6 host ending in
            // /2.0/lists/list.json.
            int dash = apikey.lastIndexOf('-');
            // Both -1 (no dash) and 0 (dash first, nothing before it) are rejected.
            if (dash <= 0) {
                throw new IllegalArgumentException("Could not figure out the data center from API key. Are you sure " +
                        "this is a valid API key?");
            }

            // Build the API URL on the fly
            String dataCenter = apikey.substring(dash + 1);
            String url = String.format(Constants.endpoint(API_ENDPOINT_V2_0 + "%s.json"), dataCenter, type);


            // With a non-null body, this Volley constructor issues a POST carrying params as JSON.
            return new JsonObjectRequest(url, params, listener, errorListener);
        }

    }


}

/*
 * Part of the stand-in mail service (see MailServiceStub): the older APIs that the
 * com.meltetec.api library calls, 2.0 (POST /<dc>/2.0/<method>.json, a JSON body) and 1.3
 * (POST /<dc>/1.3/?method=<name>, a URL-encoded JSON body), answered from and changing the same
 * Store. A call carries its key "<key>-<dc>" in the body's "apikey": one of an account's apikeys,
 * in the data center of the path. Refusals are answered as 2.0 does, status 500 with
 * {"status":"error","code","name","error"}, and as 1.3 does, {"error","code"}.
 * Campaign reports are counted from the activity of the campaign's list members; in an A/B split
 * campaign each activity names its group, "a" or "b".
 */
package com.meltetec.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

class LegacyApi {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** Every list's first merge var, in the fields of API 3.0. */
    private static final JsonObject EMAIL_FIELD = JsonParser.parseString("{\"merge_id\": 0, \"tag\": \"EMAIL\","
            + " \"name\": \"Email Address\", \"type\": \"email\", \"required\": true, \"public\": true,"
            + " \"display_order\": 1}").getAsJsonObject();

    private final Store mStore;
    /** The methods by their 2.0 and 1.3 names. */
    private final Map<String, Method> mMethods = new HashMap<>();

    LegacyApi(Store store) {
        mStore = store;
        on(this::accountDetails, "helper/account-details", "getAccountDetails");
        on(this::profile, "users/profile");
        on(this::campaigns, "campaigns/list", "campaigns");
        on(c -> object(campaign(c, "cid"), "content"), "campaigns/content");
        on(this::searchCampaigns, "helper/search-campaigns");
        on(this::send, "campaigns/send");
        on(this::schedule, "campaigns/schedule");
        on(this::unschedule, "campaigns/unschedule");
        on(c -> change(campaign(c, "cid"), "sending", "paused"), "campaigns/pause");
        on(c -> change(campaign(c, "cid"), "paused", "sending"), "campaigns/resume");
        on(this::automations, "automations/list");
        on(c -> change(campaign(c, "cuid"), "sending", "paused"), "automations/pause");
        on(c -> change(campaign(c, "cuid"), "paused|save", "sending"), "automations/start");
        on(c -> stats(c.mAccount, sentCampaign(c)), "reports/summary", "campaignStats");
        on(this::opened, "reports/opened");
        on(this::clicks, "reports/clicks");
        on(this::clickDetail, "reports/click-detail");
        on(this::unsubscribes, "reports/unsubscribes");
        on(c -> activity(c, list(c.mAccount, string(sentCampaign(c), "list_id")), string(c.mParams, "cid")),
                "reports/member-activity");
        on(this::lists, "lists/list", "lists");
        on(this::mergeVars, "lists/merge-vars", "listMergeVars");
        on(this::groupings, "lists/interest-groupings");
        on(this::members, "lists/members", "listMembers");
        on(c -> each(c, list(c), (member, data) -> data.add(memberInfo(c.mAccount, member))),
                "lists/member-info", "listMemberInfo");
        on(c -> activity(c, list(c), null), "lists/member-activity");
        on(this::subscribe, "lists/subscribe", "listSubscribe");
        on(this::batchSubscribe, "lists/batch-subscribe");
        on(this::updateMember, "lists/update-member");
        on(this::searchMembers, "helper/search-members");
        on(this::growthHistory, "lists/growth-history", "listGrowthHistory");
        on(this::clients, "lists/clients");
        on(this::locations, "lists/locations");
        on(c -> each(c, list(c), (member, data) -> member.addProperty("vip", true)), "vip/add");
        on(c -> each(c, list(c), (member, data) -> member.addProperty("vip", false)), "vip/del");
        on(this::chatter, "helper/chimp-chatter", "chimpChatter");
        on(this::upload, "gallery/uploadItem");
        on(this::gallery, "gallery/list");
    }

    JsonElement v20(MailServiceStub.Request r) {
        return call(r, r.group(2), r.mBody, false);
    }

    JsonElement v13(MailServiceStub.Request r) {
        return call(r, r.mQuery.get("method"), MailServiceStub.decode(r.mBody), true);
    }

    private JsonElement call(MailServiceStub.Request r, String name, String body, boolean v13) {
        ApiError error;
        try {
            JsonObject params = JsonParser.parseString(body).getAsJsonObject();
            String apikey = string(params, "apikey");
            Store.Account account = mStore.accountForOldKey(apikey);
            if (account == null || !apikey.endsWith("-" + r.group(1))) {
                throw new ApiError(104, "Invalid_ApiKey", "Invalid API key: " + apikey);
            }
            Method method = mMethods.get(name);
            if (method == null) {
                throw new ApiError(-32601, "ServerError_MethodUnknown", "Unknown method: " + name);
            }
            return method.call(new Call(account, params, v13));
        } catch (ApiError e) {
            error = e;
        } catch (RuntimeException e) {
            error = new ApiError(-100, "ValidationError", "Invalid parameters: " + e);
        }
        JsonObject answer = new JsonObject();
        if (!v13) {
            r.mStatus = 500;
            answer.addProperty("status", "error");
            answer.addProperty("name", error.mName);
        }
        answer.addProperty("code", error.mCode);
        answer.addProperty("error", error.getMessage());
        return answer;
    }

    // Account

    private JsonElement accountDetails(Call c) {
        JsonObject answer = new JsonObject();
        answer.add("username", object(c.mAccount.mMetadata, "login").get("login_name"));
        answer.addProperty("user_id", string(c.mAccount.mMetadata, "user_id"));
        answer.add("plan_type", c.mAccount.mData.get("plan_type"));
        answer.addProperty("last_login", time(string(c.mAccount.mDetails, "last_login")));
        answer.add("contact", c.mAccount.mDetails.get("contact"));
        answer.add("modules", new JsonArray());
        answer.add("orders", new JsonArray());
        for (JsonElement exclude : array(c.mParams, "exclude")) {
            answer.remove(exclude.getAsString());
        }
        return answer;
    }

    private JsonElement profile(Call c) {
        JsonObject login = object(c.mAccount.mMetadata, "login");
        JsonObject profile = copy(login, new JsonObject(), "login_name:username login_email:email avatar");
        profile.addProperty("id", string(login, "login_id"));
        copy(c.mAccount.mMetadata, profile, "accountname:name role");
        return profile;
    }

    private JsonElement chatter(Call c) {
        JsonArray chatter = array(c.mAccount.mData, "chatter");
        JsonArray newestFirst = new JsonArray();
        for (int i = chatter.size() - 1; i >= 0; i--) {
            newestFirst.add(chatter.get(i));
        }
        return newestFirst;
    }

    // Campaigns and automations

    /**
     * Filters by campaign_id, list_id and status, each comma-separated values; start is a page
     * number.
     */
    private JsonElement campaigns(Call c) {
        JsonObject filters = object(c.mParams, "filters");
        JsonArray found = new JsonArray();
        for (JsonElement element : array(c.mAccount.mData, "campaigns")) {
            JsonObject campaign = element.getAsJsonObject();
            if (among(string(filters, "campaign_id"), string(campaign, "id"))
                    && among(string(filters, "list_id"), string(campaign, "list_id"))
                    && among(string(filters, "status"), string(campaign, "status"))) {
                found.add(campaignView(c.mAccount, campaign));
            }
        }
        return page(found, c.mParams, 25);
    }

    private JsonObject campaignView(Store.Account account, JsonObject campaign) {
        JsonObject view = campaign.deepCopy();
        view.remove("content");
        view.add("summary", isSent(campaign) ? stats(account, campaign) : new JsonArray());
        return view;
    }

    /**
     * Finds the query in a campaign's title, subject or text, and shows it between snip_start
     * and snip_end; offset is a page number.
     */
    private JsonElement searchCampaigns(Call c) {
        String query = string(c.mParams, "query");
        JsonArray results = new JsonArray();
        for (JsonElement element : array(c.mAccount.mData, "campaigns")) {
            JsonObject campaign = element.getAsJsonObject();
            String text = string(campaign, "title") + " " + string(campaign, "subject") + " "
                    + string(object(campaign, "content"), "text");
            int at = query == null || query.isEmpty() ? -1
                    : text.toLowerCase(Locale.US).indexOf(query.toLowerCase(Locale.US));
            if (at >= 0) {
                int end = at + query.length();
                JsonObject result = new JsonObject();
                result.add("campaign", campaignView(c.mAccount, campaign));
                result.addProperty("snippet", text.substring(Math.max(0, at - 40), at)
                        + orElse(string(c.mParams, "snip_start"), "<b>") + text.substring(at, end)
                        + orElse(string(c.mParams, "snip_end"), "</b>")
                        + text.substring(end, Math.min(text.length(), end + 40)));
                result.addProperty("summary", string(campaign, "subject"));
                results.add(result);
            }
        }
        return rename(page(results, offset(c), 25), "data", "results");
    }

    /**
     * Sends a saved campaign to the subscribed members of its list: each gets a "sent" activity.
     */
    private JsonElement send(Call c) throws ApiError {
        JsonObject campaign = campaign(c, "cid");
        Store.MailList list = list(c.mAccount, string(campaign, "list_id"));
        JsonElement done = change(campaign, "save", "sent");
        String now = now();
        int sent = 0;
        // No message is delivered here; each subscribed member only gets an activity record,
        // unlike the real service, which mails the campaign to its recipients.
        for (JsonObject member : list.mMembers.values()) {
            if ("subscribed".equals(string(member, "status"))) {
                JsonObject activity = new JsonObject();
                activity.addProperty("action", "sent");
                activity.addProperty("timestamp", now);
                activity.add("campaign_id", campaign.get("id"));
                array(member, "activity").add(activity);
                sent++;
            }
        }
        campaign.addProperty("send_time", now);
        campaign.addProperty("emails_sent", sent);
        return done;
    }

    private JsonElement schedule(Call c) throws ApiError {
        JsonObject campaign = campaign(c, "cid");
        String time = orElse(string(c.mParams, "schedule_time"), "");
        if (!time.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d") || time.compareTo(now()) <= 0) {
            throw new ApiError(-100, "ValidationError", "schedule_time must be a future UTC time, YYYY-MM-DD HH:II:SS");
        }
        JsonElement done = change(campaign, "save", "schedule");
        campaign.addProperty("send_time", time);
        return done;
    }

    private JsonElement unschedule(Call c) throws ApiError {
        JsonObject campaign = campaign(c, "cid");
        JsonElement done = change(campaign, "schedule", "save");
        campaign.remove("send_time");
        return done;
    }

    /**
     * Moves a campaign or automation whose status matches from to the status to.
     */
    private static JsonElement change(JsonObject campaign, String from, String to) throws ApiError {
        String status = string(campaign, "status");
        if (!status.matches(from)) {
            throw new ApiError(313, "Campaign_InvalidStatus", "The campaign is " + status + ", not " + from);
        }
        campaign.addProperty("status", to);
        JsonObject done = new JsonObject();
        done.addProperty("complete", true);
        return done;
    }

    private JsonElement automations(Call c) {
        JsonArray views = new JsonArray();
        for (JsonElement automation : array(c.mAccount.mData, "automations")) {
            JsonObject view = automation.getAsJsonObject().deepCopy();
            view.addProperty("children_count", array(view, "children").size());
            views.add(view);
        }
        return page(views, object(c.mParams, "opts"), 25);
    }

    /**
     * The campaign (or with key cuid the automation) that the call names.
     */
    private static JsonObject campaign(Call c, String key) throws ApiError {
        String id = string(c.mParams, key);
        for (JsonElement campaign : array(c.mAccount.mData, key.equals("cid") ? "campaigns" : "automations")) {
            if (string(campaign.getAsJsonObject(), "id").equals(id)) {
                return campaign.getAsJsonObject();
            }
        }
        throw new ApiError(300, "Campaign_DoesNotExist", "Invalid campaign ID: " + id);
    }

    // Reports

    private static JsonObject sentCampaign(Call c) throws ApiError {
        JsonObject campaign = campaign(c, "cid");
        if (!isSent(campaign)) {
            throw new ApiError(301, "Campaign_StatsNotAvailable", "The campaign has not been sent");
        }
        return campaign;
    }

    private static boolean isSent(JsonObject campaign) {
        return !string(campaign, "status").matches("save|schedule");
    }

    /**
     * The campaign's activity of one action (or all), as pairs of member and activity.
     */
    private static List<JsonObject[]> actions(Store.Account account, JsonObject campaign, String action) {
        List<JsonObject[]> actions = new ArrayList<>();
        Store.MailList list = account.mLists.get(string(campaign, "list_id"));
        for (JsonObject member : list == null ? Collections.<JsonObject>emptyList() : list.mMembers.values()) {
            for (JsonElement element : array(member, "activity")) {
                JsonObject activity = element.getAsJsonObject();
                if (string(campaign, "id").equals(string(activity, "campaign_id"))
                        && (action == null || action.equals(string(activity, "action")))) {
                    actions.add(new JsonObject[] {member, activity});
                }
            }
        }
        return actions;
    }

    private static JsonObject stats(Store.Account account, JsonObject campaign) {
        JsonObject stats = new JsonObject();
        Set<String> seen = new HashSet<>();
        TreeMap<String, int[]> series = new TreeMap<>();
        for (JsonObject[] pair : actions(account, campaign, null)) {
            String member = string(pair[0], "id");
            String time = string(pair[1], "timestamp");
            String hour = time.substring(0, 13) + ":00:00";
            int[] point = series.computeIfAbsent(hour, h -> new int[3]);
            switch (string(pair[1], "action")) {
                case "sent":
                    add(stats, "emails_sent");
                    point[0]++;
                    break;
                case "open":
                    add(stats, seen.add("open " + member) ? "unique_opens" : null, "opens");
                    point[1] += seen.add(hour + " open " + member) ? 1 : 0;
                    latest(stats, "last_open", time);
                    break;
                case "click":
                    add(stats, seen.add("click " + member + " " + string(pair[1], "url")) ? "unique_clicks" : null,
                            seen.add("click " + member) ? "users_who_clicked" : null, "clicks");
                    point[2] += seen.add(hour + " click " + member) ? 1 : 0;
                    latest(stats, "last_click", time);
                    break;
                case "unsub":
                    add(stats, "unsubscribes");
                    break;
                default:
            }
        }
        JsonArray timeseries = new JsonArray();
        for (Map.Entry<String, int[]> entry : series.entrySet()) {
            JsonObject point = new JsonObject();
            point.addProperty("timestamp", entry.getKey());
            point.addProperty("emails_sent", entry.getValue()[0]);
            point.addProperty("unique_opens", entry.getValue()[1]);
            point.addProperty("recipients_click", entry.getValue()[2]);
            timeseries.add(point);
        }
        stats.add("timeseries", timeseries);
        if ("absplit".equals(string(campaign, "type"))) {
            JsonObject absplit = new JsonObject();
            for (JsonObject[] pair : actions(account, campaign, null)) {
                String member = string(pair[0], "id");
                String group = "_" + string(pair[1], "group");
                switch (string(pair[1], "action")) {
                    case "open":
                        add(absplit, seen.add("open" + group + member) ? "unique_opens" + group : null, "opens" + group);
                        break;
                    case "click":
                        add(absplit, seen.add("click" + group + member) ? "recipients_click" + group : null);
                        break;
                    case "unsub":
                        add(absplit, "unsubs" + group);
                        break;
                    default:
                }
            }
            stats.add("absplit", absplit);
        }
        return stats;
    }

    private JsonElement opened(Call c) throws ApiError {
        Map<JsonObject, Integer> opens = new LinkedHashMap<>();
        for (JsonObject[] pair : actions(c.mAccount, sentCampaign(c), "open")) {
            opens.merge(pair[0], 1, Integer::sum);
        }
        return page(counted(c, opens, "opens"), object(c.mParams, "opts"), 1000);
    }

    /**
     * Each clicked url with its tid, its place among the campaign's urls in the order first
     * clicked, from 1.
     */
    private JsonElement clicks(Call c) throws ApiError {
        List<JsonObject[]> clicks = actions(c.mAccount, sentCampaign(c), "click");
        List<String> urls = urls(clicks);
        int[] counts = new int[urls.size()];
        int[] uniques = new int[urls.size()];
        Set<String> unique = new HashSet<>();
        for (JsonObject[] pair : clicks) {
            int tid = urls.indexOf(string(pair[1], "url"));
            counts[tid]++;
            uniques[tid] += unique.add(tid + " " + string(pair[0], "id")) ? 1 : 0;
        }
        JsonArray total = new JsonArray();
        for (int i = 0; i < urls.size(); i++) {
            JsonObject url = new JsonObject();
            url.addProperty("url", urls.get(i));
            url.addProperty("clicks", counts[i]);
            url.addProperty("clicks_percent", percent(counts[i], clicks.size()));
            url.addProperty("unique", uniques[i]);
            url.addProperty("unique_percent", percent(uniques[i], unique.size()));
            url.addProperty("tid", i + 1);
            total.add(url);
        }
        JsonObject answer = new JsonObject();
        answer.add("total", total);
        return answer;
    }

    private JsonElement clickDetail(Call c) throws ApiError {
        List<JsonObject[]> clicks = actions(c.mAccount, sentCampaign(c), "click");
        List<String> urls = urls(clicks);
        int tid = number(c.mParams, "tid", 0);
        if (tid < 1 || tid > urls.size()) {
            throw new ApiError(-100, "ValidationError", "Invalid tid: " + tid);
        }
        Map<JsonObject, Integer> counts = new LinkedHashMap<>();
        for (JsonObject[] pair : clicks) {
            if (urls.get(tid - 1).equals(string(pair[1], "url"))) {
                counts.merge(pair[0], 1, Integer::sum);
            }
        }
        return page(counted(c, counts, "clicks"), object(c.mParams, "opts"), 1000);
    }

    private static List<String> urls(List<JsonObject[]> clicks) {
        List<String> urls = new ArrayList<>();
        for (JsonObject[] pair : clicks) {
            if (!urls.contains(string(pair[1], "url"))) {
                urls.add(string(pair[1], "url"));
            }
        }
        return urls;
    }

    private JsonElement unsubscribes(Call c) throws ApiError {
        JsonArray data = new JsonArray();
        for (JsonObject[] pair : actions(c.mAccount, sentCampaign(c), "unsub")) {
            JsonObject unsubscribe = copy(pair[1], new JsonObject(), "reason reason_text");
            unsubscribe.add("member", memberInfo(c.mAccount, pair[0]));
            data.add(unsubscribe);
        }
        return page(data, object(c.mParams, "opts"), 1000);
    }

    private static JsonArray counted(Call c, Map<JsonObject, Integer> counts, String key) {
        JsonArray data = new JsonArray();
        for (Map.Entry<JsonObject, Integer> entry : counts.entrySet()) {
            JsonObject row = new JsonObject();
            row.add("member", memberInfo(c.mAccount, entry.getKey()));
            row.addProperty(key, entry.getValue());
            data.add(row);
        }
        return data;
    }

    /**
     * The activity of the members the call names, of one campaign or of all.
     */
    private JsonElement activity(Call c, Store.MailList list, String campaignId) throws ApiError {
        return each(c, list, (member, data) -> {
            JsonArray activity = new JsonArray();
            for (JsonElement element : array(member, "activity")) {
                JsonObject view = element.getAsJsonObject().deepCopy();
                if (campaignId == null || campaignId.equals(string(view, "campaign_id"))) {
                    for (JsonElement campaign : array(c.mAccount.mData, "campaigns")) {
                        if (string(campaign.getAsJsonObject(), "id").equals(string(view, "campaign_id"))) {
                            view.add("title", campaign.getAsJsonObject().get("title"));
                        }
                    }
                    activity.add(view);
                }
            }
            JsonObject entry = new JsonObject();
            entry.add("email", emailStruct(member));
            entry.add("activity", activity);
            data.add(entry);
        });
    }

    // Lists

    /**
     * Filters by list_id (comma-separated ids) and a part of the list_name; start is a page number.
     */
    private JsonElement lists(Call c) {
        JsonObject filters = object(c.mParams, "filters");
        JsonArray found = new JsonArray();
        for (Store.MailList list : c.mAccount.mLists.values()) {
            if (among(string(filters, "list_id"), list.mId)
                    && contains(string(list.mInfo, "name"), string(filters, "list_name"))) {
                JsonObject info = list.mInfo;
                JsonObject view = copy(info, new JsonObject(), "id name list_rating email_type_option"
                        + " use_archive_bar:use_awesomebar subscribe_url_short subscribe_url_long beamer_address");
                view.addProperty("date_created", time(string(info, "date_created")));
                copy(object(info, "campaign_defaults"), view, "from_name:default_from_name"
                        + " from_email:default_from_email subject:default_subject language:default_language");
                JsonObject stats = object(info, "stats").deepCopy();
                int campaigns = 0;
                for (JsonElement campaign : array(c.mAccount.mData, "campaigns")) {
                    campaigns += list.mId.equals(string(campaign.getAsJsonObject(), "list_id")) ? 1 : 0;
                }
                stats.addProperty("campaign_count", campaigns);
                stats.addProperty("grouping_count", list.mCategories.size());
                int groups = 0;
                for (JsonArray interests : list.mInterests.values()) {
                    groups += interests.size();
                }
                stats.addProperty("group_count", groups);
                stats.addProperty("merge_var_count", list.mMergeFields.size() + 1);
                view.add("stats", stats);
                found.add(view);
            }
        }
        return page(found, c.mParams, 25);
    }

    /**
     * 2.0 takes an array of list ids and answers each list's merge vars; 1.3 takes one id and
     * answers its merge vars.
     */
    private JsonElement mergeVars(Call c) throws ApiError {
        if (c.mV13) {
            return mergeVars(list(c));
        }
        JsonArray data = new JsonArray();
        JsonArray errors = new JsonArray();
        for (JsonElement id : array(c.mParams, "id")) {
            try {
                Store.MailList list = list(c.mAccount, id.getAsString());
                JsonObject entry = copy(list.mInfo, new JsonObject(), "id name");
                entry.add("merge_vars", mergeVars(list));
                data.add(entry);
            } catch (ApiError e) {
                errors.add(error("id", id, e));
            }
        }
        return counts(data.size(), data, errors);
    }

    private static JsonArray mergeVars(Store.MailList list) {
        List<JsonElement> fields = new ArrayList<>(Collections.singletonList(EMAIL_FIELD));
        list.mMergeFields.forEach(fields::add);
        JsonArray vars = new JsonArray();
        for (JsonElement element : fields) {
            JsonObject field = element.getAsJsonObject();
            JsonObject options = object(field, "options");
            JsonObject var = copy(field, new JsonObject(), "merge_id:id name tag required:req type:field_type public"
                    + " display_order:order default_value:default help_text:helptext");
            var.addProperty("show", true);
            var.addProperty("size", orElse(string(options, "size"), "25"));
            copy(options, var, "choices");
            vars.add(var);
        }
        return vars;
    }

    /**
     * The interest categories as groupings, with the count of members in each group when asked;
     * a grouping's id is its place in the list, from 1.
     */
    private JsonElement groupings(Call c) throws ApiError {
        Store.MailList list = list(c);
        if (list.mCategories.size() == 0) {
            throw new ApiError(211, "List_InvalidOption", "This list does not have interest groups enabled");
        }
        JsonArray groupings = new JsonArray();
        for (int i = 0; i < list.mCategories.size(); i++) {
            JsonObject category = list.mCategories.get(i).getAsJsonObject();
            JsonObject grouping = copy(category, new JsonObject(), "title:name type:form_field display_order");
            grouping.addProperty("id", i + 1);
            JsonArray groups = new JsonArray();
            JsonArray interests = list.mInterests.get(string(category, "id"));
            for (int j = 0; j < interests.size(); j++) {
                JsonObject interest = interests.get(j).getAsJsonObject();
                JsonObject group = copy(interest, new JsonObject(), "name");
                group.addProperty("bit", String.valueOf(j + 1));
                group.addProperty("display_order", string(interest, "display_order"));
                int subscribers = 0;
                for (JsonObject member : list.mMembers.values()) {
                    subscribers += flag(object(member, "interests"), string(interest, "id")) ? 1 : 0;
                }
                if (flag(c.mParams, "counts")) {
                    group.addProperty("subscribers", subscribers);
                }
                groups.add(group);
            }
            grouping.add("groups", groups);
            groupings.add(grouping);
        }
        return groupings;
    }

    /**
     * Members of one status (subscribed unless given), oldest change first; 1.3 also takes a since
     * time and sort_dir, and shows each member's email and timestamp only.
     */
    private JsonElement members(Call c) throws ApiError {
        JsonObject opts = c.mV13 ? c.mParams : object(c.mParams, "opts");
        String status = orElse(string(c.mParams, "status"), "subscribed");
        String since = orElse(string(c.mParams, "since"), "");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject member : list(c).mMembers.values()) {
            if (status.equals(string(member, "status")) && changed(member).compareTo(since) >= 0) {
                found.add(member);
            }
        }
        found.sort((a, b) -> changed(a).compareTo(changed(b)));
        if ("DESC".equals(string(opts, "sort_dir"))) {
            Collections.reverse(found);
        }
        JsonArray data = new JsonArray();
        for (JsonObject member : found) {
            JsonObject info = memberInfo(c.mAccount, member);
            data.add(c.mV13 ? copy(info, new JsonObject(), "email timestamp") : info);
        }
        return page(data, opts, 100);
    }

    private JsonElement subscribe(Call c) throws ApiError {
        String email = c.mV13 ? string(c.mParams, "email_address") : string(object(c.mParams, "email"), "email");
        JsonObject member = subscribe(c, list(c), email, c.mParams);
        return c.mV13 ? new JsonPrimitive(true) : emailStruct(member);
    }

    private JsonElement batchSubscribe(Call c) throws ApiError {
        Store.MailList list = list(c);
        JsonArray adds = new JsonArray();
        JsonArray updates = new JsonArray();
        JsonArray errors = new JsonArray();
        for (JsonElement element : array(c.mParams, "batch")) {
            JsonObject item = element.getAsJsonObject();
            String email = orElse(string(object(item, "email"), "email"), "");
            boolean known = list.mMembers.containsKey(MailServiceStub.md5(email.toLowerCase(Locale.US)));
            try {
                (known ? updates : adds).add(emailStruct(subscribe(c, list, email, item)));
            } catch (ApiError e) {
                errors.add(error("email", item.get("email"), e));
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("add_count", adds.size());
        answer.add("adds", adds);
        answer.addProperty("update_count", updates.size());
        answer.add("updates", updates);
        answer.addProperty("error_count", errors.size());
        answer.add("errors", errors);
        return answer;
    }

    /**
     * Adds a member, pending with double_optin, or with update_existing updates a known one, with
     * the merge_vars and email_type of values.
     */
    private JsonObject subscribe(Call c, Store.MailList list, String email, JsonObject values) throws ApiError {
        if (email == null || !MailServiceStub.EMAIL.matcher(email).matches()) {
            throw new ApiError(502, "Invalid_Email", email + " looks fake or invalid, please enter a real email address");
        }
        JsonObject stored = list.mMembers.get(MailServiceStub.md5(email.toLowerCase(Locale.US)));
        if (stored != null && !flag(c.mParams, "update_existing")) {
            throw new ApiError(214, "List_AlreadySubscribed", email + " is already subscribed to the list");
        }
        JsonObject member = stored == null ? new JsonObject() : stored.deepCopy();
        if (stored == null) {
            member.addProperty("id", MailServiceStub.md5(email.toLowerCase(Locale.US)));
            member.addProperty("email_address", email);
            member.addProperty("status", flag(c.mParams, "double_optin") ? "pending" : "subscribed");
            member.add("merge_fields", new JsonObject());
            member.add("interests", new JsonObject());
            member.addProperty("list_id", list.mId);
            member.addProperty("timestamp_signup", iso(now()));
            member.addProperty("source", "API - Generic");
        }
        store(c, list, member, values, stored == null);
        return member;
    }

    private JsonElement updateMember(Call c) throws ApiError {
        Store.MailList list = list(c);
        JsonObject stored = member(list, c.mParams.get("email"));
        if (stored == null) {
            throw new ApiError(232, "Email_NotExists", "There is no record of " + c.mParams.get("email") + " in the list");
        }
        JsonObject member = stored.deepCopy();
        store(c, list, member, c.mParams, false);
        return emailStruct(member);
    }

    /**
     * Takes the merge vars of the list's merge fields and the email type from values, then
     * stores the member if every required merge field is filled, telling the chatter.
     */
    private static void store(Call c, Store.MailList list, JsonObject member, JsonObject values, boolean isNew)
            throws ApiError {
        JsonObject mergeVars = object(values, "merge_vars");
        JsonObject mergeFields = member.getAsJsonObject("merge_fields");
        for (JsonElement element : list.mMergeFields) {
            JsonObject field = element.getAsJsonObject();
            copy(mergeVars, mergeFields, string(field, "tag"));
            if (flag(field, "required") && MailServiceStub.isBlank(mergeFields.get(string(field, "tag")))) {
                throw new ApiError(250, "List_MergeFieldRequired", string(field, "name") + " must be provided");
            }
        }
        copy(values, member, "email_type");
        member.addProperty("last_changed", iso(now()));
        list.put(member, isNew);

        JsonObject entry = new JsonObject();
        entry.addProperty("message", string(member, "email_address") + (isNew ? " subscribed to " : " updated their profile on ")
                + string(list.mInfo, "name"));
        entry.addProperty("type", isNew ? "lists:new-subscriber" : "lists:profile-updates");
        entry.addProperty("url", "");
        entry.addProperty("list_id", list.mId);
        entry.addProperty("campaign_id", "");
        entry.addProperty("update_time", now());
        array(c.mAccount.mData, "chatter").add(entry);
    }

    /**
     * Exact matches of the address and members whose address or merge values hold the query, in
     * one list or all; offset is a page number.
     */
    private JsonElement searchMembers(Call c) throws ApiError {
        String query = orElse(string(c.mParams, "query"), "");
        Collection<Store.MailList> lists = c.mParams.has("id") ? Collections.singleton(list(c))
                : c.mAccount.mLists.values();
        JsonArray exact = new JsonArray();
        JsonArray partial = new JsonArray();
        for (Store.MailList list : lists) {
            for (JsonObject member : list.mMembers.values()) {
                String email = string(member, "email_address");
                if (email.equalsIgnoreCase(query)) {
                    exact.add(memberInfo(c.mAccount, member));
                } else if (contains(email + " " + member.get("merge_fields"), query)) {
                    partial.add(memberInfo(c.mAccount, member));
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("exact_matches", rename(page(exact, offset(c), 100), "data", "members"));
        answer.add("full_search", rename(page(partial, offset(c), 100), "data", "members"));
        return answer;
    }

    /**
     * Members by month of sign-up: those before the month, and the month's imports and other
     * sign-ups.
     */
    private JsonElement growthHistory(Call c) throws ApiError {
        TreeMap<String, int[]> months = new TreeMap<>();
        for (JsonObject member : list(c).mMembers.values()) {
            String signup = string(member, "timestamp_signup");
            if (signup != null) {
                months.computeIfAbsent(signup.substring(0, 7), m -> new int[2])
                        ["Import".equals(string(member, "source")) ? 0 : 1]++;
            }
        }
        JsonArray history = new JsonArray();
        int existing = 0;
        for (Map.Entry<String, int[]> entry : months.entrySet()) {
            JsonObject month = new JsonObject();
            month.addProperty("month", entry.getKey());
            month.addProperty("existing", existing);
            month.addProperty("imports", entry.getValue()[0]);
            month.addProperty("optins", entry.getValue()[1]);
            history.add(month);
            existing += entry.getValue()[0] + entry.getValue()[1];
        }
        return history;
    }

    /**
     * The members' mail clients, desktop and mobile, each part with its share of all members
     * whose client is known.
     */
    private JsonElement clients(Call c) throws ApiError {
        Map<String, JsonObject> rows = new LinkedHashMap<>();
        int total = 0;
        for (JsonObject member : list(c).mMembers.values()) {
            JsonObject client = object(member, "client");
            if (client.has("name")) {
                JsonObject row = rows.computeIfAbsent((flag(client, "mobile") ? "mobile " : "desktop ")
                        + string(client, "name"), key -> copy(client, new JsonObject(), "name:client"));
                row.addProperty("members", number(row, "members", 0) + 1);
                total++;
            }
        }
        JsonObject answer = new JsonObject();
        for (String part : new String[] {"desktop", "mobile"}) {
            JsonArray clients = new JsonArray();
            int members = 0;
            for (Map.Entry<String, JsonObject> row : rows.entrySet()) {
                if (row.getKey().startsWith(part + " ")) {
                    clients.add(row.getValue());
                    members += number(row.getValue(), "members", 0);
                }
            }
            for (JsonElement row : clients) {
                row.getAsJsonObject().addProperty("percent", percent(number(row.getAsJsonObject(), "members", 0), members));
            }
            JsonObject kind = new JsonObject();
            kind.addProperty("penetration", percent(members, total));
            kind.add("clients", clients);
            answer.add(part, kind);
        }
        return answer;
    }

    /**
     * The members' countries, each with its count and share of the members whose country is known.
     */
    private JsonElement locations(Call c) throws ApiError {
        Map<String, JsonObject> countries = new LinkedHashMap<>();
        int total = 0;
        for (JsonObject member : list(c).mMembers.values()) {
            JsonObject location = object(member, "location");
            if (location.has("country_code")) {
                JsonObject country = countries.computeIfAbsent(string(location, "country_code"),
                        cc -> copy(location, new JsonObject(), "country country_code:cc"));
                country.addProperty("total", number(country, "total", 0) + 1);
                total++;
            }
        }
        JsonArray answer = new JsonArray();
        for (JsonObject country : countries.values()) {
            country.addProperty("percent", percent(number(country, "total", 0), total));
            answer.add(country);
        }
        return answer;
    }

    // Gallery

    private JsonElement upload(Call c) throws ApiError {
        String name = orElse(string(c.mParams, "name"), "");
        byte[] data;
        try {
            data = Base64.getMimeDecoder().decode(string(c.mParams, "data"));
        } catch (RuntimeException e) {
            data = new byte[0];
        }
        if (!name.toLowerCase(Locale.US).matches(".+\\.(png|jpe?g|gif)") || data.length == 0) {
            throw new ApiError(-100, "ValidationError", "An image needs a name ending in .png, .jpg or .gif, and base64 data");
        }
        JsonArray files = array(c.mAccount.mData, "gallery");
        JsonObject file = new JsonObject();
        file.addProperty("id", files.size() + 1);
        file.addProperty("name", name);
        file.addProperty("time", now());
        // Only the decoded length is kept; the image bytes are dropped, unlike a real gallery,
        // which stores the file so it can be fetched later.
        file.addProperty("size", data.length);
        file.addProperty("full", "https://gallery.meltetec.com/" + string(c.mAccount.mDetails, "account_id") + "/" + name);
        files.add(file);
        return file;
    }

    /**
     * The files whose name holds opts' search_term; start is a page number.
     */
    private JsonElement gallery(Call c) {
        JsonObject opts = object(c.mParams, "opts");
        JsonArray found = new JsonArray();
        for (JsonElement file : array(c.mAccount.mData, "gallery")) {
            if (contains(string(file.getAsJsonObject(), "name"), string(opts, "search_term"))) {
                found.add(file);
            }
        }
        return page(found, opts, 25);
    }

    // Members

    private interface MemberAction {
        void apply(JsonObject member, JsonArray data);
    }

    /**
     * Applies an action to each member of the list that the call names (email structs in emails,
     * or 1.3's addresses in email_address), answering the counts, the errors and the action's data.
     */
    private static JsonObject each(Call c, Store.MailList list, MemberAction action) {
        JsonArray data = new JsonArray();
        JsonArray errors = new JsonArray();
        JsonArray emails = array(c.mParams, c.mV13 ? "email_address" : "emails");
        for (JsonElement email : emails) {
            JsonObject member = member(list, email);
            if (member == null) {
                errors.add(error("email", email, new ApiError(232, "Email_NotExists", "There is no record of " + email + " in the list")));
            } else {
                action.apply(member, data);
            }
        }
        if (c.mV13) {
            JsonObject answer = new JsonObject();
            answer.addProperty("success", emails.size() - errors.size());
            answer.addProperty("errors", errors.size());
            answer.add("data", data);
            return answer;
        }
        return counts(emails.size() - errors.size(), data, errors);
    }

    /**
     * The list's member that an email struct ({email}, {euid} or {leid}) or a plain address
     * names, or null.
     */
    private static JsonObject member(Store.MailList list, JsonElement email) {
        JsonObject struct = email != null && email.isJsonObject() ? email.getAsJsonObject() : new JsonObject();
        if (email != null && email.isJsonPrimitive()) {
            struct.add("email", email);
        }
        if (struct.has("email")) {
            return list.mMembers.get(MailServiceStub.md5(string(struct, "email").toLowerCase(Locale.US)));
        }
        for (JsonObject member : list.mMembers.values()) {
            JsonObject ids = emailStruct(member);
            if (string(ids, "euid").equals(string(struct, "euid")) || string(ids, "leid").equals(string(struct, "leid"))) {
                return member;
            }
        }
        return null;
    }

    /**
     * A member's address and its two ids, taken from its md5 id: euid its first ten digits, leid
     * the number of its first seven.
     */
    private static JsonObject emailStruct(JsonObject member) {
        String id = string(member, "id");
        JsonObject struct = new JsonObject();
        struct.add("email", member.get("email_address"));
        struct.addProperty("euid", id.substring(0, 10));
        struct.addProperty("leid", Integer.parseInt(id.substring(0, 7), 16));
        return struct;
    }

    private static JsonObject memberInfo(Store.Account account, JsonObject member) {
        JsonObject info = emailStruct(member);
        info.add("id", info.get("euid"));
        info.add("web_id", info.get("leid"));
        info.addProperty("email_type", orElse(string(member, "email_type"), "html"));
        JsonObject merges = copy(info, new JsonObject(), "email:EMAIL");
        for (Map.Entry<String, JsonElement> entry : object(member, "merge_fields").entrySet()) {
            merges.add(entry.getKey(), entry.getValue());
        }
        info.add("merges", merges);
        info.add("status", member.get("status"));
        info.addProperty("timestamp", changed(member));
        info.addProperty("timestamp_signup", time(string(member, "timestamp_signup")));
        info.addProperty("member_rating", number(member, "member_rating", 2));
        info.add("list_id", member.get("list_id"));
        info.add("list_name", account.mLists.get(string(member, "list_id")).mInfo.get("name"));
        info.addProperty("is_gmonkey", flag(member, "vip"));
        JsonObject lists = new JsonObject();
        for (Store.MailList other : account.mLists.values()) {
            JsonObject same = other.mMembers.get(string(member, "id"));
            if (same != null && same != member) {
                lists.add(other.mId, same.get("status"));
            }
        }
        info.add("lists", lists);
        info.add("clients", copy(object(member, "client"), new JsonObject(), "name"));
        return info;
    }

    /**
     * When the member last changed, as API 2.0 writes times.
     */
    private static String changed(JsonObject member) {
        return time(orElse(string(member, "last_changed"), string(member, "timestamp_signup")));
    }

    // Helpers

    private interface Method {
        JsonElement call(Call c) throws ApiError;
    }

    private void on(Method method, String... names) {
        for (String name : names) {
            mMethods.put(name, method);
        }
    }

    /**
     * One call: the account of its key, its parameters, and whether it came through API 1.3.
     */
    private static class Call {
        final Store.Account mAccount;
        final JsonObject mParams;
        final boolean mV13;

        Call(Store.Account account, JsonObject params, boolean v13) {
            mAccount = account;
            mParams = params;
            mV13 = v13;
        }
    }

    /**
     * A refused call: the API's error code and name, and its message.
     */
    private static class ApiError extends Exception {
        final int mCode;
        final String mName;

        ApiError(int code, String name, String message) {
            super(message);
            mCode = code;
            mName = name;
        }
    }

    private static JsonObject error(String key, JsonElement value, ApiError e) {
        JsonObject error = new JsonObject();
        error.add(key, value);
        error.addProperty("code", e.mCode);
        error.addProperty("error", e.getMessage());
        return error;
    }

    private static JsonObject counts(int successes, JsonArray data, JsonArray errors) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success_count", successes);
        answer.addProperty("error_count", errors.size());
        answer.add("errors", errors);
        answer.add("data", data);
        return answer;
    }

    private static Store.MailList list(Call c) throws ApiError {
        return list(c.mAccount, string(c.mParams, "id"));
    }

    private static Store.MailList list(Store.Account account, String id) throws ApiError {
        Store.MailList list = id == null ? null : account.mLists.get(id);
        if (list == null) {
            throw new ApiError(200, "List_DoesNotExist", "Invalid List ID: " + id);
        }
        return list;
    }

    /**
     * The page start (from 0) of limit items, limit defaulting to pageSize: {total, data}.
     */
    private static JsonObject page(JsonArray items, JsonObject opts, int pageSize) {
        int limit = number(opts, "limit", pageSize);
        int start = number(opts, "start", 0) * limit;
        JsonArray data = new JsonArray();
        for (int i = start; i < items.size() && i < start + limit; i++) {
            data.add(items.get(i));
        }
        JsonObject page = new JsonObject();
        page.addProperty("total", items.size());
        page.add("data", data);
        return page;
    }

    /**
     * Paging options whose start is the call's offset.
     */
    private static JsonObject offset(Call c) {
        return copy(c.mParams, new JsonObject(), "offset:start");
    }

    /**
     * Copies the named fields (space-separated) that from has into to; "a:b" copies a as b.
     */
    private static JsonObject copy(JsonObject from, JsonObject to, String names) {
        for (String name : names.split(" ")) {
            String[] pair = name.split(":");
            if (from.has(pair[0])) {
                to.add(pair[pair.length - 1], from.get(pair[0]));
            }
        }
        return to;
    }

    private static JsonObject rename(JsonObject object, String from, String to) {
        object.add(to, object.remove(from));
        return object;
    }

    /**
     * Adds one to each of the named counts; null names are passed over.
     */
    private static void add(JsonObject stats, String... keys) {
        for (String key : keys) {
            if (key != null) {
                stats.addProperty(key, number(stats, key, 0) + 1);
            }
        }
    }

    private static void latest(JsonObject stats, String key, String time) {
        if (orElse(string(stats, key), "").compareTo(time) < 0) {
            stats.addProperty(key, time);
        }
    }

    private static double percent(int part, int whole) {
        return whole == 0 ? 0 : 100.0 * part / whole;
    }

    /**
     * Whether value is among the comma-separated values, or values is null.
     */
    private static boolean among(String values, String value) {
        return values == null || Arrays.asList(values.split(",")).contains(value);
    }

    private static boolean contains(String text, String part) {
        return part == null || text != null && text.toLowerCase(Locale.US).contains(part.toLowerCase(Locale.US));
    }

    private static String orElse(String value, String otherwise) {
        return value == null ? otherwise : value;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static int number(JsonObject object, String key, int otherwise) {
        String value = string(object, key);
        return value == null ? otherwise : (int) Double.parseDouble(value);
    }

    private static boolean flag(JsonObject object, String key) {
        return Boolean.parseBoolean(string(object, key));
    }

    private static JsonObject object(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
    }

    /**
     * The array under key, added to object when missing so that what is added to it stays.
     */
    private static JsonArray array(JsonObject object, String key) {
        if (!(object.get(key) instanceof JsonArray)) {
            object.add(key, new JsonArray());
        }
        return object.getAsJsonArray(key);
    }

    private static String now() {
        return LocalDateTime.now(ZoneOffset.UTC).format(TIME);
    }

    /**
     * An API 3.0 time ("2016-01-05T09:00:00+00:00") as API 2.0 writes it, "2016-01-05 09:00:00".
     */
    private static String time(String iso) {
        return iso == null ? "" : iso.substring(0, 19).replace('T', ' ');
    }

    private static String iso(String time) {
        return time.replace(' ', 'T') + "+00:00";
    }
}

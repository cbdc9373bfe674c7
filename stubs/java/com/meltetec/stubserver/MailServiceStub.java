/*
 * Stand-in for the mail service the app talks to, which can't be had here: the OAuth sign-in
 * service (/oauth2/...) and API 3.0 (/<dc>/3.0/...), served on loopback over an in-memory Store
 * loaded from a JSON data file, and, for the com.meltetec.api library, API 2.0 and 1.3 (see
 * LegacyApi) over the same store. Sign-in is a plain stand-in: it shows no login form and hands
 * out codes for the data's accounts. The app and the library reach it through the system
 * property meltetec.endpoint=http://127.0.0.1:<port>.
 *
 * Start: java ... com.meltetec.stubserver.MailServiceStub <port> <data file>
 */
package com.meltetec.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MailServiceStub {

    /** The path prefix of API 3.0; group 1 is the data center. */
    private static final String API_3 = "/(\\w+)/3\\.0";
    private static final String INVALID_MERGE_FIELDS = "Your merge fields were invalid.";
    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private final Store mStore;
    private final HttpServer mServer;
    private final List<Route> mRoutes = new ArrayList<>();
    private final Gson mGson = new Gson();

    public static void main(String[] args) throws IOException {
        Reader data = new InputStreamReader(new FileInputStream(args[1]), StandardCharsets.UTF_8);
        MailServiceStub server = new MailServiceStub(Integer.parseInt(args[0]), data);
        System.out.println("Mail service stand-in at " + server.getEndpoint());
    }

    /**
     * Starts serving at once on the loopback address; port 0 takes a free port.
     */
    public MailServiceStub(int port, Reader data) throws IOException {
        mStore = new Store(data);

        route("GET", "/oauth2/authorize", this::authorize);
        route("POST", "/oauth2/token", this::token);
        route("POST", "/oauth2/metadata", this::metadata);

        route("POST", API_3 + "/authorized-apps", this::authorizedApps);
        route("GET", API_3 + "/?", api((r, account) -> account.mDetails));
        route("GET", API_3 + "/lists", api(this::lists));
        route("GET", API_3 + "/lists/([^/]+)", api((r, account) -> list(r, account).mInfo));
        route("GET", API_3 + "/lists/([^/]+)/merge-fields", api(this::mergeFields));
        route("GET", API_3 + "/lists/([^/]+)/interest-categories", api(this::categories));
        route("GET", API_3 + "/lists/([^/]+)/interest-categories/([^/]+)/interests",
                api(this::interests));
        route("PUT", API_3 + "/lists/([^/]+)/members/([^/]+)", api(this::putMember));

        LegacyApi legacy = new LegacyApi(mStore);
        route("POST", "/(\\w+)/2\\.0/(.+)\\.json", legacy::v20);
        route("POST", "/(\\w+)/1\\.3/", legacy::v13);

        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::serve);
        mServer.start();
    }

    public String getEndpoint() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    // Sign-in

    private JsonElement authorize(Request r) throws Problem {
        String redirectUri = r.mQuery.get("redirect_uri");
        if (!"code".equals(r.mQuery.get("response_type")) || r.mQuery.get("client_id") == null
                || redirectUri == null) {
            throw new Problem(400, "Invalid Request", "response_type=code, client_id and redirect_uri are needed.");
        }
        String code = mStore.issueCode("true".equals(r.mQuery.get("multiple")), redirectUri);
        r.mStatus = 302;
        // The redirect carries only the code, so a state parameter given to this call is not sent
        // back, whereas an OAuth 2.0 authorization server must return the client's state unchanged
        // beside the code.
        r.mLocation = redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code;
        return null;
    }

    /**
     * Trades a code once for a token per account of its grant: one object, or an array when the
     * code came from a multiple-accounts sign-in.
     */
    private JsonElement token(Request r) throws Problem {
        // Only grant_type, code and redirect_uri are read from the form; client_id and
        // client_secret are not checked here, whereas an OAuth 2.0 token endpoint authenticates a
        // confidential client before it redeems a code.
        Map<String, String> form = parseQuery(r.mBody);
        Store.Grant grant = "authorization_code".equals(form.get("grant_type"))
                ? mStore.redeemCode(form.get("code")) : null;
        if (grant == null || !grant.mRedirectUri.equals(form.get("redirect_uri"))) {
            // A failed exchange is answered with this server's problem body, whereas an OAuth 2.0
            // token endpoint answers with an error object whose error field names the code, such
            // as invalid_grant.
            throw new Problem(400, "Invalid Grant", "The code is unknown, used or for another redirect_uri.");
        }
        JsonArray tokens = new JsonArray();
        for (Store.Account account : grant.mAccounts) {
            JsonObject token = new JsonObject();
            // Each token object holds only access_token; an OAuth 2.0 token response also carries
            // token_type, which this server leaves out.
            token.addProperty("access_token", mStore.issueToken(account));
            tokens.add(token);
        }
        return grant.mMultiple ? tokens : tokens.get(0);
    }

    private JsonElement metadata(Request r) throws Problem {
        String authorization = r.mAuthorization;
        Store.Account account = authorization != null && authorization.startsWith("Bearer ")
                ? mStore.accountForToken(authorization.substring("Bearer ".length())) : null;
        if (account == null) {
            throw new Problem(401, "Invalid Token", "The bearer token is unknown.");
        }
        return account.mMetadata;
    }

    // API 3.0

    /**
     * Trades an old API key of an account in this data center for a new access token.
     */
    private JsonElement authorizedApps(Request r) throws Problem {
        String apikey = r.mAuthorization == null ? "" : r.mAuthorization.replaceFirst("^apikey ", "");
        Store.Account account = mStore.accountForOldKey(apikey);
        if (account == null || !account.getDc().equals(r.group(1))) {
            throw new Problem(401, "API Key Invalid", "The API key is unknown in this data center.");
        }
        JsonObject request = r.json();
        if (!request.has("client_id") || !request.has("client_secret")) {
            throw new Problem(400, "Invalid Resource", "client_id and client_secret are needed.");
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", mStore.issueToken(account));
        return reply;
    }

    private JsonElement lists(Request r, Store.Account account) {
        JsonArray lists = new JsonArray();
        for (Store.MailList list : account.mLists.values()) {
            lists.add(list.mInfo);
        }
        JsonObject reply = new JsonObject();
        reply.add("lists", page(r, lists));
        reply.addProperty("total_items", lists.size());
        return reply;
    }

    private JsonElement mergeFields(Request r, Store.Account account) throws Problem {
        Store.MailList list = list(r, account);
        JsonObject reply = new JsonObject();
        reply.add("merge_fields", page(r, list.mMergeFields));
        reply.addProperty("list_id", list.mId);
        reply.addProperty("total_items", list.mMergeFields.size());
        return reply;
    }

    private JsonElement categories(Request r, Store.Account account) throws Problem {
        Store.MailList list = list(r, account);
        JsonObject reply = new JsonObject();
        reply.addProperty("list_id", list.mId);
        reply.add("categories", page(r, list.mCategories));
        reply.addProperty("total_items", list.mCategories.size());
        return reply;
    }

    private JsonElement interests(Request r, Store.Account account) throws Problem {
        JsonArray interests = list(r, account).mInterests.get(r.group(3));
        if (interests == null) {
            throw notFound();
        }
        JsonObject reply = new JsonObject();
        reply.add("interests", page(r, interests));
        reply.addProperty("total_items", interests.size());
        return reply;
    }

    /**
     * Adds or updates the member whose id is the md5 of its lowercased email. A new member takes
     * its status from status_if_new; given merge fields and interests replace the stored ones of
     * the same key. The result must hold every required merge field.
     */
    private JsonElement putMember(Request r, Store.Account account) throws Problem {
        Store.MailList list = list(r, account);
        JsonObject request = r.json();
        String email = request.has("email_address") ? request.get("email_address").getAsString() : "";
        if (!EMAIL.matcher(email).matches()) {
            throw new Problem(400, "Invalid Resource", "Please provide a valid email address.");
        }
        String memberId = md5(email.toLowerCase(Locale.US));
        if (!memberId.equals(r.group(3))) {
            throw new Problem(400, "Invalid Resource", "The member id does not match the email address.");
        }
        JsonObject stored = list.mMembers.get(memberId);
        JsonObject member = stored == null ? new JsonObject() : stored.deepCopy();
        if (stored == null) {
            member.addProperty("id", memberId);
            member.addProperty("list_id", list.mId);
            member.add("status", request.get("status_if_new"));
            member.add("merge_fields", new JsonObject());
            member.add("interests", new JsonObject());
        }
        member.addProperty("email_address", email);
        putAll(member.getAsJsonObject("merge_fields"), request.getAsJsonObject("merge_fields"));
        putAll(member.getAsJsonObject("interests"), request.getAsJsonObject("interests"));

        if (!member.has("status") || !member.get("status").isJsonPrimitive()) {
            Problem problem = new Problem(400, "Invalid Resource", "A new member needs a status_if_new.");
            problem.addError("status_if_new", "Please enter a value");
            throw problem;
        }
        Problem problem = new Problem(400, "Invalid Resource", INVALID_MERGE_FIELDS);
        for (JsonElement element : list.mMergeFields) {
            JsonObject mergeField = element.getAsJsonObject();
            String tag = mergeField.get("tag").getAsString();
            if (mergeField.get("required").getAsBoolean()
                    && isBlank(member.getAsJsonObject("merge_fields").get(tag))) {
                problem.addError(tag, "Please enter a value");
            }
        }
        if (problem.mErrors.size() > 0) {
            throw problem;
        }
        list.put(member, stored == null);
        return member;
    }

    private Store.MailList list(Request r, Store.Account account) throws Problem {
        Store.MailList list = account.mLists.get(r.group(2));
        if (list == null) {
            throw notFound();
        }
        return list;
    }

    /**
     * Wraps an API 3.0 handler: the call needs "Authorization: apikey <token>-<dc>" with a token
     * this server issued for an account of that data center, the one in the path.
     */
    private Handler api(ApiHandler handler) {
        return r -> {
            String apikey = r.mAuthorization == null ? "" : r.mAuthorization.replaceFirst("^apikey ", "");
            int hyphen = apikey.lastIndexOf('-');
            Store.Account account = hyphen < 0 ? null : mStore.accountForToken(apikey.substring(0, hyphen));
            String dc = apikey.substring(hyphen + 1);
            if (account == null || !account.getDc().equals(dc) || !dc.equals(r.group(1))) {
                throw new Problem(401, "API Key Invalid",
                        "Your API key may be invalid, or you have attempted to access the wrong data center.");
            }
            return handler.handle(r, account);
        };
    }

    // HTTP

    private interface Handler {
        JsonElement handle(Request r) throws Problem;
    }

    private interface ApiHandler {
        JsonElement handle(Request r, Store.Account account) throws Problem;
    }

    private static class Route {
        final String mMethod;
        final Pattern mPath;
        final Handler mHandler;

        Route(String method, Pattern path, Handler handler) {
            mMethod = method;
            mPath = path;
            mHandler = handler;
        }
    }

    private void route(String method, String path, Handler handler) {
        mRoutes.add(new Route(method, Pattern.compile(path), handler));
    }

    /**
     * The parts of a call that handlers read, and the status and redirect they may set.
     */
    static class Request {
        final Map<String, String> mQuery;
        final String mAuthorization;
        final String mBody;
        Matcher mPath;
        int mStatus = 200;
        String mLocation;

        Request(HttpExchange exchange) throws IOException {
            mQuery = parseQuery(exchange.getRequestURI().getRawQuery());
            mAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
            mBody = read(exchange.getRequestBody());
        }

        String group(int group) {
            return mPath.group(group);
        }

        JsonObject json() throws Problem {
            try {
                return JsonParser.parseString(mBody).getAsJsonObject();
            } catch (JsonParseException | IllegalStateException e) {
                throw new Problem(400, "Invalid Resource", "The body is not a JSON object.");
            }
        }
    }

    /**
     * A refused call, answered with a problem body: title, status, detail and errors of field
     * and message.
     */
    private static class Problem extends Exception {
        final int mStatus;
        final String mTitle;
        final JsonArray mErrors = new JsonArray();

        Problem(int status, String title, String detail) {
            super(detail);
            mStatus = status;
            mTitle = title;
        }

        void addError(String field, String message) {
            JsonObject error = new JsonObject();
            error.addProperty("field", field);
            error.addProperty("message", message);
            mErrors.add(error);
        }

        JsonObject toJson() {
            JsonObject body = new JsonObject();
            body.addProperty("title", mTitle);
            body.addProperty("status", mStatus);
            body.addProperty("detail", getMessage());
            body.add("errors", mErrors);
            return body;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        JsonElement body;
        Request request = new Request(exchange);
        try {
            body = dispatch(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), request);
        } catch (Problem problem) {
            request.mStatus = problem.mStatus;
            body = problem.toJson();
        }
        if (request.mLocation != null) {
            exchange.getResponseHeaders().set("Location", request.mLocation);
        }
        byte[] bytes = body == null ? new byte[0] : mGson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(request.mStatus, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonElement dispatch(String method, String path, Request request) throws Problem {
        for (Route route : mRoutes) {
            Matcher matcher = route.mPath.matcher(path);
            if (route.mMethod.equals(method) && matcher.matches()) {
                request.mPath = matcher;
                return route.mHandler.handle(request);
            }
        }
        throw notFound();
    }

    private static Problem notFound() {
        return new Problem(404, "Resource Not Found", "The requested resource could not be found.");
    }

    private static JsonArray page(Request r, JsonArray items) {
        int offset = r.mQuery.containsKey("offset") ? Integer.parseInt(r.mQuery.get("offset")) : 0;
        int count = r.mQuery.containsKey("count") ? Integer.parseInt(r.mQuery.get("count")) : 10;
        JsonArray page = new JsonArray();
        for (int i = offset; i < items.size() && i < offset + count; i++) {
            page.add(items.get(i));
        }
        return page;
    }

    private static void putAll(JsonObject target, JsonObject values) {
        if (values != null) {
            for (Map.Entry<String, JsonElement> entry : values.entrySet()) {
                target.add(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * A missing value, a blank string, or an object (an address) whose values are all blank.
     */
    static boolean isBlank(JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return true;
        }
        if (value.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
                if (!isBlank(entry.getValue())) {
                    return false;
                }
            }
            return true;
        }
        return value.isJsonPrimitive() && value.getAsString().trim().isEmpty();
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> values = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                values.put(decode(equals < 0 ? pair : pair.substring(0, equals)),
                        equals < 0 ? "" : decode(pair.substring(equals + 1)));
            }
        }
        return values;
    }

    static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    static String md5(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Exercises the app's OAuth sign-in and its API calls against the local server that AppHost starts
 * before each test and stops after it. tokenForm drives the authorize page to get a one-time code
 * and builds the form that trades it for tokens. signIn chains that exchange with the metadata
 * call to build a service for the account's data center. member and md5 build the PUT body and the
 * hash of the lowercase email that the member path takes.
 */
package com.meltetec.android.chimpbot2.model.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;
import com.meltetec.android.chimpbot2.controller.AuthWebService;
import com.meltetec.android.chimpbot2.controller.AuthWebServiceHelper;
import com.meltetec.android.chimpbot2.controller.UrlUtils;
import com.meltetec.android.chimpbot2.model.AccountDetailsResponse;
import com.meltetec.android.chimpbot2.model.AuthorizedAppsRequest;
import com.meltetec.android.chimpbot2.model.ErrorResponse;
import com.meltetec.android.chimpbot2.model.Interest;
import com.meltetec.android.chimpbot2.model.InterestCategory;
import com.meltetec.android.chimpbot2.model.ListsResponse;
import com.meltetec.android.chimpbot2.model.MemberRequest;
import com.meltetec.android.chimpbot2.model.MergeField;
import com.meltetec.android.chimpbot2.model.MetadataResponse;
import com.meltetec.android.chimpbot2.model.TokenResponse;
import com.meltetec.android.subscribe.AppHost;
import com.meltetec.stubserver.MailServiceStub;

import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit.RetrofitError;

/**
 * The app's sign-in and API 3.0 calls against the stand-in mail service, through the
 * meltetec.endpoint setting.
 */
@RunWith(RobolectricTestRunner.class)
public class MailChimpWebServiceTest {
    /**
     * The authorize request and the token form must name the same redirect; tokenForm also checks
     * that the server's redirect starts with it.
     */
    private static final String REDIRECT_URI = "https://app.example/redirect";
    /**
     * A list held in the server's data, whose name the list test reads back.
     */
    private static final String LIST_ID = "b1c2d3e4f5";

    private final AppHost mHost = new AppHost();
    private MailServiceStub mServer;

    @Before
    public void startServer() throws Exception {
        mServer = mHost.startServer();
    }

    @After
    public void stopServer() {
        mHost.stop();
    }

    @Test
    public void signInTradesCodeOnceForTokensAndMetadata() throws Exception {
        AuthWebService auth = AuthWebServiceHelper.createAuthWebService();
        // The multiple-accounts authorize URI yields a code that getTokens answers with one token
        // per account, two for this data.
        Map<String, String> form = tokenForm(
                AuthWebServiceHelper.createMultipleAccountsAuthUri("client", REDIRECT_URI));

        List<TokenResponse> tokens = auth.getTokens(form);
        assertEquals(2, tokens.size());
        // Metadata is asked for with the second account's token in Bearer form, and it answers
        // with that account's data center and login.
        MetadataResponse metadata = auth.getMetadata("Bearer " + tokens.get(1).getAccessToken());
        assertEquals("us2", metadata.getDataCenter());
        assertEquals("bo.park", metadata.getLogin().getLoginName());

        // The same form, and so the same code, is sent again, and the server answers 400 because
        // the first exchange spent the code.
        try {
            auth.getTokens(form);
            fail("a code works once");
        } catch (RetrofitError e) {
            assertEquals(400, e.getResponse().getStatus());
        }
    }

    @Test
    public void readsListsAndFormFieldsAndPutsMembers() throws Exception {
        MailChimpWebService service = signIn();

        // The server's first list is not LIST_ID, so the list is fetched by its id rather than by
        // its position.
        ListsResponse lists = service.getLists(1, 50);
        assertEquals(2, lists.getTotalItems());
        assertEquals("a9b8c7d6e5", lists.getListInstances().get(0).getId());
        assertEquals("Reading Club", service.getList(LIST_ID).getName());

        // FNAME comes first and is required, and the refused PUT further down rests on that rule.
        MergeField firstName = service.getMergeFields(LIST_ID, 0, 30).getMergeFields().get(0);
        assertEquals("FNAME", firstName.getTag());
        assertTrue(firstName.isRequired());
        List<InterestCategory> categories =
                service.getInterestCategories(LIST_ID, 0, 60).getInterestCategories();
        // There are four categories, one for each display type checked, in the server's order.
        assertEquals(InterestCategory.Type.CHECKBOXES, categories.get(0).getTypeEnum());
        assertEquals(InterestCategory.Type.DROPDOWN, categories.get(1).getTypeEnum());
        assertEquals(InterestCategory.Type.RADIO, categories.get(2).getTypeEnum());
        assertEquals(InterestCategory.Type.HIDDEN, categories.get(3).getTypeEnum());
        // The interests of category c100 carry their category and list ids back on each item.
        Interest history = service.getInterests(LIST_ID, "c100", 0, 60).getInterests().get(1);
        assertEquals("History", history.getName());
        assertEquals("c100", history.getCategoryId());
        assertEquals(LIST_ID, history.getListId());

        // The body keeps the email's capitals, but the path hashes the lowercase form, so both
        // PUTs address the same member.
        MemberRequest member = member("Kim@Example.com", "pending", "Kim");
        member.setInterests(Collections.singletonMap("i102", true));
        JsonObject added = service.putMember(LIST_ID, md5("kim@example.com"), member);
        assertEquals("pending", added.get("status").getAsString());
        // The second PUT finds the member, so its status_if_new of subscribed is ignored. The
        // status stays pending while FNAME changes, and the interest set earlier survives a body
        // that has no interests.
        JsonObject updated = service.putMember(LIST_ID, md5("kim@example.com"),
                member("Kim@Example.com", "subscribed", "Kimberly"));
        assertEquals("pending", updated.get("status").getAsString());
        assertEquals("Kimberly", updated.getAsJsonObject("merge_fields").get("FNAME").getAsString());
        assertTrue(updated.getAsJsonObject("interests").get("i102").getAsBoolean());

        try {
            // A first name of one space counts as missing for the required field, so the server
            // refuses the new member.
            service.putMember(LIST_ID, md5("lee@example.com"), member("lee@example.com", "subscribed", " "));
            fail("FNAME is required");
        } catch (RetrofitError e) {
            // The error body is read from the RetrofitError as an ErrorResponse, whose detail and
            // first error name the refused merge field.
            ErrorResponse error = (ErrorResponse) e.getBodyAs(ErrorResponse.class);
            assertEquals("Your merge fields were invalid.", error.getDetail());
            assertEquals("FNAME", error.getErrors().get(0).getField());
        }
    }

    @Test
    public void oldKeyIsTradedForTokenOfItsOwnDataCenter() {
        String oldKey = "5d1c0a9e7b3f4e2d8c6a0b1f9e7d5c3a-us1";
        // postAuthorizedApps trades the old key for an access token. The test then adds -us1
        // itself, giving the same token-dash-center shape that signIn builds.
        String apikey = MailChimpWebServiceHelper.createMailChimpWebService("us1", oldKey)
                .postAuthorizedApps(new AuthorizedAppsRequest("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET"))
                .getAccessToken() + "-us1";

        MailChimpWebService service = MailChimpWebServiceHelper.createMailChimpWebService("us1", apikey);
        AccountDetailsResponse details = service.getAccountDetails();
        assertEquals("Riverside Books", details.getAccountName());
        assertEquals("12 Mill Lane", details.getContact().getAddress1());
        try {
            service.getList("unknown");
            fail("no such list");
        } catch (RetrofitError e) {
            assertEquals(404, e.getResponse().getStatus());
        }
        try {
            // A client built for another data center gets 401, so requests are checked against the
            // key's own data center.
            MailChimpWebServiceHelper.createMailChimpWebService("us2", apikey).getAccountDetails();
            fail("the key is for us1");
        } catch (RetrofitError e) {
            assertEquals(401, e.getResponse().getStatus());
        }
    }

    /**
     * Signs in to the first account as AuthActivity and AuthIntentService do.
     */
    private MailChimpWebService signIn() throws Exception {
        // The single-account URI gives one code, and getToken trades it for one token. The
        // metadata then names the data center, which both picks the client's host and becomes the
        // key's suffix.
        AuthWebService auth = AuthWebServiceHelper.createAuthWebService();
        String token = auth.getToken(tokenForm(
                AuthWebServiceHelper.createSingleAccountAuthUri("client", REDIRECT_URI))).getAccessToken();
        String dc = auth.getMetadata("Bearer " + token).getDataCenter();
        return MailChimpWebServiceHelper.createMailChimpWebService(dc, token + "-" + dc);
    }

    /**
     * Opens the authorize page and builds the token form from the code of its redirect.
     */
    private static Map<String, String> tokenForm(String authorizeUri) throws Exception {
        // Redirects are not followed, so the Location header that holds the code can be read
        // instead of the request going on to REDIRECT_URI.
        HttpURLConnection connection = (HttpURLConnection) new URL(authorizeUri).openConnection();
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        assertTrue(location.startsWith(REDIRECT_URI));

        Map<String, String> form = new HashMap<>();
        form.put("grant_type", "authorization_code");
        form.put("client_id", "client");
        form.put("client_secret", "secret");
        // The code is the query parameter of the redirect, and the client id is the same one the
        // authorize URI was built with.
        form.put("code", UrlUtils.parameterValue(location, "code"));
        form.put("redirect_uri", REDIRECT_URI);
        return form;
    }

    private static MemberRequest member(String email, String statusIfNew, String firstName) {
        MemberRequest member = new MemberRequest();
        member.setEmailAddress(email);
        member.setStatusIfNew(statusIfNew);
        // Only FNAME is set among the merge fields, and interests stay unset unless the caller
        // adds them.
        member.setMergeFields(Collections.<String, Object>singletonMap("FNAME", firstName));
        return member;
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // A signum of 1 reads the 16 digest bytes as a positive number, and %032x pads with zeros,
        // so a digest that starts with a zero byte still gives 32 hex digits.
        return String.format("%032x", new BigInteger(1, digest));
    }
}

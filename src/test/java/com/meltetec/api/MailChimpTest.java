/*
 * Exercises the static MailChimp and MailChimp13 calls, the Gallery uploads and requests built by
 * MailChimpRequestBuilder against the server that AppHost starts before each test and stops after
 * it. Within a test, later asserts read state that earlier calls changed, so their order matters:
 * for example, MAY is scheduled, unscheduled and sent before its status is read back. Asynchronous
 * paths pass the same setter as listener and error listener, and await drives the main looper
 * until one of them fires. The error tests check that error replies surface as
 * MailChimpApiException carrying the reply's code.
 */
package com.meltetec.api;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.meltetec.api.model.ChatterMessage;
import com.meltetec.api.model.GrowthSeries;
import com.meltetec.api.model.automation.Automation;
import com.meltetec.api.model.campaign.Campaign;
import com.meltetec.api.model.campaign.CampaignClick;
import com.meltetec.api.model.campaign.CampaignStats;
import com.meltetec.api.model.campaign.CampaignUnsubscribe;
import com.meltetec.api.model.list.EmailClientList;
import com.meltetec.api.model.list.InterestGroup;
import com.meltetec.api.model.list.Location;
import com.meltetec.api.model.list.MemberActivity;
import com.meltetec.api.model.list.MemberInfo;
import com.meltetec.android.subscribe.AppHost;
import com.meltetec.android.subscribe.live.LiveForm;
import com.meltetec.stubserver.MailServiceStub;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's calls as a caller makes them, against the stand-in mail service's API 2.0 and
 * 1.3 through the meltetec.endpoint setting.
 */
@RunWith(RobolectricTestRunner.class)
public class MailChimpTest {
    /**
     * The part after the dash names the data center: requests built with this key end in
     * /us1/2.0/, and a key with no such part is refused with IllegalArgumentException.
     */
    private static final String KEY = "5d1c0a9e7b3f4e2d8c6a0b1f9e7d5c3a-us1";
    /**
     * Ids the server's data knows: LIST and EVENINGS are lists, APRIL is a sent campaign, and MAY
     * stays unsent until listsSearchesAndSendsCampaigns sends it.
     */
    private static final String LIST = "b1c2d3e4f5";
    private static final String EVENINGS = "a9b8c7d6e5";
    private static final String APRIL = "c1a2b3c4d5";
    private static final String MAY = "d2e3f4a5b6";

    /**
     * Owns the server; startServer and stopServer bracket every test with it.
     */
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
    public void readsAccountAndProfile() throws Exception {
        assertEquals("ann.lee", MailChimp.getAccountDetails(KEY, "modules").getUsername());
        assertEquals("51001", MailChimp.getProfile(KEY).getId());
        // The 1.3 call uses a key ending in -us2, so it goes to a different data center than KEY.
        assertEquals("free", MailChimp13.getAccountDetails("0e9d8c7b6a5f4e3d2c1b0a9f8e7d6c5b-us2")
                .getPlanType().name());
    }

    @Test
    public void listsSearchesAndSendsCampaigns() throws Exception {
        assertEquals(4, MailChimp.campaigns(KEY).size());
        // A paged call with start 1 and limit 3; the two nulls pass no further arguments.
        assertEquals("f4a5b6c7d8", MailChimp.campaigns(KEY, 1, 3, null, null).get(0).getId());
        Campaign april = MailChimp.campaigns(KEY, APRIL).get(0);
        assertEquals(Campaign.Status.SENT, april.getStatus());
        assertEquals(3, april.getSummary().getUniqueOpens());
        // The snippet is HTML with the matched term bolded, so the check looks for the tag rather
        // than plain text.
        assertTrue(MailChimp.searchCampaigns(KEY, "summer").get(0).getSnippet().contains("<b>Summer</b>"));
        assertEquals("Summer reads for the beach.", MailChimp.campaignContent(KEY, MAY).getText());

        // The steps must run in this order: schedule, read SCHEDULE, unschedule, then send. After
        // that, the 1.3 call sees MAY as SENT with two emails sent.
        assertTrue(MailChimp.scheduleCampaign(KEY, MAY, "2031-05-01 08:00:00"));
        assertEquals(Campaign.Status.SCHEDULE, MailChimp.campaigns(KEY, MAY).get(0).getStatus());
        assertTrue(MailChimp.unscheduleCampaign(KEY, MAY));
        assertTrue(MailChimp.sendCampaign(KEY, MAY));
        // The 1.3 filter is a flat key/value array, while the 2.0 list filter below is an array of
        // pairs.
        Campaign may = MailChimp13.campaigns(KEY, 0, 25, new String[] {"campaign_id", MAY}).get(0);
        assertEquals(Campaign.Status.SENT, may.getStatus());
        assertEquals(2, may.getEmailsSent());

        // isComplete reports whether pause and resume succeeded. After resume, the 1.3 call sees
        // the third campaign, index 2, as SENDING.
        assertTrue(MailChimp.pauseCampaign(KEY, "e3f4a5b6c7").isComplete());
        assertEquals(Campaign.Status.PAUSED, MailChimp.campaigns(KEY, "e3f4a5b6c7").get(0).getStatus());
        assertTrue(MailChimp.resumeCampaign(KEY, "e3f4a5b6c7").isComplete());
        assertEquals(Campaign.Status.SENDING, MailChimp13.campaigns(KEY).get(2).getStatus());
    }

    @Test
    public void readsListsAndSubscribesAndUpdatesMembers() throws Exception {
        assertEquals(2, MailChimp.lists(KEY).size());
        assertEquals("Author Evenings", MailChimp.lists(KEY, EVENINGS).get(0).getName());
        // Each filter matches on list_name: the 2.0 form with pairs, the 1.3 form with one flat
        // pair.
        assertEquals(LIST, MailChimp.lists(KEY, new String[][] {{"list_name", "club"}}, null, null, null, null)
                .get(0).getId());
        assertEquals(EVENINGS, MailChimp13.lists(KEY, new String[] {"list_name", "evenings"}, null, null, null, null)
                .get(0).getId());
        assertEquals("EMAIL", MailChimp.listMergeVars(KEY, LIST).get(0).getTag());
        // The fourth merge var of EVENINGS, index 3, returns its choices in order.
        assertEquals(Arrays.asList("1", "2", "3 or more"), MailChimp13.listMergeVars(KEY, EVENINGS).get(3).getChoices());
        InterestGroup genres = MailChimp.listInterestGroupings(KEY, LIST, true).get(0);
        assertEquals(InterestGroup.FormField.CHECKBOXES, genres.getFormField());
        assertEquals(2, genres.getOptions().get(0).getSubscribers());

        // With all three flags false, kim is subscribed at once, and LIST then reports three
        // members.
        MailChimp.listSubscribe(KEY, LIST, "kim@example.com", new MergeField[] {new MergeField("FNAME", "Kim")},
                false, false, false);
        // getMemberCount is a double, so the comparison uses delta 0.
        assertEquals(3.0, MailChimp.lists(KEY, LIST).get(0).getStats().getMemberCount(), 0);
        assertEquals(3, MailChimp.listMembers(KEY, LIST, "subscribed").size());
        MailChimp.listUpdateMember(KEY, LIST, "kim@example.com", new JSONObject().put("LNAME", "Lee"));
        // The full name joins FNAME from the subscribe with LNAME from the update, so Kim plus Lee
        // gives "Kim Lee".
        assertEquals("Kim Lee", MailChimp13.listMemberInfo(KEY, LIST, "kim@example.com").get(0).getFullName());
        // Of the three addresses, ann is new (add_count 1), kim exists from above (update_count
        // 1), and the malformed one lands in errors with ERROR_INVALID_EMAIL.
        JSONObject batch = MailChimp.listBatchSubscribe(KEY, LIST, Arrays.asList("ann@example.com", "kim@example.com",
                "not-an-address"), new MergeField[] {new MergeField("FNAME", "Ann")}, true, false);
        assertEquals(1, batch.getInt("add_count"));
        assertEquals(1, batch.getInt("update_count"));
        assertEquals(MailChimpApiException.ERROR_INVALID_EMAIL, batch.getJSONArray("errors").getJSONObject(0).getInt("code"));
        // With the second flag true, zoe is left pending rather than subscribed, as the pending
        // query below shows.
        assertTrue(MailChimp13.listSubscribe(KEY, EVENINGS, "zoe@example.com", new MergeField[] {
                new MergeField("FNAME", "Zoe"), new MergeField("SEATS", "1")}, false, true, false));
        assertEquals("zoe@example.com", MailChimp13.listMembers(KEY, EVENINGS, "pending").get(0).getEmail());

        MailChimp.listSubscribe(KEY, EVENINGS, "mia@example.com", new MergeField[] {new MergeField("FNAME", "Mia"),
                new MergeField("SEATS", "1")}, false, false, false);
        // getLists carries EVENINGS with status subscribed, which comes from the subscribe call
        // just made.
        MemberInfo mia = MailChimp.listMemberInfoByEmail(KEY, LIST, "mia@example.com").get(0);
        assertArrayEquals(new String[][] {{EVENINGS, "subscribed"}}, mia.getLists());
        assertArrayEquals(new String[][] {{"name", "Gmail"}}, mia.getClients());
        // The leid taken from the email lookup finds the same member again.
        assertEquals("mia@example.com", MailChimp.listMemberInfoByLeid(KEY, LIST, String.valueOf(mia.getLeid()))
                .get(0).getEmail());
        // The third activity entry, index 2, is a click on the April campaign, with its title and
        // campaign data.
        MemberActivity activity = MailChimp.listMemberActivity(KEY, LIST, String.valueOf(mia.getLeid())).get(0);
        assertEquals(MemberActivity.Activity.Action.CLICK, activity.getActivity().get(2).getAction());
        assertEquals("April newsletter", activity.getActivity().get(2).getTitle());
        assertEquals("club-april", activity.getActivity().get(2).getCampaignData());
        // Without a list, the full address is an exact match; with LIST and offset 0, the surname
        // finds Raj as a partial match.
        assertEquals(1, MailChimp.searchMembers(KEY, "raj@example.com").getExactMatches().size());
        assertEquals("Raj", MailChimp.searchMembers(KEY, "iyer", LIST, 0).getPartialMatches().get(0).getFirstName());

        // Index 1 is month 2016-03, with one existing member and one import.
        GrowthSeries march = MailChimp.listGrowthHistory(KEY, LIST).get(1);
        assertEquals("2016-03", march.getMonth());
        assertEquals(1, march.getExisting());
        assertEquals(1, march.getImports());
        assertEquals(1, MailChimp13.listGrowthHistory(KEY, LIST).get(0).getOptins());
        EmailClientList clients = MailChimp.listEmailClients(KEY, LIST);
        assertEquals("iPhone", clients.getMobileClients().get(0).getClient());
        // Mobile penetration is a percentage: one client in three gives 33.33, checked to within
        // 0.01.
        assertEquals(33.33, clients.getMobilePenetration(), 0.01);
        Location usa = MailChimp.listLocations(KEY, LIST).get(0);
        assertEquals("US", usa.getCc());
        assertEquals(2, usa.getTotal(), 0);
    }

    @Test
    public void reportsCountTheMembersActivity() throws Exception {
        // Opens count every open, while unique clicks and users who clicked count distinct ones,
        // so the same campaign gives 4, 3 and 2.
        CampaignStats stats = MailChimp.campaignStats(KEY, APRIL);
        assertEquals(4, stats.getOpens());
        assertEquals(3, stats.getUniqueClicks());
        assertEquals(2, stats.getUsersWhoClicked());
        assertEquals(1, stats.getUnsubscribes());
        // The timestamp is read in GMT, so the month and hour checked do not depend on the host's
        // time zone.
        Calendar hour = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        hour.setTime(stats.getTimeseries().get(1).getTimestampAsDate());
        assertEquals(Calendar.APRIL, hour.get(Calendar.MONTH));
        assertEquals(9, hour.get(Calendar.HOUR_OF_DAY));
        assertEquals(3, MailChimp13.campaignStats(KEY, APRIL).getEmailsSent());
        assertFalse(stats.isABSplitCampaign());
        // A/B figures come from the campaign of another account's key, which has an absplit
        // section; KEY's April campaign does not.
        CampaignStats split = MailChimp.campaignStats(LiveForm.HILLSIDE_KEY, "b7c8d9e0f1");
        assertTrue(split.isABSplitCampaign());
        assertEquals(2, split.getAbsplit().getOpensA());
        assertEquals(1, split.getAbsplit().getUniqueOpensA());
        assertEquals(1, split.getAbsplit().getRecipientsClickA());
        assertEquals(0, split.getAbsplit().getOpensB());

        assertEquals(2, MailChimp.reportOpens(KEY, APRIL).get(0).getOpens());
        // The first click entry supplies the track id that reportClickDetail needs.
        CampaignClick club = MailChimp.reportClicks(KEY, APRIL).get(0);
        assertEquals(2, club.getUnique());
        assertEquals(2, MailChimp.reportClickDetail(KEY, APRIL, club.getTrackId(), null).getClickers().size());
        CampaignUnsubscribe unsubscribe = MailChimp.reportUnsubscribes(KEY, APRIL).get(0);
        assertEquals(CampaignUnsubscribe.Reason.OTHER, unsubscribe.getReason());
        assertEquals("lou@example.com", unsubscribe.getMember().getEmail());
        // EmailFormat.EMAIL makes the last argument an email address; the first data entry lists
        // four activities.
        assertEquals(4, MailChimp.reportsMemberActivity(KEY, APRIL, MailChimpApi.EmailFormat.EMAIL, "raj@example.com")
                .getData().get(0).getActivity().size());
    }

    @Test
    public void pausesAutomationsMarksVipsAndTellsChatter() throws Exception {
        // The first automation, with two children, is paused and resumed, and its status is read
        // back in between.
        Automation welcome = MailChimp.automations(KEY, 0, 10).get(0);
        assertEquals(2, welcome.getChildrenCount());
        assertTrue(MailChimp.pauseAutomationCampaign(KEY, welcome.getId()).isComplete());
        assertEquals(Campaign.Status.PAUSED, MailChimp.automations(KEY, 0, 10).get(0).getStatus());
        assertTrue(MailChimp.resumeAutomationCampaign(KEY, welcome.getId()).isComplete());

        // addVip returns how many addresses became VIPs: only mia counts, giving 1. isGmonkey then
        // reflects the flag until removeVip clears it.
        assertEquals(1, MailChimp.addVip(KEY, LIST, "mia@example.com", "nobody@example.com"));
        assertTrue(MailChimp.listMemberInfoByEmail(KEY, LIST, "mia@example.com").get(0).isGmonkey());
        assertEquals(1, MailChimp.removeVip(KEY, LIST, "mia@example.com"));
        assertFalse(MailChimp.listMemberInfoByEmail(KEY, LIST, "mia@example.com").get(0).isGmonkey());

        MailChimp.listSubscribe(KEY, LIST, "kim@example.com", new MergeField[] {new MergeField("FNAME", "Kim")},
                false, false, false);
        // The newest chatter comes first, so index 0 is the SUBSCRIBE entry whose message starts
        // with kim's address.
        ChatterMessage latest = MailChimp.chimpChatter(KEY).get(0);
        assertEquals(ChatterMessage.ChatterType.SUBSCRIBE, latest.getType());
        assertTrue(latest.getMessage().startsWith("kim@example.com"));
        assertEquals(3, MailChimp13.chimpChatter(KEY).size());
    }

    @Test
    public void uploadsAndListsGalleryImages() throws Exception {
        byte[] image = {(byte) 0x89, 'P', 'N', 'G'};
        // The upload reports size 4, the length of the byte array.
        assertEquals(4, Gallery.uploadImage(KEY, "banner.png", image).getInt("size"));
        assertEquals(1, Gallery.listGalleryImages(KEY, new JSONObject().put("search_term", "banner")).getInt("total"));

        // Gallery is given the application before the asynchronous calls below.
        Gallery.initialize(RuntimeEnvironment.getApplication());
        AtomicReference<Object> uploaded = new AtomicReference<>();
        // One setter serves success and error, so await returns whichever fires, and the
        // JSONObject cast fails if an error arrived.
        Gallery.uploadImage(KEY, "poster.gif", image, uploaded::set, uploaded::set);
        assertEquals("poster.gif", ((JSONObject) await(uploaded)).getString("name"));
        AtomicReference<Object> listed = new AtomicReference<>();
        Gallery.listGalleryImagesAsync(KEY, null, listed::set, listed::set);
        assertEquals(4, ((JSONObject) await(listed)).getInt("total"));
    }

    @Test
    public void builtRequestsRunOnAQueue() throws Exception {
        RequestQueue queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication());
        // run sets KEY, queues the built request and waits for its result.
        assertEquals(2, run(queue, new MailChimpRequestBuilder().lists(KEY)).getJSONArray("data").length());
        assertEquals(APRIL, run(queue, new MailChimpRequestBuilder().campaigns(APRIL))
                .getJSONArray("data").getJSONObject(0).getString("id"));
        JSONObject added = run(queue, new MailChimpRequestBuilder().listSubscribe(LIST, "rb@example.com",
                new MergeField[] {new MergeField("FNAME", "Rob")}, false, false, false));
        assertEquals("rb@example.com", added.getString("email"));
        assertEquals("Rob", run(queue, new MailChimpRequestBuilder().listMemberInfoByEmail(LIST, "rb@example.com"))
                .getJSONArray("data").getJSONObject(0).getJSONObject("merges").getString("FNAME"));
        assertEquals(1, run(queue, new MailChimpRequestBuilder().reportUnsubscribes(APRIL)).getInt("total"));
        AtomicReference<Object> lists = new AtomicReference<>();
        // No setApikey here; the key reaches the request through lists(KEY).
        queue.add(new MailChimpRequestBuilder().setListener(lists::set).setErrorListener(lists::set).lists(KEY).create());
        assertEquals(2, ((JSONObject) await(lists)).getJSONArray("data").length());
        // create() only builds the request, so its URL can be checked without sending it.
        assertTrue(new MailChimpRequestBuilder().chimpChatter(KEY).create().getUrl()
                .endsWith("/us1/2.0/helper/chimp-chatter.json"));
    }

    @Test
    public void errorBodiesBecomeExceptionsWithTheirCodes() throws Exception {
        try {
            // April is already sent, so the send fails with code 313 and a message prefixed by the
            // error name.
            MailChimp.sendCampaign(KEY, APRIL);
            fail("April is sent");
        } catch (MailChimpApiException e) {
            assertEquals(313, e.getCode());
            assertTrue(e.getMessage().startsWith("Campaign_InvalidStatus: "));
        }
        try {
            Gallery.uploadImage(KEY, "notes.txt", new byte[] {1});
            fail("not an image");
        } catch (MailChimpApiException e) {
            // A non-image upload fails with code -100.
            assertEquals(-100, e.getCode());
        }
        try {
            MailChimp13.listSubscribe(KEY, LIST, "mia@example.com", new MergeField[0], false, false, false);
            fail("Mia is subscribed");
        } catch (MailChimpApiException e) {
            // Subscribing a member who is already subscribed through 1.3 fails with code 214.
            assertEquals(214, e.getCode());
        }
        // A list with no interest groupings gives an empty list, not an exception.
        assertTrue(MailChimp.listInterestGroupings(KEY, EVENINGS).isEmpty());
        AtomicReference<Object> error = new AtomicReference<>();
        // For this request, Volley hands a ParseError to the error listener instead of a result.
        Volley.newRequestQueue(RuntimeEnvironment.getApplication()).add(new MailChimpRequestBuilder().setApikey(KEY)
                .setListener(error::set).setErrorListener(error::set).chimpChatter(KEY).create());
        assertTrue(await(error) instanceof ParseError);
    }

    @Test
    public void invalidKeyIsRefused() throws Exception {
        try {
            MailChimp.getProfile("0000-us1");
            fail("unknown key");
        } catch (MailChimpApiException e) {
            // An unknown key fails with code 104 and a message prefixed by Invalid_ApiKey on both
            // API versions.
            assertEquals(104, e.getCode());
            assertTrue(e.getMessage().startsWith("Invalid_ApiKey: "));
        }
        try {
            MailChimp13.listMemberInfo("0000-us1", LIST, "mia@example.com");
            fail("unknown key");
        } catch (MailChimpApiException e) {
            assertEquals(104, e.getCode());
        }
        try {
            MailChimp.lists("no data center");
            fail("no data center in the key");
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * Queues the request with KEY and waits. An error lands in the same reference and makes the
     * JSONObject cast throw.
     */
    private static JSONObject run(RequestQueue queue, MailChimpRequestBuilder builder) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        queue.add(builder.setApikey(KEY).setListener(result::set).setErrorListener(result::set).create());
        return (JSONObject) await(result);
    }

    /**
     * Volley's dispatcher threads deliver on the main looper, which the test idles until a
     * listener has fired.
     */
    private static Object await(AtomicReference<Object> result) throws InterruptedException {
        // At most 1000 rounds of idling and 10 ms sleeps, about ten seconds; after that, null is
        // returned.
        for (int i = 0; i < 1000 && result.get() == null; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get();
    }
}

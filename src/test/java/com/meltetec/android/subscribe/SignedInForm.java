package com.meltetec.android.subscribe;

import android.content.Context;
import android.database.Cursor;

import com.meltetec.android.subscribe.live.LiveForm;
import com.meltetec.android.subscribe.model.DataManager;
import com.meltetec.android.subscribe.model.SubscribeDataContract;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

/**
 * The starting state of the subscriber tests, stored as the app stores it: the stand-in's first
 * account signed in (a login_account row and the current account) and a form of its list
 * "Reading Club" (FNAME required, ZIP a zip code) with the list's fields.
 */
public class SignedInForm {
    public static final String LIST_ID = "b1c2d3e4f5";
    public static final String FORM_ID = "form-1";

    public static void create(Context context, AppHost host) throws Exception {
        LiveForm.signIn(context, LiveForm.RIVERSIDE_KEY);

        DataManager dataManager = new DataManager(context);
        dataManager.fetchFormFields(LIST_ID, FORM_ID);
        dataManager.createDefaultFormAsync(LIST_ID, "Reading Club", FORM_ID, "Shop kiosk");
        host.settle();
    }

    /**
     * Adds a member as the live form's submit does, with the server reached or, offline, not.
     */
    public static void addMember(AppHost host, String email, String firstName, boolean online)
            throws Exception {
        String endpoint = System.getProperty("meltetec.endpoint");
        if (!online) {
            ServerSocket closed = new ServerSocket(0);
            closed.close();
            System.setProperty("meltetec.endpoint", "http://127.0.0.1:" + closed.getLocalPort());
        }
        Map<String, String> mergeFields = new HashMap<>();
        mergeFields.put("EMAIL", email);
        mergeFields.put("FNAME", firstName);
        mergeFields.put("ZIP", "02134");
        new DataManager(RuntimeEnvironment.getApplication()).addMember(FORM_ID, LIST_ID, mergeFields,
                new HashMap<String, String>());
        System.setProperty("meltetec.endpoint", endpoint);
        // The server is called on a thread of its own: waits for its answer to be stored.
        for (int i = 0; i < 400 && status(email) == null; i++) {
            Thread.sleep(25);
        }
        host.settle();
    }

    /**
     * The stored status of the member with this email; null until the server's answer is stored.
     */
    public static String status(String email) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                SubscribeDataContract.MemberTable.CONTENT_URI, new String[] {"member_status", "member_error"},
                "member_merge_fields_map LIKE ?", new String[] {"%\"" + email + "\"%"}, null);
        String status = c.moveToFirst() && !(c.getString(0).equals("FAILED")
                && c.getString(1).equals("{\"errors\":[]}")) ? c.getString(0) : null;
        c.close();
        return status;
    }
}

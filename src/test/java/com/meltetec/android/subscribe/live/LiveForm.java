package com.meltetec.android.subscribe.live;

import android.app.DialogFragment;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.widget.EditText;

import com.meltetec.android.chimpbot2.controller.AuthWebServiceHelper;
import com.meltetec.android.chimpbot2.model.AuthorizedAppsRequest;
import com.meltetec.android.chimpbot2.model.LoginAccount;
import com.meltetec.android.chimpbot2.model.api.MailChimpWebServiceHelper;
import com.meltetec.android.chimpbot2.model.provider.ChimpBotContract;
import com.meltetec.android.chimpbot2.model.provider.ChimpBotOperationHelper;
import com.meltetec.android.subscribe.createform.FormHelper;
import com.meltetec.android.subscribe.model.DataManager;
import com.meltetec.android.subscribe.model.SharedPreferencesHelper;
import com.meltetec.android.subscribe.model.SubscribeDataContract;
import com.meltetec.android.subscribe.model.SubscribeOperationHelper;
import com.meltetec.chimpadeedoo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The starting state of the live and settings tests, stored as the app stores it.
 */
public class LiveForm {
    public static final String RIVERSIDE_KEY = "5d1c0a9e7b3f4e2d8c6a0b1f9e7d5c3a-us1";
    public static final String HILLSIDE_KEY = "0e9d8c7b6a5f4e3d2c1b0a9f8e7d6c5b-us2";
    public static final String READING_CLUB = "b1c2d3e4f5";

    /**
     * Signs in the stand-in's account of an old key as the migration does: a login account row,
     * made the current account.
     */
    public static void signIn(Context context, String oldKey) throws Exception {
        String dc = oldKey.substring(oldKey.lastIndexOf('-') + 1);
        String token = MailChimpWebServiceHelper.createMailChimpWebService(dc, oldKey)
                .postAuthorizedApps(new AuthorizedAppsRequest("client", "secret")).getAccessToken();
        LoginAccount account = new LoginAccount(token + "-" + dc, "client",
                AuthWebServiceHelper.createAuthWebService().getMetadata("Bearer " + token));
        account.setAccountDetailsResponse(MailChimpWebServiceHelper
                .createMailChimpWebService(dc, account.getApikey()).getAccountDetails());
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        batch.add(ChimpBotOperationHelper.newInsertForLoginAccount(account));
        context.getContentResolver().applyBatch(ChimpBotContract.CONTENT_AUTHORITY, batch);
        new SharedPreferencesHelper(context).setLoginAccountData(account.getApikeyhash(), dc, account.getApikey());
    }

    /**
     * A default form of a list of the current account, with the list's fields, as the create-form
     * screens make it. Pairs of interest category id and JSON id list are configured as hidden
     * values.
     */
    public static String create(Context context, String listId, String... hiddenInterests) throws Exception {
        String formId = FormHelper.generateFormId();
        new DataManager(context).fetchFormFields(listId, formId);
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        for (int i = 0; i < hiddenInterests.length; i += 2) {
            batch.add(SubscribeOperationHelper.newSilentUpdateConfigureFormField(formId, hiddenInterests[i], hiddenInterests[i + 1]));
        }
        batch.add(SubscribeOperationHelper.newInsertForForm(new SharedPreferencesHelper(context).getApikeyhash(),
                FormHelper.createDefaultForm(context, listId, "List", formId, "Kiosk")));
        context.getContentResolver().applyBatch(SubscribeDataContract.CONTENT_AUTHORITY, batch);
        return formId;
    }

    /**
     * The stored members, oldest first, each as "status error".
     */
    public static List<String> members(Context context) {
        List<String> members = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(SubscribeDataContract.MemberTable.CONTENT_URI,
                new String[] { "member_status", "member_error" }, null, null, "_id")) {
            while (cursor.moveToNext()) {
                members.add(cursor.getString(0) + " " + cursor.getString(1));
            }
        }
        return members;
    }

    /**
     * Types a PIN into the shown PIN dialog and presses OK.
     */
    public static void enterPin(DialogFragment pinCodeDialog, String pin) {
        ((EditText) pinCodeDialog.getDialog().findViewById(R.id.dialog_fragment_pin_code_edittext)).setText(pin);
        pinCodeDialog.getDialog().findViewById(R.id.view_dialog_footer_primary_button).performClick();
    }
}

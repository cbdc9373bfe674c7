package com.meltetec.stubserver;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * Reads what the stand-in mail service holds, for tests that check what reached it.
 */
public class StoreProbe {

    /**
     * The member of the list with this email, as the server stores it, or null.
     */
    public static JsonObject member(MailServiceStub server, String listId, String email) throws Exception {
        Field field = MailServiceStub.class.getDeclaredField("mStore");
        field.setAccessible(true);
        for (Store.Account account : ((Store) field.get(server)).mAccounts) {
            Store.MailList list = account.mLists.get(listId);
            if (list != null) {
                return list.mMembers.get(MailServiceStub.md5(email.toLowerCase(Locale.US)));
            }
        }
        return null;
    }
}

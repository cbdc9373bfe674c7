/*
 * Checks that Vip.loadFromJson fills its fields from a member record, tolerates a key it does not
 * use, and reads member_since as a GMT time.
 */
package com.meltetec.api.model;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VipTest {

    @Test
    public void loadsFieldsAndUtcDateFromJson() throws Exception {
        Vip vip = new Vip();
        // member_rating 4.9 comes back as 4, and unknown_key shows that extra keys do not stop
        // loading.
        vip.loadFromJson(new JSONObject("{\"list_id\":\"a1\",\"email\":\"ann@example.com\",\"member_rating\":4.9,"
                + "\"member_since\":\"2015-03-04 05:06:07\",\"unknown_key\":1}"));

        assertEquals("a1", vip.getListId());
        assertEquals("ann@example.com", vip.getEmail());
        assertEquals(4, vip.getMemberRating());
        // Reading the date in GMT gives back the fields of the text, so the text is parsed as UTC.
        Calendar since = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        since.setTime(vip.getMemberSince());
        assertEquals(2015, since.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, since.get(Calendar.MONTH));
        assertEquals(4, since.get(Calendar.DAY_OF_MONTH));
        assertEquals(5, since.get(Calendar.HOUR_OF_DAY));
        assertEquals(6, since.get(Calendar.MINUTE));
    }
}

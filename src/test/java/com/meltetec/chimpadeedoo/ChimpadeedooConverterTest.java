/*
 * Tests how ChimpadeedooConverter turns an old Subscription into the maps the form code uses.
 * Merge values are reshaped by the FormFieldValueType of their tag; EMAIL is taken from the
 * subscription's email; the empty LNAME and the GROUPINGS entry do not appear in the merge map.
 */
package com.meltetec.chimpadeedoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meltetec.android.subscribe.form.FormFieldValueType;
import com.meltetec.api.MergeField;
import com.meltetec.chimpadeedoo.model.Subscription;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChimpadeedooConverterTest {

    @Test
    public void legacyValuesTakeTheFormOfTheirFieldType() {
        Subscription subscription = new Subscription();
        subscription.email = "ann@example.com";
        subscription.mergeFields = Arrays.asList(new MergeField("COLORS", "Red, Blue"),
                new MergeField("VISIT", "2017-03-04"), new MergeField("BIRTHDAY", "1990-11-28"),
                new MergeField("ADDRESS", "12 Mill Lane"), new MergeField("LNAME", ""),
                new MergeField("GROUPINGS", "{\"values\":[]}"));
        Map<String, FormFieldValueType> types = new HashMap<>();
        types.put("COLORS", FormFieldValueType.CHECKBOXES);
        types.put("VISIT", FormFieldValueType.DATE);
        types.put("BIRTHDAY", FormFieldValueType.BIRTHDAY);
        types.put("ADDRESS", FormFieldValueType.ADDRESS);

        // Traced values: "Red, Blue" splits at the comma into a JSON array; 2017-03-04 becomes
        // 03/04/2017; the birthday keeps month 11 and day 28 without the year; the address text
        // goes into line1 with every other part empty.
        Map<String, String> expected = new HashMap<>();
        expected.put("EMAIL", "ann@example.com");
        expected.put("COLORS", "[\"Red\",\"Blue\"]");
        expected.put("VISIT", "03/04/2017");
        expected.put("BIRTHDAY", "{\"month\":11,\"day\":28}");
        expected.put("ADDRESS", "{\"line1\":\"12 Mill Lane\",\"line2\":\"\",\"city\":\"\",\"state\":\"\",\"zip_code\":\"\",\"country\":\"\"}");
        assertEquals(expected, ChimpadeedooConverter.subscriptionToMergeFieldsMap(subscription, types));
    }

    @Test
    public void malformedGroupingsGiveNoInterests() {
        Subscription subscription = new Subscription();
        // values is a number rather than an array, and the converter returns an empty map instead
        // of throwing.
        subscription.mergeFields = Collections.singletonList(new MergeField("GROUPINGS", "{\"values\":7}"));

        assertTrue(ChimpadeedooConverter.subscriptionToInterestCategoriesMap(subscription,
                Collections.<String, String>emptyMap(), Collections.<String, String>emptyMap()).isEmpty());
    }
}

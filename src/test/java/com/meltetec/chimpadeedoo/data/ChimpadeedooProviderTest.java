/*
 * Checks under Robolectric that a pending subscription written through Database reads back with
 * its id, list id and creation time. It also checks that its merge fields come back in a form
 * ChimpadeedooConverter can still turn into merge-field and interest-category maps.
 */
package com.meltetec.chimpadeedoo.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.meltetec.android.subscribe.form.FormFieldValueType;
import com.meltetec.api.MergeField;
import com.meltetec.chimpadeedoo.ChimpadeedooConverter;
import com.meltetec.chimpadeedoo.Database;
import com.meltetec.chimpadeedoo.model.Subscription;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChimpadeedooProviderTest {

    @Test
    public void storedSubscriptionReadsBackForMigration() {
        // Registers a provider instance with Robolectric's content resolver under
        // ChimpadeedooProvider.AUTHORITY, so calls to that authority reach it during the test.
        Robolectric.buildContentProvider(ChimpadeedooProvider.class)
                .create(ChimpadeedooProvider.AUTHORITY);
        Database database = new Database(RuntimeEnvironment.getApplication());
        Map<String, String> pairs = new HashMap<>();
        pairs.put("groups", "A, B");
        pairs.put("name", "Cat");
        // The shape Gson gave the legacy app's org.json groupings.
        Object groupings = Collections.singletonMap("values",
                Collections.singletonList(Collections.singletonMap("nameValuePairs", pairs)));
        Subscription subscription = new Subscription();
        subscription.email = "ann@example.com";
        subscription.listId = "L1";
        subscription.status = Subscription.Status.PENDING;
        subscription.mergeFields = Arrays.asList(new MergeField("AGE", 5),
                new MergeField("GROUPINGS", groupings));

        // The returned id must match the id that the single stored row reads back with.
        long id = database.insertSubscription(subscription);
        List<Subscription> stored = database.getAllSubscriptions();

        assertEquals(1, stored.size());
        Subscription read = stored.get(0);
        assertEquals(id, read.id);
        assertEquals("L1", read.listId);
        // createdAt is not set on the subscription above, so storing must fill it in.
        assertNotNull(read.createdAt);
        // AGE was stored as the integer 5 and must come back as the string "5", with no field
        // types given.
        assertEquals("5", ChimpadeedooConverter.subscriptionToMergeFieldsMap(read,
                new HashMap<String, FormFieldValueType>()).get("AGE"));
        // Grouping "Cat" maps to category c1, and its groups "A, B" map to a1 and b1, giving c1
        // mapped to the JSON array ["a1","b1"].
        Map<String, String> interests = ChimpadeedooConverter.subscriptionToInterestCategoriesMap(
                read, Collections.singletonMap("Cat", "c1"), new HashMap<String, String>() {{
                    put("A", "a1");
                    put("B", "b1");
                }});
        assertEquals(Collections.singletonMap("c1", "[\"a1\",\"b1\"]"), interests);
    }
}

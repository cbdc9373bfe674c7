/*
 * Checks that refreshing the lists through DataManager fires a ThrottledContentObserver registered
 * on the list totals table exactly once, with its callback on the main thread. A signed-in form is
 * stored first with the host's server running, then the refresh runs and the host settles before
 * the check.
 */
package com.meltetec.android.subscribe.controller;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Looper;

import com.meltetec.android.subscribe.AppHost;
import com.meltetec.android.subscribe.SignedInForm;
import com.meltetec.android.subscribe.model.DataManager;
import com.meltetec.android.subscribe.model.SubscribeDataContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThrottledContentObserverTest {

    @Test
    public void aListRefreshWakesTheEmptyListsScreenOnceOnTheMainThread() throws Exception {
        AppHost host = new AppHost();
        host.startServer();
        Context context = RuntimeEnvironment.getApplication();
        SignedInForm.create(context, host);
        // Records the thread of each firing; the expected list holds one entry, so a second firing
        // or one on a worker thread fails the assertion.
        final List<Thread> fired = new ArrayList<>();
        // Registered as EmptyListInstancesFragment registers it.
        context.getContentResolver().registerContentObserver(
                SubscribeDataContract.ListTotalItemsTable.CONTENT_URI, false,
                new ThrottledContentObserver(new ThrottledContentObserver.Callbacks() {
                    @Override
                    public void onThrottledContentObserverFired() {
                        fired.add(Thread.currentThread());
                    }
                }));

        new DataManager(context).refreshListInstancesAsync();
        host.settle();
        // The server is stopped only after settle, so the refresh and the throttled callback have
        // had their turn before the recorded threads are compared.
        host.stop();
        assertEquals(Collections.singletonList(Looper.getMainLooper().getThread()), fired);
    }
}

package com.meltetec.android.subscribe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.meltetec.stubserver.MailServiceStub;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Plays the host's part for the app under Robolectric: the stand-in mail service on this machine
 * with the endpoint setting pointing at it, started services run to their end, started activities
 * brought up, and the main looper run until the app and its background threads are quiet.
 */
public class AppHost {
    private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<>();
    private MailServiceStub mServer;

    public MailServiceStub startServer() throws Exception {
        mServer = new MailServiceStub(0, new InputStreamReader(
                new FileInputStream("stubs/data.json"), StandardCharsets.UTF_8));
        System.setProperty("meltetec.endpoint", mServer.getEndpoint());
        return mServer;
    }

    public void stop() {
        System.clearProperty("meltetec.endpoint");
        if (mServer != null) {
            mServer.stop();
        }
    }

    public <T extends Activity> T launch(Class<T> activityClass) {
        return launch(new Intent(RuntimeEnvironment.getApplication(), activityClass));
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T launch(Intent intent) {
        ActivityController<? extends Activity> controller;
        try {
            controller = Robolectric.buildActivity(
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        mActivities.add(controller);
        show(controller);
        settle();
        return (T) controller.get();
    }

    /**
     * Runs what the app has set going until nothing is left: main looper tasks, started services
     * (each IntentService's work on this thread) and started activities. The app's background threads
     * are waited for, then get a short time to post their results.
     */
    public void settle() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        int quiet = 0;
        for (int round = 0; round < 2000 && quiet < 8; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent service = application.getNextStartedService();
            Intent activity = service == null ? nextStartedActivity(application) : null;
            if (service != null) {
                runService(service);
                quiet = 0;
            } else if (activity != null && activity.getComponent() != null) {
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(activity), activity);
                mActivities.add(controller);
                show(controller);
                quiet = 0;
            } else if (appThreadsBusy()) {
                // The app's own background work (a store write, a call to the service) runs on.
                quiet = 0;
                sleep(25);
            } else if (shadowOf(Looper.getMainLooper()).isIdle()) {
                // Lets time pass for animations and delayed posts.
                quiet++;
                sleep(25);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            }
        }
    }

    /**
     * Starts the activity as the system does, up to the end of its window's enter animation.
     */
    private static void show(ActivityController<? extends Activity> controller) {
        controller.setup();
        controller.get().onEnterAnimationComplete();
    }

    /**
     * Whether another thread is running the app's code (the stand-in service's threads aside).
     */
    private static boolean appThreadsBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith("com.meltetec.")
                        && !frame.getClassName().startsWith("com.meltetec.stubserver.")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The activity on top: the newest one that is not finishing.
     */
    public Activity top() {
        for (int i = mActivities.size() - 1; i >= 0; i--) {
            Activity activity = mActivities.get(i).get();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return null;
    }

    /**
     * Texts of the shown text views of the activity's window, in layout order.
     */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    public static void screenshot(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown() || view.getAlpha() == 0) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static void runService(Intent intent) {
        try {
            Class<? extends Service> serviceClass =
                    (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service service = Robolectric.buildService(serviceClass, intent).create().get();
            if (service instanceof IntentService) {
                Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
            service.onDestroy();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Forgets the local broadcast receivers of earlier tests: LocalBroadcastManager is a static
     * singleton that outlives the test's application, and activities left finishing, never
     * destroyed, would still answer the broadcasts of the next test.
     */
    public static void forgetLocalReceivers() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Texts of the shown text views under a view, such as a dialog's window, in layout order.
     */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        return texts;
    }

    private final LinkedList<Intent> mStartedActivities = new LinkedList<>();

    /**
     * The oldest activity started and not yet brought up: Robolectric hands back the newest first,
     * and a task stack (startActivities) must come up bottom first.
     */
    private Intent nextStartedActivity(ShadowApplication application) {
        int end = mStartedActivities.size();
        for (Intent intent; (intent = application.getNextStartedActivity()) != null; ) {
            mStartedActivities.add(end, intent);
        }
        return mStartedActivities.poll();
    }

    /**
     * The edit text under a view, such as a dialog's window, that shows the hint.
     */
    public static EditText editText(View view, String hint) {
        if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText editText = editText(((ViewGroup) view).getChildAt(i), hint);
            if (editText != null) {
                return editText;
            }
        }
        return null;
    }

    /**
     * Plays the browser's part on a sign-in page: asks for the page its WebView loads, follows no
     * redirect, and hands the redirect's Location to the page's WebViewClient.
     */
    public void authorize(Activity authActivity) throws Exception {
        WebView webView = (WebView) authActivity.findViewById(
                com.meltetec.android.chimpbot2.R.id.activity_auth_webview);
        HttpURLConnection connection =
                (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location);
        settle();
    }

    /**
     * The user leaves the top activity's screen and comes back to it: it is paused and stopped, what
     * the app has set going meanwhile runs, and it is restarted and resumed.
     */
    public void leaveAndReturn() {
        Activity top = top();
        for (ActivityController<? extends Activity> controller : mActivities) {
            if (controller.get() == top) {
                controller.pause().stop();
                settle();
                controller.restart().resume();
                settle();
            }
        }
    }

    /**
     * Turns the screen to the given qualifiers (e.g. "+port"): the top activity goes through the
     * configuration change, and is recreated as the system does. Returns the new instance.
     */
    public Activity rotate(String qualifiers) {
        Activity top = top();
        RuntimeEnvironment.setQualifiers(qualifiers);
        for (ActivityController<? extends Activity> controller : mActivities) {
            if (controller.get() == top) {
                return controller.configurationChange().visible().get();
            }
        }
        return null;
    }
}

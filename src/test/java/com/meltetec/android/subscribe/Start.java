package com.meltetec.android.subscribe;

import android.app.Activity;

import com.meltetec.android.subscribe.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: runs the launcher on a tablet-sized screen with the stand-in mail
 * service, writes what the screen shows to target/start.png and prints its visible texts.
 * Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        host.startServer();
        try {
            host.launch(MainActivity.class);
            Activity screen = host.top();
            AppHost.screenshot(screen, "target/start.png");
            System.out.println("Screen: " + screen.getClass().getName());
            for (String text : AppHost.visibleTexts(screen)) {
                System.out.println("  " + text);
            }
        } finally {
            host.stop();
        }
    }
}

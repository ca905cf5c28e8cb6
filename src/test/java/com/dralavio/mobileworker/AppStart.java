package com.dralavio.mobileworker;

import android.app.Activity;

import com.dralavio.mobileworker.activity.EntryPointActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under its host: starts the stub server on the port of config.properties, then
 * launches EntryPointActivity as the launcher does, doing only the host's part (permissions granted
 * as a user tapping Allow, the service created when bound, the main looper run until the screen
 * settles), and prints the screen that shows. The normal test run does not pick this class up:
 * run it with {@code mvn -B test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost.start(8765);
        AppHost.serveService();
        Activity entry = Robolectric.buildActivity(EntryPointActivity.class).setup().get();
        AppHost.allowPermissions(entry);
        Activity screen = AppHost.follow(entry);
        AppHost.waitFor(() -> false, 1);
        System.out.println("Screen: " + screen.getClass().getName() + " \"" + screen.getTitle() + "\"");
        for (String text : AppHost.visibleTexts(screen.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }
}

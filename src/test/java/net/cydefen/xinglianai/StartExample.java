package net.cydefen.xinglianai;

import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import updates.UpdateServer;

/**
 * The README's start: does the host's part (Android's, here Robolectric's) on the sample update
 * data, and prints what the start screen shows. Named outside the test patterns, so only
 * `-Dtest=StartExample` runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        HttpsServer server = UpdateServer.start(Path.of("stubs/updates/data"));
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
            View announcement = activity.findViewById(R.id.announcement_card);
            AppHost.await(() -> announcement.getVisibility() == View.VISIBLE);
            System.out.println("title: " + activity.<TextView>findViewById(R.id.selector_title).getText());
            System.out.println("entry row visible: " + visible(activity, R.id.xinglian_entry));
            System.out.println("registration row visible: " + visible(activity, R.id.xinglian_registration));
            System.out.println("announcement: " + activity.<TextView>findViewById(R.id.announcement_text).getText());
        } finally {
            server.stop(0);
        }
    }

    private static boolean visible(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}

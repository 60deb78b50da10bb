package lt.zalvanor.cherrymusicplayer;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app from its launcher under Robolectric, against the server replacement, and prints
 * each screen it shows until one waits for the user. Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        AndroidHost host = new AndroidHost(null); // the machine's own local time
        System.out.println("== server replacement at " + AndroidHost.server.baseUrl());
        host.launch();
        Activity shown = null;
        // A screen that stays in front for three seconds is waiting for the user.
        while (true) {
            Activity top = host.activities.get(host.activities.size() - 1).get();
            if (top != shown) {
                shown = top;
                System.out.println("== screen " + top.getClass().getSimpleName() + ": " + AndroidHost.visibleTexts(top));
            }
            if (!host.runUntil(() -> host.activities.get(host.activities.size() - 1).get() != top, 3000)) break;
        }
        System.out.println("== " + shown.getClass().getSimpleName() + " waits for the user: " + AndroidHost.visibleTexts(shown));
        System.out.println("== server log:");
        AndroidHost.server.log().forEach(System.out::println);
    }
}

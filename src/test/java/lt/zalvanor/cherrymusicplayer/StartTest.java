/*
 * Robolectric tests of start-up and the version check. The launcher shows the app version, asks
 * the server for the current one and goes on to login unless an update alert is shown. The alert's
 * text follows the device language, and unreadable answers lead to login as well. The player makes
 * the check at most once a day and stores when it last did so. The default locale is saved when
 * the test is constructed and restored in restore(), because one test changes it.
 */
package lt.zalvanor.cherrymusicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;

import lt.zalvanor.cherrymusicplayer.Activities.LoginActivity_;
import lt.zalvanor.cherrymusicplayer.Activities.PlayerActivity_;
import lt.zalvanor.cherrymusicplayer.Utils.Preferences.Preferences_;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The request as the server logs it; AndroidHost.calls counts its occurrences.
     */
    private static final String VERSION_CALL = "GET /utils/get-cm-version.php";
    private final AndroidHost host = new AndroidHost();
    /**
     * Captured before any test can change the default.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restore() {
        Locale.setDefault(locale);
        AndroidHost.closeAll();
        AndroidHost.restartServer(AndroidHost.DATA);
    }

    private static long versionCalls() {
        return AndroidHost.calls(VERSION_CALL);
    }

    private static void serveVersion(JsonElement version) throws IOException {
        // A null version is stored by Gson as JSON null, so the server then answers with null.
        AndroidHost.serve(d -> d.add("version", version));
    }

    private static View alert(Activity splash) {
        return splash.findViewById(R.id.updateAlertLayout);
    }

    @Test
    public void launcherShowsItsVersionChecksTheServerAndGoesOnToLogin() {
        long before = versionCalls();
        Activity splash = host.launch();
        assertEquals("1.0", ((TextView) splash.findViewById(R.id.versionTextView)).getText().toString());
        assertNotNull(host.waitFor(LoginActivity_.class, 5000));
        assertTrue(splash.isFinishing());
        // The splash shows "1.0", makes at least one version call, shows no alert and finishes
        // into login.
        assertTrue(versionCalls() > before);
        assertTrue(alert(splash).getVisibility() != View.VISIBLE);
    }

    @Test
    public void aNewerVersionShowsTheUpdateAlertInTheDeviceLanguage() throws IOException {
        // A served android_version of 2 makes the launcher show the update alert.
        AndroidHost.serve(d -> d.getAsJsonObject("version").addProperty("android_version", "2"));
        Activity english = host.launch();
        host.runUntil(() -> alert(english).getVisibility() == View.VISIBLE, 5000);
        assertEquals("A new version of the app is available.",
                ((TextView) english.findViewById(R.id.messageTextView)).getText().toString());

        Locale.setDefault(new Locale("lt"));
        // The second host is made after the locale changes, so its launch uses the Lithuanian
        // strings.
        AndroidHost lt = new AndroidHost();
        Activity splash = lt.launch();
        lt.runUntil(() -> alert(splash).getVisibility() == View.VISIBLE, 5000);
        assertEquals("Yra nauja programėlės versija.",
                ((TextView) splash.findViewById(R.id.messageTextView)).getText().toString());
        // Login does not open while the alert is up.
        assertNull(lt.find(LoginActivity_.class));

        splash.findViewById(R.id.storeImageButton).performClick();
        Intent store = shadowOf(lt.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store button opens the market page for the app's package.
        assertEquals("market://details?id=lt.zalvanor.cherrymusicplayer", store.getDataString());

        splash.findViewById(R.id.cancelTextView).performClick();
        assertNotNull(lt.waitFor(LoginActivity_.class, 2000));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void anUnreadableVersionAnswerGoesOnToLogin() throws IOException {
        // The version entry is read from the data file, so only android_version differs from a
        // valid answer.
        JsonObject notANumber = JsonParser.parseString(Files.readString(AndroidHost.DATA)).getAsJsonObject().getAsJsonObject("version");
        notANumber.addProperty("android_version", "2.0-beta");
        // Three bad answers are tried: a version that is not a plain number, an HTML body and JSON
        // null. Each gets a new host and must reach login without the alert.
        for (JsonElement answer : new JsonElement[] {notANumber, new JsonPrimitive("<html>Bad gateway</html>"), null}) {
            serveVersion(answer);
            AndroidHost h = new AndroidHost();
            Activity splash = h.launch();
            assertNotNull("answer " + answer, h.waitFor(LoginActivity_.class, 5000));
            assertTrue(alert(splash).getVisibility() != View.VISIBLE);
        }
    }

    @Test
    public void thePlayerChecksTheVersionOnceADay() {
        String token = host.token(AndroidHost.EMAIL, "demo123");
        long before = versionCalls();
        host.openPlaylists(token, false);
        PlayerActivity_ player = host.waitFor(PlayerActivity_.class, 10000);
        Preferences_ prefs = new Preferences_(player);
        assertTrue(host.runUntil(() -> prefs.lastCheck().get() > 0 && versionCalls() > before, 10000));
        long checked = prefs.lastCheck().get();
        // lastCheck is stored in seconds, so it is compared with the clock divided by 1000, within
        // one minute.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - checked) < 60);

        // A second player start within the day does not ask again.
        Intent again = new Intent(player.getIntent());
        player.finish();
        host.run(200);
        long calls = versionCalls();
        // A track request for playlist 5 or 6 shows the restarted player has asked for its songs.
        long tracks = AndroidHost.calls("GET /api/playlists/5/tracks") + AndroidHost.calls("GET /api/playlists/6/tracks");
        host.start(again);
        assertTrue(host.runUntil(() -> AndroidHost.calls("GET /api/playlists/5/tracks") + AndroidHost.calls("GET /api/playlists/6/tracks") > tracks, 10000));
        host.run(2500); // the player's check runs 1.5 s after its songs arrive
        assertEquals(calls, versionCalls());
        // After the restart there is no new version call, and lastCheck keeps its first value.
        assertEquals(checked, (long) prefs.lastCheck().get());
    }
}

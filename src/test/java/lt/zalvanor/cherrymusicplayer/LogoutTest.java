/*
 * Robolectric tests of logging out. Each test drives the app's login, playlists and player screens
 * through an AndroidHost, confirms the logout dialog and then checks the outcome: both screens
 * close, the logged_out preference is set, and the cached .mp3 and .downloading files are gone.
 * Before any logout, a helper waits for the auto-started player to finish fetching its songs and
 * adverts, so that background work does not run into the checks. Further tests cover a login made
 * elsewhere and the foreground-notification service that the playlists screen starts and stops.
 */
package lt.zalvanor.cherrymusicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import lt.zalvanor.cherrymusicplayer.Activities.LoginActivity_;
import lt.zalvanor.cherrymusicplayer.Activities.PlayerActivity_;
import lt.zalvanor.cherrymusicplayer.Activities.PlaylistsActivity_;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    /**
     * Each test gets its own host; the first test also builds a second one to stand for the next
     * app start.
     */
    private final AndroidHost host = new AndroidHost();

    @After
    public void closeScreens() {
        // Runs after each test so that screens left open do not carry over into the next test.
        AndroidHost.closeAll();
    }

    private File cache(String name) {
        return new File(host.app.getCacheDir(), name);
    }

    private int cachedTracks() {
        // Counts only track files, finished .mp3 and partial .downloading ones, so a cover image
        // left in the cache can show it survives logout. A null listing counts as zero.
        File[] files = host.app.getCacheDir().listFiles((d, n) -> n.endsWith(".mp3") || n.endsWith(".downloading"));
        return files == null ? 0 : files.length;
    }

    private boolean loggedOut() {
        // Reads the flag kept in the login_prefs preferences; it is false when it was never
        // written.
        return host.app.getSharedPreferences("login_prefs", 0).getBoolean("logged_out", false);
    }

    /** Waits until the auto-started player has its three songs and the adverts of its ping, so it stays quiet. */
    private void awaitPlayer() {
        // The two adverts land in the app's external files dir and the tracks in its cache; the
        // player counts as settled once three tracks and both adverts are there.
        File ads = host.app.getExternalFilesDir(null);
        assertTrue(host.runUntil(() -> host.find(PlayerActivity_.class) != null && cachedTracks() >= 3
                && new File(ads, "901.mp3").exists() && new File(ads, "902.mp3").exists(), 15000));
    }

    /** Opens the playlists screen as LoginActivity does. */
    private PlaylistsActivity_ playing(String token) {
        // false opens the online screen, which starts the player by itself.
        PlaylistsActivity_ playlists = host.openPlaylists(token, false);
        awaitPlayer();
        return playlists;
    }

    private String token() {
        // Each call is a fresh login of the demo account at the server, which is how one test
        // plays a login on another device.
        return host.token(AndroidHost.EMAIL, "demo123");
    }

    private void confirm(Activity activity) {
        // Both the playlists and the player screen have this button; the click only opens the
        // question, and its positive button does the logout.
        activity.findViewById(R.id.logoutButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void logOutFromThePlaylistsScreenClearsTracksAndTheNextStartWaitsForTheUser() throws IOException {
        // Logs in through the real form with remember-me checked, so the credentials are kept for
        // the next start.
        LoginActivity_ login = (LoginActivity_) host.start(new Intent(host.app, LoginActivity_.class));
        ((EditText) login.findViewById(R.id.usernameEditText)).setText("demo@example.com");
        ((EditText) login.findViewById(R.id.passwordEditText)).setText("demo123");
        ((CheckBox) login.findViewById(R.id.rememberMeCheckBox)).setChecked(true);
        login.findViewById(R.id.loginButton).performClick();
        awaitPlayer();
        // A stale partial download and a non-track file are planted after the player settles:
        // logout must remove the first and keep the second.
        assertTrue(cache("stale.downloading").createNewFile());
        assertTrue(cache("cover.jpg").createNewFile());

        confirm(host.find(PlaylistsActivity_.class));
        assertTrue(host.runUntil(() -> host.find(PlaylistsActivity_.class) == null && host.find(PlayerActivity_.class) == null, 3000));
        assertTrue(loggedOut());
        assertEquals(0, cachedTracks());
        assertTrue(cache("cover.jpg").exists());

        // Logins made so far; if the new start logged in by itself, this count would grow.
        long logins = AndroidHost.calls("POST /api/access_token");
        // A new host stands for the app opened again after logout.
        AndroidHost next = new AndroidHost();
        Activity again = next.start(new Intent(next.app, LoginActivity_.class));
        // After one second no playlists screen may be open: the logged_out flag holds the app at
        // the form, filled with the remembered credentials.
        next.run(1000);
        assertNull(next.find(PlaylistsActivity_.class));
        assertEquals(logins, AndroidHost.calls("POST /api/access_token"));
        assertEquals("demo@example.com", ((EditText) again.findViewById(R.id.usernameEditText)).getText().toString());
        assertEquals("demo123", ((EditText) again.findViewById(R.id.passwordEditText)).getText().toString());
        assertTrue(again.findViewById(R.id.loginButton).isEnabled());

        // Logged in again, the new session outlives the hour after which the old screen would ping.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(7200000, 0)); // one song all along
        // Refused pings so far; the old screen's ping after an hour would add one if that screen
        // were still alive.
        long refused = AndroidHost.calls("GET /api/ping - ");
        again.findViewById(R.id.loginButton).performClick();
        PlaylistsActivity_ playlists = next.waitFor(PlaylistsActivity_.class, 10000);
        assertNotNull(next.waitFor(PlayerActivity_.class, 10000));
        // Minutes 0 through 60 give 61 one-minute steps of fake time, just past the hour; a short
        // run after each lets posted work go.
        for (int minute = 0; minute <= 60; minute++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            next.run(50);
        }
        next.run(2000);
        assertEquals(refused, AndroidHost.calls("GET /api/ping - "));
        // The same playlists screen, not a new one, together with the open player shows the
        // session was not logged out.
        assertEquals(playlists, next.find(PlaylistsActivity_.class));
        assertNotNull(next.find(PlayerActivity_.class));
    }

    @Test
    public void logOutFromThePlayerClosesThePlaylistsScreenToo() {
        PlaylistsActivity_ playlists = playing(token());
        confirm(host.find(PlayerActivity_.class));
        assertTrue(host.runUntil(() -> host.find(PlayerActivity_.class) == null, 3000));
        // Logging out from the player also finishes the playlists screen beneath it.
        assertTrue(playlists.isFinishing());
        assertNull(host.find(PlaylistsActivity_.class));
        assertTrue(loggedOut());
        assertEquals(0, cachedTracks());
    }

    @Test
    public void aLoginElsewhereLogsOutOnTheNextCall() {
        PlaylistsActivity_ playlists = playing(token());
        // The new token replaces the session the open screens hold.
        token(); // the same user logs in on another device
        // Clears earlier toasts so the check below sees only the one from this logout.
        ShadowToast.reset();
        // The favorite button just makes a server call, which is where the replaced session shows
        // up.
        playlists.findViewById(R.id.favoriteImageButton).performClick();
        assertTrue(host.runUntil(() -> host.find(PlaylistsActivity_.class) == null && host.find(PlayerActivity_.class) == null, 5000));
        assertEquals(host.app.getString(R.string.account_is_logged_into_another_device), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePlaylistsScreenKeepsAForegroundNotificationUntilStopped() {
        // Offline mode needs no token, so only the service start is looked at.
        Activity playlists = host.start(new Intent(host.app, PlaylistsActivity_.class).putExtra("EXTRA_OFFLINE_MODE", true));
        Intent start = shadowOf(host.app).getNextStartedService();
        assertEquals(NotificationForegroundService.class.getName(), start.getComponent().getClassName());
        // The service is not run by itself under Robolectric; it is built from the recorded intent
        // and given its first start command.
        NotificationForegroundService service = Robolectric.buildService(NotificationForegroundService.class, start).create().startCommand(0, 1).get();
        ShadowService shadow = shadowOf(service);
        Notification shown = shadow.getLastForegroundNotification();
        assertNotNull(shown);
        // The notification must be marked ongoing.
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        NotificationManager manager = host.app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());

        // The stop action, sent as a second start command, must leave the foreground, stop the
        // service and clear its notification.
        service.onStartCommand(new Intent(host.app, NotificationForegroundService.class)
                .setAction(NotificationForegroundService.ACTION_STOP_FOREGROUND_SERVICE), 0, 2);
        assertTrue(shadow.isForegroundStopped());
        assertTrue(shadow.isStoppedBySelf());
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        // Closing the playlists screen asks the service to stop as well.
        playlists.finish();
        // Lets the finish run through the screen's teardown so that the stop request gets
        // recorded.
        host.run(100);
        assertEquals(start.getComponent(), shadowOf(host.app).getNextStoppedService().getComponent());
    }
}

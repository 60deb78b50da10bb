/*
 * Robolectric tests of the login screen against the stub server that AndroidHost starts. They
 * cover remembered and unremembered logins, empty and wrong input, the register and lost-password
 * pages, and the offline offer. Each test gets a fresh AndroidHost, which closes the screens left
 * open and waits out background work. closeScreens repeats this afterwards, so one test's player
 * requests cannot reach the next test. Tests type into the fields and click, then let runUntil
 * drive the looper and open the activities the app starts.
 */
package lt.zalvanor.cherrymusicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Instant;

import lt.zalvanor.cherrymusicplayer.Activities.LoginActivity;
import lt.zalvanor.cherrymusicplayer.Activities.LoginActivity_;
import lt.zalvanor.cherrymusicplayer.Activities.PlaylistsActivity_;
import lt.zalvanor.cherrymusicplayer.Activities.WebViewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * JUnit makes a new instance for each test, so each test starts the app anew, with network on
     * and in the morning time zone.
     */
    private final AndroidHost host = new AndroidHost();

    @After
    public void closeScreens() {
        AndroidHost.closeAll();
    }

    private LoginActivity login() {
        return (LoginActivity) host.start(new Intent(host.app, LoginActivity_.class));
    }

    private void submit(LoginActivity activity, String email, String password, boolean remember) {
        ((EditText) activity.findViewById(R.id.usernameEditText)).setText(email);
        ((EditText) activity.findViewById(R.id.passwordEditText)).setText(password);
        ((CheckBox) activity.findViewById(R.id.rememberMeCheckBox)).setChecked(remember);
        // The click handler runs here, but the login request runs in the background, so callers
        // must let runUntil pass time.
        activity.findViewById(R.id.loginButton).performClick();
    }

    private String toastAfter(long millis) {
        // Returns the latest toast text, or null if none appears in time. Earlier toasts stay
        // visible to ShadowToast until it is reset.
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, millis);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void rememberedLoginOpensPlaylistsAndTheNextStartLogsInByItself() {
        submit(login(), "demo@example.com", "demo123", true);
        PlaylistsActivity_ playlists = host.waitFor(PlaylistsActivity_.class, 10000);
        assertNotNull(playlists);
        Intent opened = playlists.getIntent();
        assertNotNull(opened.getStringExtra("EXTRA_ACCESS_TOKEN"));
        assertEquals(20, opened.getIntExtra("EXTRA_OFFLINE_DOWNLOAD_LIMIT", -1));
        assertEquals("demo@example.com", opened.getStringExtra("EXTRA_USERNAME"));

        // The stored map, keys and values alike, must hold neither the password nor the email in
        // plain text, since both are kept encrypted.
        String stored = host.app.getSharedPreferences(LoginActivity.SecuredSharedPrefs, Context.MODE_PRIVATE).getAll().toString();
        assertFalse(stored.contains("demo123"));
        assertFalse(stored.contains("demo@example.com"));

        // The scheduled playlist's player fetches its songs and adverts with this token; those
        // calls end before the next start's login replaces it.
        long[] quiet = {0, Instant.now().toEpochMilli()};
        // Waits, for at most 20 s, until the server log has not grown for 1.5 s. quiet[0] is the
        // last size seen and quiet[1] is when it changed; an array is used because the lambda
        // cannot assign locals.
        host.runUntil(() -> {
            long now = Instant.now().toEpochMilli();
            if (AndroidHost.server.log().size() != quiet[0]) {
                quiet[0] = AndroidHost.server.log().size();
                quiet[1] = now;
            }
            return now - quiet[1] > 1500;
        }, 20000);
        // A second host acts as a restart: it closes the first host's screens, and the saved
        // credentials should then log in with no input.
        AndroidHost next = new AndroidHost();
        next.start(new Intent(host.app, LoginActivity_.class));
        assertTrue(next.runUntil(() -> next.activities.stream().anyMatch(c -> c.get() instanceof PlaylistsActivity_
                && "demo@example.com".equals(c.get().getIntent().getStringExtra("EXTRA_USERNAME"))), 10000));
    }

    @Test
    public void withoutRememberMeNothingIsKept() {
        submit(login(), "demo@example.com", "demo123", false);
        assertNotNull(host.waitFor(PlaylistsActivity_.class, 10000));
        assertTrue(host.app.getSharedPreferences(LoginActivity.SecuredSharedPrefs, Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void anEmptyFieldAsksForAllFieldsAndSendsNothing() {
        // The server and its log are static and shared by all tests, so the check compares against
        // the count before this submit.
        long before = AndroidHost.calls("POST /api/access_token");
        submit(login(), "demo@example.com", "", false);
        assertEquals(host.app.getString(R.string.please_enter_all_fields), toastAfter(500));
        assertEquals(before, AndroidHost.calls("POST /api/access_token"));
    }

    @Test
    public void wrongCredentialsSayWhyAndWipeTheSavedOnes() {
        LoginActivity activity = login();
        submit(activity, "demo@example.com", "demo123", true);
        assertNotNull(host.waitFor(PlaylistsActivity_.class, 10000));
        // Clears the earlier toasts so that the toast read next comes from the second attempt.
        ShadowToast.reset();

        submit(activity, "demo@example.com", "wrong", true);
        assertEquals(host.app.getString(R.string.wrong_credentials), toastAfter(10000));
        // After a failure the button is enabled again, so the user can retry.
        assertTrue(activity.findViewById(R.id.loginButton).isEnabled());
        assertTrue(host.app.getSharedPreferences(LoginActivity.SecuredSharedPrefs, Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void registerAndLostPasswordOpenTheirPages() {
        LoginActivity activity = login();
        activity.findViewById(R.id.registerLayout).performClick();
        WebViewActivity register = host.waitFor(WebViewActivity.class, 2000);
        assertEquals(host.app.getString(R.string.registration), ((TextView) register.findViewById(R.id.webViewTitleTextView)).getText().toString());
        assertEquals(host.app.getString(R.string.register_url), shadowOf((android.webkit.WebView) register.findViewById(R.id.webView)).getLastLoadedUrl());
        register.finish();
        // Lets runUntil destroy the finished page, so that the next waitFor finds the new one,
        // because find skips finishing activities.
        host.run(100);

        activity.findViewById(R.id.forgotPasswordLayout).performClick();
        WebViewActivity lost = host.waitFor(WebViewActivity.class, 2000);
        assertEquals(host.app.getString(R.string.lost_password), ((TextView) lost.findViewById(R.id.webViewTitleTextView)).getText().toString());
        assertEquals(host.app.getString(R.string.lost_password_url), shadowOf((android.webkit.WebView) lost.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void withoutNetworkSavedCredentialsOfferOfflineMode() {
        submit(login(), "demo@example.com", "demo123", true);
        assertNotNull(host.waitFor(PlaylistsActivity_.class, 10000));

        AndroidHost next = new AndroidHost();
        next.setNetwork(false);
        next.start(new Intent(host.app, LoginActivity_.class));
        // No runUntil comes first, so the offer must already show once the login activity has been
        // set up.
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(offer);
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the offer opens the playlists in offline mode with no access token, since no
        // login request was made.
        assertTrue(next.runUntil(() -> next.activities.stream().anyMatch(c -> c.get() instanceof PlaylistsActivity_
                && c.get().getIntent().getBooleanExtra("EXTRA_OFFLINE_MODE", false)
                && c.get().getIntent().getStringExtra("EXTRA_ACCESS_TOKEN") == null), 5000));
    }
}

/*
 * Robolectric tests of the playlists screen: category sections, cover caching, search, the
 * description panel, the automatic start of the scheduled playlist, broadcasts that arrive before
 * loading, and favourites kept in step with the server and the local DBHandler. Assertions read
 * state back from the adapters rather than from drawn views. shown() maps each section title to
 * the playlist ids its grid adapter holds, and item() binds a new row, so off-screen rows are
 * checked too. Tests may rewrite the served data, so restoreServer closes the activities and
 * reloads the server from the data file.
 */
package lt.zalvanor.cherrymusicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import lt.zalvanor.cherrymusicplayer.Activities.PlayerActivity_;
import lt.zalvanor.cherrymusicplayer.Activities.PlaylistsActivity_;
import lt.zalvanor.cherrymusicplayer.Utils.DBHandler;
import lt.zalvanor.cherrymusicplayer.Utils.Functions;
import lt.zalvanor.cherrymusicplayer.WebService.Models.Playlists;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    private static final String EMAIL = "demo@example.com";
    /**
     * The shown() string for the full catalogue. Section order counts, because shown() keeps it in
     * a LinkedHashMap.
     */
    private static final String ALL = "{My playlists=[1, 3], Cafe=[1, 2], Retail=[3, 5], Evening=[4, 6]}";

    private final AndroidHost host = new AndroidHost();

    @After
    public void restoreServer() {
        AndroidHost.closeAll();
        AndroidHost.restartServer(AndroidHost.DATA); // favourites back as the data file has them
    }

    private String login() {
        return host.token(EMAIL, "demo123");
    }

    /** Opens the playlists screen with the extras LoginActivity (or the offline switch) sends. */
    private PlaylistsActivity_ open(String token, boolean offline) {
        // The runUntil result is not checked; if no section appears, the caller's assertions
        // report it.
        PlaylistsActivity_ activity = host.openPlaylists(token, offline);
        ViewGroup sections = activity.findViewById(R.id.playlistsCategoriesLinearLayout);
        host.runUntil(() -> sections.getChildCount() > 0, 10000);
        return activity;
    }

    /** Section name -> ids of the playlists its grid shows. */
    private static Map<String, List<Integer>> shown(Activity activity) {
        // Insertion order follows the on-screen order of the sections.
        Map<String, List<Integer>> shown = new LinkedHashMap<>();
        ViewGroup sections = activity.findViewById(R.id.playlistsCategoriesLinearLayout);
        for (int i = 0; i < sections.getChildCount(); i++) {
            View section = sections.getChildAt(i);
            GridView grid = section.findViewById(R.id.categoryGridView);
            List<Integer> ids = new ArrayList<>();
            // Items are read from the adapter, so every playlist counts, not only the rows laid
            // out.
            for (int p = 0; p < grid.getAdapter().getCount(); p++) ids.add(((Playlists.Data) grid.getAdapter().getItem(p)).getId());
            shown.put(((TextView) section.findViewById(R.id.categoryNameTextView)).getText().toString(), ids);
        }
        return shown;
    }

    /** A freshly bound row of the named section's grid, as the grid would draw it. */
    private static View item(Activity activity, String section, int position) {
        ViewGroup sections = activity.findViewById(R.id.playlistsCategoriesLinearLayout);
        for (int i = 0; i < sections.getChildCount(); i++) {
            View view = sections.getChildAt(i);
            if (((TextView) view.findViewById(R.id.categoryNameTextView)).getText().toString().equals(section)) {
                GridView grid = view.findViewById(R.id.categoryGridView);
                // A null convertView makes the adapter build a new row, so its star reflects the
                // current data and not a recycled view.
                return grid.getAdapter().getView(position, null, grid);
            }
        }
        // Fails the test when no section has that title.
        throw new AssertionError("no section " + section);
    }

    private static boolean starred(Activity activity, String section, int position) {
        ImageButton star = item(activity, section, position).findViewById(R.id.favoriteImageButton);
        // A favourite shows the filled star resource; the drawable is compared by the resource it
        // was created from.
        return shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.ic_star_white_36dp;
    }

    private static void toggleStar(Activity activity, String section, int position) {
        item(activity, section, position).findViewById(R.id.favoriteImageButton).performClick();
    }

    @Test
    public void showsPlaylistsByCategoryWithCoversSearchDescriptionAndStartsTheScheduledOne() {
        PlaylistsActivity_ activity = open(login(), false);

        // The screen starts the foreground service with its start action.
        Intent service = shadowOf(host.app).getNextStartedService();
        assertEquals(NotificationForegroundService.class.getName(), service.getComponent().getClassName());
        assertEquals(NotificationForegroundService.ACTION_START_FOREGROUND_SERVICE, service.getAction());
        assertEquals(ALL, shown(activity).toString());

        PlayerActivity_ player = host.waitFor(PlayerActivity_.class, 5000);
        assertTrue(player.getIntent().getBooleanExtra("EXTRA_AUTO_PLAYLIST", false));
        assertEquals(5, player.getIntent().getIntExtra("EXTRA_PLAYLIST_ID", 0)); // the morning's, at the host's 10:30
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nowPlayingLayout).getVisibility());
        assertEquals("Morning Offline", ((TextView) activity.findViewById(R.id.nowPlayingTextView)).getText().toString());

        // Each cover is fetched once and kept as a JPEG of the server's 64x64 image.
        assertTrue(host.runUntil(() -> IntStream.rangeClosed(1, 6).allMatch(id -> Functions.getCoverImageFile(id).exists()), 5000));
        assertEquals(64, BitmapFactory.decodeFile(Functions.getCoverImageFile(2).getPath()).getWidth());

        activity.findViewById(R.id.searchButton).performClick();
        EditText search = activity.findViewById(R.id.searchPlaylistEditText);
        assertEquals(View.VISIBLE, search.getVisibility());
        search.setText("morning");
        // Sections stay listed even when nothing matches, as Evening=[] shows.
        String found = "{My playlists=[1], Cafe=[1], Retail=[5], Evening=[]}";
        host.runUntil(() -> shown(activity).toString().equals(found), 3000);
        assertEquals(found, shown(activity).toString());
        activity.findViewById(R.id.searchButton).performClick(); // closing the search shows all again
        host.runUntil(() -> shown(activity).toString().equals(ALL), 3000);
        assertEquals(ALL, shown(activity).toString());

        // Position 1 of Cafe is Lunch Jazz, whose description panel opens and closes.
        item(activity, "Cafe", 1).findViewById(R.id.infoImageButton).performClick();
        View description = activity.findViewById(R.id.playlistDescriptionLayout);
        assertEquals(View.VISIBLE, description.getVisibility());
        assertEquals("Lunch Jazz", ((TextView) activity.findViewById(R.id.descriptionLayoutTitle)).getText().toString());
        assertEquals("Light jazz for the lunch hours.", ((TextView) activity.findViewById(R.id.descriptionLayoutDescription)).getText().toString());
        activity.findViewById(R.id.descriptionLayoutClose).performClick();
        assertEquals(View.GONE, description.getVisibility());
    }

    @Test
    public void aPlayersBroadcastBeforeThePlaylistsHaveLoadedIsShownOnceTheyHave() {
        String token = login();
        List<Runnable> held = new ArrayList<>();
        // Background tasks are collected here instead of run, so the broadcast below arrives
        // before any playlists have loaded.
        BackgroundExecutor.setExecutor(held::add); // the playlists stay on their way
        PlaylistsActivity_ activity;
        try {
            activity = host.openPlaylists(token, false);
            host.app.sendBroadcast(new Intent("playlistChanged").putExtra("playlist_id", 5).putExtra("playlist_title", "Morning Offline"));
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // The default executor is restored in finally so later tests run normally; the held
            // tasks are then run on it.
            BackgroundExecutor.setExecutor(BackgroundExecutor.DEFAULT_EXECUTOR);
        }
        held.forEach(BackgroundExecutor.DEFAULT_EXECUTOR::execute);
        assertTrue(host.runUntil(() -> shown(activity).toString().equals(ALL), 10000));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nowPlayingLayout).getVisibility());
        // The title from the early broadcast is still shown once loading completes.
        assertEquals("Morning Offline", ((TextView) activity.findViewById(R.id.nowPlayingTextView)).getText().toString());
    }

    @Test
    public void favouritingAndUnfavouritingReachesServerStoredPlaylistAndMyPlaylists() {
        String token = login();
        DBHandler db = new DBHandler(host.app);
        db.addPlaylist(Backend_.getInstance_(host.app).getPlaylists(token).getData().get(1)); // 2 kept offline, 1 not
        PlaylistsActivity_ activity = open(token, false);

        toggleStar(activity, "Cafe", 1); // Lunch Jazz
        // The new favourite is added at the end of My playlists and sent to the server, and the
        // stored row is marked as a favourite.
        assertTrue(host.runUntil(() -> shown(activity).get("My playlists").size() == 3, 5000));
        assertEquals("[1, 2, 3]", AndroidHost.server.favorites(EMAIL).toString());
        assertEquals("{My playlists=[1, 3, 2], Cafe=[1, 2], Retail=[3, 5], Evening=[4, 6]}", shown(activity).toString());
        assertTrue(starred(activity, "Cafe", 1));
        assertTrue(host.toasted(R.string.added_to_favorites, 0));
        assertTrue(db.getOfflinePlaylists().get(0).getFavorite());

        toggleStar(activity, "My playlists", 0); // Morning Coffee
        assertTrue(host.runUntil(() -> shown(activity).get("My playlists").size() == 2, 5000));
        assertEquals("[2, 3]", AndroidHost.server.favorites(EMAIL).toString());
        assertEquals("{My playlists=[3, 2], Cafe=[1, 2], Retail=[3, 5], Evening=[4, 6]}", shown(activity).toString());
        // Unstarring from My playlists also clears the star in Cafe, where the same playlist sits
        // at position 0.
        assertFalse(starred(activity, "Cafe", 0));
        assertTrue(host.toasted(R.string.removed_from_favorites, 0));
        assertEquals(1, db.getOfflinePlaylists().size()); // no row is made for a playlist that was not stored
    }

    @Test
    public void aRefusedToggleIsPutBackWithAMessageAndATakenSessionLogsOut() throws IOException {
        // Playlists 1 (a favourite) and 2 were kept for offline use; the catalogue has since dropped them.
        String token = login();
        DBHandler db = new DBHandler(host.app);
        // Removing index 0 twice drops the first two catalogue entries, the two just stored.
        List<Playlists.Data> catalogue = Backend_.getInstance_(host.app).getPlaylists(token).getData();
        db.addPlaylist(catalogue.get(0));
        db.addPlaylist(catalogue.get(1));
        AndroidHost.serve(data -> {
            data.getAsJsonArray("playlists").remove(0);
            data.getAsJsonArray("playlists").remove(0);
        });
        // In offline mode only stored playlists appear: 1 under My playlists as a favourite, and 1
        // and 2 under Cafe.
        PlaylistsActivity_ activity = open(login(), true); // offline mode, session kept, network on
        String stored = "{My playlists=[1], Cafe=[1, 2]}";
        assertEquals(stored, shown(activity).toString());

        // The star flips on the tap, so it is back only once this screen has handled the answer.
        toggleStar(activity, "Cafe", 1);
        assertTrue(host.runUntil(() -> !starred(activity, "Cafe", 1), 5000));
        assertTrue(host.toasted(R.string.error_please_try_again, 0));
        ShadowToast.reset();
        toggleStar(activity, "My playlists", 0);
        // Both directions are refused: adding Lunch Jazz and removing Morning Coffee each revert
        // their star and leave the stored flags as they were.
        assertTrue(host.runUntil(() -> starred(activity, "My playlists", 0), 5000));
        assertTrue(host.toasted(R.string.error_please_try_again, 0));
        assertTrue(starred(activity, "Cafe", 0));
        assertEquals(stored, shown(activity).toString());
        assertTrue(db.getOfflinePlaylists().get(0).getFavorite());
        assertFalse(db.getOfflinePlaylists().get(1).getFavorite());

        // The new login refuses this screen's token, so the next toggle closes the screen with the
        // another-device message.
        login(); // the account logs in elsewhere, so this session's token is refused
        toggleStar(activity, "Cafe", 1);
        assertTrue(host.runUntil(activity::isFinishing, 5000));
        assertTrue(host.toasted(R.string.account_is_logged_into_another_device, 0));
    }
}

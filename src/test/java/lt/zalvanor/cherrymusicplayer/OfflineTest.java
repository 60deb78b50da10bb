/*
 * Robolectric tests of offline use: downloading a playlist from the list or from the player, the
 * storage check and cancel, switching modes by hand or when the network drops, and the offline
 * schedule with its ads. The tests drive the stub server through AndroidHost and check the results
 * in the DBHandler database and in .mp3 files under the app's files dir, which are named by track
 * id. Fixed tables give each playlist id its track ids and its title, so rows can be found on
 * screen by title and stored content checked against the server's single track file. After each
 * test the screens are closed and the server is restarted with its usual data, because some tests
 * change or stop it.
 */
package lt.zalvanor.cherrymusicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import lt.zalvanor.cherrymusicplayer.Activities.OfflineScheduleAlertDialogPopupActivity_;
import lt.zalvanor.cherrymusicplayer.Activities.PlayerActivity_;
import lt.zalvanor.cherrymusicplayer.Activities.PlaylistsActivity_;
import lt.zalvanor.cherrymusicplayer.Utils.DBHandler;
import lt.zalvanor.cherrymusicplayer.WebService.Models.PlaylistSongs;
import lt.zalvanor.cherrymusicplayer.WebService.Models.Playlists;
import lt.zalvanor.cherrymusicplayer.WebService.Models.Schedule;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 11-13: offline downloads, offline mode and the offline schedule. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    /**
     * Every track the stub server streams is this one file, so each stored song must have its
     * size.
     */
    private static final Path TRACK = Paths.get("stubs/server/media/track.wav");
    /**
     * Indexed by playlist id, with ids 0 and 4 empty; playlist 6, for example, holds tracks 109,
     * 113 and 114.
     */
    private static final int[][] TRACKS = {null, {101}, {104}, {106}, null, {101, 111, 112}, {109, 113, 114}};
    /**
     * Titles by playlist id, used to find a playlist's row by its text.
     */
    private static final String[] TITLES = {null, "P1", "P2", "P3", null, "Morning Offline", "Evening Offline"};

    private final AndroidHost host = new AndroidHost();
    /**
     * Opened on the host's app, so the test reads and seeds the same database the app uses.
     */
    private final DBHandler db = new DBHandler(host.app);
    /** The "offline" playlist the weekly schedule plays at the host's 10:30, and the other one. */
    private final int scheduled = 5, other = 6;

    @After
    public void restoreServer() {
        AndroidHost.closeAll();
        // Puts the server back on its usual data, since serve() or a stopped server in one test
        // would otherwise carry over.
        AndroidHost.restartServer(AndroidHost.DATA);
    }

    private PlaylistsActivity_ openList(boolean offline) {
        // Logs in anew and opens the playlists screen in the given mode.
        return host.openPlaylists(host.token(AndroidHost.EMAIL, "demo123"), offline);
    }

    /** The album_view row of the playlist on the screen, or null. */
    private static View row(Activity activity, int playlist) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, TITLES[playlist], View.FIND_VIEWS_WITH_TEXT);
        // Other views may show the same title; only a playlistNameTextView match counts, and its
        // parent is the row.
        for (View v : found) if (v.getId() == R.id.playlistNameTextView) return (View) v.getParent();
        return null;
    }

    private View waitRow(Activity activity, int playlist) {
        // Still returns null if the row never appeared in time.
        host.runUntil(() -> row(activity, playlist) != null, 10000);
        return row(activity, playlist);
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the download control and returns the count chooser's label once it shows. */
    private String chooser(Activity activity, View download) {
        download.performClick();
        assertTrue(host.runUntil(() -> shown(activity, R.id.chooseOfflineDownloadCount), 10000));
        return text(activity, R.id.offlineSongsCountText);
    }

    private File file(int track) {
        // Offline songs and ads are kept in the files dir as <id>.mp3, apart from the player's
        // cache copies.
        return new File(host.app.getFilesDir(), track + ".mp3");
    }

    /** The ids of the playlist's stored songs, in order. */
    private List<Integer> stored(int playlist) {
        // Sorted by id, so playlist 6 with track 113 missing reads [109, 114].
        return db.getSongsFromPlaylist(playlist).stream().map(PlaylistSongs.Data::getId).sorted().toList();
    }

    /** The playlist's row and all its songs are in the DB, each with the server's whole file. */
    private void assertStored(int playlist) throws Exception {
        assertTrue(db.getOfflinePlaylists().stream().anyMatch(p -> p.getId() == playlist));
        List<Integer> stored = stored(playlist);
        assertEquals(TRACKS[playlist].length, stored.size());
        for (int track : TRACKS[playlist]) {
            assertTrue(playlist + ": " + stored, stored.contains(track));
            // Matching sizes show the whole file arrived, not a cut-off download.
            assertEquals(Files.size(TRACK), file(track).length());
        }
    }

    /** Stores the playlist as a finished download leaves it: DB rows and files. */
    private void store(int playlist) throws Exception {
        Playlists.Data data = new Playlists.Data();
        data.setId(playlist);
        data.setTitle(TITLES[playlist]);
        data.setCategory_id(playlist);
        // Points the cover at the stub server's media path beside its API.
        data.setCover(AndroidHost.server.baseUrl().replace("/api/", "/media/cover.png"));
        db.addPlaylist(data);
        for (int track : TRACKS[playlist]) {
            db.addSong(playlist, track, "Artist", "Song " + track);
            // Files.copy fails on an existing file, so a playlist can be stored only once per
            // test.
            Files.copy(TRACK, file(track).toPath());
        }
    }

    /** Whether the activity shows a dialog with this text. */
    private static boolean dialogSays(Activity owner, int text) {
        // Only the latest dialog is looked at; an older one still showing is not seen.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return false;
        Context c = d.getContext();
        while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
        ArrayList<View> found = new ArrayList<>();
        d.getWindow().getDecorView().findViewsWithText(found, owner.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return c == owner && !found.isEmpty();
    }

    private void answer(boolean yes) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        // A short run lets the button's handler and what it starts take effect.
        host.run(300);
    }

    /** Lets fake time pass in one-second steps, for the app's long timers, until the condition holds. */
    private boolean skipUntil(BooleanSupplier condition, long millis) {
        // Each step moves the main looper's clock by one second and then gives the host one pass
        // with no waiting; a 20000 limit allows at most 20 steps.
        for (long t = 0; t < millis && !condition.getAsBoolean(); t += 1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            host.runUntil(() -> true, 0);
        }
        return condition.getAsBoolean();
    }

    private static boolean offline(Activity activity) {
        // A screen started without the extra counts as online, and so does null.
        return activity != null && activity.getIntent().getBooleanExtra("EXTRA_OFFLINE_MODE", false);
    }

    /** The newest live screen of the type once it is in the given mode. */
    private <T extends Activity> T waitFor(Class<T> type, boolean offline) {
        // Waiting on the mode skips the old screen still finishing while the new one opens.
        assertTrue(host.runUntil(() -> host.find(type) != null && offline(host.find(type)) == offline, 10000));
        return host.find(type);
    }

    private static int playlistOf(Activity player) {
        // Gives 0 when the extra is missing.
        return player.getIntent().getIntExtra("EXTRA_PLAYLIST_ID", 0);
    }

    /** Whether the player's music MediaPlayer was given one of the playlist's stored files. */
    private boolean playsStored(PlayerActivity_ player, int playlist) {
        return host.runUntil(() -> {
            // The field is read by name and is null until the player makes it.
            MediaPlayer mp = ReflectionHelpers.getField(player, "musicMediaPlayer");
            Object source = mp == null ? null : shadowOf(mp).getDataSource();
            // A data source matching the file of any of the playlist's tracks counts.
            return Arrays.stream(TRACKS[playlist]).anyMatch(t -> DataSource.toDataSource(file(t).getAbsolutePath()).equals(source));
        }, 10000);
    }

    @Test
    public void downloadsAnOfflinePlaylistFromTheListAndFromThePlayer() throws Exception {
        // Online, the player opens by itself on the scheduled playlist 5.
        PlaylistsActivity_ list = openList(false);
        PlayerActivity_ player = waitFor(PlayerActivity_.class, false);
        assertEquals(scheduled, playlistOf(player));

        // With none of playlist 6 stored, the chooser offers all 3 of its tracks.
        assertTrue(chooser(list, waitRow(list, other).findViewById(R.id.downloadImageButton)).endsWith("(3)"));
        list.findViewById(R.id.offlineSongsCountConfirmTextView).performClick();
        // Checked right after confirm: the progress names the first of three songs.
        assertTrue(shown(list, R.id.downloadingAlertLayout) && text(list, R.id.downloadingTextView).endsWith("1/3"));
        assertTrue(host.runUntil(() -> !shown(list, R.id.downloadingAlertLayout), 10000));
        assertStored(other);

        ShadowToast.reset();
        // A further click on a fully stored playlist only toasts and opens no chooser.
        row(list, other).findViewById(R.id.downloadImageButton).performClick();
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
        assertEquals(host.app.getString(R.string.this_playlist_is_already_downloaded), ShadowToast.getTextOfLatestToast());
        assertFalse(shown(list, R.id.chooseOfflineDownloadCount));

        // The auto-started player of a playlist named "offline" offers the same download.
        ImageView expand = player.findViewById(R.id.expandImageView);
        // For this playlist the player's expand control shows a download icon.
        assertEquals(R.drawable.ic_file_download_white_36dp, shadowOf(expand.getDrawable()).getCreatedFromResId());
        // The chooser is opened only once a song name is shown.
        host.runUntil(() -> text(player, R.id.songNameTextView).length() > 0, 10000);
        assertTrue(chooser(player, expand).endsWith("(3)"));
        player.findViewById(R.id.offlineSongsCountConfirmTextView).performClick();
        assertTrue(shown(player, R.id.offlineDownloadingAlertLayout));
        assertTrue(host.runUntil(() -> !shown(player, R.id.offlineDownloadingAlertLayout), 10000));
        assertStored(scheduled);
    }

    @Test
    public void lowMemoryAndCancelStoreNothingAndTheChooserOffersOnlyWhatIsMissing() {
        PlaylistsActivity_ list = openList(false);
        waitFor(PlayerActivity_.class, false);
        // The player's prefetch has to be done before the storage runs low.
        host.runUntil(() -> Arrays.stream(TRACKS[scheduled]).allMatch(t -> new File(host.app.getCacheDir(), t + ".mp3").exists()), 10000);
        View download = waitRow(list, other).findViewById(R.id.downloadImageButton);
        View confirm = list.findViewById(R.id.offlineSongsCountConfirmTextView);

        // Registers external storage with 100 blocks and none free, so the space check fails
        // before any song is fetched.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 0, 0);
        chooser(list, download);
        confirm.performClick();
        // The no-memory dialog must belong to the list screen.
        assertTrue(host.runUntil(() -> dialogSays(list, R.string.no_memory_available), 10000));
        assertFalse(shown(list, R.id.downloadingAlertLayout));
        assertTrue(db.getSongsFromPlaylist(other).isEmpty());
        answer(true);
        // Room again for the rest of the test.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);

        // Cancel drops a download still queued behind a song download of the player.
        CountDownLatch busy = new CountDownLatch(1);
        // A task on the song_download_serial queue holds it for up to ten seconds, so the next
        // download waits behind it and is cancelled before it starts.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("test_busy", 0L, "song_download_serial") {
            @Override
            public void execute() {
                try {
                    busy.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        chooser(list, download);
        confirm.performClick();
        list.findViewById(R.id.cancelOfflineDownloadTextView).performClick();
        assertFalse(shown(list, R.id.downloadingAlertLayout));
        // Frees the queue; the cancelled download must still store nothing.
        busy.countDown();
        host.run(1000);
        assertTrue(db.getSongsFromPlaylist(other).isEmpty());

        chooser(list, download);
        ((SeekBar) list.findViewById(R.id.offlineSongsCountSeekBar)).setProgress(0);
        assertTrue(text(list, R.id.offlineSongsCountText).endsWith("(1)"));
        confirm.performClick();
        assertTrue(host.runUntil(() -> !shown(list, R.id.downloadingAlertLayout), 10000));
        assertEquals(1, db.getSongsFromPlaylist(other).size());
        // With one of three stored, the chooser offers the other two.
        assertTrue(chooser(list, download).endsWith("(2)"));
    }

    @Test
    public void theModeSwitchAsksThenPlaysStoredPlaylistsOfflineAndDeletesThem() throws Exception {
        // Playlist 6 is stored first so that offline mode has something to list.
        store(other);
        PlaylistsActivity_ online = openList(false);
        waitRow(online, scheduled);
        CompoundButton mode = online.findViewById(R.id.modeSwitch);
        // The switch only asks; answering no keeps it checked and the screen open.
        mode.performClick();
        assertTrue(dialogSays(online, R.string.are_you_sure_you_want_to_enter_offline_mode));
        answer(false);
        assertTrue(mode.isChecked() && !online.isFinishing());

        mode.performClick();
        answer(true);
        // Answering yes replaces the screen with an offline one.
        PlaylistsActivity_ offline = waitFor(PlaylistsActivity_.class, true);
        assertTrue(online.isFinishing());
        View row = waitRow(offline, other);
        // Playlist 5 isn't stored, so the offline list leaves it out.
        assertNull(row(offline, scheduled));

        row.findViewById(R.id.coverImageView).performClick();
        PlayerActivity_ player = waitFor(PlayerActivity_.class, true);
        assertEquals(other, playlistOf(player));
        assertTrue(playsStored(player, other));

        // In offline mode the same button removes the stored playlist after a question, deletes
        // its files and closes the player that played it.
        row.findViewById(R.id.downloadImageButton).performClick();
        assertTrue(dialogSays(offline, R.string.are_you_sure_you_want_to_remove_this_playlist));
        answer(true);
        assertTrue(db.getOfflinePlaylists().isEmpty() && db.getSongsFromPlaylist(other).isEmpty());
        for (int track : TRACKS[other]) assertFalse(file(track).exists());
        assertNull(row(offline, other));
        assertNull(host.find(PlayerActivity_.class));
    }

    @Test
    public void losingTheNetworkSwitchesToOfflineAfterACountdownAndItsReturnSwitchesBack() throws Exception {
        store(other);
        openList(false);
        // The player's no-network alert shows first, and fake time then runs the countdown to
        // offline.
        host.setNetwork(false);
        PlayerActivity_ player = waitFor(PlayerActivity_.class, false);
        assertTrue(host.runUntil(() -> shown(player, R.id.noNetworkAlertLayout), 10000));
        assertTrue(text(player, R.id.noNetworkTextView).startsWith(host.app.getString(R.string.internet_connection_lost)));

        // Up to 20 one-second steps cover the countdown.
        skipUntil(() -> offline(host.find(PlaylistsActivity_.class)), 20000);
        waitFor(PlaylistsActivity_.class, true);
        PlayerActivity_ offlinePlayer = waitFor(PlayerActivity_.class, true);
        // Offline, the stored playlist 6 plays.
        assertEquals(other, playlistOf(offlinePlayer));
        assertTrue(playsStored(offlinePlayer, other));

        host.setNetwork(true);
        // With the network back, the list returns online and the player goes back to playlist 5.
        skipUntil(() -> !offline(host.find(PlaylistsActivity_.class)), 5000);
        waitFor(PlaylistsActivity_.class, false);
        assertEquals(scheduled, playlistOf(waitFor(PlayerActivity_.class, false)));
    }

    private OfflineScheduleAlertDialogPopupActivity_ openSchedule(PlaylistsActivity_ list) {
        // The app hides the button, but its handler is the way in.
        list.findViewById(R.id.scheduleButton).performClick();
        // The popup is a separate activity; a short run after it appears lets it fill in its text.
        host.runUntil(() -> host.find(OfflineScheduleAlertDialogPopupActivity_.class) != null, 5000);
        host.run(100);
        return host.find(OfflineScheduleAlertDialogPopupActivity_.class);
    }

    /** Waits until the schedule's two playlists and both ad tracks are stored and the alert is gone. */
    private void assertScheduleStored(Activity popup) throws Exception {
        // Ads 901 and 902, and playlists 5 and 6 at three songs each, waited for up to 15000.
        assertTrue(host.runUntil(() -> db.adExists(901) && db.adExists(902) && db.getSongsFromPlaylist(5).size() == 3
                && db.getSongsFromPlaylist(6).size() == 3 && !shown(popup, R.id.downloadingAlert), 15000));
        assertStored(5);
        assertStored(6);
        assertEquals(Files.size(TRACK), file(901).length());
        assertEquals(Files.size(TRACK), file(902).length());
        // The message must carry the date the database recorded for this download.
        assertEquals(popup.getString(R.string.offline_schedule_is_updated_on, db.getOfflineScheduleUpdateDate()), text(popup, R.id.messageTextView));
    }

    @Test
    public void theOfflineScheduleIsDownloadedWithItsSongsAndAdsThenRemoved() throws Exception {
        OfflineScheduleAlertDialogPopupActivity_ popup = openSchedule(openList(false));
        assertEquals(popup.getString(R.string.offline_schedule_is_not_downloaded), text(popup, R.id.messageTextView));

        popup.findViewById(R.id.downloadTextView).performClick();
        assertScheduleStored(popup);
        Schedule stored = new ObjectMapper().readValue(db.getOfflineScheduleJson(), Schedule.class);
        // The kept JSON is read back with Jackson; the stub schedule has 14 items and 14 ads.
        assertEquals(14, stored.getData().getScheduleItems().size());
        assertEquals(14, stored.getData().getAds().size());
        assertTrue(shown(popup, R.id.updateTextView) && shown(popup, R.id.removeTextView) && !shown(popup, R.id.downloadTextView));

        popup.findViewById(R.id.removeTextView).performClick();
        answer(true);
        assertEquals("", db.getOfflineScheduleJson());
        assertEquals(popup.getString(R.string.offline_schedule_is_not_downloaded), text(popup, R.id.messageTextView));
        // A second question offers to remove the stored playlists too; yes deletes their rows, the
        // song and ad files, and closes the player.
        assertTrue(dialogSays(popup, R.string.do_you_also_want_to_remove_all_downloaded_offline_playlists));
        answer(true);
        assertTrue(db.getOfflinePlaylists().isEmpty() && db.getSongsFromPlaylist(5).isEmpty());
        assertFalse(file(101).exists() || file(901).exists());
        assertNull(host.find(PlayerActivity_.class));

        // Downloaded again, the ad tracks are fetched and stored again with the songs.
        popup.findViewById(R.id.downloadTextView).performClick();
        assertScheduleStored(popup);
    }

    @Test
    public void updatingTheScheduleFetchesWhatIsMissingOfAPartlyStoredPlaylist() throws Exception {
        // One song of playlist 5 was kept before, as the list's count chooser may leave it.
        db.addSong(5, 111, "Sunny Fields", "Open Doors");
        // Song 111 of playlist 5 with its file and a stored empty schedule stand as an earlier
        // download, so the popup opens in its updated state.
        Files.copy(TRACK, file(111).toPath());
        db.addOfflineSchedule("{\"data\":{\"scheduleItems\":[],\"ads\":[]}}", "2020-01-01 10:00");
        OfflineScheduleAlertDialogPopupActivity_ popup = openSchedule(openList(false));
        assertEquals(popup.getString(R.string.offline_schedule_is_updated_on, "2020-01-01 10:00"), text(popup, R.id.messageTextView));

        // Update must fetch the two other songs of playlist 5 and all else, ending as a fresh
        // download would.
        popup.findViewById(R.id.updateTextView).performClick();
        assertScheduleStored(popup);
    }

    @Test
    public void downloadsSkipATrackTheServerLacksAndEndWhenTheServerIsGone() throws Exception {
        // Points tracks 113 and 902 at a file the server does not have, so their downloads fail.
        AndroidHost.serve(data -> data.getAsJsonArray("tracks").forEach(t -> {
            if (Set.of(113, 902).contains(t.getAsJsonObject().get("id").getAsInt())) t.getAsJsonObject().addProperty("file", "gone.wav");
        }));
        PlaylistsActivity_ list = openList(false);
        waitFor(PlayerActivity_.class, false);
        chooser(list, waitRow(list, other).findViewById(R.id.downloadImageButton));
        list.findViewById(R.id.offlineSongsCountConfirmTextView).performClick();
        assertTrue(host.runUntil(() -> !shown(list, R.id.downloadingAlertLayout), 10000));
        // The failed 113 is skipped and the other two are stored.
        assertEquals(List.of(109, 114), stored(other));

        // The server is gone once the schedule has come: the popup says so and stops.
        OfflineScheduleAlertDialogPopupActivity_ popup = openSchedule(list);
        popup.findViewById(R.id.downloadTextView).performClick();
        // Waits in real time, up to five seconds, for the schedule JSON to be saved, then stops
        // the server while the songs are still coming.
        for (long end = System.currentTimeMillis() + 5000; db.getOfflineScheduleJson().isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        int port = AndroidHost.server.getPort();
        AndroidHost.server.stop();
        try {
            assertTrue(host.toasted(R.string.error_please_try_again, 5000));
            assertFalse(shown(popup, R.id.downloadingAlert));
        } finally {
            // Restarted on the same port even if the checks fail, so the app's base URL still
            // reaches it.
            AndroidHost.server.start(port);
        }

        popup.findViewById(R.id.updateTextView).performClick();
        assertTrue(host.runUntil(() -> db.adExists(901) && stored(scheduled).size() == 3 && !shown(popup, R.id.downloadingAlert), 15000));
        assertEquals(List.of(109, 114), stored(other));
        // 901 arrives, while 902 stays missing.
        assertFalse(db.adExists(902));
        // The requests for the missing ad stop, the player's for its adverts too.
        String missingAd = "GET /api/tracks/902/stream";
        long asked;
        int seconds = 0;
        // Samples the stream request count once a second until it stops growing, for at most ten
        // seconds; after that it must hold steady.
        do {
            asked = AndroidHost.calls(missingAd);
            host.run(1000);
        } while (asked != AndroidHost.calls(missingAd) && ++seconds < 10);
        assertEquals(asked, AndroidHost.calls(missingAd));
    }

    @Test
    public void theStoredScheduleStartsTodaysPlaylistOfflineAndPlaysItsAdvertOnTime() throws Exception {
        // ISO day of the week, Monday 1 to Sunday 7.
        int today = LocalDate.now().getDayOfWeek().getValue();
        // Far enough ahead that the advert is still to come once the player is up.
        LocalDateTime ad = LocalDateTime.now().plusMinutes(3);
        String item = "{\"playlist\":%d,\"day\":%d,\"start\":\"00:00\",\"end\":\"23:59\"}";
        // Items for playlists 2, 1 and 3 fall on yesterday, today and tomorrow: (today+5)%7+1 and
        // today%7+1 give 7 and 2 on a Monday. The advert takes its day and HH:mm from three
        // minutes ahead and lists 902 before 901.
        String server = String.format("{\"data\":{\"list\":[" + item + "," + item + "," + item + "],"
                + "\"ads\":[{\"day\":%d,\"start\":\"%tH:%<tM\",\"tracks\":[902,901]}]}}",
                2, (today + 5) % 7 + 1, 1, today, 3, today % 7 + 1, ad.getDayOfWeek().getValue(), ad);
        // Kept the way the schedule popup keeps it: the server's answer written out by Jackson.
        db.addOfflineSchedule(new ObjectMapper().writeValueAsString(new Gson().fromJson(server, Schedule.class)), "2020-01-01 10:00");
        for (int playlist = 1; playlist <= 3; playlist++) store(playlist);
        Files.copy(TRACK, file(901).toPath());
        // A damaged advert file is skipped.
        Files.write(file(902).toPath(), new byte[] {1});
        // The shadow player throws on the damaged file's data source, so the app has to go on to
        // 901.
        ShadowMediaPlayer.addException(DataSource.toDataSource(file(902).getAbsolutePath()), new IOException("damaged"));

        openList(true);
        PlayerActivity_ player = waitFor(PlayerActivity_.class, true);
        // Today's item picks playlist 1, started as the automatic playlist.
        assertEquals(1, playlistOf(player));
        assertTrue(player.getIntent().getBooleanExtra("EXTRA_AUTO_PLAYLIST", false));
        assertTrue(playsStored(player, 1));

        // The player lays out its adverts from the stored schedule once its playlist is loaded.
        assertTrue(host.runUntil(() -> !((List<?>) ReflectionHelpers.getField(player, "advertsCountDownTimers")).isEmpty(), 10000));
        // Up to 190 one-second steps, past the advert time set three minutes ahead.
        assertTrue(skipUntil(() -> shown(player, R.id.adPlayingAlertLayout), 190000));
        assertEquals(DataSource.toDataSource(file(901).getAbsolutePath()),
                shadowOf((MediaPlayer) ReflectionHelpers.getField(player, "advertisementsMediaPlayer")).getDataSource());
    }
}

/*
 * Robolectric tests that drive the player screen end to end against the server replacement held in
 * AndroidHost.server. Each test logs in, opens the playlists screen and waits for a
 * PlayerActivity_ whose music is playing. Private helpers read the activity's private fields by
 * reflection and compare a media player's data source with the cache file named by a song id.
 * Tests change what is served with AndroidHost.serve, or stop the server and start it again on the
 * same port to see how the player behaves while it is unreachable. The server is static and
 * shared, so tearDown closes every activity and reloads the server from the data file, and each
 * test starts from the same data.
 */
package lt.zalvanor.cherrymusicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lt.zalvanor.cherrymusicplayer.Activities.PlayerActivity_;
import lt.zalvanor.cherrymusicplayer.Activities.PlaylistsActivity_;
import lt.zalvanor.cherrymusicplayer.Utils.DBHandler;
import lt.zalvanor.cherrymusicplayer.WebService.Models.PlaylistSongs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * JUnit makes a new test instance per test method, so each test gets its own host, while
     * AndroidHost.server stays shared across tests.
     */
    private final AndroidHost host = new AndroidHost();

    @After
    public void tearDown() {
        // Activities are closed before the server is reset, so no player is left running into the
        // next test; the reset also undoes any serve() change the test made.
        AndroidHost.closeAll();
        AndroidHost.restartServer(AndroidHost.DATA);
    }

    /** Logs in and opens the playlists screen as LoginActivity does; it starts the scheduled playlist. */
    private PlaylistsActivity_ openPlaylists() {
        // The false is the offline flag that PlaylistsTest.open passes on, so this is an online
        // session.
        return host.openPlaylists(host.token(AndroidHost.EMAIL, "demo123"), false);
    }

    /** The player started, once its first song plays. */
    private PlayerActivity_ player() {
        // Two waits of up to 15 s each: first for the activity, then for its music. music(p) is
        // checked for null first because the field can still be unset when the activity appears.
        PlayerActivity_ p = host.waitFor(PlayerActivity_.class, 15000);
        assertNotNull(p);
        assertTrue(host.runUntil(() -> music(p) != null && music(p).isPlaying(), 15000));
        return p;
    }

    private static stubs.ApiServer server() {
        return AndroidHost.server;
    }

    private static MediaPlayer music(PlayerActivity_ p) {
        // Fields are read by name, so renaming one in PlayerActivity breaks these helpers only at
        // run time, not at compile time.
        return ReflectionHelpers.getField(p, "musicMediaPlayer");
    }

    private static List<PlaylistSongs.Data> songs(PlayerActivity_ p) {
        return ReflectionHelpers.getField(p, "songs");
    }

    private static int current(PlayerActivity_ p) {
        // current_song is an index into songs, and this turns it into that song's id.
        return songs(p).get((int) ReflectionHelpers.getField(p, "current_song")).getId();
    }

    private static String file(PlayerActivity_ p, int songId) {
        // Songs are cached by id, so song 115 is expected at <cacheDir>/115.mp3.
        return new File(p.getCacheDir(), songId + ".mp3").getAbsolutePath();
    }

    private static boolean plays(MediaPlayer mp, String path) {
        // Both conditions must hold: a paused player, or one set to another file, gives false.
        return mp.isPlaying() && DataSource.toDataSource(path).equals(shadowOf(mp).getDataSource());
    }

    private static Set<String> cached(PlayerActivity_ p) {
        return Set.of(p.getCacheDir().list((d, n) -> n.endsWith(".mp3")));
    }

    private static Set<String> files(List<PlaylistSongs.Data> songs) {
        // Gives the expected cache names for a run of songs, to compare with cached().
        return songs.stream().map(s -> s.getId() + ".mp3").collect(Collectors.toSet());
    }

    private static boolean advertsDownloaded(PlayerActivity_ p) {
        // The adverts (ids 901 and 902, the tracks serveAnAdvertSoon schedules) go to the external
        // files dir, not the cache. A missing file has length 0, and 844 is the whole size of each
        // served file, so a partial download fails this.
        return Stream.of(901, 902).allMatch(id -> new File(p.getExternalFilesDir(null), id + ".mp3").length() == 844);
    }

    /** The user dragging a seek bar to a position. */
    private static void drag(SeekBar bar, int to) {
        // Imitates a user's drag: the listener sees the touch start, a progress change flagged as
        // coming from the user (the first boolean), then the touch end. Calling setProgress would
        // not set that flag.
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        ReflectionHelpers.callInstanceMethod(ProgressBar.class, bar, "setProgressInternal", ClassParameter.from(int.class, to),
                ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
        l.onStopTrackingTouch(bar);
    }

    private static boolean nowPlayingBarPlays(PlaylistsActivity_ list) {
        // The equaliser image has an AnimationDrawable background only while music plays; the
        // pause and play steps below check that it toggles.
        return list.findViewById(R.id.eqImageView).getBackground() instanceof AnimationDrawable;
    }

    @Test
    public void playsAPlaylistTappedOnTheListWithItsControls() throws Exception {
        // With an empty schedule no playlist starts by itself. The four extra tracks give playlist
        // 1 seven songs, enough for a five-song download window that can still move on by one.
        AndroidHost.serve(data -> { // nothing scheduled, so no auto playlist; playlist 1 gets 7 songs
            data.add("schedule", new JsonArray());
            for (int id = 115; id <= 118; id++) {
                data.getAsJsonArray("tracks").add(JsonParser.parseString("{'id':" + id + ",'artist':'Extra','title':'Song " + id
                        + "','playlists':[1],'file':'track.wav'}"));
            }
        });
        PlaylistsActivity_ list = openPlaylists();
        // The grid exists only once the playlists have loaded, so it is null-checked before its
        // children are counted.
        assertTrue(host.runUntil(() -> list.findViewById(R.id.categoryGridView) != null
                && ((ViewGroup) list.findViewById(R.id.categoryGridView)).getChildCount() > 0, 10000));
        // findViewById returns the first match, which is the first section's grid.
        View cover = ((ViewGroup) list.findViewById(R.id.categoryGridView)).getChildAt(0); // favourites: Morning Coffee first
        assertEquals("Morning Coffee", ((TextView) cover.findViewById(R.id.playlistNameTextView)).getText().toString());
        // Without network a tap only says so; once it is back, a tap opens the playlist.
        host.setNetwork(false);
        // The first tap is made while offline and must only raise the no-network toast.
        cover.findViewById(R.id.coverImageView).performClick();
        assertTrue(host.toasted(R.string.no_network_connection, 1000));
        host.setNetwork(true);
        cover.findViewById(R.id.coverImageView).performClick();
        PlayerActivity_ p = player();
        // The default is true, so a missing extra fails the assertion as well.
        assertFalse(p.getIntent().getBooleanExtra("EXTRA_AUTO_PLAYLIST", true));
        List<PlaylistSongs.Data> songs = songs(p);
        MediaPlayer music = music(p);
        assertTrue(plays(music, file(p, songs.get(0).getId())));

        // Five songs from the current one are downloaded, each whole.
        assertTrue(host.runUntil(() -> cached(p).size() >= 5, 10000));
        // This wait lets any extra download land, so the equality check below would catch a sixth
        // file.
        host.run(500);
        assertEquals(files(songs.subList(0, 5)), cached(p));
        // Every cached file must have the full 844 bytes.
        for (String f : cached(p)) assertEquals(844, new File(p.getCacheDir(), f).length());

        TextView title = p.findViewById(R.id.songNameTextView);
        assertEquals(songs.get(0).getTitle(), title.getText().toString());
        // The up-next line is the up_next string followed directly by "artist - title" of the next
        // song.
        assertEquals(host.app.getString(R.string.up_next) + songs.get(1).getArtist() + " - " + songs.get(1).getTitle(),
                ((TextView) p.findViewById(R.id.nextSongNameTextView)).getText().toString());

        // Pause and play, shown on the playlists screen's now-playing bar.
        assertTrue(nowPlayingBarPlays(list));
        p.findViewById(R.id.playPauseButton).performClick();
        host.run(100);
        assertFalse(music.isPlaying());
        assertFalse(nowPlayingBarPlays(list));
        p.findViewById(R.id.playPauseButton).performClick();
        host.run(100);
        assertTrue(music.isPlaying());
        assertTrue(nowPlayingBarPlays(list));

        // Next: the title changes at once, the song 1.5 s later; the downloaded window moves on.
        p.findViewById(R.id.nextSongButton).performClick();
        // The title switches after 100 ms while the old file still plays; the new file only starts
        // later, so both assertions hold at this point.
        host.run(100);
        assertEquals(songs.get(1).getTitle(), title.getText().toString());
        assertTrue(plays(music, file(p, songs.get(0).getId())));
        assertTrue(host.runUntil(() -> plays(music, file(p, songs.get(1).getId())), 5000));
        // The window moves to indices 1 to 5, which also means song 0's file has been deleted from
        // the cache.
        assertTrue(host.runUntil(() -> files(songs.subList(1, 6)).equals(cached(p)), 5000));

        p.findViewById(R.id.previousSongButton).performClick();
        host.run(100);
        assertEquals(songs.get(0).getTitle(), title.getText().toString());
        // Previous has the same delay before playback changes.
        assertTrue(host.runUntil(() -> plays(music, file(p, songs.get(0).getId())), 5000));

        // Seek bar: a drag seeks; a drag into the last 5% stops at 95% and does not skip.
        SeekBar progress = p.findViewById(R.id.songProgressBar);
        // The position is allowed to be 1 s off the dragged 60000 ms.
        drag(progress, 60000);
        host.run(100);
        assertEquals(60000, music.getCurrentPosition(), 1000);
        // The seek bar runs to the track's length of 180000 ms, and 95% of that is 171000. The
        // drag is clamped there, and seekTo is still pending.
        drag(progress, 180000);
        assertEquals(171000, progress.getProgress());
        assertEquals(171000, shadowOf(music).getPendingSeek());
        host.run(200);
        // After 200 ms the same file still plays, so the clamped drag did not skip to the next
        // song.
        assertTrue(plays(music, file(p, songs.get(0).getId())));

        ((SeekBar) p.findViewById(R.id.volumeSeekbar)).setProgress(3);
        // The volume bar sets STREAM_MUSIC directly.
        assertEquals(3, host.app.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));

        // Back brings the playlists screen forward; the music goes on.
        p.findViewById(R.id.backButton).performClick();
        // The back intent carries EXTRA_RESULT 53. It brings the existing playlists activity
        // forward, which is why the same object is found afterwards and the player keeps running.
        Intent back = shadowOf(host.app).peekNextStartedActivity();
        assertEquals(PlaylistsActivity_.class.getName(), back.getComponent().getClassName());
        assertEquals(53, back.getIntExtra("EXTRA_RESULT", 0));
        host.run(200);
        assertEquals(list, host.find(PlaylistsActivity_.class));
        assertFalse(p.isFinishing());
        assertTrue(music.isPlaying());

        // Another playlist from the dropdown, once confirmed, gets a new player.
        p.findViewById(R.id.playlistNameLayout).performClick();
        ListView dropdown = p.findViewById(R.id.playlistsListView);
        assertEquals("Shop Pop", dropdown.getAdapter().getItem(2));
        // Position 2 of the dropdown is Shop Pop; choosing it opens a confirmation dialog whose
        // positive button is pressed next.
        dropdown.performItemClick(dropdown.getAdapter().getView(2, null, dropdown), 2, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> host.find(PlayerActivity_.class) != null && host.find(PlayerActivity_.class) != p, 5000));
        PlayerActivity_ shopPop = player();
        assertTrue(p.isDestroyed());
        // Only one observer is left on Settings.System, so the destroyed player's volume observer
        // was removed.
        assertEquals(1, shadowOf(host.app.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).size()); // the new one's volume observer
        assertEquals(3, shopPop.getIntent().getIntExtra("EXTRA_PLAYLIST_ID", 0));
        assertEquals("Shop Pop", ((TextView) shopPop.findViewById(R.id.playlistNameTextView)).getText().toString());
        assertEquals("Shop Pop", ((TextView) list.findViewById(R.id.nowPlayingTextView)).getText().toString());
    }

    private static List<Integer> queued(DBHandler db) {
        // The queued log objects are turned into JSON by Gson and read by their serialized field
        // name song_id.
        return db.getPlayedSongsQueue().getLogs().stream()
                .map(l -> new Gson().toJsonTree(l).getAsJsonObject().get("song_id").getAsInt()).collect(Collectors.toList());
    }

    @Test
    public void playsAreLoggedAndStayQueuedUntilTheServerTakesThem() {
        openPlaylists();
        PlayerActivity_ p = player();
        DBHandler db = new DBHandler(host.app);
        // Logs are counted first, so the assertions look only at what this test's player sends.
        int before = server().receivedLogs().size();
        int first = current(p);
        // A play counts as sent only once the server has the log and the local queue is empty
        // again.
        assertTrue(host.runUntil(() -> server().receivedLogs().size() > before && queued(db).isEmpty(), 8000));
        JsonObject log = server().receivedLogs().get(before);
        assertEquals(first, log.get("song_id").getAsInt());
        assertEquals(p.getIntent().getIntExtra("EXTRA_PLAYLIST_ID", 0), log.get("playlist_id").getAsInt());
        assertEquals("Android 1.0", log.get("app_version").getAsString());
        assertEquals(1, log.get("mode_online").getAsInt());
        // The adverts are the last downloads, so once they are complete no request is still
        // running when the server stops.
        assertTrue(host.runUntil(() -> advertsDownloaded(p), 8000)); // no server work left

        int port = server().getPort();
        // The server is started again on the same port in finally, so the app's base URL keeps
        // working and later tests see a running server.
        server().stop();
        try {
            p.findViewById(R.id.nextSongButton).performClick();
            int second = current(p);
            assertTrue(host.runUntil(() -> !queued(db).isEmpty(), 8000));
            // The extra second checks that nothing else is queued: only the second song, and only
            // once.
            host.run(1000);
            assertEquals(List.of(second), queued(db));
        } finally {
            server().start(port);
        }

        // The next play sends the whole queue, and it is cleared.
        p.findViewById(R.id.nextSongButton).performClick();
        // The queued song is read before the next log is sent. That send carries the queue plus
        // the new play, so three logs in total arrive after the first.
        List<Integer> sent = List.of(queued(db).get(0), current(p));
        assertTrue(host.runUntil(() -> server().receivedLogs().size() == before + 3 && queued(db).isEmpty(), 8000));
        // skip(before + 1) passes over the first song's log and checks the two sent together.
        assertTrue(server().receivedLogs().stream().skip(before + 1).allMatch(l -> sent.contains(l.get("song_id").getAsInt())));
    }

    /** A two-track advert 2 to 3 minutes from now (played 2 s after its start), beyond the start-up's fake time. */
    private static void serveAnAdvertSoon() throws Exception {
        // HH:mm drops the seconds, so the start lies between 2 and 3 minutes ahead. getValue
        // numbers the days Monday = 1 to Sunday = 7.
        LocalDateTime at = LocalDateTime.now().plusMinutes(3);
        AndroidHost.serve(data -> data.getAsJsonArray("ads").add(JsonParser.parseString("{'day':" + at.getDayOfWeek().getValue()
                + ",'start':'" + at.format(DateTimeFormatter.ofPattern("HH:mm")) + "','tracks':[902,901]}")));
    }

    @Test
    public void advertsAreDownloadedAndPlayedAtTheirTimePausingTheMusic() throws Exception {
        serveAnAdvertSoon();
        String ad1 = new File(host.app.getExternalFilesDir(null), "902.mp3").getAbsolutePath();
        String ad2 = new File(host.app.getExternalFilesDir(null), "901.mp3").getAbsolutePath();
        Set<DataSource> ads = Set.of(DataSource.toDataSource(ad1), DataSource.toDataSource(ad2));
        // Adverts report 1000 ms and everything else 600000 ms, so each advert ends within a
        // second and the music cannot end during the wait.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(ads.contains(source) ? 1000 : 600000, 0));
        openPlaylists();
        PlayerActivity_ p = player();
        assertTrue(host.runUntil(() -> advertsDownloaded(p), 8000));

        MediaPlayer music = music(p);
        MediaPlayer advert = ReflectionHelpers.getField(p, "advertisementsMediaPlayer");
        // Advances the main looper one second at a time, up to 200 s, which covers the 3 minutes;
        // it stops as soon as the advert plays.
        for (int s = 0; s < 200 && !advert.isPlaying(); s++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(plays(advert, ad1));
        // While adverts play, the alert layout shows and the music stays paused across both
        // tracks; afterwards the music resumes and the layout hides.
        assertEquals(View.VISIBLE, p.findViewById(R.id.adPlayingAlertLayout).getVisibility());
        assertFalse(music.isPlaying());
        assertTrue(host.runUntil(() -> plays(advert, ad2), 5000));
        assertFalse(music.isPlaying());
        assertTrue(host.runUntil(() -> music.isPlaying(), 5000));
        assertEquals(View.GONE, p.findViewById(R.id.adPlayingAlertLayout).getVisibility());
        assertFalse(advert.isPlaying());
    }

    @Test
    public void aPlayerClosedBeforeItsPingReplyTakesNothingFromIt() throws Exception {
        serveAnAdvertSoon();
        openPlaylists();
        PlayerActivity_ p = host.waitFor(PlayerActivity_.class, 15000);
        assertTrue(host.runUntil(() -> songs(p) != null, 15000)); // its ping is queued behind the version check
        // The pings are counted while the player's ping is still waiting. After closeAll exactly
        // one more has been answered, so that reply arrived after the player was gone.
        long pings = AndroidHost.calls("GET /api/ping");
        AndroidHost.closeAll();
        assertEquals(pings + 1, AndroidHost.calls("GET /api/ping")); // taken after the player closed
        // Beyond the advert's time and the hour after which a ping comes again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(62));
        AndroidHost.closeAll();
        // No advert timer came from the late reply, even though the advert's time and an hour have
        // passed, and no further ping was made.
        assertTrue(((List<?>) ReflectionHelpers.getField(p, "advertsCountDownTimers")).isEmpty());
        assertEquals(pings + 1, AndroidHost.calls("GET /api/ping"));
    }

    @Test
    public void aSongIsRatedOnceTheServerHasTheRating() {
        openPlaylists();
        PlayerActivity_ p = player();
        assertTrue(host.runUntil(() -> advertsDownloaded(p), 8000)); // no server work left
        int song = current(p);
        int port = server().getPort();
        server().stop();
        try {
            p.findViewById(R.id.likeButton).performClick();
            // While the server is down, a like gives an error toast and the button stays enabled
            // so it can be tried again.
            assertTrue(host.toasted(R.string.error_please_try_again, 5000));
            assertTrue(p.findViewById(R.id.likeButton).isEnabled());
        } finally {
            server().start(port);
        }
        p.findViewById(R.id.likeButton).performClick();
        assertTrue(host.toasted(R.string.response_sent, 5000));
        // The server stores a like as 1.
        assertEquals(Integer.valueOf(1), server().ratings().get(song));

        int requests = server().log().size();
        p.findViewById(R.id.dislikeButton).performClick();
        assertTrue(host.toasted(R.string.response_already_sent, 1000));
        p.findViewById(R.id.likeButton).performClick();
        assertTrue(host.toasted(R.string.response_already_sent, 1000));
        List<String> after = server().log();
        // Once rated, both buttons only toast; no further /likes request goes out and the stored
        // rating stays 1.
        assertTrue(after.subList(requests, after.size()).stream().noneMatch(l -> l.contains("/likes")));
        assertEquals(Integer.valueOf(1), server().ratings().get(song));
    }
}

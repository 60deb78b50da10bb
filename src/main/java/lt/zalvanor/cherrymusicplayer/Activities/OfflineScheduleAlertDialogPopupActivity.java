/*
 * Lets the user download, update or remove an offline copy of the playback schedule and the audio
 * it uses. Download or update fetches the schedule in the background and stores its JSON and a
 * timestamp in the local database. It then collects the distinct playlist ids that the schedule
 * items use. Playlists are handled one at a time: getPlaylistSongs fetches a playlist's songs, and
 * downloadOfflinePlaylist starts a serial chain of downloadSong tasks, whose end bumps
 * playlistIndex and calls getPlaylistSongs again. After the last playlist the ad tracks are
 * fetched by a similar downloadAd chain. The steps share the fields schedule, playlists,
 * playlistsIds, playlistIndex and downloadingCanceled, and cancelling works through the background
 * task ids and that flag.
 */
package lt.zalvanor.cherrymusicplayer.Activities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lt.zalvanor.cherrymusicplayer.Utils.Constants;
import lt.zalvanor.cherrymusicplayer.Backend;
import lt.zalvanor.cherrymusicplayer.IBackend;
import lt.zalvanor.cherrymusicplayer.R;
import lt.zalvanor.cherrymusicplayer.Utils.DBHandler;
import lt.zalvanor.cherrymusicplayer.Utils.Functions;
import lt.zalvanor.cherrymusicplayer.WebService.Models.PlaylistSongs;
import lt.zalvanor.cherrymusicplayer.WebService.Models.Playlists;
import lt.zalvanor.cherrymusicplayer.WebService.Models.Schedule;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.api.BackgroundExecutor;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

@SuppressLint("Registered")
@EActivity(R.layout.activity_offline_schedule_popup_alert_dialog)
public class OfflineScheduleAlertDialogPopupActivity extends AppCompatActivity {
    /**
     * Created in afterViews, so every method that reads it must run after the views are bound.
     */
    private DBHandler database;

    @ViewById(R.id.buttonsLayout)
    LinearLayout buttonsLayout;
    @ViewById
    TextView messageTextView;
    @ViewById
    LinearLayout popupLayout;
    @ViewById
    TextView downloadTextView;
    @ViewById
    TextView updateTextView;
    @ViewById
    TextView removeTextView;
    @ViewById
    RelativeLayout tabsPopupBgLayout;
    @ViewById(R.id.downloadingAlert)
    LinearLayout downloadingAlert;
    @ViewById(R.id.downloadingProgressBarHorizontal)
    ProgressBar downloadingProgressBarHorizontal;
    @ViewById(R.id.downloadingTextView)
    TextView downloadingTextView;
    @ViewById(R.id.downloadingTracklistNameTextView)
    TextView downloadingTracklistNameTextView;
    /**
     * Maximum number of songs stored per playlist. downloadOfflinePlaylist takes the smaller of
     * this and the server's song count, so a value of 0 leaves every playlist with nothing to
     * fetch.
     */
    @Extra("EXTRA_OFFLINE_DOWNLOAD_LIMIT")
    int userOfflineDownloadLimit;
    @Extra("EXTRA_NOW_PLAYING_PLAYLIST_ID")
    int now_playing_playlist_id;
    /**
     * Sent with every backend call and appended as a query parameter to each stream URL.
     */
    @Extra("EXTRA_ACCESS_TOKEN")
    String access_token;
    @Bean(Backend.class)
    protected IBackend _backend;
    /**
     * Distinct playlist ids in first-seen schedule order, rebuilt by downloadSchedule.
     * playlistIndex points into this list.
     */
    private ArrayList<Integer> playlistsIds = new ArrayList<>();
    /**
     * Set by getSchedule, and read again by downloadAds once all playlists are done.
     */
    private Schedule schedule;
    /**
     * Full playlist list from the backend, fetched once per run and searched by id in
     * getPlaylistSongs.
     */
    private Playlists playlists = null;
    /**
     * Position in playlistsIds of the playlist being processed. It is advanced only when a
     * playlist's chain ends or the playlist is skipped.
     */
    private int playlistIndex = 0;
    private int adIndex = 0;
    /**
     * Set by the cancel button. It is read at the start of getPlaylistSongs and on every chunk of
     * the byte loops, which reset it to false after cleaning up.
     */
    private boolean downloadingCanceled = false;

    @AfterViews
    void afterViews() {
        // The database must exist before setupUI, which reads the stored schedule from it.
        database = new DBHandler(this);
        setupUI();
    }

    @UiThread
    public void setupUI() {
        String offlineScheduleJson = database.getOfflineScheduleJson();

        if (offlineScheduleJson != null && !offlineScheduleJson.isEmpty()) {
            downloadTextView.setVisibility(View.GONE);
            updateTextView.setVisibility(View.VISIBLE);
            removeTextView.setVisibility(View.VISIBLE);

            String offlineScheduleUdpateDate = database.getOfflineScheduleUpdateDate();

            messageTextView.setText(getString(R.string.offline_schedule_is_updated_on, offlineScheduleUdpateDate));
        } else {
            messageTextView.setText(R.string.offline_schedule_is_not_downloaded);
            downloadTextView.setVisibility(View.VISIBLE);
            updateTextView.setVisibility(View.GONE);
            removeTextView.setVisibility(View.GONE);
        }
    }

    /**
     * The popup layout is hidden at once, and the activity finishes 200 ms later with no
     * transition animation.
     */
    @Override
    public void onBackPressed() {
        popupLayout.setVisibility(View.GONE);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                overridePendingTransition(0, 0);
            }
        }, 200);
    }

    /**
     * Sets RESULT_OK before the fetch starts, so the caller gets that result even if the fetch
     * later fails.
     */
    @Click
    public void downloadTextView() {
        if (Functions.isNetworkAvailable(this)) {
            setResult(RESULT_OK);
            getSchedule();
        } else {
            Toast.makeText(this, R.string.no_network_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does the same as downloadTextView. Both start a full fetch, and songs and ads already in the
     * database are skipped by the chains.
     */
    @Click
    public void updateTextView() {
        if (Functions.isNetworkAvailable(this)) {
            setResult(RESULT_OK);
            getSchedule();
        } else {
            Toast.makeText(this, R.string.no_network_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only the positive button removes anything. It deletes the stored JSON, refreshes the buttons
     * back to the download state, and then asks whether downloaded audio should go too.
     */
    @Click
    public void removeTextView() {
        Resources resources = getResources();
        new AlertDialog.Builder(this)
                .setTitle(resources.getText(R.string.alert))
                .setMessage(resources.getText(R.string.are_you_sure_you_want_to_remove_offline_schedule))
                .setPositiveButton(resources.getText(R.string.remove), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_OK);
                        database.removeOfflineScheduleJson();

                        setupUI();

                        showRemoveOfflinePlaylistsDialog();
                    }
                })
                .setNegativeButton(resources.getText(R.string.cancel), null)
                .show();
    }

    /**
     * The positive button sends the broadcasts, clears the song and playlist rows, then deletes
     * the app files directory recursively. That directory holds every downloaded .mp3 and any
     * leftover .downloading file. The "leave" button keeps the files and rows.
     */
    private void showRemoveOfflinePlaylistsDialog() {
        Resources resources = getResources();
        new AlertDialog.Builder(this)
                .setTitle(resources.getText(R.string.alert))
                .setMessage(resources.getText(R.string.do_you_also_want_to_remove_all_downloaded_offline_playlists))
                .setPositiveButton(resources.getText(R.string.remove), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finishPlayerActivity();

                        database.removeAllSongsAndPlaylists();

                        File dir = new File(getFilesDir().getPath());
                        try {
                            // deleteDirectory throws IOException when a file cannot be removed.
                            // That failure is only printed, and the database rows are already gone
                            // by then.
                            FileUtils.deleteDirectory(dir);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(resources.getText(R.string.leave), null)
                .show();
    }

    @Click
    public void closeTextView() {
        onBackPressed();
    }

    /**
     * Runs on a background thread because the backend call does network I/O. The schedule is
     * serialized back to JSON with Jackson, and the store time is a minute-precision "yyyy-MM-dd
     * HH:mm" string in the device's default time zone, later shown by setupUI. Any exception is
     * only printed, and the check below then decides what to do.
     */
    @Background
    public void getSchedule() {
        try {
            schedule = _backend.getSchedule(access_token);

            ObjectMapper mapper = new ObjectMapper();
            String scheduleJson = mapper.writeValueAsString(schedule);
            System.out.println("schedule cm json: " + scheduleJson);

            // Built without a Locale argument, so it formats with the device's default locale.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String updateDate = sdf.format(new Date());
            database.addOfflineSchedule(scheduleJson, updateDate);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Counts as "not set up" when there is no schedule or data, or when both the ad and item
        // lists are empty. A list the server leaves out reads as empty.
        if (schedule == null || schedule.getData() == null || (schedule.getData().getAds() != null && schedule.getData().getAds().size() == 0 && schedule.getData().getScheduleItems() != null && schedule.getData().getScheduleItems().size() == 0)) {
            showToastScheduleNotSetup();
        } else {
            // Called before the download starts so the buttons switch to update and remove, since
            // the JSON is now stored.
            setupUI();
            // downloadSchedule is @UiThread, so this posts it to the main thread rather than
            // running it here.
            downloadSchedule(schedule);
        }
    }

    @UiThread
    public void showToastScheduleNotSetup() {
        Toast.makeText(this, R.string.offline_schedule_is_not_set_up, Toast.LENGTH_SHORT).show();
    }

    @UiThread
    public void showToastErrorPleaseTryAgain() {
        Toast.makeText(this, R.string.error_please_try_again, Toast.LENGTH_SHORT).show();
    }

    /**
     * Deduplicates playlist ids while keeping first-seen order. For example, items using playlists
     * 5, 3, 5 give [5, 3]. playlistIndex and the cancel flag are reset so a repeated download
     * starts from the first playlist.
     */
    @UiThread
    public void downloadSchedule(Schedule schedule) {
        // Shows the progress panel and hides the action buttons until hideDownloadAlert runs.
        showDownloadAlert();

        playlistsIds = new ArrayList<>();
        playlistIndex = 0;
        downloadingCanceled = false;
        for (Schedule.ScheduleItem scheduleItem : schedule.getData().getScheduleItems()) {
            if (!playlistsIds.contains(scheduleItem.getPlaylist())) {
                playlistsIds.add(scheduleItem.getPlaylist());
            }
        }
        for (Integer playlistId : playlistsIds) {
            System.out.println("playlistIdplaylistId " + playlistId);
        }

        // getPlaylists is @Background, so the network fetch leaves the main thread here.
        getPlaylists();
    }

    /**
     * A failed or empty fetch hides the progress panel, shows a retry toast and ends the run
     * before any song is touched.
     */
    @Background
    public void getPlaylists() {
        try {
            playlists = _backend.getPlaylists(access_token);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (playlists == null || playlists.getData() == null) {
            hideDownloadAlert();
            showToastErrorPleaseTryAgain();
            return;
        }
        getPlaylistSongs();
    }

    /**
     * The id "get_playlist_songs" lets BackgroundExecutor.cancelAll drop queued or running calls
     * of this step. One call handles the playlist at playlistIndex, or, once the list is
     * exhausted, starts the ads.
     */
    @Background(
            id= "get_playlist_songs"
    )
    public void getPlaylistSongs() {
        // Checked first, so a step queued before a cancel does nothing when it runs.
        if (downloadingCanceled) {
            return;
        }

        // Clears the old "n/total" text and shows the panel again for each playlist.
        setDownloadingTextViewEmpty();
        showDownloadAlert();

        if (playlistIndex < playlistsIds.size()) {
            Playlists.Data playlistData = null;
            // Linear search of the fetched playlists for the id at playlistIndex, stopping at the
            // first match.
            for (int i = 0; i < playlists.getData().size(); i++) {
                if (playlistsIds.get(playlistIndex) == playlists.getData().get(i).getId()) {
                    playlistData = playlists.getData().get(i);
                    break;
                }
            }

            // A scheduled id with no matching playlist is skipped by moving to the next index.
            if (playlistData == null) {
                playlistIndex++;
                getPlaylistSongs();
                return;
            }

            setDownloadingPlaylistTitle(playlistData.getTitle());
            setProgressBarProgress(0);

            PlaylistSongs playlistSongs = null;
            try {
                playlistSongs = _backend.getPlaylistSongs(playlistsIds.get(playlistIndex), access_token);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A failed song-list fetch ends the whole run: the panel is hidden and later playlists
            // are not processed.
            if (playlistSongs != null) {
                downloadOfflinePlaylist(playlistSongs, playlistData);
            } else {
                hideDownloadAlert();
                showToastErrorPleaseTryAgain();
            }
        } else {
            // downloadAds only queues the first downloadAd task, so hideDownloadAlert is queued
            // right after it, not after the ad chain ends.
            downloadAds();
            hideDownloadAlert();
        }
    }

    /**
     * Runs on getPlaylistSongs' background thread. The playlist row is stored before any song so
     * songs can be attached to it. The pending song-chain and playlist-step tasks are cancelled
     * before a new chain is queued.
     */
    private void downloadOfflinePlaylist(final PlaylistSongs playlistSongs, final Playlists.Data playlistData) {
        database.addPlaylist(playlistData);

        BackgroundExecutor.cancelAll("song_download_playlist", true);
        BackgroundExecutor.cancelAll("get_playlist_songs", true);

        // songsCount is min(limit, songs on the server). For example, a limit of 20 with 8 songs
        // gives 8.
        int songsCount = userOfflineDownloadLimit;
        if (userOfflineDownloadLimit > playlistSongs.getData().size()) {
            songsCount = playlistSongs.getData().size();
        }

        // Subtracts the songs already stored for this playlist. For example, a limit of 5 with 8
        // on the server and 5 stored gives 0, so the playlist counts as complete.
        int downloadSongsCount = songsCount - database.getSongsFromPlaylist(playlistData.getId()).size();
        // True whenever the count is zero or negative, and then the next playlist is taken
        // straight away.
        if (downloadSongsCount - 1 < 0) {
            System.out.println("Playlist downloaded YES: " + playlistData.getTitle());
            playlistIndex++;
            getPlaylistSongs();
        } else {
            System.out.println("Playlist downloaded NO: " + playlistData.getTitle());
            // Only the missing songs are asked for: min(limit, songs on the server) - stored. For
            // example, a limit of 20 with 3 songs and 1 stored asks for 2 more.
            downloadSong(playlistSongs.getData(), playlistData.getId(), 1, 0, downloadSongsCount);
        }
    }

    /**
     * Each self-call goes through the generated background wrapper, so it is queued as a new task
     * rather than run inline. The shared serial key makes song steps run one at a time, in order.
     * iterator is the 1-based count of songs fetched in this run and drives the "n/total" text.
     * songIndex walks the list, and the chain ends once iterator passes the cap or songIndex the
     * end of the list.
     */
    @Background(
            id = "song_download_playlist",
            serial = "song_download_serial"
    )
    public void downloadSong(List<PlaylistSongs.Data> songs, int playlistId, int iterator, int songIndex, int userOfflineDownloadLimit) {
        // The cap can never exceed the list, so "n/total" never shows more songs than exist.
        if (userOfflineDownloadLimit > songs.size()) {
            userOfflineDownloadLimit = songs.size();
        }

        // Either enough songs were fetched in this run or the list ran out, so the next playlist
        // step is queued.
        if (userOfflineDownloadLimit < iterator || songIndex >= songs.size()) {
            playlistIndex++;
            getPlaylistSongs();
        } else if (database.songExistsOnPlaylist(playlistId, songs.get(songIndex).getId())) {
            // An already stored song advances songIndex but not iterator, so it does not count
            // toward the cap.
            downloadSong(songs, playlistId, iterator, songIndex + 1, userOfflineDownloadLimit);
        } else {
            PlaylistSongs.Data songData = songs.get(songIndex);

            URL url = null;
            try {
                // The stream URL is BASE_URL + "tracks/{id}/stream" with the access token as a
                // query parameter.
                url = new URL(Constants.BASE_URL + "tracks/" + songData.getId() + "/stream" + "?access_token=" + access_token);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            if (url != null) {
                // The request also carries HTTP Basic auth built from the login and password
                // constants. NO_WRAP keeps the Base64 value on one line, as a header value needs.
                String user_pass = Constants.SECRET_LOGIN + ":" + Constants.SECRET_PASSWORD;
                String encoded = Base64.encodeToString(user_pass.getBytes(), Base64.NO_WRAP);

                try {
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestProperty("Authorization", "Basic " + encoded);
                    InputStream in = new BufferedInputStream(connection.getInputStream());
                    // The mark lets the stream rewind after the first line is peeked. Its limit is
                    // Content-Length + 1, for example 4000001 for a 4000000-byte body.
                    in.mark(connection.getHeaderFieldInt("Content-Length", 0) + 1);

                    BufferedReader br = new BufferedReader(new InputStreamReader(in));
                    String line = br.readLine();
                    // A first line holding both "error" and "access_token", ignoring case, is
                    // taken as a token rejection. The chain stops here, and no later song or
                    // playlist is processed.
                    if (line != null && (line.toLowerCase().contains("error") && line.toLowerCase().contains("access_token"))) {
                        in.close();
                        showToastErrorPleaseTryAgain();
                        return;
                    }
                    // Rewinds to the start so the peeked bytes are written to the file too.
                    in.reset();

                    // getHeaderFieldInt returns 0 when the header is missing, and in that case the
                    // same song is requested again with the same iterator and index.
                    if (connection.getHeaderFieldInt("Content-Length", 0) == 0){
                        in.close();
                        downloadSong(songs, playlistId, iterator, songIndex, userOfflineDownloadLimit);
                    } else {
                        // For example, iterator 2 with a cap of 5 shows the downloading label
                        // followed by "2/5".
                        updateProgressTextView(iterator, userOfflineDownloadLimit);
                        downloadingProgressBarHorizontal.setProgress(0);
                        // The bar's maximum is the byte length, so the running byte count passed
                        // to setProgressBarProgress fills it.
                        downloadingProgressBarHorizontal.setMax(connection.getHeaderFieldInt("Content-Length", 0));

                        int songId = songData.getId();

                        OutputStream outputStream = null;
                        try {
                            // Free space is compared with Content-Length before anything is
                            // written. A shortage hides the panel, shows the dialog and ends the
                            // run.
                            if (Functions.getAvailableSpaceInBytes() < connection.getHeaderFieldInt("Content-Length", 0)) {
                                in.close();
                                connection.disconnect();
                                hideDownloadAlert();
                                displayNotEnoughSpaceDialog();
                                return;
                            } else {
                                // The .mp3 name appears only through the rename after the full
                                // loop, so a partial body only ever sits under the .downloading
                                // name.
                                File file = new File(getFilesDir().getPath() + "/" + songId + ".mp3");
                                File downloadingFile = new File(getFilesDir().getPath() + "/" + songId + ".downloading");

                                // Leftovers from an earlier attempt are removed before writing
                                // starts.
                                if (downloadingFile.exists()) {
                                    if (!downloadingFile.delete()) {
                                        System.out.println("CM DEBUG: Nepavyko pasalinti failo: " + downloadingFile.getAbsolutePath());
                                    }
                                }
                                if (file.exists()) {
                                    if (!file.delete()) {
                                        System.out.println("CM DEBUG: Nepavyko pasalinti failo: " + file.getAbsolutePath());
                                    }
                                }

                                outputStream = new FileOutputStream(downloadingFile);
                                byte[] buffer = new byte[4096];
                                int bufferLength = 0;
                                int count = 0;
                                // Copies in 4096-byte chunks, and count keeps the running byte
                                // total for the progress bar.
                                while ((bufferLength = in.read(buffer)) != -1) {
                                    // A cancel is noticed at the next chunk. The partial and final
                                    // files are deleted and the flag is reset, so a later run
                                    // starts clean, and no further chain step is queued.
                                    if (downloadingCanceled) {
                                        in.close();
                                        connection.disconnect();

                                        outputStream.close();

                                        if (downloadingFile.exists()) {
                                            if (!downloadingFile.delete()) {
                                                System.out.println("CM DEBUG: Nepavyko pasalinti failo atsaukiant siuntima: " + downloadingFile.getAbsolutePath());
                                            }
                                        }
                                        if (file.exists()) {
                                            if (!file.delete()) {
                                                System.out.println("CM DEBUG: Nepavyko pasalinti failo atsaukiant siuntima: " + file.getAbsolutePath());
                                            }
                                        }

                                        downloadingCanceled = false;
                                        return;
                                    }
                                    count += bufferLength;
                                    outputStream.write(buffer, 0, bufferLength);

                                    setProgressBarProgress(count);
                                }

                                outputStream.flush();
                                outputStream.close();

                                // A failed rename is only logged, and the song row is still added
                                // below.
                                if (!downloadingFile.renameTo(file)) {
                                    System.out.println("CM DEBUG: Nepavyko pervadinti failo: " + downloadingFile.getAbsolutePath());
                                }
                            }
                        } catch (Exception ex) {
                            // Any exception while checking space or writing closes both streams
                            // and queues the same song again with unchanged iterator and index.
                            IOUtils.closeQuietly(outputStream, in);
                            downloadSong(songs, playlistId, iterator, songIndex, userOfflineDownloadLimit);
                            ex.printStackTrace();
                            return;
                        }

                        in.close();

                        // The song row is added only on the success path, after the file is
                        // written.
                        database.addSong(playlistId, songData.getId(), songData.getArtist(), songData.getTitle());

                        // Both counters advance: one more song fetched and one more list position
                        // consumed.
                        downloadSong(songs, playlistId, iterator + 1, songIndex + 1, userOfflineDownloadLimit);
                    }
                } catch (IOException e) {
                    // A track the server does not give is skipped.
                    downloadSong(songs, playlistId, iterator, songIndex + 1, userOfflineDownloadLimit);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Follows the song chain but walks ad track ids, keyed on their own serial so ad steps queue
     * one at a time apart from song steps. It ends by hiding the panel instead of moving to
     * another playlist, and each fetched id is recorded with addAd.
     */
    @Background(
            id = "download_ad",
            serial = "ad_download_serial"
    )
    public void downloadAd(List<Integer> adIds, int iterator, int adIdIndex, int userOfflineDownloadLimit) {
        // Each step clears the flag at its start, so only a cancel set during this step's byte
        // loop stops it.
        downloadingCanceled = false;

        if (userOfflineDownloadLimit > adIds.size()) {
            userOfflineDownloadLimit = adIds.size();
        }

        // The cap was reached. adIndex is bumped and the progress panel is hidden.
        if (userOfflineDownloadLimit < iterator) {
            adIndex++;
            hideDownloadAlert();
        } else if (adIdIndex >= adIds.size()) {
            hideDownloadAlert();
        } else if (database.adExists(adIds.get(adIdIndex))) {
            // A stored ad moves to the next id without counting toward the cap.
            downloadAd(adIds, iterator, adIdIndex + 1, userOfflineDownloadLimit);
        } else {
            int id = adIds.get(adIdIndex);

            System.out.println("downloadAd id: " + id);

            URL url = null;
            try {
                url = new URL(Constants.BASE_URL + "tracks/" + id + "/stream" + "?access_token=" + access_token);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            if (url != null) {
                String user_pass = Constants.SECRET_LOGIN + ":" + Constants.SECRET_PASSWORD;
                String encoded = Base64.encodeToString(user_pass.getBytes(), Base64.NO_WRAP);

                try {
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestProperty("Authorization", "Basic " + encoded);
                    InputStream in = new BufferedInputStream(connection.getInputStream());
                    // The same peek-and-rewind as in downloadSong, bounded by Content-Length + 1
                    // bytes.
                    in.mark(connection.getHeaderFieldInt("Content-Length", 0) + 1);

                    BufferedReader br = new BufferedReader(new InputStreamReader(in));
                    String line = br.readLine();
                    // The same token-error check as in downloadSong. A match stops the ad chain
                    // with a toast.
                    if (line != null && (line.toLowerCase().contains("error") && line.toLowerCase().contains("access_token"))) {
                        in.close();
                        showToastErrorPleaseTryAgain();
                        return;
                    }
                    in.reset();

                    // A zero or missing Content-Length requests the same ad again with the same
                    // counters.
                    if (connection.getHeaderFieldInt("Content-Length", 0) == 0){
                        in.close();
                        downloadAd(adIds, iterator, adIdIndex, userOfflineDownloadLimit);
                    } else {
                        updateProgressTextView(iterator, userOfflineDownloadLimit);
                        downloadingProgressBarHorizontal.setProgress(0);
                        downloadingProgressBarHorizontal.setMax(connection.getHeaderFieldInt("Content-Length", 0));

                        OutputStream outputStream = null;
                        try {
                            // The ad is not written when free space is below Content-Length, and
                            // the run ends with the dialog.
                            if (Functions.getAvailableSpaceInBytes() < connection.getHeaderFieldInt("Content-Length", 0)) {
                                in.close();
                                connection.disconnect();
                                hideDownloadAlert();
                                displayNotEnoughSpaceDialog();
                                return;
                            } else {
                                // Ads use the same {id}.mp3 and {id}.downloading naming in the app
                                // files directory as songs.
                                File file = new File(getFilesDir().getPath() + "/" + id + ".mp3");
                                File downloadingFile = new File(getFilesDir().getPath() + "/" + id + ".downloading");

                                if (downloadingFile.exists()) {
                                    if (!downloadingFile.delete()) {
                                        System.out.println("CM DEBUG: Nepavyko pasalinti failo: " + downloadingFile.getAbsolutePath());
                                    }
                                }
                                if (file.exists()) {
                                    if (!file.delete()) {
                                        System.out.println("CM DEBUG: Nepavyko pasalinti failo: " + file.getAbsolutePath());
                                    }
                                }

                                outputStream = new FileOutputStream(downloadingFile);
                                byte[] buffer = new byte[4096];
                                int bufferLength = 0;
                                int count = 0;
                                while ((bufferLength = in.read(buffer)) != -1) {
                                    // On cancel the partial files are removed and the flag is
                                    // reset, and no further ad step is queued.
                                    if (downloadingCanceled) {
                                        in.close();
                                        connection.disconnect();

                                        outputStream.close();

                                        if (downloadingFile.exists()) {
                                            if (!downloadingFile.delete()) {
                                                System.out.println("CM DEBUG: Nepavyko pasalinti failo atsaukiant siuntima: " + downloadingFile.getAbsolutePath());
                                            }
                                        }
                                        if (file.exists()) {
                                            if (!file.delete()) {
                                                System.out.println("CM DEBUG: Nepavyko pasalinti failo atsaukiant siuntima: " + file.getAbsolutePath());
                                            }
                                        }

                                        downloadingCanceled = false;
                                        return;
                                    }
                                    count += bufferLength;
                                    outputStream.write(buffer, 0, bufferLength);

                                    setProgressBarProgress(count);
                                }

                                outputStream.flush();
                                outputStream.close();

                                if (!downloadingFile.renameTo(file)) {
                                    System.out.println("CM DEBUG: Nepavyko pervadinti failo: " + downloadingFile.getAbsolutePath());
                                }
                            }
                        } catch (Exception ex) {
                            // An exception while writing closes the streams and retries the same
                            // ad.
                            IOUtils.closeQuietly(outputStream, in);
                            downloadAd(adIds, iterator, adIdIndex, userOfflineDownloadLimit);
                            ex.printStackTrace();
                            return;
                        }

                        in.close();

                        // Recorded only after the file has been written and renamed.
                        database.addAd(id);

                        downloadAd(adIds, iterator + 1, adIdIndex + 1, userOfflineDownloadLimit);
                    }
                } catch (IOException e) {
                    // An ad whose stream cannot be opened is skipped: the index advances but
                    // iterator does not.
                    downloadAd(adIds, iterator, adIdIndex + 1, userOfflineDownloadLimit);
                    e.printStackTrace();
                }
            }
        }
    }

    @UiThread
    public void hideDownloadAlert() {
        System.out.println("hideDownloadAlert");
        downloadingAlert.setVisibility(View.GONE);
        buttonsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Inverse of hideDownloadAlert: the progress panel shows and the buttons hide.
     */
    @UiThread
    public void showDownloadAlert() {
        System.out.println("showDownloadAlert");
        downloadingAlert.setVisibility(View.VISIBLE);
        buttonsLayout.setVisibility(View.GONE);
    }

    @UiThread
    public void setDownloadingPlaylistTitle(String title) {
        downloadingTracklistNameTextView.setText(title);
    }

    @UiThread
    public void updateProgressTextView(int downloaded, int total) {
        // Locale.ENGLISH keeps the digits in the "n/total" suffix ASCII on every device locale.
        downloadingTextView.setText(String.format(Locale.ENGLISH, "%s%d/%s", getResources().getText(R.string.downloading).toString(), downloaded, total));
    }

    @UiThread
    public void setProgressBarProgress(int progress) {
        downloadingProgressBarHorizontal.setProgress(progress);
    }

    @UiThread
    public void setDownloadingTextViewEmpty() {
        downloadingTextView.setText("");
    }

    /**
     * The OK button only dismisses the dialog, so the run stays stopped and the user must start it
     * again.
     */
    @UiThread
    public void displayNotEnoughSpaceDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getResources().getText(R.string.no_memory_available))
                .setMessage(getResources().getText(R.string.not_enough_memory_in_your_device))
                .setIcon(R.drawable.ic_file_download_white_24dp_red)
                .setPositiveButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                    }
                })
                .show();
    }

    /**
     * Sets the flag before cancelling, so a byte loop that keeps running and any queued playlist
     * step still see it. Tasks under the song-chain and playlist-step ids are cancelled. Ad tasks
     * are not among the ids here, so an ad byte loop stops only through the flag.
     */
    @Click
    public void cancelOfflineDownloadTextView() {
        downloadingCanceled = true;
        hideDownloadAlert();

        BackgroundExecutor.cancelAll("song_download_playlist", true);
        BackgroundExecutor.cancelAll("get_playlist_songs", true);
    }

    /**
     * Sends two broadcasts, "finish_player_activity" and "clear_playlists", with no extras. The
     * caller sends them before removing the downloaded rows and files.
     */
    private void finishPlayerActivity() {
        Intent intentActivity = new Intent("finish_player_activity");
        sendBroadcast(intentActivity);

        Intent intentPlaylists = new Intent("clear_playlists");
        sendBroadcast(intentPlaylists);
    }

    /**
     * Runs on the last getPlaylistSongs thread and reads the stored schedule. Track ids from all
     * ads are merged without duplicates in first-seen order, so ads with tracks [7, 8] and [8, 9]
     * give [7, 8, 9]. The cap passed is the list size, so every listed ad is a candidate, starting
     * with iterator 1 at index 0.
     */
    private void downloadAds() {
        ArrayList<Integer> ads = new ArrayList<>();
        for (Schedule.Ad ad : schedule.getData().getAds()) {
            for (int id : ad.getTracks()) {
                if (!ads.contains(id)) {
                    ads.add(id);
                }
            }
        }
        for (int i : ads) {
            System.out.println("download ad id: " + i);
        }
        downloadAd(ads, 1, 0, ads.size());
    }
}

/*
 * Shows the user's playlists as a favorites section plus one grid per category, loading them from
 * the backend in online mode or from the local DBHandler in offline mode, and launches
 * PlayerActivity_ for the chosen playlist. It tracks the now-playing id and play state from player
 * broadcasts and intents, and pushes them into every PlaylistsAdapter so the equalizer marks and
 * the now-playing bar stay in step. A ping, repeated hourly, yields a schedule timeline (from the
 * server, or built from the stored offline schedule), and CountDownTimers turn it into flags that
 * the next_song broadcast acts on. Favorites toggling, offline downloading of songs through a
 * serial chain of background tasks, mode switching by restarting this activity, and logout are
 * also handled here. Methods marked @Background do blocking work off the UI thread and pass their
 * results to @UiThread methods, which touch the views.
 */
package lt.zalvanor.cherrymusicplayer.Activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.squareup.picasso.Picasso;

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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lt.zalvanor.cherrymusicplayer.Utils.Constants;
import lt.zalvanor.cherrymusicplayer.Adapters.PlaylistsAdapter;
import lt.zalvanor.cherrymusicplayer.Backend;
import lt.zalvanor.cherrymusicplayer.CherryMusicApplication;
import lt.zalvanor.cherrymusicplayer.Events.CoverDownloadedEvent;
import lt.zalvanor.cherrymusicplayer.Events.DeleteOfflinePlaylistEvent;
import lt.zalvanor.cherrymusicplayer.Events.DownloadOfflinePlaylistEvent;
import lt.zalvanor.cherrymusicplayer.Events.PlaylistDescriptionEvent;
import lt.zalvanor.cherrymusicplayer.Events.StartPlayerActivityEvent;
import lt.zalvanor.cherrymusicplayer.Events.ToggleFavoritePlaylistEvent;
import lt.zalvanor.cherrymusicplayer.IBackend;
import lt.zalvanor.cherrymusicplayer.NotificationForegroundService;
import lt.zalvanor.cherrymusicplayer.R;
import lt.zalvanor.cherrymusicplayer.Utils.DBHandler;
import lt.zalvanor.cherrymusicplayer.Utils.Functions;
import lt.zalvanor.cherrymusicplayer.Utils.Helpers.ExpandableHeightGridView;
import lt.zalvanor.cherrymusicplayer.Utils.SwitchButtonCM;
import lt.zalvanor.cherrymusicplayer.WebService.Models.FavoritePlaylistModel;
import lt.zalvanor.cherrymusicplayer.WebService.Models.PingModel;
import lt.zalvanor.cherrymusicplayer.WebService.Models.PlaylistSongs;
import lt.zalvanor.cherrymusicplayer.WebService.Models.Playlists;
import lt.zalvanor.cherrymusicplayer.WebService.Models.Schedule;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SeekBarProgressChange;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.WindowFeature;
import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.apache.commons.io.IOUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressLint("Registered")
@EActivity(R.layout.activity_playlists)
@WindowFeature(Window.FEATURE_NO_TITLE)
public class PlaylistsActivity extends AppCompatActivity {
    @Bean(Backend.class)
    protected IBackend _backend;

    @ViewById(R.id.progressBarLayout)
    RelativeLayout progressBarLayout;

    @ViewById(R.id.offlineSongsCountSeekBar)
    SeekBar offlineSongsCountSeekBar;

    @ViewById(R.id.offlineSongsCountConfirmTextView)
    TextView offlineSongsCountConfirmTextView;

    @ViewById(R.id.offlineSongsCountText)
    TextView offlineSongsCountText;

    @ViewById(R.id.chooseOfflineDownloadCount)
    LinearLayout chooseOfflineDownloadCount;

    /**
     * Matched in onActivityResult to clear the playlist-switching block when the schedule popup
     * returns.
     */
    private static final int REQUEST_CODE_OFFLINE_SCHEDULE_DOWNLOAD_OPENED = 1;

    /**
     * Runs once views and extras are injected; the DBHandler is created before getPlaylists
     * because the offline path reads from it right away.
     */
    @AfterViews
    public void afterViews() {
        System.out.println("cm crash debug. afterViews");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(Color.parseColor("#666666"));
        }
        Intent startIntent = new Intent(this, NotificationForegroundService.class);
        startIntent.setAction("ACTION_START_FOREGROUND_SERVICE");
        // From Android O a service started from the app must be started with
        // startForegroundService, and older releases only have startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(startIntent);
        } else {
            startService(startIntent);
        }

        // Orientation tablets:
        if (getResources().getBoolean(R.bool.portrait)) {
            // The portrait boolean resource differs by device configuration, so phones and tablets
            // are each held to their own sensor orientation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        database = new DBHandler(this);

        // Checked means online; the state is set before the listener is attached, so this initial
        // setChecked does not open the mode dialog.
        modeSwitch.setChecked(!offline_mode);
        modeSwitch.setThumbColor(getApplicationContext().getResources().getColorStateList(R.color.switch_color));
        modeSwitch.setBackColor(getApplicationContext().getResources().getColorStateList(R.color.switch_back_color));
        modeSwitch.setTextColor(Color.parseColor(offline_mode ? "#444444" : "#d54036"));
        modeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The dialog opens only when the new switch state differs from the current mode:
                // with offline_mode true, checking gives isChecked true, which equals offline_mode
                // and triggers the toggle, while the code's own setChecked(!offline_mode) after a
                // cancel gives a value unequal to offline_mode and does nothing.
                if (isChecked == offline_mode) {
                    toggleOfflineMode();
                }
            }
        });

        loggedInLabelTextView.setText(String.format(Locale.ENGLISH, "%s%s", getResources().getText(R.string.logged_in_as), username));

        // Runs in the background; in both modes, when playlists are found, it ends in
        // loadPlaylists, which in turn starts the schedule ping.
        getPlaylists();

        IntentFilter intentFilter = new IntentFilter("playerActivityIsPlayingChanged");
        IntentFilter intentFilterPlaylist = new IntentFilter("playlistChanged");
        IntentFilter intentFilterNextSong = new IntentFilter("next_song");
        IntentFilter intentFilterClearPlaylists = new IntentFilter("clear_playlists");
        // Each receiver registered here is unregistered in onDestroy.
        registerReceiver(receiver, intentFilter);
        registerReceiver(playlist_receiver, intentFilterPlaylist);
        registerReceiver(nextSongReceiver, intentFilterNextSong);
        registerReceiver(broadcastReceiverClearPlaylists, intentFilterClearPlaylists);

        searchPlaylistEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The same query goes to the favorites adapter and to every category adapter; the
                // favorites adapter is null until a favorites section has been built.
                if (favoritePlaylistAdapter != null) {
                    favoritePlaylistAdapter.getFilter().filter(charSequence.toString());
                }
                // Clearing the search box in searchButton sets the text to empty, which comes
                // through here and resets every filter.
                for (int x = 0; x < playlistsAdapterArrayList.size(); x++) {
                    playlistsAdapterArrayList.get(x).getFilter().filter(charSequence.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // A negative extra falls back to Constants.DEFAULT_MAX_OFFLINE_SONGS; zero and above are
        // used as given.
        if (offlineDownloadLimit > -1) {
            userOfflineDownloadLimit = offlineDownloadLimit;
        } else {
            userOfflineDownloadLimit = Constants.DEFAULT_MAX_OFFLINE_SONGS;
        }

        // One receiver handles the restart request and the pair of actions that block and allow
        // switching playlists.
        IntentFilter broadcastIntentFilter = new IntentFilter("restart_playlists_activity");
        broadcastIntentFilter.addAction("block_playlist_switching");
        broadcastIntentFilter.addAction("allow_playlist_switching");
        registerReceiver(broadcastReceiver, broadcastIntentFilter);

        // Scheduler button is hidden
        ImageButton scheduleButton = findViewById(R.id.scheduleButton);
        scheduleButton.setVisibility(View.GONE);
    }

    @ViewById(R.id.modeSwitch)
    SwitchButtonCM modeSwitch;

    @ViewById(R.id.downloadingTextView)
    TextView downloadingTextView;

    @ViewById(R.id.downloadingProgressBarHorizontal)
    ProgressBar downloadingProgressBarHorizontal;

    @ViewById(R.id.downloadingCoversProgressBarHorizontal)
    ProgressBar downloadingCoversProgressBarHorizontal;

    /**
     * Counts CoverDownloadedEvent deliveries and drives the cover progress bar.
     */
    private int downloadedCoversProgress = 0;

    @ViewById(R.id.playlistsCategoriesLinearLayout)
    LinearLayout playlistsCategoriesLinearLayout;

    @ViewById(R.id.nowPlayingLayout)
    RelativeLayout nowPlayingLayout;

    @ViewById(R.id.nowPlayingTextView)
    TextView nowPlayingTextView;

    @ViewById(R.id.nowPlayingImageView)
    ImageView nowPlayingImageView;

    @ViewById(R.id.eqImageView)
    ImageView eqImageView;

    /**
     * Zero means nothing is playing; toggleNowPlaying shows the now-playing bar only for positive
     * ids.
     */
    @Extra("EXTRA_NOW_PLAYING_PLAYLIST_ID")
    int now_playing_playlist_id;

    @Extra("EXTRA_NOW_PLAYING_PLAYLIST_TITLE")
    String now_playing_playlist_title;

    @Extra("EXTRA_AUTO_PLAYLIST")
    boolean auto_playlist;

    /**
     * When positive in online mode, makeGridViewLayout starts this playlist as soon as the grids
     * are built.
     */
    @Extra("EXTRA_PLAYLIST_ID")
    int playlist_id;

    @Extra("EXTRA_PLAYLIST_TITLE")
    String playlist_title;

    /**
     * Set when the activity was opened in offline mode to get back to online play; it drives
     * setupComeBackToOnline and checkNetworkConnection.
     */
    @Extra("EXTRA_COME_BACK")
    boolean come_back_to_online;

    /**
     * Playlist to resume after a mode change; checkPingResponse starts it once when nothing is
     * playing and then resets it to zero.
     */
    @Extra("EXTRA_COME_BACK_ID")
    int come_back_id;

    @Extra("EXTRA_COME_BACK_TITLE")
    String come_back_title;

    @Extra("EXTRA_ACCESS_TOKEN")
    String access_token;

    @Extra("EXTRA_USERNAME")
    String username;

    @Extra("EXTRA_OFFLINE_DOWNLOAD_LIMIT")
    int offlineDownloadLimit;

    /**
     * Effective per-playlist song limit, resolved in afterViews and handed to adapters and to the
     * player.
     */
    private int userOfflineDownloadLimit;

    private boolean is_playing = false;
    /**
     * Makes the first isPlaying call report playing regardless of is_playing.
     */
    private boolean first_time = true;

    @Extra("EXTRA_OFFLINE_MODE")
    boolean offline_mode;

    @ViewById(R.id.searchButton)
    ImageView searchButton;

    @ViewById(R.id.choosePlaylistTextView)
    TextView choosePlaylistTextView;

    @ViewById(R.id.downloadingTracklistNameTextView)
    TextView downloadingTracklistNameTextView;

    @ViewById(R.id.downloadingAlertLayout)
    RelativeLayout downloadingAlertLayout;

    @ViewById(R.id.loggedInLabelTextView)
    TextView loggedInLabelTextView;

    /**
     * Sorted, distinct category ids; index i matches playlistsAdapterArrayList index i because
     * makeGridViewLayout builds one adapter per id in this order, and toggleFavorite relies on
     * that to find an adapter.
     */
    private ArrayList<Integer> categoriesList = new ArrayList<>();
    /**
     * Separate Data objects made from the favorite entries of playlistsData and re-tagged with
     * Constants.MY_PLAYLIST_ID and the My playlists name.
     */
    private ArrayList<Playlists.Data> favoritePlaylists = new ArrayList<>();
    private PlaylistsAdapter favoritePlaylistAdapter;
    private ArrayList<PlaylistsAdapter> playlistsAdapterArrayList = new ArrayList<>();

    private DBHandler database;

    /**
     * Read by the running download loop after each chunk; set by the cancel button and cleared
     * when a download task starts or after a cancel is handled.
     */
    private boolean downloadingCancelled = false;

    /**
     * Current playlists for the mode; schedule timers, the cover lookup and favorites all look
     * entries up here by id.
     */
    private ArrayList<Playlists.Data> playlistsData = new ArrayList<>();

    /**
     * Schedule timers from the last ping; cancelled and cleared before each new timeline and in
     * onDestroy.
     */
    private ArrayList<CountDownTimer> countDownTimers = new ArrayList<>();

    private boolean searchActive = false;

    @ViewById(R.id.searchPlaylistEditText)
    EditText searchPlaylistEditText;

    @ViewById(R.id.playlistDescriptionLayout)
    LinearLayout playlistDescriptionLayout;

    @ViewById(R.id.descriptionLayoutTitle)
    TextView descriptionLayoutTitle;

    @ViewById(R.id.descriptionLayoutDescription)
    TextView descriptionLayoutDescription;

    @ViewById(R.id.downloadPlaylistLabelTextView)
    TextView downloadPlaylistLabelTextView;

    private AlertDialog alertDialog;

    /**
     * While true, startPlayerActivity returns at once, so neither schedule nor user can switch
     * playlists.
     */
    private boolean offlineScheduleDownloadOpened = false;
    /**
     * Set by a schedule timer a few seconds before a playlist's end; the next next_song broadcast
     * then finishes the player.
     */
    private boolean playerWaitingToBeFinished = false;

    /**
     * Tells onDestroy that this instance is being replaced, so the foreground service and player
     * are left running.
     */
    private boolean switchingMode = false;

    /**
     * Playlist queued by a schedule timer to start at the next next_song broadcast; -1 means none.
     */
    private int waitingPlaylistId = -1;

    private String waitingPlaylistTitle = "";

    /**
     * Pushes the now-playing id and play state into the favorites adapter and every category
     * adapter, then refreshes the now-playing bar; whichever branch is taken, each adapter gets
     * the same id and state.
     */
    private void toggleEqualizer() {
        System.out.println("toggleEqualizer 1, id : " + now_playing_playlist_id);
        if (favoritePlaylistAdapter != null) {
            System.out.println("toggleEqualizer favoritePlaylistAdapter != null");
            if (now_playing_playlist_id == 0) {
                System.out.println("toggleEqualizer now_playing_playlist_id == 0");
                favoritePlaylistAdapter.setPlaying_playlist_id(now_playing_playlist_id);
                favoritePlaylistAdapter.setIs_playing(is_playing);
                favoritePlaylistAdapter.notifyDataSetChanged();
            } else if (playlistExistsInAdapter(favoritePlaylistAdapter, now_playing_playlist_id)) {
                System.out.println("toggleEqualizer playlistExistsInAdapter");
                favoritePlaylistAdapter.setPlaying_playlist_id(now_playing_playlist_id);
                favoritePlaylistAdapter.setIs_playing(is_playing);
                favoritePlaylistAdapter.notifyDataSetChanged();
            } else {
                System.out.println("toggleEqualizer else");
                favoritePlaylistAdapter.setPlaying_playlist_id(now_playing_playlist_id);
                favoritePlaylistAdapter.setIs_playing(is_playing);
                favoritePlaylistAdapter.notifyDataSetChanged();
            }
        } else {
            System.out.println("toggleEqualizer favoritePlaylistAdapter = null");
        }
        for (int i = 0; i < playlistsAdapterArrayList.size(); i++) {
            System.out.println("toggleEqualizer playlistsAdapterArrayList " + i);
            if (now_playing_playlist_id == 0) {
                System.out.println("toggleEqualizer now_playing_playlist_id == 0");
                playlistsAdapterArrayList.get(i).setPlaying_playlist_id(now_playing_playlist_id);
                playlistsAdapterArrayList.get(i).setIs_playing(is_playing);
                playlistsAdapterArrayList.get(i).notifyDataSetChanged();
            } else if (playlistExistsInAdapter(playlistsAdapterArrayList.get(i), now_playing_playlist_id)) {
                System.out.println("toggleEqualizer playlistExistsInAdapter 2");
                playlistsAdapterArrayList.get(i).setPlaying_playlist_id(now_playing_playlist_id);
                playlistsAdapterArrayList.get(i).setIs_playing(is_playing);
                playlistsAdapterArrayList.get(i).notifyDataSetChanged();
            } else {
                System.out.println("toggleEqualizer else 2");
                playlistsAdapterArrayList.get(i).setPlaying_playlist_id(now_playing_playlist_id);
                playlistsAdapterArrayList.get(i).setIs_playing(is_playing);
                playlistsAdapterArrayList.get(i).notifyDataSetChanged();
            }
        }

        toggleNowPlaying();
    }

    /**
     * The first call switches is_playing to true and returns true; every later call returns
     * is_playing as it stands, e.g. the player's first launch is told it is playing even if no
     * play broadcast has come in.
     */
    private boolean isPlaying() {
        if (first_time) {
            first_time = false;
            is_playing = true;
        } else {
            return is_playing;
        }
        return is_playing;
    }

    /**
     * In offline mode the timeline is built from the stored schedule; online, a failed call leaves
     * ping null, which checkPingResponse retries when the network is up.
     */
    @Background
    public void getPingResponse() {
        System.out.println("getPingResponsegetPingResponse");
        if (offline_mode) {
            createOfflinePingResponse();
            return;
        }
        PingModel ping = null;
        try {
            ping = _backend.getPing(access_token);
        } catch (Exception e) {
            e.printStackTrace();
        }
        checkPingResponse(ping);
    }

    /**
     * Builds a ping like the server's from the offline schedule JSON, turning each item's weekday
     * and HH:mm range into full dates in the current week.
     */
    @Background
    public void createOfflinePingResponse() {
        ArrayList<PingModel.Timeline> timelines = new ArrayList<>();

        ObjectMapper mapper = new ObjectMapper();
        Schedule schedule = null;
        try {
            schedule = mapper.readValue(database.getOfflineScheduleJson(), Schedule.class);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // An unreadable schedule returns before checkPingResponse, so no hourly repeat is queued
        // from this path.
        if (schedule == null) return;

        // Midnight on the first day of the current week; with Locale.UK that day is Monday.
        Calendar original = Calendar.getInstance(Locale.UK);
        original.set(Calendar.HOUR_OF_DAY, 0);
        original.clear(Calendar.MINUTE);
        original.clear(Calendar.SECOND);
        original.clear(Calendar.MILLISECOND);
        original.set(
                Calendar.DAY_OF_WEEK,
                original.getFirstDayOfWeek()
        );


        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentTime = sdf.format(new Date());
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdfWeek = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String weekStartTime = sdfWeek.format(original.getTime());

        System.out.println("cm time debug currentTime: " + currentTime);
        System.out.println("cm time debug weekStartTime: " + weekStartTime);
        for (Schedule.ScheduleItem scheduleItem : schedule.getData().getScheduleItems()) {
            int playlistId = scheduleItem.getPlaylist();
            // Each item starts again from the week's first day, because the previous item moved
            // the calendar to its own day.
            original.set(
                    Calendar.DAY_OF_WEEK,
                    original.getFirstDayOfWeek()
            );
            // Item days count from 1 on the week's first day: with Monday as DAY_OF_WEEK 2, day 3
            // gives 2 + 3 - 1 = 4, which is Wednesday.
            original.set(
                    Calendar.DAY_OF_WEEK,
                    original.get(Calendar.DAY_OF_WEEK) + scheduleItem.getDay() - 1
            );
            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdfSchedule = new SimpleDateFormat("HH:mm");
            Date schedule_start_time = null;
            Date schedule_end_time = null;
            String playlistStartTime = "";
            String playlistEndTime = "";
            try {
                // Only hours and minutes are copied onto the week calendar, whose seconds were
                // cleared, so a start of 08:30 on day 1 becomes Monday 08:30:00 of this week.
                schedule_start_time = sdfSchedule.parse(scheduleItem.getStart());
                Calendar sch_start = Calendar.getInstance(Locale.UK);
                sch_start.setTime(schedule_start_time);
                original.set(Calendar.HOUR_OF_DAY, sch_start.get(Calendar.HOUR_OF_DAY));
                original.set(Calendar.MINUTE, sch_start.get(Calendar.MINUTE));
                @SuppressLint("SimpleDateFormat") SimpleDateFormat sdfStart = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                playlistStartTime = sdfStart.format(original.getTime());
                System.out.println("cm time debug playlistStartTime: " + playlistStartTime);

                schedule_end_time = sdfSchedule.parse(scheduleItem.getEnd());
                Calendar sch_end = Calendar.getInstance(Locale.UK);
                sch_end.setTime(schedule_end_time);
                original.set(Calendar.HOUR_OF_DAY, sch_end.get(Calendar.HOUR_OF_DAY));
                original.set(Calendar.MINUTE, sch_end.get(Calendar.MINUTE));
                @SuppressLint("SimpleDateFormat") SimpleDateFormat sdfEnd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                playlistEndTime = sdfEnd.format(original.getTime());
                System.out.println("cm time debug playlistEndTime: " + playlistEndTime);

            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The timeline entry is added even when parsing failed, with whichever times were set.
            timelines.add(new PingModel.Timeline(playlistStartTime, playlistEndTime, playlistId));
        }
        // Timeline_active is set to 1 so checkPingResponse processes the list; the time is the
        // device's current time.
        checkPingResponse(new PingModel(new PingModel.Data(currentTime, 1, timelines, null), null));
    }

    /**
     * Runs an hour after being queued; the id lets other calls queued under it be cancelled.
     */
    @UiThread(delay = 3600000, id = "get_ping_playlist")
    public void getPingResponseAgain() {
        System.out.println("getPingResponseAgain");
        // A finished screen's ping would send its replaced token and cancel the live screen's ping.
        if (isDestroyed()) {
            return;
        }
        // Several checks may each have queued this call, so the first one to run drops the rest
        // and only one ping chain is left.
        UiThreadExecutor.cancelAll("get_ping_playlist");
        getPingResponse();
    }

    /**
     * Handles every ping result: retries or logs out on failure, rebuilds the schedule timers from
     * the timeline, resumes a come-back playlist, and queues the next hourly ping.
     */
    @UiThread
    public void checkPingResponse(PingModel ping) {
        if (ping == null) {
            // With no network a null ping is not retried here; the hourly call at the end still
            // follows.
            if (Functions.isNetworkAvailable(this)) {
                getPingResponse();
            }
        } else if (ping.getError() != null) {
            // An error message naming access_token means the session is no longer valid, so the
            // user is logged out with a toast.
            if (ping.getError().getMessage().toLowerCase().contains("access_token")) {
                forceLogout(true);
            } else {
                if (Functions.isNetworkAvailable(this)) {
                    getPingResponse();
                } else {
                    errorOccurred();
                }
            }
        } else if (ping.getData() != null) {
            // A fresh timeline replaces the old one entirely, so every timer from the last ping is
            // stopped first.
            for (CountDownTimer countDownTimer : countDownTimers) {
                countDownTimer.cancel();
            }
            countDownTimers.clear();
            PingModel.Data ping_data = ping.getData();
            // Timer lengths are measured from the server's clock, not the device clock.
            final long server_time = Functions.getTimeInMilliSeconds(ping_data.getTime());
            if (ping_data.getTimeline_active() != null && ping_data.getTimeline_active() == 1) {
                String time = ping_data.getTime();

                if (ping_data.getTimeline() != null && ping_data.getTimeline().size() > 0) {
                    List<PingModel.Timeline> timeline = ping_data.getTimeline();
                    for (int i = 0; i < timeline.size(); i++) {
                        String start = timeline.get(i).getStart();
                        String end = timeline.get(i).getEnd();
                        final int playlist_id = timeline.get(i).getPlaylist();
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                        Date server = new Date();
                        Date before = new Date();
                        Date after = new Date();
                        try {
                            server = format.parse(time);
                            before = format.parse(start);
                            after = format.parse(end);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // Windows that already ended get nothing; windows that have not started
                        // get a start timer; the current window is handled in the else branch.
                        if (server.before(before) || server.after(after)) {
                            if (server.before(before)) {
                                // Queues the playlist once its scheduled start is reached
                                CountDownTimer countDownTimer = new CountDownTimer(Functions.getTimeInMilliSeconds(start) - server_time, 1000) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                        long timer = millisUntilFinished / 1000;
                                        // Only the last ten minutes before the start are logged.
                                        if (timer <= 600) {
                                            System.out.println("CM DEBUG: " + "Player activity ( " + playlist_id + " ) pasileis uz " + timer + " sekundziu");
                                        }
                                    }

                                    @Override
                                    public void onFinish() {
                                        // A playlist not present in playlistsData is never queued.
                                        for (Playlists.Data data : playlistsData) {
                                            if (playlist_id == data.getId()) {
                                                System.out.println("AAAAAAAAA before");
                                                // The playlist is only queued; nextSongReceiver
                                                // starts it at the next song change so the current
                                                // track is not cut.
                                                waitingPlaylistId = playlist_id;
                                                waitingPlaylistTitle = data.getTitle();
                                                System.out.println("cm test debug next schedule playlist waitingPlaylistId = " + waitingPlaylistId);

                                                playerWaitingToBeFinished = false;
                                                // The length reduces to end - start - 3000 ms: for
                                                // 10:05 to 11:00 that is 3297000 ms, so the finish
                                                // flag is set 3 seconds before the window ends.
                                                CountDownTimer countDownTimer2 = new CountDownTimer(Functions.getTimeInMilliSeconds(end) - (server_time + (Functions.getTimeInMilliSeconds(start) - server_time) + 3000), 1000) {
                                                    @Override
                                                    public void onTick(long millisUntilFinished) {
                                                        long timer = millisUntilFinished / 1000;
                                                        System.out.println("CM DEBUG: " + "Player activity ( " + playlist_id + " ) issijungs uz " + timer + " sekundziu");
                                                    }

                                                    @Override
                                                    public void onFinish() {
                                                        System.out.println("cm test debug next schedule playlist playerWaitingToBeFinished = true 2");
                                                        playerWaitingToBeFinished = true;
                                                    }
                                                };
                                                countDownTimer2.start();
                                                countDownTimers.add(countDownTimer2);
                                                break;
                                            }
                                        }
                                    }
                                };
                                countDownTimer.start();
                                countDownTimers.add(countDownTimer);
                            }
                        } else {
                            // The server time is inside this window, so the playlist starts now
                            // unless it is already the one playing.
                            for (final Playlists.Data data : playlistsData) {
                                if (playlist_id == data.getId()) {
                                    if (playlist_id != now_playing_playlist_id) {
                                        System.out.println("AAAAAAAAA before after");
                                        startPlayerActivity(playlist_id, data.getTitle(), true);
                                    }
                                    // Example: server 10:30:00 and end 11:00:00 give 1800000 -
                                    // 3000 = 1797000 ms before the finish flag is set.
                                    CountDownTimer countDownTimer = new CountDownTimer(Functions.getTimeInMilliSeconds(end) - (server_time + 3000), 1000) {
                                        @Override
                                        public void onTick(long millisUntilFinished) {
                                            long timer = millisUntilFinished / 1000;
                                            System.out.println("CM DEBUG: " + "Player activity ( " + playlist_id + " ) issijungs uz " + timer + " sekundziu");
                                        }

                                        @Override
                                        public void onFinish() {
                                            System.out.println("cm test debug next schedule playlist playerWaitingToBeFinished = true 1");
                                            playerWaitingToBeFinished = true;
                                        }
                                    };
                                    countDownTimer.start();
                                    countDownTimers.add(countDownTimer);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        // A resume playlist passed in by a mode change starts once, only when nothing else is
        // playing, and the id is reset so later pings don't start it again.
        if (now_playing_playlist_id == 0 && come_back_id > 0) {
            System.out.println("AAAAAAAAA after ping check");
            startPlayerActivity(come_back_id, come_back_title, false);
            come_back_id = 0;
        }

        // Reached for every outcome, including logout and retry paths.
        getPingResponseAgain();
    }

    /**
     * Reopens the playing player; come_back_to_online is cleared first so the intent carries
     * false.
     */
    @Click
    public void nowPlayingLayout() {
        come_back_to_online = false;
        System.out.println("AAAAAAAAA nowplayinglayout");
        startPlayerActivity(now_playing_playlist_id, now_playing_playlist_title, false);
    }

    /**
     * For a positive now-playing id, shows the bar with title, cover and equalizer state;
     * otherwise hides it.
     */
    private void toggleNowPlaying() {
        if (now_playing_playlist_id > 0) {
            nowPlayingLayout.setVisibility(View.VISIBLE);
            nowPlayingTextView.setText(now_playing_playlist_title);
            String playlist_cover = null;
            for (int i = 0; i < playlistsData.size(); i++) {
                if (now_playing_playlist_id == playlistsData.get(i).getId()) {
                    playlist_cover = playlistsData.get(i).getCover();
                    break;
                }
            }
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.init(ImageLoaderConfiguration.createDefault(this));
            final File cover_file = Functions.getCoverImageFile(now_playing_playlist_id);
            // A cover stored on disk is used first; otherwise the playlist URL is loaded through
            // the image loader and the result saved to the same file for next time.
            if (cover_file.exists()) {
                Picasso.with(this).load(cover_file).centerCrop().resize(150, 150).into(nowPlayingImageView);
            } else if (playlist_cover != null) {
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .resetViewBeforeLoading(false)
                        .cacheInMemory(false)
                        .cacheOnDisk(true)
                        .build();

                imageLoader.displayImage(playlist_cover, nowPlayingImageView, options, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        nowPlayingImageView.setImageResource(R.drawable.track_image_0);
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, final Bitmap bitmap) {
                        saveBitmap(bitmap, cover_file);
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }
                });
            } else {
                nowPlayingImageView.setImageResource(R.drawable.track_image_0);
            }

            // Tints the cover with a translucent color over the image.
            nowPlayingImageView.setColorFilter(Color.parseColor("#4DFE6271"));

            if (is_playing) {
                eqImageView.setBackgroundResource(R.drawable.anim);
                // Starting the animation is posted so it runs once the new background is attached;
                // a background that is not an AnimationDrawable is caught and printed.
                eqImageView.post(new Runnable() {
                    public void run() {
                        try {
                            ((AnimationDrawable) eqImageView.getBackground()).start();
                        } catch (ClassCastException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                eqImageView.setBackgroundResource(R.drawable.equalizer_pause);
            }
        } else {
            nowPlayingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 80 off the UI thread, replacing any existing file at
     * that path.
     */
    @Background
    public void saveBitmap(Bitmap image, File file) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            image.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills playlistsData for the current mode and then hands off to UI methods.
     */
    @Background
    public void getPlaylists() {
        if (offline_mode) {
            playlistsData = database.getOfflinePlaylists();
            // An empty offline list clears any previous grids; in offline mode
            // setupComeBackToOnline runs whether the list is empty or not.
            if (playlistsData.size() == 0) {
                setTextNoPlaylists();
                removePlaylistsViews();
            } else {
                setTextChoosePlaylist();
                loadPlaylists();
            }
            setupComeBackToOnline();
        } else {
            Playlists playlists = null;
            try {
                playlists = _backend.getPlaylists(access_token);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A failed call, an error or an empty list shows the no-playlists text without calling
            // loadPlaylists, so no schedule ping starts on this path.
            if (playlists == null || playlists.getError() != null || playlists.getData().size() == 0) {
                setTextNoPlaylists();
                playlistsData = new ArrayList<>();
            } else {
                playlistsData = playlists.getData();
                loadPlaylists();
            }
        }
    }

    @UiThread
    public void removePlaylistsViews() {
        playlistsCategoriesLinearLayout.removeAllViews();
    }

    @UiThread
    public void setTextNoPlaylists() {
        choosePlaylistTextView.setText(getResources().getText(R.string.no_playlists));
    }

    @UiThread
    public void setTextChoosePlaylist() {
        choosePlaylistTextView.setText(getResources().getText(R.string.choose_playlist));
    }

    /**
     * The grids are built before the ping so that playlistsData and the adapters exist when the
     * timeline is matched against them.
     */
    @UiThread
    public void loadPlaylists() {
        toggleNowPlaying();
        setupGridView();
        downloadingCoversProgressBarHorizontal.setMax(playlistsData.size());
        getPingResponse();
    }

    /**
     * When the activity was opened offline to get back to online play, starts a random offline
     * playlist; with none stored, it waits for the network instead.
     */
    @UiThread
    public void setupComeBackToOnline() {
        if (come_back_to_online && offline_mode) {
            if (playlistsData.size() > 0) {
                // The index comes from Functions.random with the bounds 0 and size - 1.
                Playlists.Data playlistData = playlistsData.get(Functions.random(0, playlistsData.size() - 1));
                System.out.println("AAAAAAAAA setupComeBackToOnline");
                startPlayerActivity(playlistData.getId(), playlistData.getTitle(), false);
                come_back_to_online = false;
            } else {
                checkNetworkConnection();
            }
        }
    }

    /**
     * Polls after Constants.CHECK_NETWORK_CONNECTION_DELAY; once the network is up and both flags
     * hold, it switches to online mode, and while come_back_to_online stays set it queues itself
     * again.
     */
    @UiThread(delay = Constants.CHECK_NETWORK_CONNECTION_DELAY, id = "check_network_playlist")
    public void checkNetworkConnection() {
        if (!Functions.isNetworkAvailable(this) || !come_back_to_online || !offline_mode) {
            if (come_back_to_online) {
                checkNetworkConnection();
            }
            return;
        }
        changeMode(false);
    }

    /**
     * Rebuilds the category list and the favorites list from playlistsData, then rebuilds all grid
     * views.
     */
    private void setupGridView() {
        categoriesList.clear();
        favoritePlaylists.clear();

        if (playlistsData.size() == 0) {
            progressBarLayout.setVisibility(View.GONE);
            downloadingCoversProgressBarHorizontal.setVisibility(View.GONE);
            choosePlaylistTextView.setText(getResources().getText(R.string.no_playlists));
        } else {
            progressBarLayout.setVisibility(View.VISIBLE);
            downloadingCoversProgressBarHorizontal.setVisibility(View.VISIBLE);
        }

        for (int i = 0; i < playlistsData.size(); i++) {
            if (!categoriesList.contains(playlistsData.get(i).getCategory_id())) {
                categoriesList.add(playlistsData.get(i).getCategory_id());
            }
            if (playlistsData.get(i).getFavorite()) {
                // Favorites get their own Data objects, so re-tagging the category leaves the
                // entry in playlistsData in its real category.
                Playlists.Data data = new Playlists.Data(playlistsData.get(i));
                data.setCategory_id(Constants.MY_PLAYLIST_ID);
                data.setCategory_name(getResources().getString(R.string.my_playlists));
                favoritePlaylists.add(data);
            }
        }
        // Ascending id order fixes both the order of sections on screen and the adapter index used
        // for each category.
        Collections.sort(categoriesList);

        makeGridViewLayout();
    }

    /**
     * Rebuilds only the favorites section at the top; with first true, the view at index 0 is
     * removed as the old favorites section, and if the list is now empty nothing is added back.
     */
    public void remakeGridViewLayout(boolean first) {
        if (first) {
            playlistsCategoriesLinearLayout.removeView(playlistsCategoriesLinearLayout.getChildAt(0));
        }
        if (favoritePlaylists.size() > 0) {
            favoritePlaylistAdapter = new PlaylistsAdapter(this, this, R.layout.album_view, favoritePlaylists, offline_mode, now_playing_playlist_id, is_playing, userOfflineDownloadLimit);
            View view = getLayoutInflater().inflate(R.layout.playlists_category_view, null);
            TextView categoryName = view.findViewById(R.id.categoryNameTextView);
            categoryName.setText(favoritePlaylists.get(0).getCategory_name());
            ExpandableHeightGridView categoryGridView = view.findViewById(R.id.categoryGridView);
            categoryGridView.setAdapter(favoritePlaylistAdapter);
            categoryGridView.setExpanded(true);
            playlistsCategoriesLinearLayout.addView(view, 0);
        }
    }

    @UiThread
    public void makeGridViewLayout() {
        // Every view and adapter is rebuilt, and the favorites section, when present, is added
        // first so it sits at index 0, which remakeGridViewLayout expects.
        playlistsCategoriesLinearLayout.removeAllViews();

        playlistsAdapterArrayList.clear();

        if (favoritePlaylists.size() > 0) {
            favoritePlaylistAdapter = new PlaylistsAdapter(this, this, R.layout.album_view, favoritePlaylists, offline_mode, now_playing_playlist_id, is_playing, userOfflineDownloadLimit);
            View view = getLayoutInflater().inflate(R.layout.playlists_category_view, null);
            TextView categoryName = view.findViewById(R.id.categoryNameTextView);
            categoryName.setText(favoritePlaylists.get(0).getCategory_name());
            ExpandableHeightGridView categoryGridView = view.findViewById(R.id.categoryGridView);
            categoryGridView.setAdapter(favoritePlaylistAdapter);
            categoryGridView.setExpanded(true);
            playlistsCategoriesLinearLayout.addView(view);
        }

        for (int i = 0; i < categoriesList.size(); i++) {
            ArrayList<Playlists.Data> adapterList = new ArrayList<>();
            for (int j = 0; j < playlistsData.size(); j++) {
                if (playlistsData.get(j).getCategory_id() == categoriesList.get(i)) {
                    adapterList.add(playlistsData.get(j));
                }
            }
            PlaylistsAdapter adapter = new PlaylistsAdapter(this, this, R.layout.album_view, adapterList, offline_mode, now_playing_playlist_id, is_playing, userOfflineDownloadLimit);
            playlistsAdapterArrayList.add(adapter);
            View view = getLayoutInflater().inflate(R.layout.playlists_category_view, null);
            TextView categoryName = view.findViewById(R.id.categoryNameTextView);
            // A category list is never empty, because every id in categoriesList was taken from an
            // entry of playlistsData.
            categoryName.setText(adapterList.get(0).getCategory_name());
            ExpandableHeightGridView categoryGridView = view.findViewById(R.id.categoryGridView);
            categoryGridView.setAdapter(adapter);
            categoryGridView.setExpanded(true);
            playlistsCategoriesLinearLayout.addView(view);
        }

        // Runs after each full rebuild in online mode, so a playlist id passed in the extras
        // starts as soon as its grids exist.
        if (playlist_id > 0 && !offline_mode) {
            System.out.println("AAAAAAAAA makeGridViewLayout");
            startPlayerActivity(playlist_id, playlist_title, true);
        }
    }

    @SeekBarProgressChange(R.id.offlineSongsCountSeekBar)
    void onProgressChangeOnSeekBar(SeekBar seekBar, int progress , boolean fromUser) {
        // The seek bar is zero-based, so progress 4 is shown as 5 songs.
        offlineSongsCountText.setText(String.format(Locale.ENGLISH, "%s (%d)", getResources().getString(R.string.select_number_of_songs_to_be_downloaded), progress + 1));
    }

    @Click
    public void offlineSongsCountChooseCancelTextView() {
        chooseOfflineDownloadCount.setVisibility(View.GONE);
    }

    /**
     * The flag stops a running download at its next chunk, and cancelAll with interruption drops
     * queued tasks of the download chain.
     */
    @Click
    public void cancelOfflineDownloadTextView() {
        downloadingCancelled = true;
        downloadingAlertLayout.setVisibility(View.GONE);
        BackgroundExecutor.cancelAll("song_download_playlist", true);
    }

    /**
     * Sticky events: on register in onStart, the most recent event of this type is delivered,
     * including one posted while the activity was stopped.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void toggleFavoriteEvent(ToggleFavoritePlaylistEvent event) {
        toggleFavoritePlaylist(event.getFavorite(), event.getPlaylist_id());
    }

    @Click
    public void descriptionLayoutClose() {
        playlistDescriptionLayout.setVisibility(View.GONE);
    }

    /**
     * The panel opens only when the event carries both a title and a description.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onPlaylistDescriptionEvent(PlaylistDescriptionEvent event) {
        if (event != null && event.getTitle() != null && event.getDescription() != null) {
            descriptionLayoutTitle.setText(event.getTitle());
            descriptionLayoutDescription.setText(event.getDescription());
            playlistDescriptionLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A start requested by the user clears come_back_to_online, so the player is not told it is
     * resuming.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void startPlayerActivityEvent(StartPlayerActivityEvent event) {
        come_back_to_online = false;
        System.out.println("AAAAAAAAA start event");
        startPlayerActivity(event.getPlaylist_id(), event.getPlaylist_title(), false);
    }

    /**
     * Tells the player to close and clears the now-playing state, which hides the bar and
     * equalizer marks.
     */
    private void finishPlayerActivity() {
        System.out.println("player activity switch - finishPlayerActivity");
        sendBroadcast(new Intent("finish_player_activity"));
        now_playing_playlist_id = 0;
        now_playing_playlist_title = "";
        toggleEqualizer();
    }

    /**
     * Closes the player and this activity together.
     */
    private void finishPlayerActivityLogout() {
        System.out.println("player activity switch - finishPlayerActivityLogout");
        sendBroadcast(new Intent("finish_player_activity"));
        finish();
    }

    /**
     * Opens the player for a playlist, unless the schedule popup is open, and records it as now
     * playing.
     */
    private void startPlayerActivity(int playlist_id, String playlist_title, boolean autoPlaylist) {
        System.out.println("player activity switch - startPlayerActivity");
        if (offlineScheduleDownloadOpened) return;
        // A different playlist closes the current player first; reopening the same one only brings
        // its player to the front.
        if (playlist_id != now_playing_playlist_id) {
            System.out.println("player activity switch - startPlayerActivity finish_player_activity");
            sendBroadcast(new Intent("finish_player_activity"));
        }
        System.out.println("AAAAAAAAAAAAAA activity started");

        Intent newIntent = new Intent(this, PlayerActivity_.class);
        newIntent.putExtra("EXTRA_ACCESS_TOKEN", access_token);
        newIntent.putExtra("EXTRA_USERNAME", username);
        newIntent.putExtra("EXTRA_AUTO_PLAYLIST", autoPlaylist);
        newIntent.putExtra("EXTRA_PLAYLIST_ID", playlist_id);
        newIntent.putExtra("EXTRA_PLAYLIST_TITLE", playlist_title);
        newIntent.putExtra("EXTRA_OFFLINE_MODE", offline_mode);
        newIntent.putExtra("EXTRA_PLAYLIST_DATA", playlistsData);
        // The first launch always reports playing, via isPlaying.
        newIntent.putExtra("EXTRA_IS_PLAYING", isPlaying());
        newIntent.putExtra("EXTRA_COME_BACK", come_back_to_online);
        newIntent.putExtra("EXTRA_OFFLINE_DOWNLOAD_LIMIT", userOfflineDownloadLimit);
        // Resume data is forwarded only when coming back to online play from offline mode.
        if (come_back_to_online && offline_mode && come_back_id > 0) {
            newIntent.putExtra("EXTRA_COME_BACK_ID", come_back_id);
            newIntent.putExtra("EXTRA_COME_BACK_TITLE", come_back_title);
        }
        if (playlist_id != now_playing_playlist_id) {
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        } else {
            newIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        startActivity(newIntent);

        // Only adapters holding the new playlist are refreshed here; the toggleEqualizer call
        // after this updates all of them.
        if (playlist_id != now_playing_playlist_id) {
            now_playing_playlist_id = playlist_id;
            now_playing_playlist_title = playlist_title;
            if (favoritePlaylistAdapter != null && playlistExistsInAdapter(favoritePlaylistAdapter, now_playing_playlist_id)) {
                favoritePlaylistAdapter.setIs_playing(is_playing);
                favoritePlaylistAdapter.setPlaying_playlist_id(now_playing_playlist_id);
                favoritePlaylistAdapter.notifyDataSetChanged();
            }
            for (int i = 0; i < playlistsAdapterArrayList.size(); i++) {
                if (playlistExistsInAdapter(playlistsAdapterArrayList.get(i), now_playing_playlist_id)) {
                    playlistsAdapterArrayList.get(i).setIs_playing(is_playing);
                    playlistsAdapterArrayList.get(i).setPlaying_playlist_id(now_playing_playlist_id);
                    playlistsAdapterArrayList.get(i).notifyDataSetChanged();
                }
            }
        }
        toggleEqualizer();

        // Re-allows opening a playlist after a 500 ms delay.
        enableOpenPlayerActivity();
    }

    /**
     * Linear scan by id over the adapter's data.
     */
    private boolean playlistExistsInAdapter(PlaylistsAdapter playlistsAdapter, int playlist_id) {
        for (Playlists.Data data : playlistsAdapter.getData()) {
            if (data.getId() == playlist_id) {
                return true;
            }
        }
        return false;
    }

    @UiThread(delay = 500)
    public void enableOpenPlayerActivity() {
        CherryMusicApplication.canOpenPlaylist = true;
    }

    /**
     * Calls the add or remove endpoint; any exception leaves response null, which the UI method
     * treats as failure.
     */
    @Background
    public void toggleFavoritePlaylist(boolean favorite, int playlist_id) {
        FavoritePlaylistModel response = null;
        if (favorite) {
            try {
                response = _backend.addToFavorites(playlist_id, access_token);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                response = _backend.deleteFromFavorites(playlist_id, access_token);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        toggleFavoritePlaylistUI(response, favorite, playlist_id);
    }

    /**
     * Failure means a null response, an error, or data false; the toggle is then reverted in the
     * lists, with a toast, or the user is logged out.
     */
    @UiThread
    public void toggleFavoritePlaylistUI(FavoritePlaylistModel response, boolean favorite, int playlist_id) {
        if (response == null || response.getError() != null || !response.getData()) {
            // Offline without an access token the favorites call cannot succeed, so a specific
            // toast is shown.
            if (access_token == null && offline_mode) {
                Toast.makeText(this, R.string.no_access_token, Toast.LENGTH_SHORT).show();
            } else {
                // Logs out only when an error is present and names access_token; every other
                // failure shows the generic retry toast.
                if (response == null || response.getError() == null || !response.getError().getMessage().toLowerCase().contains("access_token")) {
                    Toast.makeText(this, R.string.error_please_try_again, Toast.LENGTH_SHORT).show();
                } else {
                    forceLogout(true);
                    return;
                }
            }

            toggleFavorite(favorite, playlist_id, true);

            return;
        }

        toggleFavorite(favorite, playlist_id, false);
    }

    /**
     * With defaultBack false, stores the new favorite state and updates the lists; with true, puts
     * back the favorite flag on the entry and refreshes its grid after a failed server call.
     */
    private void toggleFavorite(boolean favorite, int playlist_id, boolean defaultBack) {
        // Read before any change, it tells remakeGridViewLayout whether an old favorites section
        // sits at index 0.
        boolean favorites_exist = favoritePlaylists.size() > 0;
        if (!defaultBack) {
            database.togglePlaylistFavorite(this, playlist_id, favorite);
        }
        if (favorite) {
            for (int i = 0; i < playlistsData.size(); i++) {
                Playlists.Data data = playlistsData.get(i);
                if (playlist_id == data.getId()) {
                    Playlists.Data newData = new Playlists.Data(data);
                    newData.setCategory_name(getResources().getString(R.string.my_playlists));
                    newData.setCategory_id(Constants.MY_PLAYLIST_ID);
                    if (!defaultBack) {
                        favoritePlaylists.add(newData);
                        remakeGridViewLayout(favorites_exist);
                    } else {
                        playlistsData.get(i).setFavorite(false);
                        for (int j = 0; j < categoriesList.size(); j++) {
                            if (playlistsData.get(i).getCategory_id() == categoriesList.get(j)) {
                                // Adapter j belongs to category j, as makeGridViewLayout builds
                                // them in categoriesList order.
                                playlistsAdapterArrayList.get(j).notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                    break;
                }
            }
        } else {
            // Only the first favorite with this id is handled, then the loop stops.
            for (int i = 0; i < favoritePlaylists.size(); i++) {
                Playlists.Data data = favoritePlaylists.get(i);
                if (playlist_id == data.getId()) {
                    if (!defaultBack) {
                        favoritePlaylists.remove(data);
                    } else {
                        favoritePlaylists.get(favoritePlaylists.indexOf(data)).setFavorite(true);
                        favoritePlaylistAdapter.notifyDataSetChanged();
                    }
                    break;
                }
            }
            for (int i = 0; i < playlistsData.size(); i++) {
                if (playlist_id == playlistsData.get(i).getId()) {
                    if (!defaultBack) {
                        playlistsData.get(i).setFavorite(false);
                    } else {
                        playlistsData.get(i).setFavorite(true);
                    }
                    for (int j = 0; j < categoriesList.size(); j++) {
                        if (playlistsData.get(i).getCategory_id() == categoriesList.get(j)) {
                            playlistsAdapterArrayList.get(j).notifyDataSetChanged();
                            break;
                        }
                    }
                }
            }
            if (!defaultBack) {
                // Removing the last favorite leaves the list empty, and the rebuild then removes
                // the section without adding one.
                remakeGridViewLayout(true);
            }
        }
    }

    /**
     * Asks for confirmation before deleting a stored playlist, its row and its song files; the
     * dialog cannot be dismissed by tapping outside.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void deleteOfflinePlaylistEvent(DeleteOfflinePlaylistEvent event) {
        final Playlists.Data playlist = event.getData();
        Resources res = getResources();
        alertDialog = new AlertDialog.Builder(PlaylistsActivity.this)
                .setTitle(playlist.getTitle())
                .setMessage(res.getText(R.string.are_you_sure_you_want_to_remove_this_playlist))
                .setPositiveButton(res.getText(R.string.remove), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogCancelAndDismiss(dialogInterface);

                        // A playlist being deleted while playing closes the player first.
                        if (playlist.getId() == now_playing_playlist_id) {
                            finishPlayerActivity();
                        }

                        ArrayList<PlaylistSongs.Data> songs = database.getSongsFromPlaylist(playlist.getId());

                        for (int j = 0; j < songs.size(); j++) {
                            int song_id = songs.get(j).getId();
                            File file = new File(getFilesDir().getPath() + "/" + song_id + ".mp3");
                            // Files shared with another playlist are kept
                            if (!database.songExistsOnAnotherPlaylist(playlist.getId(), song_id)) {
                                if (file.exists() && !file.delete()) {
                                    System.out.println("CM DEBUG: " + "Nepavyko pasalinti failo trinant grojarasti: " + file.getAbsolutePath());
                                }
                            }
                            // Song rows are removed for this playlist even when the file itself is
                            // kept for another playlist.
                            database.removeSong(playlist.getId(), song_id);
                        }
                        database.removePlaylist(playlist.getId());

                        removePlaylistFromList(playlist);
                    }
                })
                .setNegativeButton(res.getText(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogCancelAndDismiss(dialogInterface);
                    }
                })
                .setIcon(R.drawable.ic_queue_music_white_24dp_red)
                .setCancelable(false)
                .show();
    }

    /**
     * The event data may be a favorites entry (category MY_PLAYLIST_ID) or a regular entry, so it
     * is removed as an object from its own list and by id from the other, then the grids are
     * rebuilt.
     */
    public void removePlaylistFromList(Playlists.Data playlist) {
        if (playlist.getCategory_id() == Constants.MY_PLAYLIST_ID) {
            favoritePlaylists.remove(playlist);
            for (int i = 0; i < playlistsData.size(); i++) {
                if (playlist.getId() == playlistsData.get(i).getId()) {
                    playlistsData.remove(playlistsData.get(i));
                    break;
                }
            }
        } else {
            playlistsData.remove(playlist);

            for (int i = 0; i < favoritePlaylists.size(); i++) {
                if (playlist.getId() == favoritePlaylists.get(i).getId()) {
                    favoritePlaylists.remove(i);
                    break;
                }
            }
        }
        setupGridView();
    }

    /**
     * Shows the spinner while the track list loads in the background.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void downloadOfflinePlaylistEvent(DownloadOfflinePlaylistEvent event) {
        progressBarLayout.setVisibility(View.VISIBLE);
        getPlaylistSongs(event.getPlaylist(), event);
    }

    @Background
    public void getPlaylistSongs(Playlists.Data data, DownloadOfflinePlaylistEvent event) {

        PlaylistSongs playlists = null;
        try {
            playlists = _backend.getPlaylistSongs(data.getId(), access_token);
        } catch (Exception e) {
            e.printStackTrace();
        }

        downloadOfflinePlaylist(playlists, data, event);
    }

    @UiThread
    public void downloadOfflinePlaylist(PlaylistSongs playlist, final Playlists.Data playlistData, final DownloadOfflinePlaylistEvent event) {
        progressBarLayout.setVisibility(View.GONE);

        // A failed track list hides the chooser and does nothing more.
        if (playlist == null) {
            chooseOfflineDownloadCount.setVisibility(View.GONE);
            chooseOfflineDownloadCount.setVisibility(View.GONE);
            return;
        }

        // While the chooser is open, a second download request is ignored.
        if (chooseOfflineDownloadCount.getVisibility() != View.VISIBLE) {
            int offline_download_limit = userOfflineDownloadLimit;
            if (offline_download_limit > playlist.getData().size()) {
                offline_download_limit = playlist.getData().size();
            }

            // The seek bar maximum is zero-based: with a limit of 50, 30 tracks and 10 stored, the
            // limit becomes 30 and the max is 30 - 10 - 1 = 19, allowing 1 to 20 songs.
            int downloadCount = offline_download_limit - database.getSongsFromPlaylist(event.getPlaylist().getId()).size() - 1;

            // With as many songs stored as the capped limit, the result is -1 and the playlist
            // counts as fully downloaded.
            if (downloadCount < 0) {
                Toast.makeText(this, getResources().getText(R.string.this_playlist_is_already_downloaded), Toast.LENGTH_SHORT).show();
                return;
            }

            offlineSongsCountSeekBar.setMax(downloadCount);
            // Starts at the maximum, so by default all remaining songs are selected.
            offlineSongsCountSeekBar.setProgress(offlineSongsCountSeekBar.getMax());
            offlineSongsCountText.setText(String.format(Locale.ENGLISH, "%s (%d)", getResources().getString(R.string.select_number_of_songs_to_be_downloaded), offlineSongsCountSeekBar.getProgress() + 1));

            downloadPlaylistLabelTextView.setText(event.getPlaylist().getTitle());

            offlineSongsCountConfirmTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseOfflineDownloadCount.setVisibility(View.GONE);
                    downloadingProgressBarHorizontal.setProgress(0);
                    downloadingAlertLayout.setVisibility(View.VISIBLE);
                    downloadingTracklistNameTextView.setText(event.getPlaylist().getTitle());
                    downloadingTextView.setText(String.format(Locale.ENGLISH, "%s%d/%s", getResources().getText(R.string.downloading), 1, offlineSongsCountSeekBar.getProgress() + 1));

                    // Favorite entries carry the original category of the playlist
                    if (playlistData.getCategory_id() == Constants.MY_PLAYLIST_ID) {
                        for (int i = 0; i < playlistsData.size(); i++) {
                            if (playlistData.getId() == playlistsData.get(i).getId()) {
                                playlistData.setCategory_id(playlistsData.get(i).getCategory_id());
                                playlistData.setCategory_name(playlistsData.get(i).getCategory_name());
                                break;
                            }
                        }
                    }

                    // The playlist row is written before any song, and any download chain still
                    // queued is dropped before the new one starts at song 1, index 0.
                    database.addPlaylist(playlistData);
                    BackgroundExecutor.cancelAll("song_download_playlist", true);
                    downloadSong(playlist.getData(), playlistData.getId(), 1, 0, offlineSongsCountSeekBar.getProgress() + 1);
                }
            });

            chooseOfflineDownloadCount.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Downloads the song at index and then calls itself for the next one; the generated subclass
     * overrides this method, so each self-call queues a new task on the serial queue rather than
     * nesting on the stack.
     */
    @Background(id = "song_download_playlist", serial = "song_download_serial")
    public void downloadSong(List<PlaylistSongs.Data> playlist, final int id, int downloadCount, int index, int offline_download_limit) {
        downloadingCancelled = false;
        if (offline_download_limit > playlist.size()) {
            offline_download_limit = playlist.size();
        }

        // The chain ends once the count passes the limit or the list runs out: with a limit of 5
        // and songs 0 and 2 already stored, indexes 1, 3, 4, 5 and 6 are fetched as counts 1 to 5,
        // and count 6 stops.
        if (offline_download_limit < downloadCount || index >= playlist.size()) {
            hideDownloadAlert();
            return;
        }
        // Stored songs are skipped without raising the count.
        if (database.songExistsOnPlaylist(id, playlist.get(index).getId())) {
            downloadSong(playlist, id, downloadCount, index + 1, offline_download_limit);
            return;
        }

        final PlaylistSongs.Data data = playlist.get(index);
        URL link = null;
        try {
            link = new URL(Constants.BASE_URL + "tracks/" + data.getId() + "/stream?access_token=" + access_token);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (link != null) {
            // Basic authorization header built from two Constants values joined by a colon.
            String base64EncodedCredentials = Base64.encodeToString((Constants.SECRET_LOGIN + ":" + Constants.SECRET_PASSWORD).getBytes(), Base64.NO_WRAP);

            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) link.openConnection();
                conn.setRequestProperty("Authorization", "Basic " + base64EncodedCredentials);

                InputStream in = new BufferedInputStream(conn.getInputStream());
                // The mark lets the first-line peek below be undone by reset.
                in.mark(conn.getHeaderFieldInt("Content-Length", 0) + 1);

                // An access_token error in the response means the session is no longer valid
                BufferedReader r = new BufferedReader(new InputStreamReader(in));
                String line = r.readLine();
                if (line != null && line.toLowerCase().contains("error") && line.toLowerCase().contains("access_token")) {
                    in.close();
                    forceLogout(true);
                    return;
                }
                // Rewinds to the first byte so the peeked line is also written to the file.
                in.reset();

                // A missing or zero Content-Length retries the same index.
                if (conn.getHeaderFieldInt("Content-Length", 0) == 0) {
                    in.close();
                    downloadSong(playlist, id, downloadCount, index, offline_download_limit);
                    return;
                }

                updateProgressTextView(downloadCount, offline_download_limit);
                downloadingProgressBarHorizontal.setProgress(0);
                // The bar counts bytes of this song, up to its Content-Length.
                downloadingProgressBarHorizontal.setMax(conn.getHeaderFieldInt("Content-Length", 0));
                File file;
                File oldFile;
                int currentSize = 0;
                int bufferSize = 4096;

                byte[] buffer = null;
                OutputStream output = null;
                int bytesRead = 0;

                try {
                    // Not enough free space for this song ends the chain and shows a dialog.
                    if (Functions.getAvailableSpaceInBytes() < conn.getHeaderFieldInt("Content-Length", 0)) {
                        in.close();
                        conn.disconnect();
                        hideDownloadAlert();
                        displayNotEnoughSpaceDialog();
                        return;
                    }
                    // Data goes to a .downloading file that is renamed to .mp3 only when complete,
                    // so a partial file never carries the .mp3 name.
                    file = new File(this.getFilesDir().getPath() + "/" + data.getId() + ".downloading");

                    oldFile = new File(this.getFilesDir().getPath() + "/" + data.getId() + ".mp3");

                    if (file.exists()) {
                        if (!file.delete()) {
                            System.out.println("CM DEBUG: " + "Nepavyko pasalinti failo: " + file.getAbsolutePath());
                        }
                    }

                    if (oldFile.exists()) {
                        if (!oldFile.delete()) {
                            System.out.println("CM DEBUG: " + "Nepavyko pasalinti failo: " + oldFile.getAbsolutePath());
                        }
                    }

                    output = new FileOutputStream(file);

                    buffer = new byte[bufferSize];

                    // Reads 4096-byte chunks and checks the cancel flag after each read.
                    while ((bytesRead = in.read(buffer)) != -1) {
                        // A cancel closes the streams, deletes both files and clears the flag,
                        // ending the chain.
                        if (downloadingCancelled) {
                            in.close();
                            conn.disconnect();
                            if (output != null) {
                                output.close();
                            }
                            if (file.exists()) {
                                if (!file.delete()) {
                                    System.out.println("CM DEBUG: " + "Nepavyko pasalinti failo atsaukiant siuntima: " + file.getAbsolutePath());
                                }
                            }
                            if (oldFile.exists()) {
                                if (!oldFile.delete()) {
                                    System.out.println("CM DEBUG: " + "Nepavyko pasalinti failo atsaukiant siuntima: " + oldFile.getAbsolutePath());
                                }
                            }
                            downloadingCancelled = false;
                            return;
                        }
                        output.write(buffer, 0, bytesRead);
                        currentSize += bytesRead;

                        setProgressBarProgress(currentSize);
                    }

                    output.flush();
                    output.close();
                    if (!file.renameTo(oldFile)) {
                        System.out.println("CM DEBUG: " + "Nepavyko pervadinti failo: " + file.getAbsolutePath());
                    }
                } catch (Exception ee) {
                    IOUtils.closeQuietly(output, in);
                    downloadSong(playlist, id, downloadCount, index, offline_download_limit);
                    ee.printStackTrace();
                    return;
                }
                in.close();

                // The song is recorded only after its file is complete, then the next index is
                // queued with the count raised.
                database.addSong(id, data.getId(), data.getArtist(), data.getTitle());
                downloadSong(playlist, id, downloadCount + 1, index + 1, offline_download_limit);
            } catch (IOException e) {
                // A track the server does not give is skipped.
                downloadSong(playlist, id, downloadCount, index + 1, offline_download_limit);
                e.printStackTrace();
                return;
            }
        }

        // Reached after a completed song, when the next task is already queued, or when the URL
        // could not be built, which ends the chain; with a limit of 3, finishing song 3 hides the
        // alert here.
        if (downloadCount == offline_download_limit) {
            hideDownloadAlert();
        }
    }

    @UiThread
    public void hideDownloadAlert() {
        downloadingAlertLayout.setVisibility(View.GONE);
    }

    @UiThread
    public void updateProgressTextView(int downloadCount, int offline_download_limit) {
        // Shows the label followed by count/limit, e.g. 3/5.
        downloadingTextView.setText(String.format(Locale.ENGLISH, "%s%d/%s", getResources().getText(R.string.downloading), downloadCount, offline_download_limit));
    }

    @UiThread
    public void setProgressBarProgress(int currentSize) {
        downloadingProgressBarHorizontal.setProgress(currentSize);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void coverDownloadedEvent(CoverDownloadedEvent event) {
        // Post-increment: the bar gets the old count and the counter moves on.
        downloadingCoversProgressBarHorizontal.setProgress(downloadedCoversProgress++);
        // The cover bar hides two events short of the playlist count: with 10 playlists it hides
        // once the counter reaches 8.
        if (downloadedCoversProgress >= playlistsData.size() - 2) {
            progressBarLayout.setVisibility(View.GONE);
            downloadingCoversProgressBarHorizontal.setVisibility(View.GONE);
        }
    }

    /**
     * Confirms a switch between online and offline mode; going online needs a network, and without
     * one the switch is moved back to offline.
     */
    public void toggleOfflineMode() {
        if (offline_mode && !Functions.isNetworkAvailable(this)) {
            Toast.makeText(this, getResources().getText(R.string.no_network_connection), Toast.LENGTH_SHORT).show();
            modeSwitch.setChecked(false);
        } else {
            Resources res = getResources();
            alertDialog = new AlertDialog.Builder(PlaylistsActivity.this)
                    .setTitle(res.getText(offline_mode ? R.string.online_mode : R.string.offline_mode))
                    .setMessage(res.getText(offline_mode ? R.string.are_you_sure_you_want_to_enter_online_mode : R.string.are_you_sure_you_want_to_enter_offline_mode))
                    .setPositiveButton(res.getText(R.string.enter), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogCancelAndDismiss(dialogInterface);
                            // Restarts this activity in the other mode.
                            changeMode(false);
                        }
                    })
                    .setNegativeButton(res.getText(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogCancelAndDismiss(dialogInterface);
                            // Cancel moves the switch back to the current mode, which the listener
                            // ignores.
                            modeSwitch.setChecked(!offline_mode);
                        }
                    })
                    .setIcon(offline_mode ? R.drawable.ic_wifi_white_36dp_red : R.drawable.wifi_no_red)
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Closes the dialog and also runs any cancel handling attached to it.
     */
    private void dialogCancelAndDismiss(DialogInterface dialogInterface) {
        dialogInterface.dismiss();
        dialogInterface.cancel();
    }

    /**
     * The player reports a playlist change; resetting to 0 and refreshing first clears the old
     * equalizer marks before the new id is applied.
     */
    BroadcastReceiver playlist_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null) {
                now_playing_playlist_id = 0;
                now_playing_playlist_title = "";
                toggleEqualizer();

                now_playing_playlist_id = intent.getExtras().getInt("playlist_id");
                now_playing_playlist_title = intent.getExtras().getString("playlist_title");
                toggleEqualizer();
            }
        }
    };

    /**
     * The player reports play or pause; all adapters and the bar are refreshed.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null) {
                is_playing = intent.getExtras().getBoolean("is_playing");
                toggleEqualizer();
            }
        }
    };

    /**
     * The player signals a song change, the point where queued schedule actions take effect; a
     * pending finish wins over a queued start.
     */
    BroadcastReceiver nextSongReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            System.out.println("cm test debug next schedule playlist nextSongReceiver->onReceive called");
            if (playerWaitingToBeFinished) {
                System.out.println("cm test debug next schedule playlist finishPlayerActivity");
                finishPlayerActivity();
            } else if (waitingPlaylistId > -1) {
                System.out.println("cm test debug next schedule playlist startPlayerActivity");
                startPlayerActivity(waitingPlaylistId, waitingPlaylistTitle, true);
            } else {
                System.out.println("cm test debug next schedule playlist do nothing");
            }
            // Both schedule flags are cleared after every broadcast, so each queued action is used
            // once.
            playerWaitingToBeFinished = false;
            waitingPlaylistId = -1;
            waitingPlaylistTitle = "";
        }
    };

    /**
     * Only offline mode reacts: the now-playing state is cleared and the lists and bar are hidden.
     */
    BroadcastReceiver broadcastReceiverClearPlaylists = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "clear_playlists":
                        if(!offline_mode) return;
                        now_playing_playlist_id = 0;
                        now_playing_playlist_title = "";
                        setTextNoPlaylists();
                        playlistsCategoriesLinearLayout.setVisibility(View.GONE);
                        nowPlayingLayout.setVisibility(View.GONE);
                        break;
                }
            }
        }
    };

    /**
     * A restart reopens this activity in offline mode with the same token, user and limit; without
     * a token nothing happens.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "restart_playlists_activity":
                        if (!offline_mode) return;
                        // Set so the onDestroy of the instance being replaced leaves the service
                        // and player running.
                        switchingMode = true;
                        Intent newIntent = null;
                        if (access_token != null) {
                            newIntent = new Intent(getApplicationContext(), PlaylistsActivity_.class);
                            newIntent.putExtra("EXTRA_ACCESS_TOKEN", access_token);
                            newIntent.putExtra("EXTRA_USERNAME", username);
                            newIntent.putExtra("EXTRA_OFFLINE_MODE", offline_mode);
                            newIntent.putExtra("EXTRA_OFFLINE_DOWNLOAD_LIMIT", userOfflineDownloadLimit);
                        }
                        if (newIntent != null) startActivityDelay(newIntent);
                        break;
                    case "block_playlist_switching":
                        offlineScheduleDownloadOpened = true;
                        break;
                    case "allow_playlist_switching":
                        offlineScheduleDownloadOpened = false;
                        break;
                }
            }
        }
    };

    /**
     * Replaces this activity with one in the other mode, or with the login screen when there is no
     * token; comeBack true passes the current playlist so the new instance can resume it.
     */
    private void changeMode(boolean comeBack) {
        switchingMode = true;
        Intent newIntent;
        if (access_token != null) {
            newIntent = new Intent(getApplicationContext(), PlaylistsActivity_.class);
            // Passes the raw limit extra, so a negative value is again resolved to the default in
            // the new instance.
            newIntent.putExtra("EXTRA_OFFLINE_DOWNLOAD_LIMIT", offlineDownloadLimit);
            newIntent.putExtra("EXTRA_ACCESS_TOKEN", access_token);
            newIntent.putExtra("EXTRA_USERNAME", username);
            newIntent.putExtra("EXTRA_OFFLINE_MODE", !offline_mode);
            if (come_back_to_online && offline_mode && come_back_id > 0) {
                newIntent.putExtra("EXTRA_COME_BACK_ID", come_back_id);
                newIntent.putExtra("EXTRA_COME_BACK_TITLE", come_back_title);
            }
            // Written after the earlier resume extras, so with comeBack true the now-playing
            // playlist replaces them.
            if (comeBack) {
                newIntent.putExtra("EXTRA_COME_BACK", true);
                newIntent.putExtra("EXTRA_COME_BACK_ID", now_playing_playlist_id);
                newIntent.putExtra("EXTRA_COME_BACK_TITLE", now_playing_playlist_title);
            }
        } else {
            newIntent = new Intent(getApplicationContext(), LoginActivity_.class);
            newIntent.putExtra("EXTRA_LOG_IN", true);
        }
        // The player is closed before the new activity starts.
        finishPlayerActivity();
        startActivityDelay(newIntent);
    }

    /**
     * Finishes this instance and starts the intent from the UI thread; switchingMode decides what
     * onDestroy stops.
     */
    @UiThread
    public void startActivityDelay(Intent intent) {
        finish();
        startActivity(intent);
    }

    @Click
    public void logoutButton() {
        logout();
    }

    /**
     * Back keeps the activity and its service alive and only sends the task to the background.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    public void logout() {
        Resources res = getResources();
        alertDialog = new AlertDialog.Builder(PlaylistsActivity.this)
                .setTitle(res.getText(R.string.alert))
                .setMessage(res.getString(R.string.are_you_sure_you_want_to_logout))
                .setIcon(R.drawable.logout_ico_red)
                .setPositiveButton(res.getText(R.string.logout), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogCancelAndDismiss(dialogInterface);
                        // The player is closed only when a playlist is playing.
                        if (now_playing_playlist_id > 0) {
                            finishPlayerActivityLogout();
                        }
                        logoutUser();
                    }
                })
                .setNegativeButton(res.getText(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogCancelAndDismiss(dialogInterface);
                    }
                })
                .show();
    }

    /**
     * Marks the user as logged out, clears cached track files and finishes; switchingMode is false
     * here, so onDestroy stops the service.
     */
    public void logoutUser() {
        SharedPreferences logoutPref = getSharedPreferences("login_prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = logoutPref.edit();
        editor.putBoolean("logged_out", true);
        editor.apply();
        Functions.clearTrackFilesFromCache(getApplicationContext());
        finish();
    }

    /**
     * Closes the player and this activity, with a toast saying the account is in use on another
     * device.
     */
    @UiThread
    public void forceLogout(boolean showToast) {
        if (showToast) {
            Toast.makeText(this, R.string.account_is_logged_into_another_device, Toast.LENGTH_SHORT).show();
        }
        finishPlayerActivityLogout();
    }

    @Override
    public void onStart() {
        // Event delivery is tied to the started state; sticky events posted while stopped arrive
        // on the next register.
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A plain finish or logout stops the service and player; a mode switch leaves them for the
        // new instance.
        if (!switchingMode) {
            stopForegroundService();
            sendBroadcast(new Intent("finish_player_activity"));
        }
        if (alertDialog != null) {
            dialogCancelAndDismiss(alertDialog);
        }
        // Timers are cancelled so their callbacks don't act on a destroyed screen.
        for (CountDownTimer countDownTimer : countDownTimers) {
            countDownTimer.cancel();
        }
        countDownTimers.clear();

        UiThreadExecutor.cancelAll("check_network_playlist");

        if (receiver != null) {
            // Each receiver is unregistered inside its own try so one failure doesn't skip the
            // rest.
            try {
                unregisterReceiver(receiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (playlist_receiver != null) {
            try {
                unregisterReceiver(playlist_receiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (nextSongReceiver != null) {
            try {
                unregisterReceiver(nextSongReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (broadcastReceiverClearPlaylists != null) {
            try {
                unregisterReceiver(broadcastReceiverClearPlaylists);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (broadcastReceiver != null) {
            try {
                unregisterReceiver(broadcastReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The player returns here with a result code in EXTRA_RESULT; a missing code reads as 0.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            switch (extras.getInt("EXTRA_RESULT")) {
                case Constants.RESULT_LOGOUT:
                    logoutUser();
                    break;
                case Constants.RESULT_SWITCH_MODE:
                    System.out.println("AAAAAA swtich_mode");
                    // Resume data is taken only when a positive come-back id was sent.
                    if (extras.getInt("EXTRA_COME_BACK_ID", 0) > 0) {
                        come_back_to_online = true;
                        come_back_id = extras.getInt("EXTRA_COME_BACK_ID", 0);
                        come_back_title = extras.getString("EXTRA_COME_BACK_TITLE");
                    }
                    changeMode(false);
                    break;
                case Constants.RESULT_SWITCH_MODE_BACK:
                    System.out.println("AAAAAA swtich_mode_back");
                    // The playing playlist is stored so changeMode(true) passes it to the new
                    // instance as its resume target.
                    now_playing_playlist_id = extras.getInt("EXTRA_NOW_PLAYING_PLAYLIST_ID", 0);
                    now_playing_playlist_title = extras.getString("EXTRA_NOW_PLAYING_PLAYLIST_TITLE");
                    changeMode(true);
                    break;
                case Constants.RESULT_REORDER:
                    System.out.println("cm crash debug. onNewIntent " + playlistsData.size());
                    int new_now_playing_playlist_id = extras.getInt("EXTRA_NOW_PLAYING_PLAYLIST_ID", 0);
                    boolean new_is_playing = extras.getBoolean("EXTRA_IS_PLAYING", false);
                    // Nothing is refreshed unless the player's id or play state differs from what
                    // is known here.
                    if (now_playing_playlist_id != new_now_playing_playlist_id || new_is_playing != is_playing) {
                        now_playing_playlist_id = new_now_playing_playlist_id;
                        is_playing = new_is_playing;
                        now_playing_playlist_title = extras.getString("EXTRA_NOW_PLAYING_PLAYLIST_TITLE");
                        // Only adapters that hold the playlist are updated, then the bar.
                        if (favoritePlaylistAdapter != null) {
                            if (playlistExistsInAdapter(favoritePlaylistAdapter, now_playing_playlist_id)) {
                                favoritePlaylistAdapter.setPlaying_playlist_id(now_playing_playlist_id);
                                favoritePlaylistAdapter.setIs_playing(is_playing);
                                favoritePlaylistAdapter.notifyDataSetChanged();
                            }
                        }

                        for (int i = 0; i < playlistsAdapterArrayList.size(); i++) {
                            if (playlistExistsInAdapter(playlistsAdapterArrayList.get(i), now_playing_playlist_id)) {
                                playlistsAdapterArrayList.get(i).setPlaying_playlist_id(now_playing_playlist_id);
                                playlistsAdapterArrayList.get(i).setIs_playing(is_playing);
                                playlistsAdapterArrayList.get(i).notifyDataSetChanged();
                            }
                        }
                        toggleNowPlaying();
                    }
                    break;
            }
        }
    }

    /**
     * A ping error other than an access_token one, with no network, logs the user out after a
     * toast.
     */
    private void errorOccurred() {
        Toast.makeText(this, getResources().getText(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
        logoutUser();
    }

    @UiThread
    public void displayNotEnoughSpaceDialog() {
        // Informational only; the download chain has already ended.
        new AlertDialog.Builder(PlaylistsActivity.this)
                .setTitle(getResources().getText(R.string.no_memory_available))
                .setMessage(getResources().getText(R.string.not_enough_memory_in_your_device))
                .setIcon(R.drawable.ic_file_download_white_24dp_red)
                .setPositiveButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Stops the service started in afterViews.
     */
    private void stopForegroundService() {
        Intent startIntent = new Intent(this, NotificationForegroundService.class);
        stopService(startIntent);
    }

    @Click
    public void searchButton() {
        // Closing the search hides the field, clears its text so the filters reset, and hides the
        // keyboard; opening it shows the field and asks for the keyboard.
        if (searchActive) {
            searchButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_search_black_24dp));
            searchPlaylistEditText.setVisibility(View.GONE);
            choosePlaylistTextView.setVisibility(View.VISIBLE);
            searchPlaylistEditText.setText("");
            searchPlaylistEditText.clearFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            View view = this.getCurrentFocus();
            // Without a focused view a new View supplies the window token for hiding the keyboard.
            if (view == null) {
                view = new View(this);
            }
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } else {
            searchButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_close_black_24dp));
            searchPlaylistEditText.setVisibility(View.VISIBLE);
            choosePlaylistTextView.setVisibility(View.GONE);
            searchPlaylistEditText.requestFocus();
            InputMethodManager imgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imgr != null) {
                imgr.showSoftInput(searchPlaylistEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        }
        searchActive = !searchActive;
    }

    /**
     * Opens the schedule popup and blocks playlist switching until it returns.
     */
    @Click
    public void scheduleButton() {
        Intent intent = new Intent(this, OfflineScheduleAlertDialogPopupActivity_.class);
        intent.putExtra("EXTRA_ACCESS_TOKEN", access_token);
        intent.putExtra("EXTRA_NOW_PLAYING_PLAYLIST_ID", now_playing_playlist_id);
        intent.putExtra("EXTRA_OFFLINE_DOWNLOAD_LIMIT", userOfflineDownloadLimit);
        startActivityForResult(intent, REQUEST_CODE_OFFLINE_SCHEDULE_DOWNLOAD_OPENED);
        offlineScheduleDownloadOpened = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            // The block is lifted on any result; on RESULT_OK in offline mode the restart
            // broadcast is caught by this activity's own receiver, which reopens it.
            case (REQUEST_CODE_OFFLINE_SCHEDULE_DOWNLOAD_OPENED) : {
                System.out.println("REQUEST_CODE_OFFLINE_SCHEDULE_DOWNLOAD_OPENED result");
                offlineScheduleDownloadOpened = false;
                if (resultCode == RESULT_OK) {
                    if (offline_mode) {
                        sendBroadcast(new Intent("restart_playlists_activity"));
                    }
                }
                break;
            }
        }
    }
}

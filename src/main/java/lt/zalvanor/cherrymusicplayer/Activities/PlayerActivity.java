/*
 * Plays one playlist at a time, in shuffled order. The songs come from the backend or, in offline
 * mode, from the local database. Each online track is downloaded into the cache before a single
 * MediaPlayer plays it. A second MediaPlayer pauses the music to play adverts, which are scheduled
 * by an hourly ping or by the stored offline schedule. The main chain is afterViews →
 * getPlaylistSongs → startPlaylist → downloadSongsQueue → downloadSongs → playNewSong, and the
 * prepared callback then starts playback, the progress timers and play logging. All of these share
 * the songs list, the current_song index and the is_playing flag. Control returns to the playlists
 * screen through sendResult, and activityFinished cancels every delayed task, download and timer
 * and releases both players.
 */
package lt.zalvanor.cherrymusicplayer.Activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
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
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lt.zalvanor.cherrymusicplayer.Utils.Constants;
import lt.zalvanor.cherrymusicplayer.Adapters.DropdownListAdapter;
import lt.zalvanor.cherrymusicplayer.Backend;
import lt.zalvanor.cherrymusicplayer.IBackend;
import lt.zalvanor.cherrymusicplayer.R;
import lt.zalvanor.cherrymusicplayer.Utils.DBHandler;
import lt.zalvanor.cherrymusicplayer.Utils.Functions;
import lt.zalvanor.cherrymusicplayer.Utils.Helpers.VolumeObserver;
import lt.zalvanor.cherrymusicplayer.Utils.Preferences.Preferences_;
import lt.zalvanor.cherrymusicplayer.Utils.SwitchButtonCM;
import lt.zalvanor.cherrymusicplayer.WebService.Models.LogsData;
import lt.zalvanor.cherrymusicplayer.WebService.Models.LogsDataModel;
import lt.zalvanor.cherrymusicplayer.WebService.Models.PingModel;
import lt.zalvanor.cherrymusicplayer.WebService.Models.PlaylistSongs;
import lt.zalvanor.cherrymusicplayer.WebService.Models.Playlists;
import lt.zalvanor.cherrymusicplayer.WebService.Models.RateSongModel;
import lt.zalvanor.cherrymusicplayer.WebService.Models.Schedule;
import lt.zalvanor.cherrymusicplayer.WebService.Models.VersionModel;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.SeekBarProgressChange;
import org.androidannotations.annotations.SeekBarTouchStart;
import org.androidannotations.annotations.SeekBarTouchStop;
import org.androidannotations.annotations.Touch;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.WindowFeature;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.apache.commons.io.IOUtils;

@SuppressLint("Registered")
@EActivity(R.layout.activity_player)
@WindowFeature(Window.FEATURE_NO_TITLE)
public class PlayerActivity extends AppCompatActivity {

    @ViewById(R.id.trackImageView)
    ImageView trackImageView;
    @ViewById(R.id.songPlayTimeTextView)
    TextView songPlayTimeTextView;
    @ViewById(R.id.songProgressBar)
    SeekBar songProgressBar;
    @ViewById(R.id.songTotalTimeTextView)
    TextView songTotalTimeTextView;
    @ViewById(R.id.songNameTextView)
    TextView songNameTextView;
    @ViewById(R.id.songArtistTextView)
    TextView songArtistTextView;
    @ViewById(R.id.nextSongNameTextView)
    TextView nextSongNameTextView;
    @ViewById(R.id.downloadingProgressBarHorizontal)
    ProgressBar downloadingProgressBarHorizontal;
    @ViewById(R.id.dropDownLayout)
    RelativeLayout dropDownLayout;
    @ViewById(R.id.dropDownTint)
    FrameLayout dropDownTint;
    @ViewById(R.id.playlistsListView)
    ListView playlistsListView;
    @ViewById(R.id.playlistNameTextView)
    TextView playlistNameTextView;
    @ViewById(R.id.expandImageView)
    ImageView expandImageView;
    @ViewById(R.id.downloadingAlertLayout)
    RelativeLayout downloadingAlertLayout;
    @ViewById(R.id.playPauseButton)
    ImageButton playPauseButton;
    @ViewById(R.id.nextSongButton)
    ImageButton nextSongButton;
    @ViewById(R.id.previousSongButton)
    ImageButton previousSongButton;
    @ViewById(R.id.modeSwitch)
    SwitchButtonCM modeSwitch;
    @ViewById(R.id.backButton)
    ImageButton backButton;
    @ViewById(R.id.likeButton)
    ImageButton likeButton;
    @ViewById(R.id.dislikeButton)
    ImageButton dislikeButton;
    @ViewById(R.id.noNetworkAlertLayout)
    RelativeLayout noNetworkAlertLayout;
    @ViewById(R.id.noNetworkTextView)
    TextView noNetworkTextView;
    @ViewById(R.id.volumeSeekbar)
    SeekBar volumeSeekbar;
    @ViewById(R.id.playlistNameLayout)
    RelativeLayout playlistNameLayout;
    @ViewById(R.id.coverTitleTextView)
    TextView coverTitleTextView;
    @ViewById(R.id.updateAlertLayout)
    RelativeLayout updateAlertLayout;
    @ViewById(R.id.messageTextView)
    TextView messageTextView;
    @ViewById(R.id.offlineDownloadingAlertLayout)
    RelativeLayout offlineDownloadingAlertLayout;
    @ViewById(R.id.downloadingOfflineTextView)
    TextView downloadingOfflineTextView;
    @ViewById(R.id.downloadingProgressBarHorizontalOffline)
    ProgressBar downloadingProgressBarHorizontalOffline;
    @ViewById(R.id.chooseOfflineDownloadCount)
    LinearLayout chooseOfflineDownloadCount;
    @ViewById(R.id.offlineSongsCountConfirmTextView)
    TextView offlineSongsCountConfirmTextView;
    @ViewById(R.id.offlineSongsCountText)
    TextView offlineSongsCountText;
    @ViewById(R.id.offlineSongsCountSeekBar)
    SeekBar offlineSongsCountSeekBar;
    @ViewById(R.id.downloadingTracklistNameTextView)
    TextView downloadingTracklistNameTextView;
    @ViewById(R.id.downloadPlaylistLabelTextView)
    TextView downloadPlaylistLabelTextView;
    @ViewById(R.id.adPlayingAlertLayout)
    RelativeLayout adPlayingAlertLayout;
    @ViewById(R.id.offlineLogoutLayout)
    LinearLayout offlineLogoutLayout;

    @ViewById(R.id.playlistDescriptionImageButton)
    ImageButton playlistDescriptionImageButton;
    @ViewById(R.id.descriptionLayoutTitle)
    TextView descriptionLayoutTitle;
    @ViewById(R.id.descriptionLayoutDescription)
    TextView descriptionLayoutDescription;
    @ViewById(R.id.playlistDescriptionLayout)
    LinearLayout playlistDescriptionLayout;

    /**
     * Generated preference accessor; getVersion keeps the time of the last version check in it.
     */
    @Pref
    Preferences_ preferences;
    /**
     * Session token passed to every backend call and appended to each stream URL; a reply naming
     * access_token as an error logs the user out.
     */
    @Extra("EXTRA_ACCESS_TOKEN")
    String access_token;
    @Extra("EXTRA_USERNAME")
    String username;
    /**
     * Playlist being played; it keys the song query, the cover lookup, played-song logs and
     * offline download rows.
     */
    @Extra("EXTRA_PLAYLIST_ID")
    int playlist_id;
    /**
     * Not an extra: loadCoverImage fills it from the matching playlistsData entry, so it must run
     * before afterViews tests the name for "offline".
     */
    String playlist_name;
    @Extra("EXTRA_PLAYLIST_TITLE")
    String playlist_title;
    /**
     * Needed by the cover lookup, the dropdown and the description panel; when it is null,
     * afterViews finishes at once.
     */
    @Extra("EXTRA_PLAYLIST_DATA")
    ArrayList<Playlists.Data> playlistsData;
    /**
     * An automatic playlist hides the back button and the dropdown, and the back key sends the
     * task to the background instead of returning to the list.
     */
    @Extra("EXTRA_AUTO_PLAYLIST")
    boolean auto_playlist;
    /**
     * Offline mode reads songs and adverts from internal storage and the database, never downloads
     * songs for playback, and disables rating.
     */
    @Extra("EXTRA_OFFLINE_MODE")
    boolean offline_mode;
    /**
     * Set for an offline session that should switch back to online as soon as the network returns;
     * checkNetworkConnectionOffline polls while it is true, and pressing play/pause or sendResult
     * clears it.
     */
    @Extra("EXTRA_COME_BACK")
    boolean come_back_to_online;
    @Extra("EXTRA_COME_BACK_ID")
    int come_back_id;
    @Extra("EXTRA_COME_BACK_TITLE")
    String come_back_title;
    /**
     * Wanted play state rather than the player's real state; both prepared callbacks and each
     * advert timer start audio only while it is true.
     */
    @Extra("EXTRA_IS_PLAYING")
    boolean is_playing;
    /**
     * Upper bound on how many songs of a playlist may be stored for offline use.
     */
    @Extra("EXTRA_OFFLINE_DOWNLOAD_LIMIT")
    int userOfflineDownloadLimit;

    @Bean(Backend.class)
    protected IBackend _backend;

    /**
     * Local store for offline playlists and songs, the stored advert schedule, and the queue of
     * played-song logs not yet sent.
     */
    private DBHandler database;
    /**
     * Last known device location, or null when permission is missing or none is known; played-song
     * logs then carry empty coordinates.
     */
    private Location gLocation;
    /**
     * Shuffled working copy of the playlist; current_song indexes it, and downloads, labels, logs
     * and rating all read from it.
     */
    private List<PlaylistSongs.Data> songs = new ArrayList<>();
    /**
     * Cache directory for streamed tracks and their partial ".downloading" files; set in
     * afterViews before any download is queued.
     */
    private static File cacheDir;
    /**
     * Request code that onActivityResult reacts to for the offline schedule screen.
     */
    private static final int REQUEST_CODE_OFFLINE_SCHEDULE_DOWNLOAD_OPENED = 1;

    private DropdownListAdapter dropdownListAdapter;
    /**
     * Holds at most one pending played-song log, because setupLogs clears it before posting.
     */
    private Handler sendLogsHandler = new Handler();//发送日志

    /**
     * Runs the delayed re-checks that getVersion schedules; activityFinished clears it.
     */
    private Handler version_check_handler = new Handler();
    /**
     * Ids rated in this session, so each song can be rated once until the activity is recreated.
     */
    private ArrayList<Integer> rated_songs = new ArrayList<>();
    private MediaPlayer musicMediaPlayer = new MediaPlayer();
    /**
     * Separate player for adverts, so the music player keeps its prepared track and position while
     * an advert plays.
     */
    private MediaPlayer advertisementsMediaPlayer = new MediaPlayer();
    /**
     * True while the user drags the song seek bar and for 100 ms after release; during that time
     * seek-bar changes seek the player and track completion does not skip.
     */
    private boolean isTouchingSongProgress = false;//歌曲的进度条拖动
    private AudioManager audioManager;
    private VolumeObserver observer;
    /**
     * Set only after the volume bar has its max and current value, so those first setProgress
     * calls do not write the volume back to the audio manager.
     */
    private boolean volumeSettingsCompleted = false;
    /**
     * Advert list from the latest ping; downloadAdvert walks it by index.
     */
    private List<PingModel.Advert> adverts;
    /**
     * Adverts whose start time has passed, in firing order; the head entry is the one playing, and
     * playAdvert removes it after its last track.
     */
    private List<PingModel.Advert> active_adverts = new ArrayList<>();
    private List<CountDownTimer> advertsCountDownTimers = new ArrayList<>();
    /**
     * Track position inside the head advert of active_adverts.
     */
    private int current_advert_index;

    /**
     * Non-null while a network-loss countdown is running; checkNetworkConnectionOnline tests it so
     * countdowns never stack.
     */
    private CountDownTimer changeModeCountDownTimer = null;
    /**
     * Seconds shown in the "connection lost" banner; it starts at 16 and each tick without network
     * takes one off.
     */
    private int timeLeftUntilModeChange;
    private int current_song = 0;
    /**
     * Stop flag read by the download loops of both downloadSongs and downloadAdvert; the loop that
     * sees it deletes its partial file and clears the flag.
     */
    private boolean downloadingCancelled = false;
    /**
     * Stop flag for the offline playlist download loop in downloadSong.
     */
    private boolean offlineDownloadingCancelled = false;
    private boolean isPrepared = false;

    /**
     * True for 2.5 s after a user skip; during that time automatic skips are ignored, so a
     * completion event cannot skip a second time.
     */
    private boolean userClickedNextSongRecently = false;
    /**
     * Set once by activityFinished; checkPingResponse tests it.
     */
    private boolean activityFinished = false;

    /**
     * Another screen can close the player by broadcasting "finish_player_activity".
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("finish_player_activity")) {
                System.out.println("cm finish testas. action != null && action.equals(\"finish_player_activity");
                System.out.println("player activity switch - finish_player_activity onReceive");
                finishActivityAndTasks(false);
            }
        }
    };

    /**
     * Portrait or landscape is chosen by a boolean resource, so a resource qualifier can pick the
     * orientation for each device size.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean isPortrait = getResources().getBoolean(R.bool.portrait);//手机横竖的转换

        if (isPortrait) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    /**
     * Wires the views and players and starts loading the playlist; it runs after the generated
     * subclass has injected the views and extras.
     */
    @AfterViews
    public void afterViews() {
        // Stops before any view setup, registered observer or receiver, since later steps iterate
        // playlistsData; onDestroy's guarded unregister covers the receiver that was never
        // registered.
        if (playlistsData == null) {
            System.out.println("cm finish testas. playlistsData == null");
            finish();
            activityFinished();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#666666"));//状态栏改成#666666
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);//声音的大小

        // Rating needs the network, so offline sessions disable it, and the download alert is
        // hidden because tracks are already local.
        if (offline_mode) {
            likeButton.setEnabled(false);
            dislikeButton.setEnabled(false);
            toggleDownloadAlertLayout(false);
        }
        if (auto_playlist) {
            offlineLogoutLayout.setVisibility(View.VISIBLE);
        }

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);//音频管理
        // The observer watches Settings.System, so hardware volume keys also move the on-screen
        // bar; onDestroy unregisters it.
        observer = new VolumeObserver(new Handler());
        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true,
                observer);

        observer.setVolumeListener(new VolumeObserver.VolumeListener() {
            @Override
            public void volumeChanged() {//声音监听
                volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            }
        });

        // The max must be set before the current volume, and the guard flag set last, so the bar's
        // own change callback does not push the value back.
        if (audioManager != null) {
            volumeSeekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));//最大的声音
            volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));//设置界面的声音大小
            volumeSettingsCompleted = true;
        }


        database = new DBHandler(this);//初始化SQL的数据的库

        cacheDir = getCacheDir();//获取缓存目录

        // After each advert track ends, the next track of the same advert is played; playAdvert
        // drops the advert once the index runs past its tracks.
        advertisementsMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playAdvert(current_advert_index + 1);
            }
        });

        // A completion that arrives while the user is dragging is ignored, because the drag may
        // have sought to the end; passing playerFinished makes nextSongButton stop and reset the
        // player first.
        musicMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override//播放结束的时候触发
            public void onCompletion(MediaPlayer mp) {
                if (!isTouchingSongProgress) {
                    System.out.println("persoka debug cancel song_timer1");
                    nextSongButton(false, true);
                }
            }
        });

        // While an advert is playing, the new track stays prepared but silent; playAdvert starts
        // it when the advert queue empties. Otherwise playback starts from 0, the progress loop
        // begins and the delayed play log is scheduled.
        musicMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                isPrepared = true;
                if (advertisementsMediaPlayer != null && advertisementsMediaPlayer.isPlaying()) {
                } else {
                    if (is_playing) {
                        musicMediaPlayer.seekTo(0);
                        musicMediaPlayer.start();
                        manageSongTimer();
                        setupLogs();
                    }
                }
            }
        });

        // An advert always pauses the music and shows the overlay, but only while the user wants
        // playback.
        advertisementsMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (is_playing) {
                    adPlayingAlertLayout.setVisibility(View.VISIBLE);
                    musicMediaPlayer.pause();
                    advertisementsMediaPlayer.start();
                }
            }
        });


        // Checked means online. The listener acts only when the new state differs from the current
        // mode: online (offline_mode false) unchecked gives isChecked false == false, which asks
        // to switch. Resetting with setChecked(!offline_mode) gives isChecked != offline_mode, so
        // it does not ask again.
        modeSwitch.setChecked(!offline_mode);
        modeSwitch.setThumbColor(getApplicationContext().getResources().getColorStateList(R.color.switch_color));
        modeSwitch.setBackColor(getApplicationContext().getResources().getColorStateList(R.color.switch_back_color));
        modeSwitch.setTextColor(Color.parseColor(offline_mode ? "#444444" : "#d54036"));
        modeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override//在线模式和离线模式的切换
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked == offline_mode) {
                    toggleOfflineMode();
                }
            }
        });

        // Selected TextViews are needed for marquee scrolling of long titles.
        songArtistTextView.setSelected(true);
        songNameTextView.setSelected(true);
        nextSongNameTextView.setSelected(true);
        playlistNameTextView.setText(playlist_title);
        coverTitleTextView.setText(playlist_title);
        // Must run before the auto_playlist test below, which reads the playlist_name that this
        // call sets.
        loadCoverImage();

        // Only manual sessions get the dropdown. An automatic playlist whose name contains
        // "offline", played online, turns the expand arrow into a download button for the offline
        // copy.
        if (!auto_playlist) {
            createPlaylistsDropdownMenu();
        } else {
            backButton.setVisibility(View.GONE);
            playlistNameLayout.setEnabled(false);
            if (!offline_mode && playlist_name.toLowerCase().contains("offline")) {
                expandImageView.setImageResource(R.drawable.ic_file_download_white_36dp);
                expandImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        downloadOfflinePlaylistEvent();
                    }
                });
            } else {
                expandImageView.setVisibility(View.GONE);
            }
        }

        playPauseButton.setImageResource(is_playing ? R.drawable.pause : R.drawable.ic_play_arrow_white_48dp);
        // Starts the background load; playback, pings and version checks all follow from
        // startPlaylist.
        getPlaylistSongs();//获取歌单

        // Only uses the location permission if it has already been granted; nothing here asks for
        // it, so logs may go without coordinates.
        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);//位置
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fusedLocationProviderClient.getLastLocation()//最新的位置
                    .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            if (location != null) {
                                gLocation = location;
                            }
                        }
                    });
        }

        // An offline session starts polling for the network, in case it should return to online
        // mode.
        if (offline_mode) {
            checkNetworkConnectionOffline();
        }

        registerReceiver(broadcastReceiver, new IntentFilter("finish_player_activity"));

        //隐藏专辑详情按钮
        playlistDescriptionImageButton.setVisibility(View.GONE);
    }

    /**
     * The countdown starts only when the network is down and none is running. Sixteen is shown
     * first, and each of about fifteen one-second ticks without network takes one off, so onFinish
     * sees about 1 or 2 and, still offline, switches back to offline mode. If the network returns
     * on any tick, the countdown is cancelled and the banner hidden.
     */
    @UiThread(delay = Constants.CHECK_NETWORK_CONNECTION_DELAY, id = "check_network_online")
    public void checkNetworkConnectionOnline() {
        System.out.println("cm finish testas. checkNetworkConnectionOnline");
        if (!Functions.isNetworkAvailable(this)) {
            System.out.println("cm finish testas. checkNetworkConnectionOnline1");
            if (changeModeCountDownTimer == null) {
                System.out.println("cm finish testas. checkNetworkConnectionOnline2");
                timeLeftUntilModeChange = 16;
                changeModeCountDownTimer = new CountDownTimer(15000, 1000) {
                    @Override
                    public void onTick(long l) {
                        if (Functions.isNetworkAvailable(getApplicationContext())) {
                            System.out.println("cm finish testas. checkNetworkConnectionOnline3");
                            if (changeModeCountDownTimer != null) {
                                System.out.println("cm finish testas. checkNetworkConnectionOnline4");
                                changeModeCountDownTimer.cancel();
                                changeModeCountDownTimer = null;
                            }
                            noNetworkAlertLayout.setVisibility(View.GONE);
                        } else {
                            countTimeToChangeMode();
                        }
                    }

                    @Override
                    public void onFinish() {
                        System.out.println("cm finish testas. checkNetworkConnectionOnline5");
                        // The second network test is always true here, because the outer condition
                        // already required no network; the timer reference is cleared either way,
                        // so a later loss can start a new countdown.
                        if (timeLeftUntilModeChange <= 2 && changeModeCountDownTimer != null && !Functions.isNetworkAvailable(getApplicationContext())) {
                            if (!Functions.isNetworkAvailable(getApplicationContext())) {
                                System.out.println("cm finish testas. checkNetworkConnectionOnline7");
                                sendResult(Constants.RESULT_SWITCH_MODE_BACK, true);
                            }
                            changeModeCountDownTimer = null;
                        } else {
                            System.out.println("cm finish testas. checkNetworkConnectionOnline6");
                            noNetworkAlertLayout.setVisibility(View.GONE);
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Each call runs after CHECK_NETWORK_CONNECTION_DELAY, and calling itself schedules the next
     * run, so it polls for as long as come_back_to_online stays true. When the network is found,
     * the result switches mode and closes the player; clearing the flag ends the polling.
     */
    @UiThread(delay = Constants.CHECK_NETWORK_CONNECTION_DELAY, id = "check_network_offline")
    public void checkNetworkConnectionOffline() {
        if (Functions.isNetworkAvailable(this) && come_back_to_online) {
            System.out.println("AAAAAAAAAAA checkNetworkConnectionOffline");
            sendResult(Constants.RESULT_SWITCH_MODE, true);
        } else if (come_back_to_online) {
            checkNetworkConnectionOffline();
        }
    }

    /**
     * The null check drops a tick that arrives after the countdown was cancelled; on reaching 0,
     * or when the network is back, the banner is hidden.
     */
    public void countTimeToChangeMode() {
        System.out.println("cm finish testas. countTimeToChangeMode1");
        if (changeModeCountDownTimer == null) {
            System.out.println("cm finish testas. countTimeToChangeMode2");
            return;
        }
        timeLeftUntilModeChange--;
        if (timeLeftUntilModeChange > 0 && !Functions.isNetworkAvailable(this)) {//没有网络的展示
            noNetworkAlertLayout.setVisibility(View.VISIBLE);
            noNetworkTextView.setText(String.format(Locale.ENGLISH, "%s%d s", getResources().getText(R.string.internet_connection_lost).toString(), timeLeftUntilModeChange));
        } else {
            System.out.println("cm finish testas. countTimeToChangeMode3");
            noNetworkAlertLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The "serial_function" serial puts this call on one background thread in order with
     * getPlaylistSongs and getVersion. A failed request passes null on, which checkPingResponse
     * answers by retrying.
     */
    @Background(serial = "serial_function")
    public void getPingResponse() {
        System.out.println("cm finish testas. getPingResponse");
        PingModel pingModel;
        if (offline_mode) {
            System.out.println("cm finish testas. getPingResponse offline_mode");
            createOfflinePingResponse();
            return;
        } else {
            pingModel = null;
            try {
                System.out.println("cm finish testas. getPingResponse model");
                pingModel = _backend.getPing(access_token);
            } catch (Exception e) {
                System.out.println("cm finish testas. getPingResponse model catch");
                e.printStackTrace();
            }
        }
        checkPingResponse(pingModel);
    }

    /**
     * Builds an offline ping from the stored schedule JSON. The calendar is set to midnight on the
     * first day of the current week (Monday under Locale.UK). Each ad's 1-based day and "HH:mm"
     * start give an exact date this week: for day 3, Monday's DAY_OF_WEEK 2 plus 3 − 1 gives 4
     * (Wednesday), and "14:30" gives that Wednesday at 14:30. Ads whose time this week has passed
     * are dropped by checkPingResponse as negative delays.
     */
    @Background
    public void createOfflinePingResponse() {
        Schedule schedule = null;
        ArrayList<PingModel.Advert> adverts = new ArrayList<>();
        ObjectMapper mapper = new ObjectMapper();
        try {
            schedule = mapper.readValue(database.getOfflineScheduleJson(), Schedule.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (schedule == null) {
            return;
        }
        // A parse failure or missing schedule returns with no ping result, so offline adverts are
        // not scheduled in that case.
        Calendar c = Calendar.getInstance(Locale.UK);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.clear(Calendar.MINUTE);
        c.clear(Calendar.SECOND);
        c.clear(Calendar.MILLISECOND);
        c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
        // Current time and ad times use the same pattern, so checkPingResponse can turn both into
        // milliseconds and subtract them.
        String currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        String weekStartTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime());
        System.out.println("cm time debug currentTime: " + currentTime);
        System.out.println("cm time debug weekStartTime: " + weekStartTime);
        for (Schedule.Ad ad : schedule.getData().getAds()) {
            String adStartTime = "";
            ArrayList<String> tracks = new ArrayList<>();
            // Offline ids are wrapped in the same "/api/tracks/<id>/stream" form that the server
            // sends, so playAdvert and downloadAdvert can extract ids one way for both modes.
            for (Integer id : ad.getTracks()) {
                tracks.add("/api/tracks/" + id + "/stream");
            }
            // Reset on every ad, because the previous ad moved the calendar to its own day and
            // time.
            c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
            c.set(Calendar.DAY_OF_WEEK, c.get(Calendar.DAY_OF_WEEK) + ad.getDay() - 1);
            DateFormat formatter = new SimpleDateFormat("HH:mm");
            try {
                Date date = formatter.parse(ad.getStart());
                Calendar cal = Calendar.getInstance(Locale.UK);
                cal.setTime(date);
                c.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
                c.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
                adStartTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime());
                System.out.println("cm time debug adStartTime: " + adStartTime + ", adIds: " + tracks);
            } catch (ParseException ignored) {
                ignored.printStackTrace();
            }
            adverts.add(new PingModel.Advert(adStartTime, tracks));
        }
        PingModel pingModel = new PingModel(new PingModel.Data(currentTime, 1, null, adverts), null);
        checkPingResponse(pingModel);
    }


    /**
     * Turns a ping into advert timers and schedules the next ping: an immediate retry when a
     * request failed but the network is up, otherwise one hour later.
     */
    @UiThread
    public void checkPingResponse(PingModel result) {
        System.out.println("cm finish testas. checkPingResponse");
        // A reply that arrives after the player closed is dropped: it schedules no advert timer,
        // advert download or next ping.
        if (activityFinished) {
            return;
        }
        if (result == null) {
            System.out.println("cm finish testas. checkPingResponse2");
            if (Functions.isNetworkAvailable(this)) {
                System.out.println("cm finish testas. checkPingResponse3");
                getPingResponse();
            } else {
                System.out.println("cm finish testas. checkPingResponse4");
                getPingResponseAgain();
            }
        } else {
            // Every ping replaces the whole advert schedule, so earlier timers are cancelled
            // before new ones are made.
            for (CountDownTimer timer : advertsCountDownTimers) {
                timer.cancel();
            }
            advertsCountDownTimers.clear();
            if (result.getError() != null) {
                System.out.println("cm finish testas. model.getError() != null 0");
                // An access_token error means the session ended elsewhere, so the user is logged
                // out and no more pings are scheduled.
                if (result.getError().getMessage().toLowerCase().contains("access_token")) {
                    System.out.println("cm finish testas. model.getError() != null 1");
                    loggedIntoAnotherDevice();
                } else {
                    System.out.println("cm finish testas. model.getError() != null 2");
                    if (Functions.isNetworkAvailable(this)) {
                        System.out.println("cm finish testas. model.getError() != null 3");
                        getPingResponse();
                    } else {
                        System.out.println("cm finish testas. model.getError() != null 4");
                        getPingResponseAgain();
                    }
                }
            } else if (result.getData() != null) {
                System.out.println("cm finish testas. model.getError() != null 5");
                adverts = result.getData().getAdverts();
                long current_time = Functions.getTimeInMilliSeconds(result.getData().getTime());
                if (adverts != null && adverts.size() > 0) {
                    System.out.println("cm finish testas. model.getError() != null 6");
                    for (int i = 0; i < adverts.size(); i++) {
                        final PingModel.Advert advert = adverts.get(i);
                        System.out.println("cm finish testas. model.getError() != null 7");
                        // The delay is measured from the server's time, not the device clock, plus
                        // 2 s. An advert at 12:00:00 with server time 11:59:30 waits 30,000 +
                        // 2,000 = 32,000 ms; one whose start is more than 2 s old gives a negative
                        // delay and is skipped.
                        if ((Functions.getTimeInMilliSeconds(advert.getStart()) + 2000 - current_time) < 0) {
                            continue;
                        }
                        CountDownTimer timer = new CountDownTimer((Functions.getTimeInMilliSeconds(advert.getStart()) + 2000 - current_time), 1000) {
                            @Override
                            public void onTick(long l) {
                                System.out.println("CM DEBUG: reklama ( " + advert.getTracks().size() + " ) gros u\u017e " + (l / 1000) + " sekundziu");
                            }

                            @Override
                            public void onFinish() {
                                System.out.println("cm finish testas. model.getError() != null 8");
                                // A firing advert is queued only while music is wanted. If another
                                // advert is already playing, it waits in active_adverts and plays
                                // after it.
                                if (is_playing) {
                                    active_adverts.add(advert);
                                    if (!advertisementsMediaPlayer.isPlaying()) {
                                        System.out.println("cm finish testas. model.getError() != null 9");
                                        playAdvert(0);
                                    }
                                }
                            }
                        }.start();
                        advertsCountDownTimers.add(timer);
                    }
                    // Tracks are fetched in advance so they are likely on disk when their timer
                    // fires; playAdvert skips any that are not.
                    downloadAdvertsQueue();
                }
                // A valid reply always schedules the next ping one hour later; a reply with
                // neither error nor data retries at once.
                getPingResponseAgain();
            } else {
                getPingResponse();
            }
        }
    }

    /**
     * Plays the track at advert_position of the head advert in active_adverts. With a two-track
     * head, completions call 1 and then 2; at 2 the test size − 1 ≥ position fails, so the head is
     * removed and the next advert starts at 0. An empty queue hides the overlay and resumes music
     * if wanted.
     */
    private void playAdvert(int advert_position) {
        System.out.println("cm finish testas. playAdvert1");
        if (advertisementsMediaPlayer == null) {
            return;
        }
        current_advert_index = advert_position;
        if (active_adverts.size() == 0) {
            adPlayingAlertLayout.setVisibility(View.GONE);
            if (is_playing) {
                musicMediaPlayer.start();
            }
        } else {
            PingModel.Advert advert = active_adverts.get(0);
            if (advert.getTracks() == null || !(advert.getTracks().size() - 1 >= advert_position)) {
                System.out.println("cm finish testas. playAdvert2");
                active_adverts.remove(0);
                playAdvert(0);
                return;
            }

            // The id sits between "/api/tracks/" and "/stream": "/api/tracks/57/stream" gives 57
            // and the file 57.mp3, so only downloaded tracks play and missing ones are skipped.
            String path = getAdvertPath(Integer.valueOf(Functions.between(advert.getTracks().get(advert_position), "/api/tracks/", "/stream")));
            if (path != null) {
                System.out.println("cm finish testas. playAdvert3");
                try {
                    // reset returns the player to the idle state that setDataSource needs,
                    // whatever state the last advert left it in.
                    advertisementsMediaPlayer.reset();
                    advertisementsMediaPlayer.setDataSource(path);
                    advertisementsMediaPlayer.prepareAsync();
                } catch (IOException | IllegalStateException e) {
                    // A track whose file cannot be opened is skipped too.
                    e.printStackTrace();
                    playAdvert(advert_position + 1);
                }
            } else {
                playAdvert(advert_position + 1);
            }
        }
    }

    /**
     * Starts the prefetch at the first track of the first advert; each downloadAdvert call queues
     * the next position itself.
     */
    private void downloadAdvertsQueue() {
        downloadAdvert(0, 0);
    }

    /**
     * Downloads one advert track per call and then queues the next (advert, track) pair on the
     * same serial thread, moving to the next advert at track 0 when the tracks run out. Files go
     * to the external files directory, where getAdvertPath looks when online; tracks already on
     * disk are skipped.
     */
    @Background(serial = "advert_download")
    public void downloadAdvert(int advert_index, int track_index) {
        if (adverts == null || !(adverts.size() - 1 >= advert_index)) {
            return;
        }
        PingModel.Advert advert = adverts.get(advert_index);

        if (advert.getTracks() == null || !(advert.getTracks().size() - 1 >= track_index)) {
            downloadAdvert(advert_index + 1, 0);
            return;
        }
        String track = advert.getTracks().get(track_index);
        int track_id = Integer.valueOf(Functions.between(track, "/api/tracks/", "/stream"));
        File track_file = new File(getExternalFilesDir(null) + File.separator + track_id + ".mp3");
        if (track_file.exists()) {
            downloadAdvert(advert_index, track_index + 1);
            return;
        }

        URL url;
        try {
            url = new URL(Constants.BASE_URL + "tracks/" + track_id + "/stream?access_token=" + access_token);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            downloadAdvert(advert_index, track_index);
            return;
        }

        // Basic authorization built from two constants is sent with every stream request, together
        // with the token in the query.
        String encoding = Base64.encodeToString((Constants.SECRET_LOGIN + ":" + Constants.SECRET_PASSWORD).getBytes(), Base64.NO_WRAP);

        HttpURLConnection connection;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        File downloading_file = null;
        BufferedReader bufferedReader = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Authorization", "Basic " + encoding);
            inputStream = new BufferedInputStream(connection.getInputStream());
            // Reading the first line may pull a block of bytes into the BufferedReader; a mark
            // limit of Content-Length + 1 lets reset rewind over all of them, so the file is
            // written from the first byte.
            inputStream.mark(connection.getHeaderFieldInt("Content-Length", 0) + 1);

            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String result = bufferedReader.readLine();
            // A first line containing both "error" and "access_token" is taken to be a JSON error,
            // not audio, and it ends the session.
            if (result != null && (result.toLowerCase().contains("error") && result.toLowerCase().contains("access_token"))) {
                inputStream.close();
                loggedIntoAnotherDevice();
                return;
            }
            inputStream.reset();

            int contentLength = connection.getHeaderFieldInt("Content-Length", 0);

            // A zero or missing Content-Length retries the same track.
            if (contentLength == 0) {
                inputStream.close();
                downloadAdvert(advert_index, track_index);
                return;
            }

            try {
                // With too little free space, advert prefetching stops quietly; no dialog is
                // shown.
                if (Functions.getAvailableSpaceInBytes() < contentLength) {
                    inputStream.close();
                    connection.disconnect();
                    return;
                }
                // The body is written to a ".downloading" file and renamed only when complete, so
                // getAdvertPath never finds a partial .mp3.
                downloading_file = new File(getExternalFilesDir(null) + File.separator + track_id + ".downloading");
                if (downloading_file.exists())
                    if (!downloading_file.delete()) {
                        System.out.println("CM DEBUG: Nepavyko pasalinti reklamos failo: " + downloading_file.getAbsolutePath());
                    }
                outputStream = new FileOutputStream(downloading_file);
                byte data[] = new byte[4096];
                int count;
                while ((count = inputStream.read(data)) != -1) {
                    // The flag is shared with song downloads, so the cancel that
                    // downloadSongsQueue raises also stops an advert download in progress; the
                    // loop clears it after cleaning up.
                    if (downloadingCancelled) {
                        inputStream.close();
                        connection.disconnect();
                        outputStream.close();
                        if (downloading_file.exists())
                            if (!downloading_file.delete()) {
                                System.out.println("CM DEBUG: Nepavyko pasalinti reklamos failo atsaukiant siuntima: " + downloading_file.getAbsolutePath());
                            }
                        if (track_file.exists())
                            if (!track_file.delete()) {
                                System.out.println("CM DEBUG: Nepavyko pasalinti reklamos failo atsaukiant siuntima: " + track_file.getAbsolutePath());
                            }
                        downloadingCancelled = false;
                        return;
                    }

                    outputStream.write(data, 0, count);
                }
                outputStream.flush();
                outputStream.close();
                if (!downloading_file.renameTo(track_file))
                    System.out.println("CM DEBUG: Nepavyko pervadinti reklamos failo: " + downloading_file.getAbsolutePath());
                downloadAdvert(advert_index, track_index + 1);
            } catch (Exception e) {
                IOUtils.closeQuietly(outputStream, inputStream);
                downloadAdvert(advert_index, track_index);
                e.printStackTrace();
            }


            inputStream.close();
            bufferedReader.close();

        } catch (IOException e) {
            e.printStackTrace();
            downloadAdvert(advert_index, track_index + 1);
        }
    }

    /**
     * Runs 3,600,000 ms (one hour) later; the id lets activityFinished cancel a pending run.
     */
    @UiThread(delay = 60 * 60 * 1000, id = "get_ping")
    public void getPingResponseAgain() {
        System.out.println("cm finish testas. checkPingResponse5");
        getPingResponse();
    }

    /**
     * Checks the version at most once per VERSION_CHECK_TIME and reschedules itself on
     * version_check_handler. If the last check was 72,000 s ago, the next runs after (86,400 −
     * 72,000) × 1000 = 14,400,000 ms, about 4 hours; when the full period has passed, the check
     * runs and the next is a full period away.
     */
    @Background(delay = 1500, serial = "serial_function")
    public void getVersion() {
        // lastCheck is held in seconds, as is VERSION_CHECK_TIME (86,400 s, one day).
        long version_check_time = preferences.lastCheck().get();
        long dif_in_seconds = (System.currentTimeMillis() / 1000) - version_check_time;
        if (dif_in_seconds >= Constants.VERSION_CHECK_TIME) {
            preferences.lastCheck().put(System.currentTimeMillis() / 1000);
            checkApplicationVersion();
            //check again in 24 hours
            version_check_handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getVersion();
                }
            }, Constants.VERSION_CHECK_TIME * 1000);
        } else {
            long time_to_check = (Constants.VERSION_CHECK_TIME - dif_in_seconds) * 1000;
            version_check_handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getVersion();
                }
            }, time_to_check);
        }
    }

    /**
     * A failed request passes null, which checkVersion ignores until the next scheduled check.
     */
    @Background
    public void checkApplicationVersion() {
        System.out.println("cm finish testas. checkApplicationVersion");
        VersionModel model = null;
        try {
            System.out.println("cm finish testas. checkApplicationVersion2");
            model = _backend.getVersion();
        } catch (Exception e) {
            System.out.println("cm finish testas. checkApplicationVersion3");
            e.printStackTrace();
        }
        checkVersion(model);
    }

    /**
     * Shows the update banner when the installed versionCode is below the server's Android
     * version. The message is the Lithuanian text when the device language is "lt", otherwise the
     * English text; cancelTextView hides the banner.
     */
    @UiThread
    public void checkVersion(VersionModel model) {
        System.out.println("cm finish testas. checkVersion");
        PackageManager manager = getPackageManager();
        PackageInfo info = null;
        try {
            System.out.println("cm finish testas. checkVersion1");
            info = manager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            System.out.println("cm finish testas. checkVersion2");
            e.printStackTrace();
        }
        if (info == null || model == null) {
            return;
        }
        if (model.getAndroid_version() != null) {
            System.out.println("cm finish testas. checkVersion3");
            Integer android_version = Integer.valueOf(model.getAndroid_version());
            if (android_version == null) {
                return;
            }

            int version = info.versionCode;
            if (version < android_version) {//当前安装的版本低于最新版本时提示更新
                System.out.println("cm finish testas. checkVersion4");
                String message;
                if (Locale.getDefault().getLanguage().equals("lt")) {
                    System.out.println("cm finish testas. checkVersion5");
                    message = model.getAndroid_message_lt();
                } else {
                    System.out.println("cm finish testas. checkVersion5");
                    message = model.getAndroid_message_en();
                }
                updateAlertLayout.setVisibility(View.VISIBLE);
                messageTextView.setText(message);
            }
        }
    }


    /**
     * Offline songs come from the database rows saved by downloadSong. A failed online request
     * passes null, which makes startPlaylist fetch again.
     */
    @Background(serial = "serial_function")
    public void getPlaylistSongs() {
        System.out.println("cm finish testas. getPlaylistSongs");
        PlaylistSongs data;
        if (!offline_mode) {
            System.out.println("cm finish testas. getPlaylistSongs2");
            data = null;
            try {
                System.out.println("cm finish testas. getPlaylistSongs3");
                data = _backend.getPlaylistSongs(playlist_id, access_token);
            } catch (Exception e) {
                System.out.println("cm finish testas. getPlaylistSongs4");
                e.printStackTrace();
            }
        } else {
            System.out.println("cm finish testas. getPlaylistSongs5");
            data = new PlaylistSongs();
            data.setData(database.getSongsFromPlaylist(playlist_id));
        }
        startPlaylist(data);
    }

    /**
     * Starts playback only after a valid song list arrives. Null is refetched at once; an
     * access_token error logs out; any other error refetches when the network is up, otherwise it
     * shows an error and closes the player.
     */
    @UiThread
    public void startPlaylist(PlaylistSongs data) {
        System.out.println("cm finish testas. startPlaylist 0");
        if (data == null) {
            System.out.println("cm finish testas. startPlaylist data == null");
            getPlaylistSongs();
            return;
        }
        if (data.getError() != null) {
            System.out.println("cm finish testas.startPlaylist  data.getError() != null");
            if (data.getError().getMessage().toLowerCase().contains("access_token")) {
                System.out.println("cm finish testas. startPlaylist ).containsaccess_token");
                loggedIntoAnotherDevice();
            } else {
                System.out.println("cm finish testas. startPlaylist 22");
                if (Functions.isNetworkAvailable(this)) {
                    System.out.println("cm finish testas. startPlaylist isNetworkAvailable(this");
                    getPlaylistSongs();
                } else {
                    System.out.println("cm finish testas. startPlaylist errorOccurred");
                    errorOccurred();
                }
            }
            return;
        }
        // The version and ping chains start only once the playlist loaded without error, so a
        // failed load never schedules adverts.
        getVersion();
        getPingResponse();

        songs = data.getData();
        // An empty playlist disables every control, because the handlers index songs at
        // current_song.
        if (songs.size() == 0) {
            System.out.println("cm finish testas. startPlaylist songs.size() == 0");
            Toast.makeText(getApplicationContext(), getResources().getText(R.string.playlist_is_empty), Toast.LENGTH_SHORT).show();
            likeButton.setEnabled(false);
            dislikeButton.setEnabled(false);
            playPauseButton.setEnabled(false);
            nextSongButton.setEnabled(false);
            previousSongButton.setEnabled(false);
            songProgressBar.setEnabled(false);
            volumeSeekbar.setEnabled(false);
            return;
        }

        // Shuffled on each load, so the order differs per visit; current_song is still 0, so the
        // first shuffled song plays first.
        Collections.shuffle(songs);//随机打乱歌曲顺序
        downloadSongsQueue();
    }

    /**
     * Online, any download in progress is stopped and a new window is queued from current_song:
     * limit = min(current_song + MAX_SONGS_QUEUE, songs.size()). If MAX_SONGS_QUEUE were 3 with
     * current_song 8 of 10 songs, 11 becomes 10 and indexes 8 and 9 are fetched. Offline, the file
     * is already stored, so it plays at once.
     */
    @UiThread
    public void downloadSongsQueue() {
        System.out.println("cm finish testas. downloadSongsQueue");
        if (!offline_mode) {
            System.out.println("cm finish testas. downloadSongsQueue2");
            // The running loop sees the flag and deletes its partial file; since downloadSongs is
            // serial, the new call starts only after that and clears the flag itself.
            downloadingCancelled = true;
            BackgroundExecutor.cancelAll("song_download", true);
            int limit = current_song + Constants.MAX_SONGS_QUEUE;

            if (songs.size() < limit) {
                limit = songs.size();
            }
            downloadSongs(true, songs.get(current_song).getId(), current_song, limit);

        } else {
            System.out.println("cm finish testas. downloadSongsQueue3");
            toggleDownloadAlertLayout(false);
            setCurrentAndNextSong();
            playNewSong();
        }
    }

    /**
     * Cancels a pending reset from an earlier release, so the flag cannot drop to false in the
     * middle of this drag.
     */
    @SeekBarTouchStart(R.id.songProgressBar)
    public void songProgressBarTouchSarted() {
        UiThreadExecutor.cancelAll("delay_is_touching");
        isTouchingSongProgress = true;
    }

    /**
     * A release at or past the end counts as finishing the track and moves on; otherwise playback
     * resumes if it should be playing. The flag clears 100 ms later, so a completion raised by the
     * seek is still ignored.
     */
    @SeekBarTouchStop(R.id.songProgressBar)
    public void songProgressBarTouchStopped() {
        System.out.println("cm finish testas. songProgressBarTouchStopped1");
        if (musicMediaPlayer.getDuration() > 0) {
            System.out.println("cm finish testas. songProgressBarTouchStopped2");
            if (musicMediaPlayer.getCurrentPosition() >= musicMediaPlayer.getDuration() && is_playing) {
                System.out.println("cm finish testas. songProgressBarTouchStopped3");
                stopSong();
                nextSongButton(false, false);
            } else if (is_playing && !musicMediaPlayer.isPlaying()) {
                System.out.println("cm finish testas. songProgressBarTouchStopped4");
                musicMediaPlayer.start();
            }
        }
        delayIsTouchingFalse();
    }

    @UiThread(delay = 100, id = "delay_is_touching")
    public void delayIsTouchingFalse() {
        isTouchingSongProgress = false;
    }

    /**
     * A user drag into the last 5% is held at 95%. With max 200,000 ms, 5% is 10,000; progress
     * 195,000 leaves 5,000 ≤ 10,000, so it becomes 190,000. Only changes made while touching seek
     * the player, so the timers' own setProgress calls never seek; a value above 1,000,000,000
     * seeks to 0.
     */
    @SeekBarProgressChange(R.id.songProgressBar)
    public void songProgressBarProgressChanged(SeekBar seekBar, int i, boolean b) {
        System.out.println("cm finish testas. songProgressBarProgressChanged");
        if (b) {
            //拖到最后5%以内时，停在95%处
            if ((seekBar.getMax() - seekBar.getProgress()) <= seekBar.getMax() * 5 / 100) {
                System.out.println("cm songProgressBar kvieciam");
                seekBar.setProgress((seekBar.getMax() - seekBar.getMax() * 5 / 100));
                i = (seekBar.getMax() - seekBar.getMax() * 5 / 100);
            } else {
                System.out.println("cm songProgressBar NEkvieciam");
            }
        }

        if (isTouchingSongProgress) {
            musicMediaPlayer.seekTo(i > 1 * 10 * 10000 * 10000 ? 0 : i);
            setSongTimers(false);//歌曲计时
        }
    }

    /**
     * Ignored until afterViews has set the bar's range from the audio manager.
     */
    @SeekBarProgressChange(R.id.volumeSeekbar)
    public void volumeSeekBarProgressChanged(SeekBar seekBar, int i, boolean b) {
        if (volumeSettingsCompleted) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, i, 0);
        }
    }

    /**
     * Pressing play/pause during an offline session ends the automatic return to online. The new
     * state is broadcast as "playerActivityIsPlayingChanged" so other screens can update, and the
     * dropdown adapter redraws its indicator.
     */
    @Click
    public void playPauseButton() {//播放暂停
        if (offline_mode && come_back_to_online) {
            come_back_to_online = false;
        }
        is_playing = !is_playing;
        manageMediaPlayer();

        if (dropdownListAdapter != null) {
            dropdownListAdapter.setIs_playing(is_playing);
            dropdownListAdapter.notifyDataSetChanged();
        }

        playPauseButton.setImageResource(is_playing ? R.drawable.pause : R.drawable.ic_play_arrow_white_48dp);
        Intent intent = new Intent("playerActivityIsPlayingChanged");
        intent.putExtra("is_playing", is_playing);
        sendBroadcast(intent);
        System.out.println("cm finish testas. playerActivityIsPlayingChanged");
    }

    @Click
    public void nextSongButton() {//下一首
        nextSongButton(true, false);
    }

    /**
     * A user skip opens the 2.5 s window; an automatic skip inside that window is dropped.
     * Completion-driven skips stop and reset the player first. Nothing moves while the download
     * alert shows, because the current track is not yet on disk.
     */
    private void nextSongButton(boolean userAction, boolean playerFinished) {
        if (userAction) {
            enableUserClickedNextSongRecently();
        } else if (userClickedNextSongRecently) return;
        else if (playerFinished) {
            UiThreadExecutor.cancelAll("song_timer");
            stopSong();
        }

        if (downloadingAlertLayout.getVisibility() == View.VISIBLE) {
            return;
        }

        // The cached file of the song being left is deleted (online only), so the cache holds
        // little more than the download window.
        deleteSong(songs.get(current_song).getId());
        // At the end, the list is reshuffled but the song at index 0 before the shuffle is put
        // back at index 0, so the new round begins with the same song as the previous one.
        if (current_song >= songs.size() - 1) {
            current_song = 0;
            PlaylistSongs.Data item = songs.get(0);
            Collections.shuffle(songs);
            songs.remove(item);
            songs.add(0, item);
        } else {
            current_song++;
        }
        manageNewSong(userAction);
    }

    /**
     * Wraps from the first song to the last. The song being left is not deleted, so going back and
     * forth reuses cached files.
     */
    @Click
    public void previousSongButton() {//上一首
        enableUserClickedNextSongRecently();
        if (downloadingAlertLayout.getVisibility() == View.VISIBLE) {
            return;
        }

        if (current_song == 0) {
            current_song = songs.size() - 1;
        } else {
            current_song--;
        }
        manageNewSong(true);
    }

    /**
     * Labels change at once, but the download and play start after 1.5 s, and each new call
     * cancels the pending one, so fast repeated taps load only the last song chosen.
     */
    public void manageNewSong(boolean userAction) {
        UiThreadExecutor.cancelAll("play_song");//延迟放歌
        setCurrentAndNextSong();
        playNewSongDelay();
    }

    /**
     * Cancelling the pending reset first makes the 2.5 s window count from the latest tap.
     */
    private void enableUserClickedNextSongRecently() {
        userClickedNextSongRecently = true;
        UiThreadExecutor.cancelAll("disable_user_clicked_next_song");
        disableUserClickedNextSongRecently();
    }

    @UiThread(delay = 2500, id = "disable_user_clicked_next_song")
    public void disableUserClickedNextSongRecently() {
        userClickedNextSongRecently = false;
    }

    @UiThread(delay = 1500, id = "play_song")
    public void playNewSongDelay() {
        downloadSongsQueue();
    }

    /**
     * reset leaves the player idle, ready for playNewSong's setDataSource; the seek bar returns to
     * 0 for the next track.
     */
    private void stopSong() {
        songProgressBar.setProgress(0);
        musicMediaPlayer.seekTo(0);
        musicMediaPlayer.stop();
        musicMediaPlayer.reset();
    }

    /**
     * Does nothing when the track file is not yet on disk; downloadSongs calls again once it is.
     * Preparation is asynchronous, and the prepared listener decides whether to start.
     */
    public void playNewSong() {
        System.out.println("cm finish testas. playNewSong");
        if (musicMediaPlayer == null) {
            System.out.println("cm finish testas. playNewSong2");
            return;
        }
        String path = getCurrentSong();
        if (path != null) {
            System.out.println("cm finish testas. playNewSong3");
            try {
                System.out.println("cm finish testas. playNewSong4");
                isPrepared = false;
                if (musicMediaPlayer.isPlaying()) {
                    System.out.println("cm finish testas. playNewSong5");
                    musicMediaPlayer.stop();
                }
                musicMediaPlayer.reset();
                musicMediaPlayer.setDataSource(path);
                if (!isPrepared) {
                    try {
                        System.out.println("cm finish testas. playNewSong6");
                        musicMediaPlayer.prepareAsync();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        System.out.println("cm finish testas. playNewSong6 IllegalStateException");
                    }
                }
            } catch (IOException e) {
                System.out.println("cm finish testas. playNewSong7");
                e.printStackTrace();
            }
        }
    }

    /**
     * Only a song still current after ADD_PLAYED_SONG_AFTER_PLAY_TIME is logged, because each new
     * track removes the pending post. The row takes current_song when it runs and marks the mode
     * (1 online, 0 offline); with the network up, the whole queue is sent.
     */
    private void setupLogs() {
        System.out.println("cm finish testas. setupLogs");
        sendLogsHandler.removeCallbacksAndMessages(null);
        sendLogsHandler.postDelayed(new Runnable() {//播放歌曲日志记录
            @Override
            public void run() {
                System.out.println("cm finish testas. setupLogs2");
                String played_time = String.valueOf(System.currentTimeMillis() / 1000);
                String latitude = "";
                String longitude = "";
                if (gLocation != null) {//手机当前位置
                    System.out.println("cm finish testas. setupLogs3");
                    latitude = String.valueOf(gLocation.getLatitude());
                    longitude = String.valueOf(gLocation.getLongitude());
                }
                database.addPlayedSongToQueue(playlist_id, songs.get(current_song).getId(), played_time, (offline_mode ? 0 : 1), latitude, longitude);

                if (Functions.isNetworkAvailable(getApplicationContext())) {
                    LogsData data = database.getPlayedSongsQueue();
                    System.out.println("cm finish testas. setupLogs4");
                    System.out.println("cm finish testas. setupLogs info" + data.getLogs().get(0).toString());
                    sendLogs(data);
                }
            }
        }, Constants.ADD_PLAYED_SONG_AFTER_PLAY_TIME);

    }

    /**
     * The local queue is cleared only after a reply with data and no error, so failed sends are
     * retried with the next log.
     */
    @Background
    public void sendLogs(LogsData data) {
        System.out.println("cm finish testas. sendLogs");
        LogsDataModel newModel = null;
        try {
            System.out.println("cm finish testas. sendLogs2");
            newModel = _backend.sendLogs(access_token, data);
        } catch (Exception e) {
            System.out.println("cm finish testas. sendLogs3");
            e.printStackTrace();
        }

        if (newModel != null && newModel.getError() == null && newModel.getData() != null) {
            System.out.println("cm finish testas. setupLogs info ok " + newModel.getData().toString());
            System.out.println("cm finish testas. sendLogs4");
            database.clearPlayedSongsQueue();//清除已发送的日志
        }
    }


    /**
     * Cancels the running loop first, so only one 500 ms progress loop ever exists.
     */
    public void manageSongTimer() {
        UiThreadExecutor.cancelAll("song_timer");
        setSongTimers(true);

    }

    /**
     * Sets the bar's range and position and the two time labels. At 65,000 ms of 215,000, play
     * time is 65 s and the remaining label is 215 − 65 = 150 s, shown with a leading minus. A
     * duration above 1,000,000,000 shows as 10,000 ms and such a position as 1 ms.
     */
    @UiThread
    public void setSongTimers(boolean withDelay) {
        System.out.println("cm finish testas. setSongTimers");
        if (musicMediaPlayer == null) {
            System.out.println("cm finish testas. setSongTimers2");
            return;
        }
        int duration = musicMediaPlayer.getDuration() > 1 * 10 * 10000 * 10000 ? 10 * 1000 : musicMediaPlayer.getDuration();
        int position = musicMediaPlayer.getCurrentPosition() > 1 * 10 * 10000 * 10000 ? 1 : musicMediaPlayer.getCurrentPosition();
        songProgressBar.setProgress(position);
        songProgressBar.setMax(duration);

        int total_time = duration / 1000;
        int play_time = position / 1000;

        songPlayTimeTextView.setText(DateUtils.formatElapsedTime(play_time));
        songTotalTimeTextView.setText(String.format("-%s", DateUtils.formatElapsedTime(total_time - play_time)));
        if (withDelay) {
            System.out.println("cm finish testas. setSongTimers3");
            manageSongTimeLeft();
        }
    }

    /**
     * Refreshes the position and labels every 500 ms by queuing itself again, until
     * cancelAll("song_timer") stops it; it relies on setSongTimers having set the bar's max.
     */
    @UiThread(delay = 500, id = "song_timer")
    public void manageSongTimeLeft() {
        System.out.println("cm finish testas. manageSongTimeLeft");
        int duration = musicMediaPlayer.getDuration() > 1 * 10 * 10000 * 10000 ? 10 * 1000 : musicMediaPlayer.getDuration();
        int position = musicMediaPlayer.getCurrentPosition() > 1 * 10 * 10000 * 10000 ? 1 : musicMediaPlayer.getCurrentPosition();
        songProgressBar.setProgress(position);
        int total_time = duration / 1000;
        int play_time = position / 1000;
        songPlayTimeTextView.setText(DateUtils.formatElapsedTime(play_time));
        songTotalTimeTextView.setText(String.format("-%s", DateUtils.formatElapsedTime(total_time - play_time)));
        manageSongTimeLeft();
    }

    /**
     * Offline tracks live in internal files, and streamed ones in the cache directory named by
     * song id; null means the file is not there yet.
     */
    private String getCurrentSong() {
        File path = null;
        String currentSong = null;//当前歌曲的路径
        if (offline_mode) {
            System.out.println("cm finish testas. getCurrentSong1");
            path = new File(getFilesDir().getPath() + "/" + songs.get(current_song).getId() + ".mp3");
        } else {
            System.out.println("cm finish testas. getCurrentSong2");
            path = new File(cacheDir + File.separator + songs.get(current_song).getId() + ".mp3");
        }
        if (path.exists()) {
            System.out.println("cm finish testas. getCurrentSong3");
            currentSong = path.getAbsolutePath();
        }
        return currentSong;
    }

    /**
     * Gives the path even when the file does not exist, so downloadSongs can both test it and
     * rename the finished download onto it.
     */
    private File getCurrentSong(int song_id) {
        File path = null;
        System.out.println("cm finish testas. getCurrentSong4");
        if (offline_mode) {
            path = new File(getFilesDir().getPath() + "/" + song_id + ".mp3");
        } else {
            path = new File(cacheDir + File.separator + song_id + ".mp3");
        }

        return path;
    }

    /**
     * Online adverts come from the external files directory that downloadAdvert writes; offline
     * ones come from internal files; null when the file is missing.
     */
    private String getAdvertPath(int advertId) {
        String advertPath = null;
        File path = null;
        if (offline_mode) {
            path = new File(getFilesDir().getPath() + "/" + advertId + ".mp3");
        } else {
            path = new File(getExternalFilesDir(null) + File.separator + advertId + ".mp3");
        }
        if (path.exists()) {
            advertPath = path.getAbsolutePath();
        }
        return advertPath;
    }


    /**
     * Applies is_playing to the player and starts or stops the progress loop to match.
     */
    public void manageMediaPlayer() {
        System.out.println("cm finish testas. manageMediaPlayer");
        if (is_playing) {
            System.out.println("cm finish testas. manageMediaPlayer2");
            musicMediaPlayer.start();
            manageSongTimer();
        } else {
            System.out.println("cm finish testas. manageMediaPlayer3");
            musicMediaPlayer.pause();
            UiThreadExecutor.cancelAll("song_timer");
        }
    }

    /**
     * Handles one index of the download window, then queues the next index with play_next_song
     * false. The queued call returns at once, so the current track plays as soon as its own file
     * is ready while the rest download. For window 4..7: (true, 4) fetches and plays song 4 and
     * queues (false, 5), then (false, 6).
     */
    @Background(delay = 100, id = "song_download", serial = "song_download_serial")
    public void downloadSongs(boolean play_next_song, int track_id, int download_index, int download_limit) {
        System.out.println("cm finish testas. downloadSongs");
        downloadingCancelled = false;
        downloadingProgressBarHorizontal.setProgress(0);
        File track_file = getCurrentSong(track_id);//当前歌曲文件
        if (track_file.exists()) {
            System.out.println("cm finish testas. downloadSongs2");
            if (download_index < download_limit - 1) {
                System.out.println("cm finish testas. downloadSongs3");
                downloadSongs(false, songs.get(download_index + 1).getId(), download_index + 1, download_limit);
            }
            toggleDownloadAlertLayout(false);

            if (play_next_song) {
                System.out.println("cm finish testas. downloadSongs4");
                setCurrentAndNextSong();
                playNewSong();
            }
            return;
        }

        // Only the track about to play shows the blocking alert. With no network but offline
        // playlists stored, the countdown that may switch to offline mode starts.
        if (play_next_song) {
            System.out.println("cm finish testas. downloadSongs5");
            if (!Functions.isNetworkAvailable(this) && database.getOfflinePlaylists().size() > 0) {
                System.out.println("cm finish testas. downloadSongs6");
                checkNetworkConnectionOnline();
            }
            toggleDownloadAlertLayout(true);
        } else {
            System.out.println("cm finish testas. downloadSongs7");
            toggleDownloadAlertLayout(false);
        }

        URL url;
        try {
            System.out.println("cm finish testas. downloadSongs8");
            url = new URL(Constants.BASE_URL + "tracks/" + track_id + "/stream?access_token=" + access_token);
        } catch (MalformedURLException e) {
            System.out.println("cm finish testas. downloadSongs9");
            e.printStackTrace();
            downloadSongs(play_next_song, track_id, download_index, download_limit);
            return;
        }

        String encoding = Base64.encodeToString((Constants.SECRET_LOGIN + ":" + Constants.SECRET_PASSWORD).getBytes(), Base64.NO_WRAP);

        HttpURLConnection connection;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        File downloading_file = null;
        BufferedReader bufferedReader = null;
        try {
            System.out.println("cm finish testas. downloadSongs10");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Authorization", "Basic " + encoding);
            inputStream = new BufferedInputStream(connection.getInputStream());//输入流
            // The mark limit lets the stream rewind over whatever the BufferedReader consumed
            // while reading the first line, so the file starts at byte 0.
            inputStream.mark(connection.getHeaderFieldInt("Content-Length", 0) + 1);
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String result = bufferedReader.readLine();
            // A first line containing both "error" and "access_token" is treated as a JSON error,
            // not audio, and it ends the session.
            if (result != null && (result.toLowerCase().contains("error") && result.toLowerCase().contains("access_token"))) {
                System.out.println("cm finish testas. downloadSongs11");
                inputStream.close();
                loggedIntoAnotherDevice();
                return;
            }
            inputStream.reset();

            int contentLength = connection.getHeaderFieldInt("Content-Length", 0);//没有该字段时返回0
            downloadingProgressBarHorizontal.setMax(contentLength);
            // A zero or missing Content-Length retries the same track.
            if (contentLength == 0) {
                System.out.println("cm finish testas. downloadSongs12");
                inputStream.close();
                downloadSongs(play_next_song, track_id, download_index, download_limit);
                return;
            }

            try {
                System.out.println("cm finish testas. downloadSongs13");
                // When the free space is smaller than the track, the user chooses: retry the same
                // arguments, or drop the alert.
                if (Functions.getAvailableSpaceInBytes() < contentLength) {//空间不足了
                    System.out.println("cm finish testas. downloadSongs14");
                    inputStream.close();
                    connection.disconnect();
                    displayAlertNotEnoughSpace(play_next_song, track_id, download_index, download_limit);
                    return;
                }
                downloading_file = new File(cacheDir + File.separator + track_id + ".downloading");//先下载到临时文件，完成后再改名
                if (downloading_file.exists()) {
                    System.out.println("cm finish testas. downloadSongs15");
                    if (!downloading_file.delete()) {
                        System.out.println("CM DEBUG: Nepavyko pasalinti failo: " + downloading_file.getAbsolutePath());
                    }
                }
                outputStream = new FileOutputStream(downloading_file);
                byte data[] = new byte[4096];
                int count;
                int downloaded = 0;
                while ((count = inputStream.read(data)) != -1) {
                    System.out.println("cm finish testas. downloadSongs16 1");
                    // When cancelled, both the partial file and any finished file for this id are
                    // removed, and the flag is cleared so the next queued download runs.
                    if (downloadingCancelled) {
                        inputStream.close();
                        connection.disconnect();
                        outputStream.close();
                        if (downloading_file.exists()) {
                            System.out.println("cm finish testas. downloadSongs16");
                            if (!downloading_file.delete()) {
                                System.out.println("cm finish testas. downloadSongs17 1");
                                System.out.println("CM DEBUG: Nepavyko pasalinti failo atsaukiant siuntima: " + downloading_file.getAbsolutePath());
                            }
                        }
                        if (track_file.exists()) {
                            System.out.println("cm finish testas. downloadSongs17");
                            if (!track_file.delete()) {
                                System.out.println("cm finish testas. downloadSongs18");
                                System.out.println("CM DEBUG: Nepavyko pasalinti failo atsaukiant siuntima: " + track_file.getAbsolutePath());
                            }
                        }
                        downloadingCancelled = false;
                        return;
                    }

                    outputStream.write(data, 0, count);
                    downloaded += count;
                    setProgressBarProgress(downloaded);
                }
                outputStream.flush();
                outputStream.close();
                if (!downloading_file.renameTo(track_file))
                {
                    System.out.println("cm finish testas. downloadSongs19");
                    System.out.println("CM DEBUG: Nepavyko pervadinti failo: " + downloading_file.getAbsolutePath());
                }
            } catch (Exception e) {
                System.out.println("cm finish testas. downloadSongs20");
                IOUtils.closeQuietly(outputStream, inputStream);
                downloadSongs(play_next_song, track_id, download_index, download_limit);
                e.printStackTrace();
                return;
            }
            System.out.println("cm finish testas. downloadSongs21");
            inputStream.close();
            bufferedReader.close();
            // The next index is queued only after this track was saved, so the window fills in
            // order.
            if (download_index < download_limit - 1) {
                System.out.println("cm finish testas. downloadSongs23");
                downloadSongs(false, songs.get(download_index + 1).getId(), download_index + 1, download_limit);
            }
        } catch (IOException e) {
            System.out.println("cm finish testas. downloadSongs22");
            e.printStackTrace();
            downloadSongs(play_next_song, track_id, download_index, download_limit);
            return;
        }

        if (play_next_song) {
            System.out.println("cm finish testas. downloadSongs24");
            setCurrentAndNextSong();
            playNewSong();
        }

    }

    /**
     * Removes both the finished and partial cache files of a song being left; offline files are
     * kept.
     */
    public void deleteSong(int song_id) {
        System.out.println("cm finish testas. deleteSong");
        if (offline_mode) {
            return;
        }
        File path = new File(cacheDir + File.separator + song_id + ".mp3");
        File downloading = new File(cacheDir + File.separator + song_id + ".downloading");
        if (downloading.exists()) {
            System.out.println("cm finish testas. deleteSong1");
            if (!downloading.delete()) {
                System.out.println("cm finish testas. deleteSong2");
                System.out.println("CM DEBUG: Nepavyko pasalinti failo: " + downloading.getAbsolutePath());
            }
        }
        if (path.exists()) {
            System.out.println("cm finish testas. deleteSong3");
            if (!path.delete()) {
                System.out.println("cm finish testas. deleteSong4");
                System.out.println("CM DEBUG: Nepavyko pasalinti failo: " + path.getAbsolutePath());
            }
        }
    }

    /**
     * Broadcasts "next_song" to listeners outside this screen and updates the labels; the "up
     * next" song wraps to index 0 after the last song.
     */
    @UiThread
    public void setCurrentAndNextSong() {
        System.out.println("cm DEBUG: setCurrentAndNextSong called");
        sendBroadcast(new Intent("next_song"));
        System.out.println("cm finish testas. setCurrentAndNextSong");
        String nextSongText;

        int nextSongIndex;
        if (current_song >= songs.size() - 1) {
            System.out.println("cm finish testas. setCurrentAndNextSong2");
            nextSongIndex = 0;
        } else {
            System.out.println("cm finish testas. setCurrentAndNextSong4");
            nextSongIndex = current_song + 1;
        }

        nextSongText = songs.get(nextSongIndex).getArtist() + " - " + songs.get(nextSongIndex).getTitle();
        nextSongNameTextView.setText(String.format(Locale.ENGLISH, "%s%s", getResources().getString(R.string.up_next), nextSongText));
        songArtistTextView.setText(songs.get(current_song).getArtist());
        songNameTextView.setText(songs.get(current_song).getTitle());
    }

    @UiThread
    public void toggleDownloadAlertLayout(boolean show) {
        downloadingAlertLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @UiThread
    public void setProgressBarProgress(int count) {
        downloadingProgressBarHorizontal.setProgress(count);
    }

    @Click
    public void playlistNameLayout() {
        toggleDropdownMenu();
    }

    /**
     * A touch on the dimmed tint outside the menu closes it.
     */
    @Touch
    public void dropDownTint() {
        if (dropDownLayout.getVisibility() == View.VISIBLE) {
            toggleDropdownMenu();
        }
    }

    /**
     * Finds the playlist's cover URL and name by id. A saved cover file is shown first; otherwise
     * the URL is loaded with disk caching and the bitmap saved to that file for later visits; with
     * no URL or a failed load, a stock image is shown.
     */
    private void loadCoverImage() {
        String cover = null;
        for (Playlists.Data item : playlistsData) {
            if (playlist_id == item.getId()) {
                cover = item.getCover();
                playlist_name = item.getName();
                break;
            }
        }

        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        final File cover_file = Functions.getCoverImageFile(playlist_id);
        if (cover_file.exists()) {
            Picasso.with(this).load(cover_file).into(trackImageView);
        } else if (cover != null) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .resetViewBeforeLoading(false)
                    .cacheInMemory(false)
                    .cacheOnDisk(true)
                    .build();
            imageLoader.displayImage(cover, trackImageView, options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    trackImageView.setImageResource(R.drawable.track_image_0);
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
            trackImageView.setImageResource(R.drawable.track_image_0);
        }
    }

    /**
     * Saves the cover as JPEG at quality 80; a write failure only means the image is loaded again
     * next time.
     */
    @Background
    public void saveBitmap(Bitmap bitmap, File file) {
        FileOutputStream out;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.flush();
            out.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opening rotates the arrow 0→180°, slides the menu from −height to 0 and fades it and the
     * tint in over 300 ms; closing does the reverse. Fill-after is set only when opening, so after
     * closing, the views rest on the GONE visibility set at once below. Automatic playlists have
     * no menu.
     */
    private void toggleDropdownMenu() {
        if (auto_playlist) {
            return;
        }
        boolean activate = !(dropDownLayout.getVisibility() == View.VISIBLE);
        int rotationStart = activate ? 0 : 180;
        int rotationEnd = activate ? 180 : 0;

        float alphaStart = activate ? 0f : 1f;
        float alphaEnd = activate ? 1f : 0f;

        int translationStart = activate ? -(dropDownLayout.getHeight()) : 0;
        int translationEnd = activate ? 0 : -(dropDownLayout.getHeight());

        int visibilityAfter = activate ? View.VISIBLE : View.GONE;

        RotateAnimation rotateAnimation = new RotateAnimation(rotationStart, rotationEnd, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(300);
        rotateAnimation.setFillAfter(activate);
        rotateAnimation.setFillEnabled(true);
        rotateAnimation.setInterpolator(new LinearInterpolator());

        expandImageView.startAnimation(rotateAnimation);

        AlphaAnimation alphaAnimation = new AlphaAnimation(alphaStart, alphaEnd);
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, translationStart, translationEnd);
        translateAnimation.setInterpolator(new LinearInterpolator());
        translateAnimation.setFillAfter(activate);

        AnimationSet set = new AnimationSet(true);
        set.addAnimation(alphaAnimation);
        set.addAnimation(translateAnimation);

        set.setDuration(300);
        dropDownLayout.startAnimation(set);
        AlphaAnimation anim = new AlphaAnimation(alphaStart, alphaEnd);
        anim.setDuration(300);
        anim.setFillAfter(activate);
        if (activate) {
            anim.setFillEnabled(true);
        }
        dropDownTint.startAnimation(anim);
        dropDownLayout.setVisibility(visibilityAfter);
        dropDownTint.setVisibility(visibilityAfter);
    }

    /**
     * Titles are added in playlistsData order, so a list position is also the playlistsData index
     * that playlistsListView reads.
     */
    private void createPlaylistsDropdownMenu() {
        List<String> item_names = new ArrayList<>();

        for (Playlists.Data item : playlistsData) {
            item_names.add(item.getTitle());
        }
        dropdownListAdapter = new DropdownListAdapter(this, R.layout.custom_dropdown_list, item_names, playlist_title, is_playing);
        playlistsListView.setAdapter(dropdownListAdapter);
    }

    /**
     * Choosing another playlist asks for confirmation and then recreates the player with it;
     * choosing the current one only closes the menu.
     */
    @ItemClick
    public void playlistsListView(final int position) {
        Resources resources = getResources();
        if (playlist_id != playlistsData.get(position).getId()) {
            new AlertDialog.Builder(PlayerActivity.this)
                    .setTitle(playlistsData.get(position).getTitle())
                    .setMessage(resources.getString(R.string.are_you_sure_you_want_to_listen_to_this_playlist))
                    .setPositiveButton(resources.getString(R.string.listen), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            recreateActivity(playlistsData.get(position).getId(), playlistsData.get(position).getTitle(), false);
                        }
                    })
                    .setNegativeButton(resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setIcon(R.drawable.ic_queue_music_white_24dp_red)
                    .show();
        } else if (dropDownLayout.getVisibility() == View.VISIBLE) {
            toggleDropdownMenu();
        }

    }

    /**
     * Back closes an open menu first. Otherwise a manual session brings the playlists screen to
     * the front while playback goes on, and an automatic one sends the whole task to the
     * background.
     */
    @Override
    public void onBackPressed() {
        if (dropDownLayout.getVisibility() == View.VISIBLE) {
            toggleDropdownMenu();
        } else if (!auto_playlist) {
            reorderActivity();
        } else {
            moveTaskToBack(true);
        }
    }

    @Click
    public void backButton() {
        if (auto_playlist) {
            System.out.println("cm finish testas. backButton0");
            return;
        }
        System.out.println("cm finish testas. backButton");
        reorderActivity();
    }

    /**
     * A successful return in offline mode closes this player and asks the playlists screen to
     * restart; any other offline return lets that screen switch playlists again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_OFFLINE_SCHEDULE_DOWNLOAD_OPENED) {
            System.out.println("REQUEST_CODE_OFFLINE_SCHEDULE_DOWNLOAD_OPENED result");
            if (resultCode == RESULT_OK) {
                if (offline_mode) {
                    finishActivityAndTasks(false);
                    sendBroadcast(new Intent("restart_playlists_activity"));
                }
            } else if (offline_mode) {
                //enablePlaylistSwitchingAgain
                sendBroadcast(new Intent("allow_playlist_switching"));
            }
        }
    }

    /**
     * Broadcasts "playlistChanged", finishes this instance at once (releasing both players), and
     * starts a fresh one 1 s later with the same session extras and the chosen playlist; the
     * auto_playlist parameter shadows the field.
     */
    private void recreateActivity(int id, String title, boolean auto_playlist) {//播放器重建
        System.out.println("cm finish testas. recreateActivity0");
        Intent intent = new Intent("playlistChanged");
        intent.putExtra("playlist_id", id);
        intent.putExtra("playlist_title", title);
        sendBroadcast(intent);

        System.out.println("cm finish testas. recreateActivity");
        finishActivityAndTasks(false);
        Intent playerActivity = new Intent(PlayerActivity.this, PlayerActivity_.class);
        playerActivity.putExtra("EXTRA_ACCESS_TOKEN", access_token);
        playerActivity.putExtra("EXTRA_USERNAME", username);
        playerActivity.putExtra("EXTRA_AUTO_PLAYLIST", auto_playlist);
        playerActivity.putExtra("EXTRA_PLAYLIST_ID", id);
        playerActivity.putExtra("EXTRA_PLAYLIST_TITLE", title);
        playerActivity.putExtra("EXTRA_OFFLINE_MODE", offline_mode);
        playerActivity.putExtra("EXTRA_PLAYLIST_DATA", playlistsData);
        playerActivity.putExtra("EXTRA_IS_PLAYING", is_playing);
        playerActivity.putExtra("EXTRA_OFFLINE_DOWNLOAD_LIMIT", userOfflineDownloadLimit);
        playerActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityDelay(playerActivity);
    }


    /**
     * Runs after 1000 ms, after the current instance has begun finishing.
     */
    @UiThread(delay = 1000)
    public void startActivityDelay(Intent intent) {
        System.out.println("cm finish testas. startActivityDelay");
        startActivity(intent);
    }

    /**
     * Brings the playlists screen to the front without finishing the player, so music goes on.
     */
    public void reorderActivity() {//返回键的事件
        System.out.println("cm finish testas. reorderActivity");
        sendResult(Constants.RESULT_REORDER, false);
    }

    /**
     * The button stays disabled until the reply arrives, so a song cannot be rated twice at once.
     */
    @Click
    public void likeButton() {
        if (!rated_songs.contains(songs.get(current_song).getId())) {
            likeButton.setEnabled(false);
            rateSong(songs.get(current_song).getId(), Constants.ACTION_LIKE);
        } else {
            Toast.makeText(this, R.string.response_already_sent, Toast.LENGTH_SHORT).show();
        }
    }

    @Click
    public void dislikeButton() {
        if (!rated_songs.contains(songs.get(current_song).getId())) {
            dislikeButton.setEnabled(false);
            rateSong(songs.get(current_song).getId(), Constants.ACTION_DISLIKE);
        } else {
            Toast.makeText(this, R.string.response_already_sent, Toast.LENGTH_SHORT).show();
        }
    }

    @Background
    public void rateSong(int track_id, int rating) {
        RateSongModel model = null;
        try {
            model = _backend.rateSong(track_id, access_token, rating);
        } catch (Exception e) {
            e.printStackTrace();
        }
        songRated(track_id, model);
    }

    /**
     * Only a reply with no error and a true data flag records the song as rated; both buttons are
     * enabled again either way.
     */
    @UiThread
    public void songRated(int track_id, RateSongModel model) {
        if (model != null && model.getError() == null && model.getData()) {
            rated_songs.add(track_id);
            Toast.makeText(this, R.string.response_sent, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.error_please_try_again, Toast.LENGTH_SHORT).show();
        }
        likeButton.setEnabled(true);
        dislikeButton.setEnabled(true);
    }

    /**
     * A new intent can close the player, log out, or switch to another playlist. The switch stops
     * both download loops' state and recreates the activity; an id equal to the current one is
     * ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        System.out.println("cm finish testas. onNewIntent");
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            if (bundle.getBoolean("EXTRA_FINISH_ACTIVITY", false)) {
                System.out.println("cm finish testas. onNewIntent EXTRA_FINISH_ACTIVITY");
                finishActivityAndTasks(false);
            } else if (bundle.getBoolean("EXTRA_FINISH_ACTIVITY_LOGOUT", false)) {
                System.out.println("cm finish testas. onNewIntent sendLogoutIntent");
                sendLogoutIntent();
            } else {
                int new_playlist_id = bundle.getInt("EXTRA_PLAYLIST_ID");
                if (new_playlist_id != playlist_id) {
                    String new_playlist_title = bundle.getString("EXTRA_PLAYLIST_TITLE");
                    playlist_id = new_playlist_id;
                    playlist_title = new_playlist_title;
                    auto_playlist = bundle.getBoolean("EXTRA_AUTO_PLAYLIST");
                    downloadingCancelled = true;
                    offlineDownloadingCancelled = false;
                    recreateActivity(new_playlist_id, new_playlist_title, auto_playlist);
                    System.out.println("cm finish testas. onNewIntent recreateActivity(new_playlist_id");
                }
            }


        }
    }

    /**
     * After confirmation, "logged_out" is written to "login_prefs", cached track files are
     * cleared, and the logout result is sent, which also closes the player.
     */
    public void logout() {
        System.out.println("cm finish testas. logout");
        Resources resources = getResources();
        new AlertDialog.Builder(this)
                .setTitle(resources.getText(R.string.alert))
                .setMessage(resources.getString(R.string.are_you_sure_you_want_to_logout))
                .setIcon(R.drawable.logout_ico_red)
                .setPositiveButton(resources.getText(R.string.logout), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();

                        SharedPreferences preferences = getSharedPreferences("login_prefs", MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("logged_out", true);
                        editor.apply();

                        Functions.clearTrackFilesFromCache(getApplicationContext());
                        sendLogoutIntent();
                    }
                })
                .setNegativeButton(resources.getText(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).show();
    }

    private void sendLogoutIntent() {
        System.out.println("cm finish testas. sendLogoutIntent");
        sendResult(Constants.RESULT_LOGOUT, true);
    }

    /**
     * Brings the playlists screen forward with the result and the now-playing state. The come-back
     * playlist goes along only for an offline session waiting to return online with an id above 0.
     * The flag is cleared so offline polling stops, and when asked, the player finishes 500 ms
     * later.
     */
    private void sendResult(int result, boolean finish_activity) {
        System.out.println("cm finish testas. sendResult f 0");
        Intent intent = new Intent(PlayerActivity.this, PlaylistsActivity_.class);
        intent.putExtra("EXTRA_OFFLINE_DOWNLOAD_LIMIT", userOfflineDownloadLimit);
        intent.putExtra("EXTRA_NOW_PLAYING_PLAYLIST_ID", playlist_id);
        intent.putExtra("EXTRA_NOW_PLAYING_PLAYLIST_TITLE", playlist_title);
        intent.putExtra("EXTRA_IS_PLAYING", is_playing);
        if (come_back_to_online && offline_mode && come_back_id > 0) {
            intent.putExtra("EXTRA_COME_BACK_ID", come_back_id);
            intent.putExtra("EXTRA_COME_BACK_TITLE", come_back_title);
        }
        come_back_to_online = false;
        intent.putExtra("EXTRA_RESULT", result);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        if (finish_activity) {
            System.out.println("cm finish testas. sendResult f");
            finishActivityAndTasks(true);
        }
    }

    /**
     * The delayed form lets the started activity come forward before this one finishes.
     */
    public void finishActivityAndTasks(boolean delayed) {
        System.out.println("cm finish testas. finishActivityAndTasks");
        if (delayed) {
            System.out.println("cm finish testas. finishActivityAndTasks 1");
            finishDelay();
        } else {
            System.out.println("cm finish testas. finishActivityAndTasks 2");
            finish();
            activityFinished();
        }
    }

    @UiThread(delay = 500)
    public void finishDelay() {
        System.out.println("cm finish testas. finishDelay");
        finish();
        activityFinished();
    }

    /**
     * Teardown also runs here for any way the activity ends. Unregistering throws if the receiver
     * was never registered, as when afterViews returned early, so the call is wrapped.
     */
    @Override
    protected void onDestroy() {
        System.out.println("cm finish testas. onDestroy");
        super.onDestroy();
        activityFinished();
        if (observer != null) {
            getContentResolver().unregisterContentObserver(observer);
        }
        try {
            if (broadcastReceiver != null) {
                unregisterReceiver(broadcastReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once, guarded by its flag. It cancels every id-tagged delayed task, the song downloads,
     * the network countdown, pending logs and version checks and the advert timers, and releases
     * both players; the advert download chain is not among them.
     */
    public void activityFinished() {
        if (activityFinished) {
            return;
        }
        activityFinished = true;
        System.out.println("cm finish testas. activityFinished");
        UiThreadExecutor.cancelAll("delay_is_touching");
        UiThreadExecutor.cancelAll("get_ping");
        UiThreadExecutor.cancelAll("play_song");
        UiThreadExecutor.cancelAll("song_timer");

        if (offline_mode) {
            System.out.println("cm finish testas. activityFinished2");
            UiThreadExecutor.cancelAll("check_network_offline");
        } else {
            System.out.println("cm finish testas. activityFinished3");
            UiThreadExecutor.cancelAll("check_network_online");
        }

        BackgroundExecutor.cancelAll("song_download", true);
        if (changeModeCountDownTimer != null) {
            System.out.println("cm finish testas. activityFinished4");
            changeModeCountDownTimer.cancel();
        }

        sendLogsHandler.removeCallbacksAndMessages(null);
        if (musicMediaPlayer != null) {//停止
            System.out.println("cm finish testas. activityFinished5");
            musicMediaPlayer.stop();
            musicMediaPlayer.reset();
            musicMediaPlayer.release();
            // Players are set to null after release. playAdvert, playNewSong and setSongTimers
            // check for null.
            musicMediaPlayer = null;
        }

        if (advertisementsMediaPlayer != null) {//停止
            System.out.println("cm finish testas. activityFinished6");
            advertisementsMediaPlayer.stop();
            advertisementsMediaPlayer.reset();
            advertisementsMediaPlayer.release();
            advertisementsMediaPlayer = null;
        }
        version_check_handler.removeCallbacksAndMessages(null);

        for (CountDownTimer timer : advertsCountDownTimers) {
            System.out.println("cm finish testas. activityFinished7");
            timer.cancel();
        }
        advertsCountDownTimers.clear();
    }

    /**
     * Switching to offline always asks for confirmation; switching to online asks only when the
     * network is up, otherwise the switch is set back unchecked. The dialog cannot be dismissed,
     * so the switch is always either confirmed or reset; resetting does not open the dialog again.
     */
    public void toggleOfflineMode() {//切换离线模式和在线模式
        if (!offline_mode || Functions.isNetworkAvailable(this)) {
            Resources resources = getResources();
            new AlertDialog.Builder(this)
                    .setTitle(resources.getText(offline_mode ? R.string.online_mode : R.string.offline_mode))
                    .setMessage(resources.getText(offline_mode ? R.string.are_you_sure_you_want_to_enter_online_mode : R.string.are_you_sure_you_want_to_enter_offline_mode))
                    .setPositiveButton(resources.getText(R.string.enter), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            sendResult(Constants.RESULT_SWITCH_MODE, true);
                        }
                    })
                    .setNegativeButton(resources.getText(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            modeSwitch.setChecked(!offline_mode);
                        }
                    }).setIcon(offline_mode ? R.drawable.ic_wifi_white_36dp_red : R.drawable.wifi_no_red).setCancelable(false)
                    .show();
        } else {
            Toast.makeText(this, getResources().getText(R.string.no_network_connection), Toast.LENGTH_SHORT).show();
            modeSwitch.setChecked(false);
        }
    }

    @Click
    public void cancelTextView() {
        updateAlertLayout.setVisibility(View.GONE);
    }

    /**
     * "Try again" re-queues the same download arguments; cancel only hides the alert, and the
     * track is not played.
     */
    @UiThread
    public void displayAlertNotEnoughSpace(final boolean play_next_song, final int track_id, final int download_index, final int download_limit) {//内存不足的提示
        new AlertDialog.Builder(this)
                .setTitle(getResources().getText(R.string.no_memory_available))
                .setMessage(getResources().getText(R.string.not_enough_memory_in_your_device))
                .setIcon(R.drawable.ic_file_download_white_24dp_red)
                .setPositiveButton(getResources().getText(R.string.try_again), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        downloadSongs(play_next_song, track_id, download_index, download_limit);
                    }
                })
                .setNegativeButton(getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        downloadingAlertLayout.setVisibility(View.GONE);
                    }
                }).show();
    }

    /**
     * Also reached from background downloads and pings, so it is marked to run on the UI thread.
     */
    @UiThread
    public void loggedIntoAnotherDevice() {
        System.out.println("cm finish testas. loggedIntoAnotherDevice");
        Toast.makeText(this, getResources().getText(R.string.account_is_logged_into_another_device), Toast.LENGTH_SHORT).show();
        sendLogoutIntent();
    }

    /**
     * Reached when the playlist fails with no network; the player closes after the toast.
     */
    @UiThread
    public void errorOccurred() {
        System.out.println("cm finish testas. errorOccurred");
        Toast.makeText(this, getResources().getText(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
        finishActivityAndTasks(false);
    }

    /**
     * Before the count picker opens, there must be songs, the playlist must be under the offline
     * limit, and the network must be up.
     */
    public void downloadOfflinePlaylistEvent() {//下载离线的歌
        if (songs.size() == 0) {
            System.out.println("cm finish testas. downloadOfflinePlaylistEvent");
            return;
        }

        if (database.getSongsFromPlaylist(playlist_id).size() >= userOfflineDownloadLimit) {
            System.out.println("cm finish testas. downloadOfflinePlaylistEvent1");
            Toast.makeText(this, getResources().getText(R.string.this_playlist_is_already_downloaded), Toast.LENGTH_SHORT).show();
            return;
        }

        if (!Functions.isNetworkAvailable(this)) {
            System.out.println("cm finish testas. downloadOfflinePlaylistEvent2");
            Toast.makeText(this, getResources().getString(R.string.no_network_connection), Toast.LENGTH_SHORT).show();
            return;
        }

        downloadOfflinePlaylist();
    }

    /**
     * The seek bar is zero-based: max = min(limit, songs) − already saved − 1. With limit 50, 40
     * songs and 10 saved, 40 − 10 − 1 = 29, so the bar covers 1 to 30 songs; a negative max means
     * the playlist is full. On confirm, the playlist row is stored and any earlier offline
     * download is cancelled before the first song is queued.
     */
    @UiThread
    public void downloadOfflinePlaylist() {
        if (chooseOfflineDownloadCount.getVisibility() != View.VISIBLE) {
            int downloadLimit = userOfflineDownloadLimit > songs.size() ? songs.size() : userOfflineDownloadLimit;
            downloadLimit = downloadLimit - database.getSongsFromPlaylist(playlist_id).size() - 1;
            if (downloadLimit < 0) {
                Toast.makeText(this, getResources().getText(R.string.this_playlist_is_already_downloaded), Toast.LENGTH_SHORT).show();
                return;
            }

            offlineSongsCountSeekBar.setMax(downloadLimit);
            offlineSongsCountSeekBar.setProgress(offlineSongsCountSeekBar.getMax());
            offlineSongsCountText.setText(String.format(Locale.ENGLISH, "%s (%d)", getResources().getString(R.string.select_number_of_songs_to_be_downloaded), offlineSongsCountSeekBar.getProgress() + 1));
            downloadPlaylistLabelTextView.setText(playlist_title);
            offlineSongsCountConfirmTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    chooseOfflineDownloadCount.setVisibility(View.GONE);
                    downloadingProgressBarHorizontalOffline.setProgress(0);
                    offlineDownloadingAlertLayout.setVisibility(View.VISIBLE);
                    downloadingTracklistNameTextView.setText(playlist_title);
                    downloadingOfflineTextView.setText(String.format(Locale.ENGLISH, "%s%d/%s", getResources().getText(R.string.downloading).toString(), 1, offlineSongsCountSeekBar.getProgress() + 1));
                    for (int i = 0; i < playlistsData.size(); i++) {
                        Playlists.Data playlist_data = playlistsData.get(i);
                        if (playlist_id == playlist_data.getId()) {
                            if (playlist_data.getCategory_id() == Constants.MY_PLAYLIST_ID) {
                                playlist_data.setCategory_id(playlistsData.get(i).getCategory_id());
                                playlist_data.setCategory_name(playlistsData.get(i).getCategory_name());
                            }
                            database.addPlaylist(playlist_data);
                            BackgroundExecutor.cancelAll("song_download_playlist", true);
                            downloadSong(songs, playlist_data.getId(), 1, 0, offlineSongsCountSeekBar.getProgress() + 1);
                            break;
                        }
                    }
                }
            });
            chooseOfflineDownloadCount.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves offline songs one per call and queues the next, until offline_download_limit songs are
     * counted or the list ends. Songs already on this playlist are skipped without counting. A
     * song stored for another playlist only gets a new row and counts. With limit 3: index 0
     * present → index 1, count 1; saved → index 2, count 2; and so on.
     */
    @Background(id = "song_download_playlist", serial = "song_download_serial")
    public void downloadSong(List<PlaylistSongs.Data> songs, int playlist_id, int offline_download_counter, int download_index, int offline_download_limit) {
        System.out.println("cm finish testas. downloadSong");
        // Shares the "song_download_serial" serial with downloadSongs, so offline saving and
        // streaming downloads run one at a time in queue order.
        offlineDownloadingCancelled = false;
        if (offline_download_limit > songs.size()) {
            System.out.println("cm finish testas. downloadSong2");
            offline_download_limit = songs.size();
        }

        if (offline_download_limit < offline_download_counter || download_index >= songs.size()) {
            System.out.println("cm finish testas. downloadSong3");
            hideDownloadAlert();
            return;
        }

        if (database.songExistsOnPlaylist(playlist_id, songs.get(download_index).getId())) {
            System.out.println("cm finish testas. downloadSong4");
            downloadSong(songs, playlist_id, offline_download_counter, download_index + 1, offline_download_limit);
            return;
        }

        PlaylistSongs.Data item = songs.get(download_index);
        URL url = null;
        try {
            System.out.println("cm finish testas. downloadSong5");
            url = new URL(Constants.BASE_URL + "tracks/" + item.getId() + "/stream?access_token=" + access_token);
        } catch (MalformedURLException e) {
            System.out.println("cm finish testas. downloadSong6");
            e.printStackTrace();
        }

        if (url != null) {
            System.out.println("cm finish testas. downloadSong7");
            String encoding = Base64.encodeToString((Constants.SECRET_LOGIN + ":" + Constants.SECRET_PASSWORD).getBytes(), Base64.NO_WRAP);

            HttpURLConnection connection;
            OutputStream outputStream = null;
            InputStream inputStream = null;
            File downloading_file = null;
            File track_file = null;
            BufferedReader bufferedReader = null;
            try {
                System.out.println("cm finish testas. downloadSong8");
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("Authorization", "Basic " + encoding);
                inputStream = new BufferedInputStream(connection.getInputStream());
                // The mark limit lets the stream rewind over what the BufferedReader read while
                // looking for an error line.
                inputStream.mark(connection.getHeaderFieldInt("Content-Length", 0) + 1);
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                String result = bufferedReader.readLine();
                if (result != null && (result.toLowerCase().contains("error") && result.toLowerCase().contains("access_token"))) {
                    System.out.println("cm finish testas. downloadSong9");
                    inputStream.close();
                    loggedIntoAnotherDevice();
                    return;
                }
                inputStream.reset();

                int contentLenght = connection.getHeaderFieldInt("Content-Length", 0);
                if (contentLenght == 0) {
                    System.out.println("cm finish testas. downloadSong10");
                    inputStream.close();
                    downloadSong(songs, playlist_id, offline_download_counter, download_index, offline_download_limit);
                    return;
                }

                updateProgressTextView(offline_download_counter, offline_download_limit);
                downloadingProgressBarHorizontalOffline.setProgress(0);
                downloadingProgressBarHorizontalOffline.setMax(connection.getHeaderFieldInt("Content-Length", 0));

                int song_id = item.getId();
                if (database.songExistsOnAnotherPlaylist(playlist_id, song_id)) {
                    System.out.println("cm finish testas. downloadSong11");
                    database.addSong(playlist_id, item.getId(), item.getArtist(), item.getTitle());
                    downloadSong(songs, playlist_id, offline_download_counter + 1, download_index + 1, offline_download_limit);
                    return;
                }

                try {
                    System.out.println("cm finish testas. downloadSong12");
                    // Running out of space stops the whole offline download and shows a dialog;
                    // the songs already saved stay.
                    if (Functions.getAvailableSpaceInBytes() < connection.getHeaderFieldInt("Content-Length", 0)) {
                        System.out.println("cm finish testas. downloadSong13");
                        inputStream.close();
                        connection.disconnect();
                        hideDownloadAlert();
                        displayNotEnoughSpaceDialog();
                        return;
                    }

                    // Offline tracks go to internal files, where getCurrentSong and getAdvertPath
                    // look in offline mode; an older copy of the .mp3 is removed before the new
                    // download.
                    track_file = new File(getFilesDir().getPath() + "/" + song_id + ".mp3");
                    downloading_file = new File(getFilesDir().getPath() + "/" + song_id + ".downloading");
                    if (downloading_file.exists()) {
                        System.out.println("cm finish testas. downloadSong14");
                        if (!downloading_file.delete()) {
                            System.out.println("cm finish testas. downloadSong15");
                            System.out.println("CM DEBUG: Nepavyko pasalinti failo: " + downloading_file.getAbsolutePath());
                        }
                    }
                    if (track_file.exists()) {
                        System.out.println("cm finish testas. downloadSong16");
                        if (!track_file.delete()) {
                            System.out.println("cm finish testas. downloadSong17");
                            System.out.println("CM DEBUG: Nepavyko pasalinti failo: " + track_file.getAbsolutePath());
                        }
                    }
                    outputStream = new FileOutputStream(downloading_file);
                    byte data[] = new byte[4096];
                    int count;
                    int downloaded = 0;
                    while ((count = inputStream.read(data)) != -1) {
                        System.out.println("cm finish testas. downloadSong18");
                        // Stops at the next block after cancelOfflineDownloadTextView, removes
                        // this song's files, and clears the flag for the next run.
                        if (offlineDownloadingCancelled) {
                            System.out.println("cm finish testas. downloadSong19");
                            inputStream.close();
                            connection.disconnect();
                            outputStream.close();
                            if (downloading_file.exists()) {
                                System.out.println("cm finish testas. downloadSong20");
                                if (!downloading_file.delete()) {
                                    System.out.println("cm finish testas. downloadSong21");
                                    System.out.println("CM DEBUG: Nepavyko pasalinti failo atsaukiant siuntima: " + downloading_file.getAbsolutePath());
                                }
                            }
                            if (track_file.exists()) {
                                System.out.println("cm finish testas. downloadSong22");
                                if (!track_file.delete()) {
                                    System.out.println("cm finish testas. downloadSong23");
                                    System.out.println("CM DEBUG: Nepavyko pasalinti failo atsaukiant siuntima: " + track_file.getAbsolutePath());
                                }
                            }
                            offlineDownloadingCancelled = false;
                            return;
                        }

                        System.out.println("cm finish testas. downloadSong24");
                        outputStream.write(data, 0, count);
                        downloaded += count;
                        setOfflineProgressBarProgress(downloaded);
                    }
                    System.out.println("cm finish testas. downloadSong25");
                    outputStream.flush();
                    outputStream.close();
                    if (!downloading_file.renameTo(track_file)) {
                        System.out.println("cm finish testas. downloadSong26");
                        System.out.println("CM DEBUG: Nepavyko pervadinti failo: " + downloading_file.getAbsolutePath());
                    }
                } catch (Exception e) {
                    System.out.println("cm finish testas. downloadSong27");
                    IOUtils.closeQuietly(outputStream, inputStream);
                    downloadSong(songs, playlist_id, offline_download_counter, download_index, offline_download_limit);
                    e.printStackTrace();
                    return;
                }

                // The database row is added only after the file is in place, so offline rows refer
                // to complete files.
                inputStream.close();
                database.addSong(playlist_id, item.getId(), item.getArtist(), item.getTitle());
                downloadSong(songs, playlist_id, offline_download_counter + 1, download_index + 1, offline_download_limit);

            } catch (IOException e) {
                System.out.println("cm finish testas. downloadSong28");
                // A track the server does not give is skipped.
                downloadSong(songs, playlist_id, offline_download_counter, download_index + 1, offline_download_limit);
                e.printStackTrace();
                return;
            }
        }

        // Hides the overlay when this call handled the last counted song.
        if (offline_download_counter == offline_download_limit) {
            System.out.println("cm finish testas. downloadSong28");
            hideDownloadAlert();
        }
    }

    /**
     * The displayed count is progress + 1, matching the zero-based bar.
     */
    @SeekBarProgressChange(R.id.offlineSongsCountSeekBar)
    void onProgressChangeOnSeekBar(SeekBar seekBar, int i, boolean b) {
        offlineSongsCountText.setText(String.format(Locale.ENGLISH, "%s (%d)", getResources().getString(R.string.select_number_of_songs_to_be_downloaded), i + 1));
    }

    @UiThread
    public void setOfflineProgressBarProgress(int downloaded) {
        downloadingProgressBarHorizontalOffline.setProgress(downloaded);
    }

    @UiThread
    public void updateProgressTextView(int offline_download_counter, int offline_download_limit) {
        downloadingOfflineTextView.setText(String.format(Locale.ENGLISH, "%s%d/%s", getResources().getText(R.string.downloading).toString(), offline_download_counter, offline_download_limit));
    }

    @UiThread
    public void hideDownloadAlert() {
        offlineDownloadingAlertLayout.setVisibility(View.GONE);
    }

    @Click
    public void offlineSongsCountChooseCancelTextView() {
        chooseOfflineDownloadCount.setVisibility(View.GONE);
    }

    @UiThread
    public void displayNotEnoughSpaceDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getResources().getText(R.string.no_memory_available))
                .setMessage(getResources().getText(R.string.not_enough_memory_in_your_device))
                .setIcon(R.drawable.ic_file_download_white_24dp_red)

                .setPositiveButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Sets the flag so a running loop stops at its next block, and cancels the queued offline
     * downloads with interruption.
     */
    @Click
    public void cancelOfflineDownloadTextView() {
        offlineDownloadingCancelled = true;
        offlineDownloadingAlertLayout.setVisibility(View.GONE);
        BackgroundExecutor.cancelAll("song_download_playlist", true);
    }

    @Click
    public void logoutButton() {
        logout();
    }

    /**
     * Fills the description panel from the matching playlistsData entry; afterViews hides the
     * button that opens it.
     */
    @Click
    public void playlistDescriptionImageButton() {
        for (Playlists.Data data : playlistsData) {
            if (data.getId() == playlist_id) {
                descriptionLayoutTitle.setText(data.getTitle());
                descriptionLayoutDescription.setText(data.getDescription());
                playlistDescriptionLayout.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    @Click
    public void descriptionLayoutClose() {
        playlistDescriptionLayout.setVisibility(View.GONE);
    }

}

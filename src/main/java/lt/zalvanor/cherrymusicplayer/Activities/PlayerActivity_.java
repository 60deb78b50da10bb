/*
 * Adds the runtime wiring around the PlayerActivity screen. It copies launch extras into the
 * superclass fields, binds the layout views, and forwards their click, touch, item and seek events
 * to superclass handlers. It also reroutes a set of superclass methods onto the main thread or
 * onto background executors, some of them with fixed delays. Startup runs onCreate, then init_
 * (extras, preferences, backend, window feature), then the superclass onCreate, then
 * setContentView; that last call notifies onViewChanged, which binds views, attaches listeners and
 * finally calls afterViews. IntentBuilder_ writes extras under the same keys that injectExtras_
 * reads.
 */
package lt.zalvanor.cherrymusicplayer.Activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lt.zalvanor.cherrymusicplayer.Backend_;
import lt.zalvanor.cherrymusicplayer.R;
import lt.zalvanor.cherrymusicplayer.Utils.Preferences.Preferences_;
import lt.zalvanor.cherrymusicplayer.Utils.SwitchButtonCM;
import lt.zalvanor.cherrymusicplayer.WebService.Models.LogsData;
import lt.zalvanor.cherrymusicplayer.WebService.Models.PingModel;
import lt.zalvanor.cherrymusicplayer.WebService.Models.PlaylistSongs;
import lt.zalvanor.cherrymusicplayer.WebService.Models.Playlists;
import lt.zalvanor.cherrymusicplayer.WebService.Models.RateSongModel;
import lt.zalvanor.cherrymusicplayer.WebService.Models.VersionModel;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("Registered")
public final class PlayerActivity_
    extends PlayerActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Intent extra keys shared by injectExtras_ and the IntentBuilder_ setters, so renaming one
     * here changes both sides together. An Intent built by hand with a different literal is
     * ignored by injectExtras_, and the matching field keeps its previous value.
     */
    public final static String ACCESS_TOKEN_EXTRA = "EXTRA_ACCESS_TOKEN";
    public final static String USER_OFFLINE_DOWNLOAD_LIMIT_EXTRA = "EXTRA_OFFLINE_DOWNLOAD_LIMIT";
    public final static String USERNAME_EXTRA = "EXTRA_USERNAME";
    public final static String AUTO_PLAYLIST_EXTRA = "EXTRA_AUTO_PLAYLIST";
    public final static String PLAYLIST_ID_EXTRA = "EXTRA_PLAYLIST_ID";
    public final static String PLAYLIST_TITLE_EXTRA = "EXTRA_PLAYLIST_TITLE";
    public final static String OFFLINE_MODE_EXTRA = "EXTRA_OFFLINE_MODE";
    public final static String COME_BACK_TO_ONLINE_EXTRA = "EXTRA_COME_BACK";
    public final static String COME_BACK_TITLE_EXTRA = "EXTRA_COME_BACK_TITLE";
    public final static String COME_BACK_ID_EXTRA = "EXTRA_COME_BACK_ID";
    public final static String IS_PLAYING_EXTRA = "EXTRA_IS_PLAYING";
    public final static String PLAYLISTS_DATA_EXTRA = "EXTRA_PLAYLIST_DATA";
    /**
     * Per-instance notifier. This activity registers itself on it during init_, and every
     * setContentView overload fires it, which drives onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier installs this instance's notifier as the library-wide current one and
        // returns the old one. That makes the registerOnViewChangedListener call inside init_ land
        // on onViewChangedNotifier_ rather than on a notifier another component installed.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so extras, preferences and the backend are already
        // assigned when PlayerActivity's onCreate body reads them.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restoring the previous notifier right after the superclass call limits the swap to this
        // activity's creation; listeners registered later go to the restored notifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout last fires notifyViewChanged, so onViewChanged and afterViews always
        // run after the superclass onCreate has returned.
        setContentView(R.layout.activity_player);
    }

    /**
     * Lookup used by onViewChanged through the HasViews interface. The cast to T is unchecked, so
     * a view whose class does not match the field fails with ClassCastException at the assignment,
     * not here. An id absent from the layout yields null.
     */
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    /**
     * Registers this activity on the current notifier (the one installed in onCreate), creates the
     * preferences wrapper, fetches the backend instance for this context, then copies launch
     * extras into fields.
     */
    private void init_(Bundle savedInstanceState) {
        preferences = new Preferences_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        _backend = Backend_.getInstance_(this);
        injectExtras_();
        // Android requires window features to be requested before content is added. init_ runs
        // before the setContentView call at the end of onCreate, which keeps that order; moving
        // this line after the layout is set breaks it.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Each setContentView overload notifies only after the superclass has installed the views, so
     * lookups in onViewChanged see the new hierarchy. Calling any overload again rebinds every
     * field, attaches fresh listeners and runs afterViews once more.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Static entry points that return a builder for an Intent aimed at this class. The Fragment
     * variants keep the fragment, so startForResult can route the result to that fragment instead
     * of to its host activity.
     */
    public static PlayerActivity_.IntentBuilder_ intent(Context context) {
        return new PlayerActivity_.IntentBuilder_(context);
    }

    public static PlayerActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new PlayerActivity_.IntentBuilder_(fragment);
    }

    public static PlayerActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new PlayerActivity_.IntentBuilder_(supportFragment);
    }

    /**
     * Called once per setContentView. Binds every view field from the layout, attaches listeners
     * that forward to superclass handlers of the same name, and calls afterViews last so that
     * method can rely on all fields being assigned.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        // Fields assigned without a cast take their type from the field declaration through the
        // generic return type of internalFindViewById.
        offlineDownloadingAlertLayout = hasViews.internalFindViewById(R.id.offlineDownloadingAlertLayout);
        chooseOfflineDownloadCount = ((LinearLayout) hasViews.internalFindViewById(R.id.chooseOfflineDownloadCount));
        downloadPlaylistLabelTextView = ((TextView) hasViews.internalFindViewById(R.id.downloadPlaylistLabelTextView));
        downloadingOfflineTextView = ((TextView) hasViews.internalFindViewById(R.id.downloadingOfflineTextView));
        downloadingProgressBarHorizontalOffline = ((ProgressBar) hasViews.internalFindViewById(R.id.downloadingProgressBarHorizontalOffline));
        downloadingTracklistNameTextView = ((TextView) hasViews.internalFindViewById(R.id.downloadingTracklistNameTextView));
        offlineSongsCountSeekBar = ((SeekBar) hasViews.internalFindViewById(R.id.offlineSongsCountSeekBar));
        offlineSongsCountConfirmTextView = ((TextView) hasViews.internalFindViewById(R.id.offlineSongsCountConfirmTextView));
        offlineSongsCountText = ((TextView) hasViews.internalFindViewById(R.id.offlineSongsCountText));
        likeButton = ((ImageButton) hasViews.internalFindViewById(R.id.likeButton));
        dislikeButton = ((ImageButton) hasViews.internalFindViewById(R.id.dislikeButton));
        updateAlertLayout = hasViews.internalFindViewById(R.id.updateAlertLayout);
        messageTextView = ((TextView) hasViews.internalFindViewById(R.id.messageTextView));
        playPauseButton = ((ImageButton) hasViews.internalFindViewById(R.id.playPauseButton));
        nextSongButton = ((ImageButton) hasViews.internalFindViewById(R.id.nextSongButton));
        previousSongButton = ((ImageButton) hasViews.internalFindViewById(R.id.previousSongButton));
        songProgressBar = ((SeekBar) hasViews.internalFindViewById(R.id.songProgressBar));
        volumeSeekbar = ((SeekBar) hasViews.internalFindViewById(R.id.volumeSeekbar));
        playlistsListView = ((ListView) hasViews.internalFindViewById(R.id.playlistsListView));
        expandImageView = ((ImageView) hasViews.internalFindViewById(R.id.expandImageView));
        playlistNameTextView = ((TextView) hasViews.internalFindViewById(R.id.playlistNameTextView));
        dropDownLayout = hasViews.internalFindViewById(R.id.dropDownLayout);
        dropDownTint = hasViews.internalFindViewById(R.id.dropDownTint);
        playlistNameLayout = hasViews.internalFindViewById(R.id.playlistNameLayout);
        coverTitleTextView = ((TextView) hasViews.internalFindViewById(R.id.coverTitleTextView));
        songArtistTextView = ((TextView) hasViews.internalFindViewById(R.id.songArtistTextView));
        songNameTextView = ((TextView) hasViews.internalFindViewById(R.id.songNameTextView));
        nextSongNameTextView = ((TextView) hasViews.internalFindViewById(R.id.nextSongNameTextView));
        songPlayTimeTextView = ((TextView) hasViews.internalFindViewById(R.id.songPlayTimeTextView));
        songTotalTimeTextView = ((TextView) hasViews.internalFindViewById(R.id.songTotalTimeTextView));
        downloadingProgressBarHorizontal = ((ProgressBar) hasViews.internalFindViewById(R.id.downloadingProgressBarHorizontal));
        downloadingAlertLayout = hasViews.internalFindViewById(R.id.downloadingAlertLayout);
        trackImageView = ((ImageView) hasViews.internalFindViewById(R.id.trackImageView));
        backButton = hasViews.internalFindViewById(R.id.backButton);
        adPlayingAlertLayout = hasViews.internalFindViewById(R.id.adPlayingAlertLayout);
        modeSwitch = ((SwitchButtonCM) hasViews.internalFindViewById(R.id.modeSwitch));
        noNetworkAlertLayout = hasViews.internalFindViewById(R.id.noNetworkAlertLayout);
        noNetworkTextView = ((TextView) hasViews.internalFindViewById(R.id.noNetworkTextView));
        offlineLogoutLayout = hasViews.internalFindViewById(R.id.offlineLogoutLayout);
        playlistDescriptionLayout = hasViews.internalFindViewById(R.id.playlistDescriptionLayout);
        descriptionLayoutTitle = ((TextView) hasViews.internalFindViewById(R.id.descriptionLayoutTitle));
        descriptionLayoutDescription = ((TextView) hasViews.internalFindViewById(R.id.descriptionLayoutDescription));
        playlistDescriptionImageButton = hasViews.internalFindViewById(R.id.playlistDescriptionImageButton);
        // These views are needed only to attach click listeners, so they are held in locals rather
        // than fields.
        View view_cancelTextView = hasViews.internalFindViewById(R.id.cancelTextView);
        View view_offlineSongsCountChooseCancelTextView = hasViews.internalFindViewById(R.id.offlineSongsCountChooseCancelTextView);
        View view_cancelOfflineDownloadTextView = hasViews.internalFindViewById(R.id.cancelOfflineDownloadTextView);
        View view_logoutButton = hasViews.internalFindViewById(R.id.logoutButton);
        View view_descriptionLayoutClose = hasViews.internalFindViewById(R.id.descriptionLayoutClose);
        // Every listener attachment is guarded by a null check. A layout lacking one of these ids
        // leaves that control without a handler instead of throwing NullPointerException.
        if (playPauseButton!= null) {
            // Each click listener ignores the clicked view and calls the superclass handler with
            // no arguments. Android delivers these events on the main thread.
            playPauseButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PlayerActivity_.this.playPauseButton();
                }

            }
            );
        }
        if (nextSongButton!= null) {
            nextSongButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PlayerActivity_.this.nextSongButton();
                }

            }
            );
        }
        if (previousSongButton!= null) {
            previousSongButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PlayerActivity_.this.previousSongButton();
                }

            }
            );
        }
        if (playlistNameLayout!= null) {
            playlistNameLayout.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PlayerActivity_.this.playlistNameLayout();
                }

            }
            );
        }
        if (backButton!= null) {
            backButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PlayerActivity_.this.backButton();
                }

            }
            );
        }
        if (likeButton!= null) {
            likeButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PlayerActivity_.this.likeButton();
                }

            }
            );
        }
        if (dislikeButton!= null) {
            dislikeButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PlayerActivity_.this.dislikeButton();
                }

            }
            );
        }
        if (view_cancelTextView!= null) {
            view_cancelTextView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PlayerActivity_.this.cancelTextView();
                }

            }
            );
        }
        if (view_offlineSongsCountChooseCancelTextView!= null) {
            view_offlineSongsCountChooseCancelTextView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PlayerActivity_.this.offlineSongsCountChooseCancelTextView();
                }

            }
            );
        }
        if (view_cancelOfflineDownloadTextView!= null) {
            view_cancelOfflineDownloadTextView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PlayerActivity_.this.cancelOfflineDownloadTextView();
                }

            }
            );
        }
        if (view_logoutButton!= null) {
            view_logoutButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PlayerActivity_.this.logoutButton();
                }

            }
            );
        }
        if (playlistDescriptionImageButton!= null) {
            playlistDescriptionImageButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PlayerActivity_.this.playlistDescriptionImageButton();
                }

            }
            );
        }
        if (view_descriptionLayoutClose!= null) {
            view_descriptionLayoutClose.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PlayerActivity_.this.descriptionLayoutClose();
                }

            }
            );
        }
        if (dropDownTint!= null) {
            // Unlike the click listeners, this one fires for every MotionEvent of a gesture (down,
            // any moves, up). dropDownTint may therefore be called several times for a single tap.
            dropDownTint.setOnTouchListener(new View.OnTouchListener() {


                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    PlayerActivity_.this.dropDownTint();
                    // Returning true consumes the event, so touches on the tint never reach the
                    // views behind it.
                    return true;
                }

            }
            );
        }
        if (playlistsListView!= null) {
            playlistsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only the adapter position is passed on; the row view and row id are dropped.
                    // The handler must map the position to its own data, for example position 2 is
                    // the third row.
                    PlayerActivity_.this.playlistsListView(position);
                }

            }
            );
        }
        if (songProgressBar!= null) {
            // All three seek callbacks are forwarded, so the superclass can tell a user drag from
            // programmatic progress updates. A drag arrives as start, then progress with fromUser
            // true, then stop.
            songProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {


                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    PlayerActivity_.this.songProgressBarProgressChanged(seekBar, progress, fromUser);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    PlayerActivity_.this.songProgressBarTouchSarted();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    PlayerActivity_.this.songProgressBarTouchStopped();
                }

            }
            );
        }
        if (volumeSeekbar!= null) {
            // For the volume bar only progress changes are forwarded; drag start and stop are
            // ignored.
            volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {


                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    PlayerActivity_.this.volumeSeekBarProgressChanged(seekBar, progress, fromUser);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

            }
            );
        }
        if (offlineSongsCountSeekBar!= null) {
            // The count chooser bar likewise forwards only progress changes, with the fromUser
            // flag passed through unchanged.
            offlineSongsCountSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {


                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    PlayerActivity_.this.onProgressChangeOnSeekBar(seekBar, progress, fromUser);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

            }
            );
        }
        // Runs only after every field above is bound and every available listener is attached.
        afterViews();
    }

    /**
     * Copies each launch extra into its superclass field only when its key is present. An absent
     * key leaves the field at the value it already holds: its initialiser, or the value from an
     * earlier intent when called from setIntent.
     */
    private void injectExtras_() {
        Bundle extras_ = this.getIntent().getExtras();
        // getExtras returns null when the intent carries no extras at all, and then every field
        // keeps its existing value.
        if (extras_!= null) {
            if (extras_.containsKey(ACCESS_TOKEN_EXTRA)) {
                access_token = extras_.getString(ACCESS_TOKEN_EXTRA);
            }
            // The containsKey guard matters for int and boolean keys, because getInt returns 0 and
            // getBoolean false for a missing key and would overwrite the default. For example, an
            // intent carrying only PLAYLIST_ID_EXTRA = 7 sets playlist_id to 7 and leaves
            // userOfflineDownloadLimit and come_back_id untouched.
            if (extras_.containsKey(USER_OFFLINE_DOWNLOAD_LIMIT_EXTRA)) {
                userOfflineDownloadLimit = extras_.getInt(USER_OFFLINE_DOWNLOAD_LIMIT_EXTRA);
            }
            if (extras_.containsKey(USERNAME_EXTRA)) {
                username = extras_.getString(USERNAME_EXTRA);
            }
            if (extras_.containsKey(AUTO_PLAYLIST_EXTRA)) {
                auto_playlist = extras_.getBoolean(AUTO_PLAYLIST_EXTRA);
            }
            if (extras_.containsKey(PLAYLIST_ID_EXTRA)) {
                playlist_id = extras_.getInt(PLAYLIST_ID_EXTRA);
            }
            if (extras_.containsKey(PLAYLIST_TITLE_EXTRA)) {
                playlist_title = extras_.getString(PLAYLIST_TITLE_EXTRA);
            }
            if (extras_.containsKey(OFFLINE_MODE_EXTRA)) {
                offline_mode = extras_.getBoolean(OFFLINE_MODE_EXTRA);
            }
            if (extras_.containsKey(COME_BACK_TO_ONLINE_EXTRA)) {
                come_back_to_online = extras_.getBoolean(COME_BACK_TO_ONLINE_EXTRA);
            }
            if (extras_.containsKey(COME_BACK_TITLE_EXTRA)) {
                come_back_title = extras_.getString(COME_BACK_TITLE_EXTRA);
            }
            if (extras_.containsKey(COME_BACK_ID_EXTRA)) {
                come_back_id = extras_.getInt(COME_BACK_ID_EXTRA);
            }
            if (extras_.containsKey(IS_PLAYING_EXTRA)) {
                is_playing = extras_.getBoolean(IS_PLAYING_EXTRA);
            }
            if (extras_.containsKey(PLAYLISTS_DATA_EXTRA)) {
                // The cast to ArrayList<Playlists.Data> is unchecked. A different Serializable
                // under this key fails here with ClassCastException, while wrong element types
                // only fail later, when elements are read.
                playlistsData = ((ArrayList<Playlists.Data> ) extras_.getSerializable(PLAYLISTS_DATA_EXTRA));
            }
        }
    }

    /**
     * Replacing the intent re-reads extras into the fields, but views are not rebound. Anything
     * the superclass derived from the old extras in onCreate or afterViews is not recomputed by
     * this call.
     */
    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    /**
     * Runs the superclass check on the main thread after 3000 ms (3 s). The "check_network_online"
     * id lets UiThreadExecutor.cancelAll drop a pending run.
     */
    @Override
    public void checkNetworkConnectionOnline() {
        UiThreadExecutor.runTask("check_network_online", new Runnable() {
            @Override
            public void run() {
                PlayerActivity_ .super.checkNetworkConnectionOnline();
            }
        }, 3000);
    }

    /**
     * Same 3 s main-thread delay, but under its own id, so the online and offline checks can be
     * cancelled independently.
     */
    @Override
    public void checkNetworkConnectionOffline() {
        UiThreadExecutor.runTask("check_network_offline", new Runnable() {
            @Override
            public void run() {
                PlayerActivity_ .super.checkNetworkConnectionOffline();
            }
        }, 3000);
    }

    /**
     * Zero-delay overrides like this one post the call to the main thread, so results produced by
     * background tasks may update views. The caller does not wait for the posted call to finish.
     */
    @Override
    public void checkPingResponse(final PingModel response) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PlayerActivity_ .super.checkPingResponse(response);
            }
        }, 0);
    }

    /**
     * Waits 3600000 ms before re-requesting the ping: 3600000 / 1000 = 3600 s, which is one hour.
     * cancelAll("get_ping") drops a pending run.
     */
    @Override
    public void getPingResponseAgain() {
        UiThreadExecutor.runTask("get_ping", new Runnable() {
            @Override
            public void run() {
                PlayerActivity_ .super.getPingResponseAgain();
            }
        }, 3600000);
    }

    @Override
    public void checkVersion(final VersionModel version) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PlayerActivity_ .super.checkVersion(version);
            }
        }, 0);
    }

    @Override
    public void startPlaylist(final PlaylistSongs playlistSongs) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PlayerActivity_ .super.startPlaylist(playlistSongs);
            }
        }, 0);
    }

    @Override
    public void downloadSongsQueue() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PlayerActivity_ .super.downloadSongsQueue();
            }
        }, 0);
    }

    /**
     * 100 ms delay under "delay_is_touching". Each call posts its own run, so two calls made 50 ms
     * apart produce two runs, also 50 ms apart.
     */
    @Override
    public void delayIsTouchingFalse() {
        UiThreadExecutor.runTask("delay_is_touching", new Runnable() {
            @Override
            public void run() {
                PlayerActivity_ .super.delayIsTouchingFalse();
            }
        }, 100);
    }

    /**
     * Runs on the main thread 2500 ms after the call, under the "disable_user_clicked_next_song"
     * id.
     */
    @Override
    public void disableUserClickedNextSongRecently() {
        UiThreadExecutor.runTask("disable_user_clicked_next_song", new Runnable() {
            @Override
            public void run() {
                PlayerActivity_ .super.disableUserClickedNextSongRecently();
            }
        }, 2500);
    }

    /**
     * 1500 ms main-thread delay under "play_song"; cancelAll("play_song") stops a pending run
     * before it starts.
     */
    @Override
    public void playNewSongDelay() {
        UiThreadExecutor.runTask("play_song", new Runnable() {
            @Override
            public void run() {
                PlayerActivity_ .super.playNewSongDelay();
            }
        }, 1500);
    }

    @Override
    public void setSongTimers(final boolean start_auto_count) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PlayerActivity_ .super.setSongTimers(start_auto_count);
            }
        }, 0);
    }

    /**
     * 500 ms delay under "song_timer". If the superclass body calls manageSongTimeLeft again,
     * virtual dispatch routes that call through this override, and each tick is scheduled 500 ms
     * after the previous one.
     */
    @Override
    public void manageSongTimeLeft() {
        UiThreadExecutor.runTask("song_timer", new Runnable() {
            @Override
            public void run() {
                PlayerActivity_ .super.manageSongTimeLeft();
            }
        }, 500);
    }

    @Override
    public void setCurrentAndNextSong() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PlayerActivity_ .super.setCurrentAndNextSong();
            }
        }, 0);
    }

    @Override
    public void toggleDownloadAlertLayout(final boolean show) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PlayerActivity_ .super.toggleDownloadAlertLayout(show);
            }
        }, 0);
    }

    @Override
    public void setProgressBarProgress(final int count) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PlayerActivity_ .super.setProgressBarProgress(count);
            }
        }, 0);
    }

    /**
     * Starts the given intent through the superclass after a 1000 ms (1 s) delay on the main
     * thread.
     */
    @Override
    public void startActivityDelay(final Intent intent) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PlayerActivity_ .super.startActivityDelay(intent);
            }
        }, 1000);
    }

    @Override
    public void songRated(final int song_id, final RateSongModel response) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PlayerActivity_ .super.songRated(song_id, response);
            }
        }, 0);
    }

    /**
     * Waits 500 ms on the main thread before the superclass finishDelay body runs.
     */
    @Override
    public void finishDelay() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PlayerActivity_ .super.finishDelay();
            }
        }, 500);
    }

    /**
     * All four arguments are captured as final locals, so the posted runnable forwards the values
     * exactly as they were at the call.
     */
    @Override
    public void displayAlertNotEnoughSpace(final boolean first_song, final int song_id, final int index, final int size) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PlayerActivity_ .super.displayAlertNotEnoughSpace(first_song, song_id, index, size);
            }
        }, 0);
    }

    @Override
    public void loggedIntoAnotherDevice() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PlayerActivity_ .super.loggedIntoAnotherDevice();
            }
        }, 0);
    }

    @Override
    public void errorOccurred() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PlayerActivity_ .super.errorOccurred();
            }
        }, 0);
    }

    @Override
    public void downloadOfflinePlaylist() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PlayerActivity_ .super.downloadOfflinePlaylist();
            }
        }, 0);
    }

    @Override
    public void setOfflineProgressBarProgress(final int count) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PlayerActivity_ .super.setOfflineProgressBarProgress(count);
            }
        }, 0);
    }

    @Override
    public void updateProgressTextView(final int queue, final int songs_count) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PlayerActivity_ .super.updateProgressTextView(queue, songs_count);
            }
        }, 0);
    }

    @Override
    public void hideDownloadAlert() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PlayerActivity_ .super.hideDownloadAlert();
            }
        }, 0);
    }

    @Override
    public void displayNotEnoughSpaceDialog() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PlayerActivity_ .super.displayNotEnoughSpaceDialog();
            }
        }, 0);
    }

    /**
     * Background task sharing the serial key "serial_function" with getVersion and
     * getPlaylistSongs. The three therefore run one at a time in submission order and never
     * overlap.
     */
    @Override
    public void getPingResponse() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "serial_function") {
            public void execute() {
                try {
                    PlayerActivity_ .super.getPingResponse();
                } catch (Throwable throwable) {
                    // Any Throwable from the superclass body on the executor thread is passed to
                    // the default uncaught-exception handler, so a failure surfaces as it would on
                    // an ordinary thread instead of vanishing inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

    @Override
    public void createOfflinePingResponse() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    PlayerActivity_ .super.createOfflinePingResponse();
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

    @Override
    public void downloadAdvert(final int index, final int array_index) {
        // Advert downloads serialize with each other under "advert_download", but not with the
        // song downloads or the "serial_function" tasks.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "advert_download") {
            public void execute() {
                try {
                    PlayerActivity_ .super.downloadAdvert(index, array_index);
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

    @Override
    public void getVersion() {
        // Starts no sooner than 1500 ms after the call and shares the "serial_function" queue, so
        // it never overlaps a ping or playlist request.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1500L, "serial_function") {
            public void execute() {
                try {
                    PlayerActivity_ .super.getVersion();
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

    @Override
    public void checkApplicationVersion() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    PlayerActivity_ .super.checkApplicationVersion();
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

    @Override
    public void getPlaylistSongs() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "serial_function") {
            public void execute() {
                try {
                    PlayerActivity_ .super.getPlaylistSongs();
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

    @Override
    public void sendLogs(final LogsData data) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    PlayerActivity_ .super.sendLogs(data);
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

    /**
     * Song downloads carry the id "song_download", so BackgroundExecutor.cancelAll with that id
     * can cancel them. Each waits 100 ms and shares "song_download_serial" with downloadSong, so
     * only one download of either kind runs at a time.
     */
    @Override
    public void downloadSongs(final boolean first_song, final int song_id, final int index, final int size) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("song_download", 100L, "song_download_serial") {
            public void execute() {
                try {
                    PlayerActivity_ .super.downloadSongs(first_song, song_id, index, size);
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

    /**
     * Writes the bitmap to cover_file off the main thread. The Bitmap reference is passed along,
     * so the image must stay usable until the task has run.
     */
    @Override
    public void saveBitmap(final Bitmap loadedImage, final File cover_file) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    PlayerActivity_ .super.saveBitmap(loadedImage, cover_file);
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

    /**
     * Runs the superclass rating call off the main thread, with song_id and action captured as
     * finals for the task.
     */
    @Override
    public void rateSong(final int song_id, final int action) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    PlayerActivity_ .super.rateSong(song_id, action);
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

    @Override
    public void downloadSong(final List<PlaylistSongs.Data> songs, final int playlist_id, final int queue, final int song_index, final int songs_count) {
        // Playlist downloads use the id "song_download_playlist" but the same serial key as
        // downloadSongs. Cancelling one id leaves the other kind queued, while both still run one
        // after another.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("song_download_playlist", 0L, "song_download_serial") {
            public void execute() {
                try {
                    PlayerActivity_ .super.downloadSong(songs, playlist_id, queue, song_index, songs_count);
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

    /**
     * Fluent builder for an Intent aimed at PlayerActivity_. Each setter adds one extra, and the
     * starter methods launch from whichever caller type created the builder.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<PlayerActivity_.IntentBuilder_>
    {

        /**
         * At most one of these is set, by the matching constructor; both are null when the builder
         * was created from a Context.
         */
        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, PlayerActivity_.class);
        }

        /**
         * Uses the fragment's host activity as the Intent context, so the fragment must be
         * attached when the builder is created.
         */
        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), PlayerActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), PlayerActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Picks the launcher in fixed priority: support fragment, then platform fragment, then the
         * context if it is an Activity. Only those three routes can deliver a result for
         * requestCode.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                // The support fragment route passes no options bundle, so lastOptions is not
                // applied on this path.
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        Activity activity = ((Activity) context);
                        ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        // A plain Context cannot receive activity results, so requestCode is
                        // dropped here and the activity is just started.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // Returned so the caller can chain further calls on the started activity launch.
            return new PostActivityStarter(context);
        }

        /**
         * Each setter stores its value under the key that injectExtras_ reads and returns this
         * builder for chaining. For example, intent(context).playlist_id(3).offline_mode(true)
         * gives playlist_id 3 and offline_mode true after launch, with other fields unchanged.
         */
        public PlayerActivity_.IntentBuilder_ access_token(String access_token) {
            return super.extra(ACCESS_TOKEN_EXTRA, access_token);
        }

        public PlayerActivity_.IntentBuilder_ userOfflineDownloadLimit(int userOfflineDownloadLimit) {
            return super.extra(USER_OFFLINE_DOWNLOAD_LIMIT_EXTRA, userOfflineDownloadLimit);
        }

        public PlayerActivity_.IntentBuilder_ username(String username) {
            return super.extra(USERNAME_EXTRA, username);
        }

        public PlayerActivity_.IntentBuilder_ auto_playlist(boolean auto_playlist) {
            return super.extra(AUTO_PLAYLIST_EXTRA, auto_playlist);
        }

        public PlayerActivity_.IntentBuilder_ playlist_id(int playlist_id) {
            return super.extra(PLAYLIST_ID_EXTRA, playlist_id);
        }

        public PlayerActivity_.IntentBuilder_ playlist_title(String playlist_title) {
            return super.extra(PLAYLIST_TITLE_EXTRA, playlist_title);
        }

        public PlayerActivity_.IntentBuilder_ offline_mode(boolean offline_mode) {
            return super.extra(OFFLINE_MODE_EXTRA, offline_mode);
        }

        public PlayerActivity_.IntentBuilder_ come_back_to_online(boolean come_back_to_online) {
            return super.extra(COME_BACK_TO_ONLINE_EXTRA, come_back_to_online);
        }

        public PlayerActivity_.IntentBuilder_ come_back_title(String come_back_title) {
            return super.extra(COME_BACK_TITLE_EXTRA, come_back_title);
        }

        public PlayerActivity_.IntentBuilder_ come_back_id(int come_back_id) {
            return super.extra(COME_BACK_ID_EXTRA, come_back_id);
        }

        public PlayerActivity_.IntentBuilder_ is_playing(boolean is_playing) {
            return super.extra(IS_PLAYING_EXTRA, is_playing);
        }

        /**
         * ArrayList is Serializable, so the list travels as a serializable extra. Its
         * Playlists.Data elements must be serializable too, or writing the intent fails.
         */
        public PlayerActivity_.IntentBuilder_ playlistsData(ArrayList<Playlists.Data> playlistsData) {
            return super.extra(PLAYLISTS_DATA_EXTRA, playlistsData);
        }

    }

}

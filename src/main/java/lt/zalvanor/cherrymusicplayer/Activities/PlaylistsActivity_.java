/*
 * Extends PlaylistsActivity to wire the playlists screen and to move many of its methods onto
 * specific threads. During onCreate it makes its own view-change notifier current, registers
 * itself on it, gets the Backend_ instance, copies intent extras into inherited fields and asks
 * for a window without a title bar, all before the superclass onCreate runs. Setting the content
 * view then fires the notifier, so onViewChanged binds the inherited view fields, attaches click
 * and seek-bar listeners and finally calls afterViews. The remaining overrides route superclass
 * calls to the UI thread, some after a delay, or to a background executor. IntentBuilder_ writes
 * extras under the same key constants that injectExtras_ reads back.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import lt.zalvanor.cherrymusicplayer.Backend_;
import lt.zalvanor.cherrymusicplayer.Events.DownloadOfflinePlaylistEvent;
import lt.zalvanor.cherrymusicplayer.R;
import lt.zalvanor.cherrymusicplayer.Utils.SwitchButtonCM;
import lt.zalvanor.cherrymusicplayer.WebService.Models.FavoritePlaylistModel;
import lt.zalvanor.cherrymusicplayer.WebService.Models.PingModel;
import lt.zalvanor.cherrymusicplayer.WebService.Models.PlaylistSongs;
import lt.zalvanor.cherrymusicplayer.WebService.Models.Playlists;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Stops Android lint from warning that this activity class is not registered in the manifest.
 */
@SuppressLint("Registered")
public final class PlaylistsActivity_
    extends PlaylistsActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Extra keys shared by the IntentBuilder_ setters, which write them, and injectExtras_, which
     * reads them. Changing one value renames the key on both sides at once, so they stay in step.
     */
    public final static String ACCESS_TOKEN_EXTRA = "EXTRA_ACCESS_TOKEN";
    public final static String OFFLINE_DOWNLOAD_LIMIT_EXTRA = "EXTRA_OFFLINE_DOWNLOAD_LIMIT";
    public final static String USERNAME_EXTRA = "EXTRA_USERNAME";
    public final static String OFFLINE_MODE_EXTRA = "EXTRA_OFFLINE_MODE";
    public final static String AUTO_PLAYLIST_EXTRA = "EXTRA_AUTO_PLAYLIST";
    public final static String PLAYLIST_ID_EXTRA = "EXTRA_PLAYLIST_ID";
    public final static String PLAYLIST_TITLE_EXTRA = "EXTRA_PLAYLIST_TITLE";
    public final static String COME_BACK_TO_ONLINE_EXTRA = "EXTRA_COME_BACK";
    public final static String COME_BACK_TITLE_EXTRA = "EXTRA_COME_BACK_TITLE";
    public final static String COME_BACK_ID_EXTRA = "EXTRA_COME_BACK_ID";
    public final static String NOW_PLAYING_PLAYLIST_ID_EXTRA = "EXTRA_NOW_PLAYING_PLAYLIST_ID";
    public final static String NOW_PLAYING_PLAYLIST_TITLE_EXTRA = "EXTRA_NOW_PLAYING_PLAYLIST_TITLE";
    /**
     * Notifier owned by this activity. notifyViewChanged on it reaches only the listeners
     * registered while it was the current notifier, which here is this activity.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this activity's notifier current so that registerOnViewChangedListener in init_
        // attaches to it rather than to another notifier. The previous notifier is kept so it can
        // be restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so the backend, the extras and the no-title window request
        // are in place when the superclass onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restores whichever notifier was current before, so later registrations elsewhere do not
        // land on this activity's notifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // This goes through the overridden setContentView, which notifies the listeners. As a
        // result onViewChanged, and through it afterViews, runs as the last step of onCreate.
        setContentView(R.layout.activity_playlists);
    }

    /**
     * Casts to whatever type the caller's assignment asks for, with no check. A wrong view type
     * shows up as a ClassCastException at the caller, and an id that is not in the layout gives
     * null.
     */
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    /**
     * The order matters: the listener registration relies on the notifier installed in onCreate,
     * and the window feature request has to come before any content view is set.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Gets the Backend_ instance tied to this activity and stores it in the inherited field,
        // so superclass code can use it as soon as its onCreate runs.
        _backend = Backend_.getInstance_(this);
        injectExtras_();
        // A window feature can only be requested before content is added, which is why this runs
        // during init_ and not after setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Each of the three setContentView overloads notifies after the content is set. Replacing the
     * content therefore rebinds every view field and runs afterViews again.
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
     * Entry point for launching this screen from any Context. Chain the extra setters on the
     * builder, then start it.
     */
    public static PlaylistsActivity_.IntentBuilder_ intent(Context context) {
        return new PlaylistsActivity_.IntentBuilder_(context);
    }

    /**
     * Builder that keeps the framework fragment, so startForResult can deliver the result to that
     * fragment.
     */
    public static PlaylistsActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new PlaylistsActivity_.IntentBuilder_(fragment);
    }

    /**
     * Builder that keeps the support-library fragment, so startForResult can deliver the result to
     * that fragment.
     */
    public static PlaylistsActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new PlaylistsActivity_.IntentBuilder_(supportFragment);
    }

    /**
     * Called by the notifier once the content view is set. It looks up every view by id and stores
     * the results in inherited fields. A missing id leaves that field null, which is why each
     * listener below is attached only when its view exists.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        downloadingAlertLayout = ((RelativeLayout) hasViews.internalFindViewById(R.id.downloadingAlertLayout));
        chooseOfflineDownloadCount = ((LinearLayout) hasViews.internalFindViewById(R.id.chooseOfflineDownloadCount));
        downloadPlaylistLabelTextView = ((TextView) hasViews.internalFindViewById(R.id.downloadPlaylistLabelTextView));
        downloadingTextView = ((TextView) hasViews.internalFindViewById(R.id.downloadingTextView));
        progressBarLayout = ((RelativeLayout) hasViews.internalFindViewById(R.id.progressBarLayout));
        downloadingCoversProgressBarHorizontal = ((ProgressBar) hasViews.internalFindViewById(R.id.downloadingCoversProgressBarHorizontal));
        downloadingProgressBarHorizontal = ((ProgressBar) hasViews.internalFindViewById(R.id.downloadingProgressBarHorizontal));
        downloadingTracklistNameTextView = ((TextView) hasViews.internalFindViewById(R.id.downloadingTracklistNameTextView));
        offlineSongsCountSeekBar = ((SeekBar) hasViews.internalFindViewById(R.id.offlineSongsCountSeekBar));
        offlineSongsCountConfirmTextView = ((TextView) hasViews.internalFindViewById(R.id.offlineSongsCountConfirmTextView));
        offlineSongsCountText = ((TextView) hasViews.internalFindViewById(R.id.offlineSongsCountText));
        loggedInLabelTextView = ((TextView) hasViews.internalFindViewById(R.id.loggedInLabelTextView));
        choosePlaylistTextView = ((TextView) hasViews.internalFindViewById(R.id.choosePlaylistTextView));
        playlistDescriptionLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.playlistDescriptionLayout));
        descriptionLayoutTitle = ((TextView) hasViews.internalFindViewById(R.id.descriptionLayoutTitle));
        descriptionLayoutDescription = ((TextView) hasViews.internalFindViewById(R.id.descriptionLayoutDescription));
        nowPlayingLayout = ((RelativeLayout) hasViews.internalFindViewById(R.id.nowPlayingLayout));
        nowPlayingTextView = ((TextView) hasViews.internalFindViewById(R.id.nowPlayingTextView));
        nowPlayingImageView = ((ImageView) hasViews.internalFindViewById(R.id.nowPlayingImageView));
        eqImageView = ((ImageView) hasViews.internalFindViewById(R.id.eqImageView));
        modeSwitch = ((SwitchButtonCM) hasViews.internalFindViewById(R.id.modeSwitch));
        playlistsCategoriesLinearLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.playlistsCategoriesLinearLayout));
        searchButton = ((ImageView) hasViews.internalFindViewById(R.id.searchButton));
        searchPlaylistEditText = ((EditText) hasViews.internalFindViewById(R.id.searchPlaylistEditText));
        // These five views are needed only to attach click listeners, so they are held in locals
        // and not in fields.
        View view_offlineSongsCountChooseCancelTextView = hasViews.internalFindViewById(R.id.offlineSongsCountChooseCancelTextView);
        View view_cancelOfflineDownloadTextView = hasViews.internalFindViewById(R.id.cancelOfflineDownloadTextView);
        View view_descriptionLayoutClose = hasViews.internalFindViewById(R.id.descriptionLayoutClose);
        View view_logoutButton = hasViews.internalFindViewById(R.id.logoutButton);
        View view_scheduleButton = hasViews.internalFindViewById(R.id.scheduleButton);
        // Each click handler from here on just forwards to the inherited method of the same name.
        // Renaming one of those methods means changing the forwarding call as well.
        if (nowPlayingLayout!= null) {
            nowPlayingLayout.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PlaylistsActivity_ .this.nowPlayingLayout();
                }

            }
            );
        }
        // Forwards clicks on the cancel control of the offline song count chooser.
        if (view_offlineSongsCountChooseCancelTextView!= null) {
            view_offlineSongsCountChooseCancelTextView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PlaylistsActivity_ .this.offlineSongsCountChooseCancelTextView();
                }

            }
            );
        }
        // Forwards clicks on the control that cancels an offline download.
        if (view_cancelOfflineDownloadTextView!= null) {
            view_cancelOfflineDownloadTextView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PlaylistsActivity_ .this.cancelOfflineDownloadTextView();
                }

            }
            );
        }
        // Forwards clicks on the control that closes the playlist description panel.
        if (view_descriptionLayoutClose!= null) {
            view_descriptionLayoutClose.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PlaylistsActivity_ .this.descriptionLayoutClose();
                }

            }
            );
        }
        // Forwards clicks on the logout control.
        if (view_logoutButton!= null) {
            view_logoutButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PlaylistsActivity_ .this.logoutButton();
                }

            }
            );
        }
        // Reuses the searchButton field bound above, and not a local lookup, to attach its click
        // handler.
        if (searchButton!= null) {
            searchButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PlaylistsActivity_ .this.searchButton();
                }

            }
            );
        }
        // Forwards clicks on the schedule control.
        if (view_scheduleButton!= null) {
            view_scheduleButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PlaylistsActivity_ .this.scheduleButton();
                }

            }
            );
        }
        // Only progress changes reach the superclass. Touch start and stop are ignored, so no code
        // runs when the user grabs or releases the thumb.
        if (offlineSongsCountSeekBar!= null) {
            offlineSongsCountSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {


                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Passes fromUser through unchanged, so the superclass can tell drags apart
                    // from progress set in code.
                    PlaylistsActivity_ .this.onProgressChangeOnSeekBar(seekBar, progress, fromUser);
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
        // Called only after every view is bound and every listener attached, so afterViews can use
        // any view the layout contains.
        afterViews();
    }

    /**
     * Copies only the keys that are present. Absent keys leave their fields as they were, whether
     * at their defaults or at values from an earlier intent. For example, an intent carrying only
     * PLAYLIST_ID_EXTRA = 5 sets playlist_id to 5 and changes nothing else. An intent with no
     * extras at all changes nothing.
     */
    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(ACCESS_TOKEN_EXTRA)) {
                access_token = extras_.getString(ACCESS_TOKEN_EXTRA);
            }
            if (extras_.containsKey(OFFLINE_DOWNLOAD_LIMIT_EXTRA)) {
                // Bundle.getInt returns 0 when the stored value is not an int. The builder writes
                // an int here, so the types match as long as that builder is used.
                offlineDownloadLimit = extras_.getInt(OFFLINE_DOWNLOAD_LIMIT_EXTRA);
            }
            if (extras_.containsKey(USERNAME_EXTRA)) {
                username = extras_.getString(USERNAME_EXTRA);
            }
            if (extras_.containsKey(OFFLINE_MODE_EXTRA)) {
                offline_mode = extras_.getBoolean(OFFLINE_MODE_EXTRA);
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
            if (extras_.containsKey(COME_BACK_TO_ONLINE_EXTRA)) {
                come_back_to_online = extras_.getBoolean(COME_BACK_TO_ONLINE_EXTRA);
            }
            if (extras_.containsKey(COME_BACK_TITLE_EXTRA)) {
                come_back_title = extras_.getString(COME_BACK_TITLE_EXTRA);
            }
            if (extras_.containsKey(COME_BACK_ID_EXTRA)) {
                come_back_id = extras_.getInt(COME_BACK_ID_EXTRA);
            }
            if (extras_.containsKey(NOW_PLAYING_PLAYLIST_ID_EXTRA)) {
                now_playing_playlist_id = extras_.getInt(NOW_PLAYING_PLAYLIST_ID_EXTRA);
            }
            if (extras_.containsKey(NOW_PLAYING_PLAYLIST_TITLE_EXTRA)) {
                now_playing_playlist_title = extras_.getString(NOW_PLAYING_PLAYLIST_TITLE_EXTRA);
            }
        }
    }

    /**
     * Re-reads the extras whenever the intent is replaced, so the fields follow the new intent for
     * every key it contains.
     */
    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    /**
     * Schedules the superclass call on the UI thread after 3,600,000 ms, which is one hour. The
     * "get_ping_playlist" id lets pending runs be cancelled together through UiThreadExecutor.
     */
    @Override
    public void getPingResponseAgain() {
        UiThreadExecutor.runTask("get_ping_playlist", new Runnable() {


            @Override
            public void run() {
                PlaylistsActivity_.super.getPingResponseAgain();
            }

        }
, 3600000);
    }

    /**
     * Queues the superclass call for the UI thread with no delay, so callers on background threads
     * can pass the ping result in. The response is captured as final so the queued task sees it.
     */
    @Override
    public void checkPingResponse(final PingModel response) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PlaylistsActivity_.super.checkPingResponse(response);
            }

        }
, 0);
    }

    /**
     * Runs on the UI thread because it changes the view hierarchy, and views may only be touched
     * from that thread.
     */
    @Override
    public void removePlaylistsViews() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PlaylistsActivity_.super.removePlaylistsViews();
            }

        }
, 0);
    }

    /**
     * Marshalled to the UI thread because it changes on-screen text.
     */
    @Override
    public void setTextNoPlaylists() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PlaylistsActivity_.super.setTextNoPlaylists();
            }

        }
, 0);
    }

    /**
     * Marshalled to the UI thread, like setTextNoPlaylists, because it changes on-screen text.
     */
    @Override
    public void setTextChoosePlaylist() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PlaylistsActivity_.super.setTextChoosePlaylist();
            }

        }
, 0);
    }

    /**
     * Queued on the UI thread with no delay. It is separate from getPlaylists, which runs in the
     * background.
     */
    @Override
    public void loadPlaylists() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PlaylistsActivity_.super.loadPlaylists();
            }

        }
, 0);
    }

    /**
     * Queued on the UI thread with no delay.
     */
    @Override
    public void setupComeBackToOnline() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PlaylistsActivity_.super.setupComeBackToOnline();
            }

        }
, 0);
    }

    /**
     * Runs the superclass check on the UI thread after a 3,000 ms (three second) delay. The
     * "check_network_playlist" id groups pending checks so they can be cancelled by id.
     */
    @Override
    public void checkNetworkConnection() {
        UiThreadExecutor.runTask("check_network_playlist", new Runnable() {


            @Override
            public void run() {
                PlaylistsActivity_.super.checkNetworkConnection();
            }

        }
, 3000);
    }

    /**
     * Builds layout on the UI thread, since view construction has to happen there.
     */
    @Override
    public void makeGridViewLayout() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PlaylistsActivity_.super.makeGridViewLayout();
            }

        }
, 0);
    }

    /**
     * Delayed by 500 ms on the UI thread before the superclass runs.
     */
    @Override
    public void enableOpenPlayerActivity() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PlaylistsActivity_.super.enableOpenPlayerActivity();
            }

        }
, 500);
    }

    /**
     * All three arguments are final so the queued runnable uses the values from the moment of the
     * call.
     */
    @Override
    public void toggleFavoritePlaylistUI(final FavoritePlaylistModel response, final boolean favorited, final int playlist_id) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PlaylistsActivity_.super.toggleFavoritePlaylistUI(response, favorited, playlist_id);
            }

        }
, 0);
    }

    /**
     * Moves the offline download setup onto the UI thread, passing along the songs response, the
     * playlist and the event.
     */
    @Override
    public void downloadOfflinePlaylist(final PlaylistSongs response, final Playlists.Data playlist, final DownloadOfflinePlaylistEvent event) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PlaylistsActivity_.super.downloadOfflinePlaylist(response, playlist, event);
            }

        }
, 0);
    }

    /**
     * Hides the download alert on the UI thread so background download code can call it directly.
     */
    @Override
    public void hideDownloadAlert() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PlaylistsActivity_.super.hideDownloadAlert();
            }

        }
, 0);
    }

    /**
     * Lets background download work report progress. queue and songs_count are captured at call
     * time and applied on the UI thread.
     */
    @Override
    public void updateProgressTextView(final int queue, final int songs_count) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PlaylistsActivity_.super.updateProgressTextView(queue, songs_count);
            }

        }
, 0);
    }

    /**
     * Progress bar updates have to happen on the UI thread, so the count is passed through a
     * queued task.
     */
    @Override
    public void setProgressBarProgress(final int count) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PlaylistsActivity_.super.setProgressBarProgress(count);
            }

        }
, 0);
    }

    /**
     * Despite the name, no delay is added here: the launch is just queued on the UI thread.
     */
    @Override
    public void startActivityDelay(final Intent intent) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PlaylistsActivity_.super.startActivityDelay(intent);
            }

        }
, 0);
    }

    /**
     * Queues the superclass logout on the UI thread, keeping the showToast flag given at the call.
     */
    @Override
    public void forceLogout(final boolean showToast) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PlaylistsActivity_.super.forceLogout(showToast);
            }

        }
, 0);
    }

    /**
     * Dialogs have to be shown from the UI thread, so the call is queued there.
     */
    @Override
    public void displayNotEnoughSpaceDialog() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PlaylistsActivity_.super.displayNotEnoughSpaceDialog();
            }

        }
, 0);
    }

    /**
     * Runs the superclass ping on a background thread, so it does not block the UI. Any Throwable
     * is handed to the default uncaught exception handler instead of being dropped inside the
     * executor.
     */
    @Override
    public void getPingResponse() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    PlaylistsActivity_.super.getPingResponse();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
);
    }

    /**
     * Runs in the background with the same error handling as getPingResponse.
     */
    @Override
    public void createOfflinePingResponse() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    PlaylistsActivity_.super.createOfflinePingResponse();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
);
    }

    /**
     * Writes the bitmap to cover_file off the UI thread. Failures go to the default uncaught
     * exception handler.
     */
    @Override
    public void saveBitmap(final Bitmap loadedImage, final File cover_file) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    PlaylistsActivity_.super.saveBitmap(loadedImage, cover_file);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
);
    }

    /**
     * Fetches the playlists in the background. UI updates have to go through the UI-thread
     * overrides above, such as loadPlaylists.
     */
    @Override
    public void getPlaylists() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    PlaylistsActivity_.super.getPlaylists();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
);
    }

    /**
     * Sends the favorite change from a background thread. The UI side goes through
     * toggleFavoritePlaylistUI.
     */
    @Override
    public void toggleFavoritePlaylist(final boolean favorited, final int playlist_id) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    PlaylistsActivity_.super.toggleFavoritePlaylist(favorited, playlist_id);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
);
    }

    /**
     * Fetches a playlist's songs in the background, passing the playlist and the event through
     * unchanged.
     */
    @Override
    public void getPlaylistSongs(final Playlists.Data playlist, final DownloadOfflinePlaylistEvent event) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    PlaylistsActivity_.super.getPlaylistSongs(playlist, event);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
);
    }

    /**
     * Every call shares the serial "song_download_serial", so the executor runs these downloads
     * one at a time in the order they were submitted, never in parallel. The
     * "song_download_playlist" id lets all pending downloads be cancelled together through
     * BackgroundExecutor.cancelAll.
     */
    @Override
    public void downloadSong(final List<PlaylistSongs.Data> songs, final int playlist_id, final int queue, final int song_index, final int songs_count) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("song_download_playlist", 0, "song_download_serial") {


            @Override
            public void execute() {
                try {
                    PlaylistsActivity_.super.downloadSong(songs, playlist_id, queue, song_index, songs_count);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
);
    }

    /**
     * Builds an intent aimed at PlaylistsActivity_. It records which kind of caller created it, so
     * a result goes back to that caller.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<PlaylistsActivity_.IntentBuilder_>
    {

        /**
         * A builder sets at most one of these two fields, depending on which constructor was used.
         * Both stay null when it was built from a Context.
         */
        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, PlaylistsActivity_.class);
        }

        /**
         * The fragment must be attached to an activity, because its getActivity() result becomes
         * the context used to build the intent.
         */
        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), PlaylistsActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), PlaylistsActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * The launcher is chosen in this order: support fragment, then framework fragment, then an
         * Activity context, then any other context. Only the last path starts the activity without
         * a result, ignoring requestCode. The support fragment path does not pass lastOptions.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        Activity activity = ((Activity) context);
                        ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // Returned so the caller can chain follow-up calls on the same context after starting.
            return new PostActivityStarter(context);
        }

        /**
         * Each setter stores one extra under the matching key and returns the builder for
         * chaining. The value types here (String, int, boolean) have to stay the same as the
         * getString, getInt and getBoolean calls in injectExtras_.
         */
        public PlaylistsActivity_.IntentBuilder_ access_token(String access_token) {
            return super.extra(ACCESS_TOKEN_EXTRA, access_token);
        }

        /**
         * Stored as an int and read back with getInt.
         */
        public PlaylistsActivity_.IntentBuilder_ offlineDownloadLimit(int offlineDownloadLimit) {
            return super.extra(OFFLINE_DOWNLOAD_LIMIT_EXTRA, offlineDownloadLimit);
        }

        public PlaylistsActivity_.IntentBuilder_ username(String username) {
            return super.extra(USERNAME_EXTRA, username);
        }

        /**
         * Stored as a boolean and read back with getBoolean. When the extra is left out,
         * injectExtras_ leaves offline_mode unchanged.
         */
        public PlaylistsActivity_.IntentBuilder_ offline_mode(boolean offline_mode) {
            return super.extra(OFFLINE_MODE_EXTRA, offline_mode);
        }

        public PlaylistsActivity_.IntentBuilder_ auto_playlist(boolean auto_playlist) {
            return super.extra(AUTO_PLAYLIST_EXTRA, auto_playlist);
        }

        /**
         * Stored as an int under PLAYLIST_ID_EXTRA and read back with getInt into the playlist_id
         * field.
         */
        public PlaylistsActivity_.IntentBuilder_ playlist_id(int playlist_id) {
            return super.extra(PLAYLIST_ID_EXTRA, playlist_id);
        }

        public PlaylistsActivity_.IntentBuilder_ playlist_title(String playlist_title) {
            return super.extra(PLAYLIST_TITLE_EXTRA, playlist_title);
        }

        /**
         * Boolean flag that injectExtras_ reads into come_back_to_online.
         */
        public PlaylistsActivity_.IntentBuilder_ come_back_to_online(boolean come_back_to_online) {
            return super.extra(COME_BACK_TO_ONLINE_EXTRA, come_back_to_online);
        }

        public PlaylistsActivity_.IntentBuilder_ come_back_title(String come_back_title) {
            return super.extra(COME_BACK_TITLE_EXTRA, come_back_title);
        }

        /**
         * Int id that injectExtras_ reads into come_back_id.
         */
        public PlaylistsActivity_.IntentBuilder_ come_back_id(int come_back_id) {
            return super.extra(COME_BACK_ID_EXTRA, come_back_id);
        }

        /**
         * Int id that injectExtras_ reads into now_playing_playlist_id.
         */
        public PlaylistsActivity_.IntentBuilder_ now_playing_playlist_id(int now_playing_playlist_id) {
            return super.extra(NOW_PLAYING_PLAYLIST_ID_EXTRA, now_playing_playlist_id);
        }

        /**
         * String title that injectExtras_ reads into now_playing_playlist_title.
         */
        public PlaylistsActivity_.IntentBuilder_ now_playing_playlist_title(String now_playing_playlist_title) {
            return super.extra(NOW_PLAYING_PLAYLIST_TITLE_EXTRA, now_playing_playlist_title);
        }

    }

}

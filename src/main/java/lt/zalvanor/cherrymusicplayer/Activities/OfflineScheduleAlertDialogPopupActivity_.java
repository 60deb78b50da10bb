/*
 * Wraps the popup activity so its fields, views, click handlers and threads are set up around the
 * parent's logic. In onCreate, a private notifier is swapped in while init_ registers this
 * activity as its view listener, fetches the shared Backend_ and copies intent extras into fields;
 * the notifier is then restored. Every setContentView call fires that notifier, so onViewChanged
 * binds the views, attaches click handlers and finally calls afterViews. Overridden UI methods are
 * queued on the main thread, data and download methods run on BackgroundExecutor, and
 * IntentBuilder_ builds the launching intent with matching extras.
 */
package lt.zalvanor.cherrymusicplayer.Activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import lt.zalvanor.cherrymusicplayer.Backend_;
import lt.zalvanor.cherrymusicplayer.R;
import lt.zalvanor.cherrymusicplayer.WebService.Models.PlaylistSongs;
import lt.zalvanor.cherrymusicplayer.WebService.Models.Schedule;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("Registered")
public final class OfflineScheduleAlertDialogPopupActivity_ extends OfflineScheduleAlertDialogPopupActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Extra keys shared by IntentBuilder_ (when writing) and injectExtras_ (when reading); both
     * sides use these constants, so a key changed here stays consistent, but intents built
     * elsewhere with literal keys would stop matching.
     */
    public static final String ACCESS_TOKEN_EXTRA = "EXTRA_ACCESS_TOKEN";
    public static final String NOW_PLAYING_PLAYLIST_ID_EXTRA = "EXTRA_NOW_PLAYING_PLAYLIST_ID";
    public static final String USER_OFFLINE_DOWNLOAD_LIMIT_EXTRA = "EXTRA_OFFLINE_DOWNLOAD_LIMIT";
    /**
     * Per-instance notifier that collects this activity's view listener; it is triggered from each
     * setContentView override below.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ =
        new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap must come before init_, because registerOnViewChangedListener adds to whichever
        // notifier is current; without it this activity would register on the previous, possibly
        // global, notifier and onViewChanged would never fire for its own layout.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // The parent's onCreate runs after init_, so _backend and the extra-backed fields are
        // already filled when it reads them.
        super.onCreate(savedInstanceState);
        // Restoring the earlier notifier keeps listeners registered later by other components from
        // landing on this activity's notifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Inflating here fires onViewChangedNotifier_, which binds the views and runs afterViews;
        // any code that needs the bound views must therefore run after this line.
        setContentView(R.layout.activity_offline_schedule_popup_alert_dialog);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked: if the id belongs to a view of another type, the
        // ClassCastException appears at the caller's assignment, not here; a missing id yields
        // null.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // _backend comes from Backend_.getInstance_, which is handed this activity as its context.
        _backend = Backend_.getInstance_(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView variant notifies after the parent has set the content, so the
        // lookups in onViewChanged search the newly installed layout.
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

    public static OfflineScheduleAlertDialogPopupActivity_.IntentBuilder_ intent(Context context) {
        return new OfflineScheduleAlertDialogPopupActivity_.IntentBuilder_(context);
    }

    public static OfflineScheduleAlertDialogPopupActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new OfflineScheduleAlertDialogPopupActivity_.IntentBuilder_(fragment);
    }

    public static OfflineScheduleAlertDialogPopupActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new OfflineScheduleAlertDialogPopupActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Binds fields by id on whatever layout is current; an id absent from the layout leaves
        // its field null rather than failing.
        tabsPopupBgLayout = ((RelativeLayout) hasViews.internalFindViewById(R.id.tabsPopupBgLayout));
        popupLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.popupLayout));
        messageTextView = ((TextView) hasViews.internalFindViewById(R.id.messageTextView));
        downloadTextView = ((TextView) hasViews.internalFindViewById(R.id.downloadTextView));
        updateTextView = ((TextView) hasViews.internalFindViewById(R.id.updateTextView));
        removeTextView = ((TextView) hasViews.internalFindViewById(R.id.removeTextView));
        downloadingProgressBarHorizontal = ((ProgressBar) hasViews.internalFindViewById(R.id.downloadingProgressBarHorizontal));
        downloadingAlert = ((LinearLayout) hasViews.internalFindViewById(R.id.downloadingAlert));
        buttonsLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.buttonsLayout));
        downloadingTextView = ((TextView) hasViews.internalFindViewById(R.id.downloadingTextView));
        downloadingTracklistNameTextView = ((TextView) hasViews.internalFindViewById(R.id.downloadingTracklistNameTextView));
        // The close and cancel views are kept only as locals because they need a click handler but
        // no field.
        View view_close = hasViews.internalFindViewById(R.id.closeTextView);
        View view_cancel_dwn = hasViews.internalFindViewById(R.id.cancelOfflineDownloadTextView);
        // Each handler is attached only when its view was found, so a layout without, for example,
        // downloadTextView just skips that button; a click calls the parent's method of the same
        // name.
        if (downloadTextView!= null) {
            downloadTextView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    OfflineScheduleAlertDialogPopupActivity_.this.downloadTextView();
                }
            });
        }
        if (updateTextView!= null) {
            updateTextView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    OfflineScheduleAlertDialogPopupActivity_.this.updateTextView();
                }
            });
        }
        if (removeTextView!= null) {
            removeTextView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    OfflineScheduleAlertDialogPopupActivity_.this.removeTextView();
                }
            });
        }
        if (view_close!= null) {
            view_close.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    OfflineScheduleAlertDialogPopupActivity_.this.closeTextView();
                }
            });
        }
        if (view_cancel_dwn!= null) {
            view_cancel_dwn.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    OfflineScheduleAlertDialogPopupActivity_.this.cancelOfflineDownloadTextView();
                }
            });
        }
        // Runs last, after every view field is assigned and every click handler is attached, so
        // afterViews can rely on both.
        afterViews();
    }

    private void injectExtras_() {
        // Fields change only for keys actually present; with no extras, or a missing key, the
        // field keeps its current value (its default on first creation). The two ids are read with
        // getInt, so a value stored under those keys as another type is not picked up by getInt.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(ACCESS_TOKEN_EXTRA)) {
                access_token = extras_.getString(ACCESS_TOKEN_EXTRA);
            }
            if (extras_.containsKey(NOW_PLAYING_PLAYLIST_ID_EXTRA)) {
                now_playing_playlist_id = extras_.getInt(NOW_PLAYING_PLAYLIST_ID_EXTRA);
            }
            if (extras_.containsKey(USER_OFFLINE_DOWNLOAD_LIMIT_EXTRA)) {
                userOfflineDownloadLimit = extras_.getInt(USER_OFFLINE_DOWNLOAD_LIMIT_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-injecting means a later setIntent overwrites the extra-backed fields with the new
        // intent's values, subject to the same present-key rule.
        injectExtras_();
    }

    @Override
    public void setupUI() {
        // Queues the parent's setupUI on the main thread instead of running it inline, so callers
        // on a background thread can use it, and the method returns before the UI work runs; the
        // other UI overrides below follow the same pattern.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OfflineScheduleAlertDialogPopupActivity_.super.setupUI();
            }
        }, 0L);
    }

    @Override
    public void showToastScheduleNotSetup() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OfflineScheduleAlertDialogPopupActivity_.super.showToastScheduleNotSetup();
            }
        }, 0L);
    }

    @Override
    public void showToastErrorPleaseTryAgain() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OfflineScheduleAlertDialogPopupActivity_.super.showToastErrorPleaseTryAgain();
            }
        }, 0L);
    }

    /**
     * Although named like a data call, downloadSchedule is queued on the main thread, not a
     * background thread; the Schedule is captured as a final reference, so changes made to that
     * object before the task runs are seen by it.
     */
    @Override
    public void downloadSchedule(final Schedule offlineSchedule) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OfflineScheduleAlertDialogPopupActivity_.super.downloadSchedule(offlineSchedule);
            }
        }, 0L);
    }

    @Override
    public void hideDownloadAlert() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OfflineScheduleAlertDialogPopupActivity_.super.hideDownloadAlert();
            }
        }, 0L);
    }

    @Override
    public void showDownloadAlert() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OfflineScheduleAlertDialogPopupActivity_.super.showDownloadAlert();
            }
        }, 0L);
    }

    @Override
    public void setDownloadingPlaylistTitle(final String download_playlist_title) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OfflineScheduleAlertDialogPopupActivity_.super.setDownloadingPlaylistTitle(download_playlist_title);
            }
        }, 0L);
    }

    /**
     * Both counts are captured when the call is made, so a burst of calls from download tasks
     * shows each step in the order they were queued.
     */
    @Override
    public void updateProgressTextView(final int playlist_progress, final int playlists_count) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OfflineScheduleAlertDialogPopupActivity_.super.updateProgressTextView(playlist_progress, playlists_count);
            }
        }, 0L);
    }

    @Override
    public void setProgressBarProgress(final int progress) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OfflineScheduleAlertDialogPopupActivity_.super.setProgressBarProgress(progress);
            }
        }, 0L);
    }

    @Override
    public void setDownloadingTextViewEmpty() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OfflineScheduleAlertDialogPopupActivity_.super.setDownloadingTextViewEmpty();
            }
        }, 0L);
    }

    @Override
    public void displayNotEnoughSpaceDialog() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OfflineScheduleAlertDialogPopupActivity_.super.displayNotEnoughSpaceDialog();
            }
        }, 0L);
    }

    @Override
    public void getSchedule() {
        // getSchedule runs on a BackgroundExecutor thread; anything it does to views must go
        // through the main-thread overrides above.
        BackgroundExecutor.Task task_ = new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    OfflineScheduleAlertDialogPopupActivity_.super.getSchedule();
                } catch (Throwable throwable) {
                    // Any Throwable, including runtime errors from the parent's code, is passed to
                    // the process-wide default uncaught handler instead of being lost on the
                    // worker thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        }
        ;
        BackgroundExecutor.execute(task_);
    }

    @Override
    public void getPlaylists() {
        BackgroundExecutor.Task task_ = new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    OfflineScheduleAlertDialogPopupActivity_.super.getPlaylists();
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        }
        ;
        BackgroundExecutor.execute(task_);
    }

    @Override
    public void getPlaylistSongs() {
        // The id "get_playlist_songs" tags the task so BackgroundExecutor can cancel it by that
        // id.
        BackgroundExecutor.Task task_ = new BackgroundExecutor.Task("get_playlist_songs", 0L, "") {


            @Override
            public void execute() {
                try {
                    OfflineScheduleAlertDialogPopupActivity_.super.getPlaylistSongs();
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        }
        ;
        BackgroundExecutor.execute(task_);
    }

    @Override
    public void downloadSong(final List<PlaylistSongs.Data> songs, final int playlist_id, final int queue, final int song_index, final int songs_count) {
        // Tasks sharing the serial "song_download_serial" run one at a time in submission order,
        // so song downloads queued by repeated calls never overlap; the id
        // "song_download_playlist" lets the whole group be cancelled together.
        BackgroundExecutor.Task task_ = new BackgroundExecutor.Task("song_download_playlist", 0L, "song_download_serial") {


            @Override
            public void execute() {
                try {
                    OfflineScheduleAlertDialogPopupActivity_.super.downloadSong(songs, playlist_id, queue, song_index, songs_count);
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        }
        ;
        BackgroundExecutor.execute(task_);
    }

    @Override
    public void downloadAd(final List<Integer> adIds, final int queue, final int adIdIndex, final int ads_count) {
        // Ad downloads use their own serial, "ad_download_serial", so they are serialized among
        // themselves but can run alongside song downloads.
        BackgroundExecutor.Task task_ = new BackgroundExecutor.Task("download_ad", 0L, "ad_download_serial") {


            @Override
            public void execute() {
                try {
                    OfflineScheduleAlertDialogPopupActivity_.super.downloadAd(adIds, queue, adIdIndex, ads_count);
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        }
        ;
        BackgroundExecutor.execute(task_);
    }

    /**
     * Fluent builder for the intent that opens this activity; the extra setters store values under
     * the same keys that injectExtras_ reads.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<OfflineScheduleAlertDialogPopupActivity_.IntentBuilder_>
    {

        private android.support.v4.app.Fragment fragmentSupport_;
        private android.app.Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, OfflineScheduleAlertDialogPopupActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            // The fragment's activity becomes the context, so the fragment must already be
            // attached when the builder is created.
            super(fragment.getActivity(), OfflineScheduleAlertDialogPopupActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), OfflineScheduleAlertDialogPopupActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The launcher is chosen in order: support fragment, then platform fragment, then an
            // Activity context; result delivery goes to whichever of these started it. The
            // support-fragment path does not pass lastOptions.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A non-Activity context cannot receive results, so here requestCode is
                        // dropped and the activity is started plainly with lastOptions.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // The returned PostActivityStarter is built from the builder's context.
            return new PostActivityStarter(context);
        }

        /**
         * Each setter returns the builder itself, so calls chain, for example
         * intent(ctx).access_token(token).now_playing_playlist_id(5).start().
         */
        public OfflineScheduleAlertDialogPopupActivity_.IntentBuilder_ access_token(String access_token) {
            return ((OfflineScheduleAlertDialogPopupActivity_.IntentBuilder_) super.extra(ACCESS_TOKEN_EXTRA, access_token));
        }

        public OfflineScheduleAlertDialogPopupActivity_.IntentBuilder_ now_playing_playlist_id(int now_playing_playlist_id) {
            return ((OfflineScheduleAlertDialogPopupActivity_.IntentBuilder_) super.extra(NOW_PLAYING_PLAYLIST_ID_EXTRA, now_playing_playlist_id));
        }

        public OfflineScheduleAlertDialogPopupActivity_.IntentBuilder_ userOfflineDownloadLimit(int userOfflineDownloadLimit) {
            return ((OfflineScheduleAlertDialogPopupActivity_.IntentBuilder_) super.extra(USER_OFFLINE_DOWNLOAD_LIMIT_EXTRA, userOfflineDownloadLimit));
        }

    }

}

/*
 * Subclass of SplashScreenActivity that wires up the splash screen using the AndroidAnnotations
 * runtime. During onCreate it installs its own view-change notifier, obtains the backend and
 * requests a title-less window. Setting the layout then fires onViewChanged, which binds the view
 * fields, attaches the click handlers and calls afterViews. getVersion runs its superclass body on
 * a background executor, and checkVersion runs its superclass body on the UI thread, so the
 * version check stays off the main thread while its result can still update views. The static
 * intent methods return a builder that starts this activity from a Context, a framework Fragment
 * or a support Fragment.
 */
package lt.zalvanor.cherrymusicplayer.Activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lt.zalvanor.cherrymusicplayer.Backend_;
import lt.zalvanor.cherrymusicplayer.R;
import lt.zalvanor.cherrymusicplayer.WebService.Models.VersionModel;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("Registered")
public final class SplashScreenActivity_
    extends SplashScreenActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This activity's notifier is made current so the registration in init_ attaches this
        // listener to it. The previous notifier is restored after super.onCreate, which leaves any
        // outer notifier untouched.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // This runs after the notifier is restored, yet still triggers onViewChanged, because the
        // setContentView overrides notify onViewChangedNotifier_ directly.
        setContentView(R.layout.activity_splash_screen);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    /**
     * Runs before super.onCreate and before any content is set, which a window feature request
     * requires; requesting a feature after content is added throws.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        _backend = Backend_.getInstance_(this);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Each setContentView overload notifies the listener, so views are rebound whichever overload
     * a caller uses.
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

    public static SplashScreenActivity_.IntentBuilder_ intent(Context context) {
        return new SplashScreenActivity_.IntentBuilder_(context);
    }

    public static SplashScreenActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new SplashScreenActivity_.IntentBuilder_(fragment);
    }

    public static SplashScreenActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new SplashScreenActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // internalFindViewById gives null for an id the layout lacks, so these fields can be null.
        // A view of another type would make the cast throw.
        updateAlertLayout = ((RelativeLayout) hasViews.internalFindViewById(R.id.updateAlertLayout));
        messageTextView = ((TextView) hasViews.internalFindViewById(R.id.messageTextView));
        versionTextView = ((TextView) hasViews.internalFindViewById(R.id.versionTextView));
        View view_cancelTextView = hasViews.internalFindViewById(R.id.cancelTextView);
        View view_storeImageButton = hasViews.internalFindViewById(R.id.storeImageButton);
        // Listeners are attached only when the view exists, so a layout without these ids still
        // loads.
        if (view_cancelTextView!= null) {
            view_cancelTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SplashScreenActivity_.this.cancelTextView();
                }
            });
        }
        if (view_storeImageButton!= null) {
            view_storeImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SplashScreenActivity_.this.storeImageButton();
                }
            });
        }
        // Runs last, once every field and listener is in place.
        afterViews();
    }

    @Override
    public void checkVersion(final VersionModel versionModel) {
        // Posted with an empty id and no delay, so the superclass body runs on the UI thread even
        // when the caller is a background thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SplashScreenActivity_.super.checkVersion(versionModel);
            }
        }, 0L);
    }

    @Override
    public void getVersion() {
        // The superclass body runs as a background task with an empty id, no delay and an empty
        // serial. Any Throwable it raises goes to the default uncaught-exception handler instead
        // of staying inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    SplashScreenActivity_.super.getVersion();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Keeps whichever fragment it was built from. startForResult tries a support fragment first,
     * then a framework fragment, then an Activity context. Any other context falls back to a plain
     * startActivity.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<SplashScreenActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, SplashScreenActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's host activity becomes the builder's context, so the fragment must be
            // attached when the builder is created.
            super(fragment.getActivity(), SplashScreenActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), SplashScreenActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A non-Activity context cannot receive a result, so requestCode is
                        // dropped on this path.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

}

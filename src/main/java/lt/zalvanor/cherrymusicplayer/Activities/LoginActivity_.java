/*
 * Subclass of LoginActivity that carries out its annotations: it injects the backend, requests the
 * window feature, binds views and click handlers, and moves the annotated methods onto the right
 * threads. onCreate registers this instance with a view-change notifier and then sets the layout.
 * The resulting notification runs onViewChanged, which looks up the views, attaches the listeners
 * and finally calls afterViews. Calls to loginUser and getUserData are queued on a background
 * executor, while checkToken and openPlaylistsActivity are posted to the main thread.
 * IntentBuilder_ builds intents that start this activity from a context or a fragment.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;

import lt.zalvanor.cherrymusicplayer.Backend_;
import lt.zalvanor.cherrymusicplayer.R;
import lt.zalvanor.cherrymusicplayer.WebService.Models.AccessToken;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("Registered")
public final class LoginActivity_ extends LoginActivity
    implements HasViews, OnViewChangedListener {

    /**
     * Receives the listener registered in init_ and is notified each time content is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The global notifier is swapped in only around init_ and super.onCreate, so
        // registerOnViewChangedListener attaches this activity to its own notifier before the
        // previous one is restored. The layout is set last, after the window feature request in
        // init_, because Android rejects feature requests once content exists.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_login);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The backend is injected before any view callback can start a login that needs it.
        _backend = Backend_.getInstance_(this);
        supportRequestWindowFeature(1);
    }

    /**
     * Every setContentView variant notifies the listener, so replacing the content binds the views
     * again and runs afterViews again.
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
     * Entry points for IntentBuilder_, chosen by whether the caller holds a context, a framework
     * fragment or a support fragment.
     */
    public static LoginActivity_.IntentBuilder_ intent(Context context) {
        return new LoginActivity_.IntentBuilder_(context);
    }

    public static LoginActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new LoginActivity_.IntentBuilder_(fragment);
    }

    public static LoginActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new LoginActivity_.IntentBuilder_(supportFragment);
    }

    /**
     * Views are fetched through HasViews, and the null checks skip any click target that is
     * missing from the layout. afterViews runs last so it can rely on the bound fields.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        loginButton = ((Button) hasViews.internalFindViewById(R.id.loginButton));
        usernameEditText = ((EditText) hasViews.internalFindViewById(R.id.usernameEditText));
        passwordEditText = ((EditText) hasViews.internalFindViewById(R.id.passwordEditText));
        rememberMeCheckBox = ((CheckBox) hasViews.internalFindViewById(R.id.rememberMeCheckBox));
        loadingProgressBar = ((ProgressBar) hasViews.internalFindViewById(R.id.loadingProgressBar));
        View view_forgotPasswordLayout = hasViews.internalFindViewById(R.id.forgotPasswordLayout);
        View view_registerLayout = hasViews.internalFindViewById(R.id.registerLayout);

        if (view_forgotPasswordLayout!= null) {
            view_forgotPasswordLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    forgotPasswordLayout();
                }

            }
            );
        }
        if (view_registerLayout!= null) {
            view_registerLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    registerLayout();
                }

            }
            );
        }
        if (loginButton!= null) {
            loginButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    loginButton();
                }

            }
            );
        }
        afterViews();
    }

    /**
     * Posts the parent's checkToken to the main thread with no delay, because it is called from
     * the background thread in loginUser.
     */
    @Override
    public void checkToken(final AccessToken accessToken, final boolean loginUsingSavedCredentials) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                LoginActivity_.super.checkToken(accessToken, loginUsingSavedCredentials);
            }

        }
        , 0L);
    }

    /**
     * Makes the same switch to the main thread for navigation, which is called from the background
     * thread in getUserData.
     */
    @Override
    public void openPlaylistsActivity(final String accessToken, final String usernameText, final int offlineDownloadLimit) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                LoginActivity_.super.openPlaylistsActivity(accessToken, usernameText, offlineDownloadLimit);
            }

        }
        , 0L);
    }

    /**
     * Runs the parent's loginUser on BackgroundExecutor. Anything thrown past its own exception
     * handling is passed to the default uncaught exception handler.
     */
    @Override
    public void loginUser(final boolean loginUsingSavedCredentials) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    LoginActivity_.super.loginUser(loginUsingSavedCredentials);
                } catch (Throwable _e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), _e);
                }
            }
        });
    }

    /**
     * Uses the same background wrapping for the user data request made after a successful token
     * check.
     */
    @Override
    public void getUserData(final String accessToken) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    LoginActivity_.super.getUserData(accessToken);
                } catch (Throwable _e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), _e);
                }
            }
        });
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<LoginActivity_.IntentBuilder_>
    {

        /**
         * Remembers the fragment, if there is one, so that startForResult can deliver the result
         * to it.
         */
        private android.support.v4.app.Fragment fragmentSupport_;
        private android.app.Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, LoginActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), LoginActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), LoginActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Chooses how to start the activity in this order: support fragment, framework fragment,
         * then an Activity context. A plain Context cannot receive results, so it starts the
         * activity normally and ignores requestCode. The support fragment path does not pass
         * lastOptions.
         */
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
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

}

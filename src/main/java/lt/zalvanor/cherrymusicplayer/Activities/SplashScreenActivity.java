/*
 * Launch screen. Once the views are bound, it shows the installed versionName and asks the backend
 * for the newest version on a background thread. The result, or null on any failure, goes to
 * checkVersion on the UI thread. A newer server version shows the update alert and keeps this
 * screen open; anything else opens LoginActivity_ and finishes this one. From the alert, cancel
 * goes on to login, and the store button opens the app's market page.
 */
package lt.zalvanor.cherrymusicplayer.Activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lt.zalvanor.cherrymusicplayer.Backend;
import lt.zalvanor.cherrymusicplayer.IBackend;
import lt.zalvanor.cherrymusicplayer.R;
import lt.zalvanor.cherrymusicplayer.WebService.Models.VersionModel;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.WindowFeature;

import java.util.Locale;

/**
 * Launcher: shows the installed version, asks the update host for the newest one and either shows
 * the update alert or goes on to the login screen.
 */
@SuppressLint("Registered")
@EActivity(R.layout.activity_splash_screen)
@WindowFeature({Window.FEATURE_NO_TITLE})
public class SplashScreenActivity extends AppCompatActivity {
    @Bean(Backend.class)
    protected IBackend _backend;

    @ViewById(R.id.updateAlertLayout)
    RelativeLayout updateAlertLayout;
    @ViewById(R.id.messageTextView)
    TextView messageTextView;
    @ViewById(R.id.versionTextView)
    TextView versionTextView;

    @AfterViews
    public void afterViews() {
        // This is null when the package lookup fails, and then the version label keeps its layout
        // text.
        PackageInfo info = getPackageInfo();
        if (info != null) {
            versionTextView.setText(info.versionName);
        }
        // This returns at once, because AndroidAnnotations runs the method on its background
        // executor.
        getVersion();
    }

    @Background
    public void getVersion() {
        // Stays null when the request throws, so checkVersion goes on to login.
        VersionModel model = null;
        try {
            model = _backend.getVersion();
        } catch (Exception e) {
            e.printStackTrace();
        }
        checkVersion(model);
    }

    // The same comparison as PlayerActivity.checkVersion; anything but a newer version goes on.
    @UiThread
    public void checkVersion(VersionModel model) {
        PackageInfo info = getPackageInfo();
        try {
            // Example: with versionCode 12, an android_version of "13" shows the alert. "12" or a
            // null field goes on to login. A non-number such as "abc" throws
            // NumberFormatException, which is caught below, and also goes on.
            if (info != null && model != null && model.getAndroid_version() != null
                    && info.versionCode < Integer.valueOf(model.getAndroid_version())) {
                String message;
                // Only a Lithuanian default locale gets the lt message; every other language gets
                // the English one.
                if (Locale.getDefault().getLanguage().equals("lt")) {
                    message = model.getAndroid_message_lt();
                } else {
                    message = model.getAndroid_message_en();
                }
                messageTextView.setText(message);
                updateAlertLayout.setVisibility(View.VISIBLE);
                // Returning here keeps the splash on screen with the alert until the user picks
                // cancel or the store.
                return;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        openLoginActivity();
    }

    @Click
    public void cancelTextView() {
        updateAlertLayout.setVisibility(View.GONE);
        openLoginActivity();
    }

    @Click
    public void storeImageButton() {
        // The screen is not finished here, so coming back from the store shows the alert again.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
    }

    private void openLoginActivity() {
        startActivity(new Intent(this, LoginActivity_.class));
        // finish removes the splash, so Back from the login screen does not return to it.
        finish();
    }

    private PackageInfo getPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}

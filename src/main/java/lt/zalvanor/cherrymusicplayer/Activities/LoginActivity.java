/*
 * Signs the user in to a remote backend and hands the session to the playlists screen. After the
 * views are bound, credentials saved in encrypted preferences either prefill the form, when the
 * logged_out flag is set, or start an automatic login. A login runs as a chain that switches
 * threads at each step. loginWithCredentials checks the network, loginUser fetches a token in the
 * background, and checkToken handles it on the UI thread and stores or clears the saved
 * credentials. getUserData then fetches the download limit in the background, and
 * openPlaylistsActivity starts the next screen. The fields usernameText, passwordText and
 * offlineDownloadLimit carry state between these steps, and without a network the saved
 * credentials offer an offline mode instead.
 */
package lt.zalvanor.cherrymusicplayer.Activities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import lt.zalvanor.cherrymusicplayer.Backend;
import lt.zalvanor.cherrymusicplayer.IBackend;
import lt.zalvanor.cherrymusicplayer.R;
import lt.zalvanor.cherrymusicplayer.Utils.Functions;
import lt.zalvanor.cherrymusicplayer.Utils.Preferences.SecurePreferences;
import lt.zalvanor.cherrymusicplayer.WebService.Models.AccessToken;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.WindowFeature;

@SuppressLint("Registered")
@EActivity(R.layout.activity_login)
@WindowFeature({Window.FEATURE_NO_TITLE})
public class LoginActivity extends AppCompatActivity {
    // Injected by the subclass in init_ and used only from the background methods loginUser and
    // getUserData for network calls.
    @Bean(Backend.class)
    protected IBackend _backend;
    // Name of the encrypted preferences file that holds the remembered username and password.
    // Every SecurePreferences instance in this class opens it with the same key and flag, so they
    // all read the same data.
    public static final String SecuredSharedPrefs = "SecuredSharedPrefs";

    @ViewById(R.id.loginButton)
    Button loginButton;
    @ViewById(R.id.usernameEditText)
    EditText usernameEditText;
    @ViewById(R.id.passwordEditText)
    EditText passwordEditText;
    @ViewById(R.id.rememberMeCheckBox)
    CheckBox rememberMeCheckBox;
    @ViewById(R.id.loadingProgressBar)
    ProgressBar loadingProgressBar;

    // Credentials for the current attempt, read by loginUser on a background thread. They are set
    // from the form in loginButton or from saved preferences in afterViews.
    String usernameText;
    String passwordText;
    // Download limit passed to the playlists screen. It stays -1 until getUserData succeeds, so it
    // is still -1 if that call fails or if offline mode is entered before any online login in this
    // instance.
    int offlineDownloadLimit = -1;

    @AfterViews
    public void afterViews() {
        // Colouring the status bar needs API 21, so older versions keep the theme's bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#666666"));
        }

        // The R.bool.portrait resource lets configuration qualifiers choose a portrait or
        // landscape lock per device, while the sensor is still followed within that orientation.
        if (this.getResources().getBoolean(R.bool.portrait)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        // Saved credentials only count when both values are present; if either is missing, the
        // code falls through to the manual login form.
        SecurePreferences prefs = new SecurePreferences(this, SecuredSharedPrefs, "SECURE_PREFS_KEY_PLACEHOLDER", true);
        String credentialsUsername = prefs.getString("username");
        String credentialsPassword = prefs.getString("password");

        if (credentialsUsername != null && credentialsPassword != null) {
            this.usernameText = credentialsUsername;
            this.passwordText = credentialsPassword;

            // When logged_out is true the user left through a logout, so the form is only
            // prefilled with Remember me ticked instead of logging in again automatically.
            SharedPreferences sharedPreferences = getSharedPreferences("login_prefs", MODE_PRIVATE);
            boolean isLoggedOut = sharedPreferences.getBoolean("logged_out", false);
            if (isLoggedOut) {
                this.usernameEditText.setText(credentialsUsername);
                this.passwordEditText.setText(credentialsPassword);
                this.rememberMeCheckBox.setChecked(true);
            }
            else {
                // The automatic login passes true so that checkToken does not rewrite the stored
                // credentials. The fields were set first because loginUser reads them rather than
                // the text boxes, so filling the form afterwards does not affect this attempt.
                this.loginWithCredentials(true);
                this.usernameEditText.setText(credentialsUsername);
                this.passwordEditText.setText(credentialsPassword);
                this.rememberMeCheckBox.setChecked(true);
            }
        }
        else {
            loginButton.setEnabled(true);
        }

    }

    @Click
    public void forgotPasswordLayout() {
        // Lost-password and registration both open WebViewActivity, and the boolean extra tells it
        // which page to show: true here and false in registerLayout.
        if (Functions.isNetworkAvailable(this)) {
            Intent webViewActivity = new Intent(this, WebViewActivity.class);
            webViewActivity.putExtra("EXTRA_IS_LOST_PASSWORD_CHOSEN", true);
            this.startActivity(webViewActivity);
        } else {
            Toast.makeText(this, getResources().getText(R.string.no_network_connection), Toast.LENGTH_SHORT).show();
        }
    }

    @Click
    public void registerLayout() {
        if (Functions.isNetworkAvailable(this)) {
            Intent webViewActivity = new Intent(this, WebViewActivity.class);
            webViewActivity.putExtra("EXTRA_IS_LOST_PASSWORD_CHOSEN", false);
            this.startActivity(webViewActivity);
        } else {
            Toast.makeText(this, getResources().getText(R.string.no_network_connection), Toast.LENGTH_SHORT).show();
        }
    }

    // Also reached through onNewIntent. Clearing logged_out means a later launch with remembered
    // credentials logs in automatically. An empty username or password only shows a toast and
    // leaves the button state unchanged.
    @Click
    public void loginButton() {
        this.usernameText = this.usernameEditText.getText().toString();
        this.passwordText = this.passwordEditText.getText().toString();

        if (!this.usernameText.isEmpty() && !this.passwordText.isEmpty()) {
            SharedPreferences sharedPreferences = getSharedPreferences("login_prefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("logged_out", false);
            editor.apply();
            this.loginButton.setEnabled(false);
            this.loginWithCredentials(false);
        } else {
            Toast.makeText(this, getResources().getText(R.string.please_enter_all_fields), Toast.LENGTH_SHORT).show();
        }
    }

    // When online, it disables the button and shows progress until checkToken or a failure calls
    // activateLoginButton. When offline, it re-enables the form, and only if both saved values are
    // non-empty does it ask whether to continue in offline mode; otherwise the toast is the only
    // feedback.
    private void loginWithCredentials(boolean loginUsingSavedCredentials){
        if (Functions.isNetworkAvailable(this)) {
            loginButton.setEnabled(false);
            loadingProgressBar.setVisibility(View.VISIBLE);
            loginUser(loginUsingSavedCredentials);
        } else {
            this.activateLoginButton();
            Toast.makeText(this, getResources().getText(R.string.no_network_connection), Toast.LENGTH_SHORT).show();
            SecurePreferences prefs = new SecurePreferences(this, SecuredSharedPrefs, "SECURE_PREFS_KEY_PLACEHOLDER", true);
            String credentialsUsername = prefs.getString("username");
            String credentialsPassword = prefs.getString("password");

            if(credentialsUsername != null
                    && !credentialsUsername.isEmpty()
                    && credentialsPassword != null
                    && !credentialsPassword.isEmpty()){

                this.switchToOfflineMode();
            }
        }
    }

    // A new launch of this activity with EXTRA_LOG_IN set starts a login with whatever the form
    // currently holds, as if the button were pressed.
    @Override
    protected void onNewIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null && extras.getBoolean("EXTRA_LOG_IN", false)) {
            this.loginButton();
        }
    }

    // Runs on a background thread through the subclass. Any exception from the backend becomes a
    // null token, so checkToken reports a generic error instead of the thread failing.
    @Background
    public void loginUser(boolean loginUsingSavedCredentials) {
        AccessToken accessToken;
        try {
            accessToken = _backend.getAccessToken(usernameText, passwordText);
        } catch (Exception ex) {
            ex.printStackTrace();
            accessToken = null;
        }
        checkToken(accessToken, loginUsingSavedCredentials);
    }

    // There are four outcomes. A null token, such as after an exception in loginUser, shows a
    // retry message and keeps the saved credentials. A token with an error means the credentials
    // were rejected, so they are cleared. A token with data succeeds. A token with neither shows
    // the retry message and also clears the credentials.
    @UiThread
    public void checkToken(AccessToken accessToken, boolean loginUsingSavedCredentials) {
        if (accessToken == null) {
            Toast.makeText(this, getResources().getText(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
            this.activateLoginButton();
        } else if (accessToken.getError() != null) {
            Toast.makeText(this, getResources().getText(R.string.wrong_credentials), Toast.LENGTH_SHORT).show();
            this.clearSecuredPrefs();
            this.activateLoginButton();
        } else if (accessToken.getData() != null) {
            // Crash reporting starts only after a successful login and is tagged with the
            // username.
            Fabric.with(this, new Crashlytics());
            Crashlytics.setUserName(this.usernameText);

            this.activateLoginButton();

            String accessTokenString = accessToken.getData().getAccess_token();

            // Credentials are saved or cleared only for a manual login, following the Remember me
            // box. An automatic login leaves the stored pair as it is.
            if (!loginUsingSavedCredentials) {
                if (rememberMeCheckBox.isChecked()) {
                    SecurePreferences prefs = new SecurePreferences(this, SecuredSharedPrefs, "SECURE_PREFS_KEY_PLACEHOLDER", true);
                    prefs.put("username", this.usernameText);
                    prefs.put("password", this.passwordText);
                } else {
                    this.clearSecuredPrefs();
                }
            }

            // The button is already re-enabled, but navigation waits until getUserData finishes on
            // its background thread.
            this.getUserData(accessTokenString);
        } else {
            Toast.makeText(this, getResources().getText(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
            this.activateLoginButton();
            this.clearSecuredPrefs();
        }
    }

    // A failure anywhere in the request, including a null somewhere in the response chain, is only
    // logged. Navigation still happens with the previous offlineDownloadLimit, which is -1 by
    // default.
    @Background
    public void getUserData(String accessToken) {
        try {
            offlineDownloadLimit = _backend.getUserData(accessToken).getData().getDownload_limit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.openPlaylistsActivity(accessToken, usernameText, offlineDownloadLimit);
    }

    // Resets logged_out again so that the session counts as logged in no matter how it started.
    @UiThread
    public void openPlaylistsActivity(String accessToken, String usernameText, int offlineDownloadLimit) {
        SharedPreferences sharedPreferences = getSharedPreferences("login_prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("logged_out", false);
        editor.apply();

        Intent playlistsActivity = new Intent(this, PlaylistsActivity_.class);
        playlistsActivity.putExtra("EXTRA_ACCESS_TOKEN", accessToken);
        playlistsActivity.putExtra("EXTRA_USERNAME", usernameText);
        playlistsActivity.putExtra("EXTRA_OFFLINE_DOWNLOAD_LIMIT", offlineDownloadLimit);
        startActivity(playlistsActivity);
    }

    // Undoes the busy state set in loginWithCredentials. It is called on every failure path in
    // checkToken and on success.
    public void activateLoginButton(){
        loginButton.setEnabled(true);
        loadingProgressBar.setVisibility(View.GONE);
    }

    // Called when credentials are rejected, when the token response has neither data nor error,
    // and when a manual login has Remember me unticked.
    public void clearSecuredPrefs(){
        SecurePreferences prefs = new SecurePreferences(this, SecuredSharedPrefs, "SECURE_PREFS_KEY_PLACEHOLDER", true);
        prefs.clear();
    }

    // Only reached when both saved credentials exist. Choosing Enter passes the saved username if
    // there is one, the offline flag and the current download limit, but no access token. Cancel
    // just closes the dialog and leaves the form re-enabled.
    public void switchToOfflineMode(){
        Resources resources = getResources();

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(resources.getText(R.string.offline_mode))
                .setMessage(resources.getText(R.string.are_you_sure_you_want_to_enter_offline_mode))
                .setPositiveButton(resources.getText(R.string.enter), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent playlistsActivity = new Intent(getApplicationContext(), PlaylistsActivity_.class);

                        // The stored username is read again when the button is pressed, using the
                        // application context because this code runs inside the listener.
                        SecurePreferences prefs = new SecurePreferences(getApplicationContext(), SecuredSharedPrefs, "SECURE_PREFS_KEY_PLACEHOLDER", true);
                        String credentialsUsername = prefs.getString("username");

                        if(credentialsUsername != null && !credentialsUsername.isEmpty()) {
                            playlistsActivity.putExtra("EXTRA_USERNAME", credentialsUsername);
                        }

                        playlistsActivity.putExtra("EXTRA_OFFLINE_MODE", true);
                        playlistsActivity.putExtra("EXTRA_OFFLINE_DOWNLOAD_LIMIT", offlineDownloadLimit);
                        startActivity(playlistsActivity);
                    }
                })
                .setNegativeButton(resources.getText(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                }).setIcon(R.drawable.wifi_no_red);

        builder.show();
    }
}

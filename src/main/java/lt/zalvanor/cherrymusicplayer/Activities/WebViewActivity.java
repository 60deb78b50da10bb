/*
 * Shows the lost-password page or the registration page in an embedded WebView, chosen by the
 * boolean extra EXTRA_IS_LOST_PASSWORD_CHOSEN. The same extra sets the title and toggles two
 * margin layouts. The status bar colour and screen orientation are set before the layout is
 * inflated. Callback keeps clicked links inside the WebView, and goBackToLoginActivity leaves the
 * screen through back navigation.
 */
package lt.zalvanor.cherrymusicplayer.Activities;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lt.zalvanor.cherrymusicplayer.R;

public class WebViewActivity extends AppCompatActivity {

    TextView webViewTitleTextView;
    WebView webView;
    RelativeLayout lostPasswordMarginLayout;
    RelativeLayout lostPasswordMarginLayoutBottom;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The feature request comes before super.onCreate and setContentView, because window
        // features cannot be requested once content exists.
        this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        //Colour the status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#666666"));
        }

        super.onCreate(savedInstanceState);
        // The resource value can differ by device configuration. The sensor variants still let the
        // screen flip within the chosen orientation.
        if (this.getResources().getBoolean(R.bool.portrait)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        setContentView(R.layout.activity_web_view);

        webViewTitleTextView = findViewById(R.id.webViewTitleTextView);
        webView = findViewById(R.id.webView);
        lostPasswordMarginLayout = findViewById(R.id.lostPasswordMarginLayout);
        lostPasswordMarginLayoutBottom = findViewById(R.id.lostPasswordMarginLayoutBottom);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setWebViewClient(new Callback());

        Bundle extras = getIntent().getExtras();
        // Missing extras or a false value both fall through to the registration page.
        if (extras != null && extras.getBoolean("EXTRA_IS_LOST_PASSWORD_CHOSEN")) {
            lostPasswordMarginLayout.setVisibility(View.VISIBLE);
            lostPasswordMarginLayoutBottom.setVisibility(View.VISIBLE);
            Resources res = this.getResources();
            webViewTitleTextView.setText(res.getText(R.string.lost_password));
            webView.loadUrl(res.getString(R.string.lost_password_url));
        } else {
            lostPasswordMarginLayout.setVisibility(View.GONE);
            lostPasswordMarginLayoutBottom.setVisibility(View.GONE);
            Resources res = this.getResources();
            webViewTitleTextView.setText(res.getText(R.string.registration));
            webView.loadUrl(res.getString(R.string.register_url));
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    }

    private class Callback extends WebViewClient {

        /**
         * Returning false makes the WebView load every navigated URL itself instead of handing it
         * to another app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }
    }

    /**
     * Has the public (View) signature needed by an XML onClick handler. Default back handling
     * finishes this activity and returns to the one below it.
     */
    public void goBackToLoginActivity(View view) {
        super.onBackPressed();
    }

}

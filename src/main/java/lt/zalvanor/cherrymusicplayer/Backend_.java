/*
 * Creates the single Backend on first request, bound to the application context, and gives it a
 * concrete REST client.
 */
package lt.zalvanor.cherrymusicplayer;

import android.content.Context;

import lt.zalvanor.cherrymusicplayer.WebService.CherryMusicInterface_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class Backend_
    extends Backend
{

    private static Backend_ instance_;
    private Context context_;

    private Backend_(Context context) {
        context_ = context;
    }

    public static Backend_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Keeps the application context rather than the caller's, so the long-lived instance
            // holds no Activity.
            instance_ = new Backend_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // This is the only place the inherited restClient is assigned.
        restClient = new CherryMusicInterface_(context_);
    }

}

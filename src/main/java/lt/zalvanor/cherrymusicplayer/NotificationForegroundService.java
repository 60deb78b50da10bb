/*
 * Runs as a started service that shows an ongoing notification to keep the app in the foreground,
 * and drops that notification and stops itself when asked. onStartCommand dispatches on the
 * intent's action string and ignores null intents and null actions. On Android O and later a
 * notification channel is created first and the notification is posted with id 2; earlier versions
 * post a builder-made notification with id 1.
 */
package lt.zalvanor.cherrymusicplayer;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class NotificationForegroundService extends Service {

    /**
     * onStartCommand compares these values exactly, so senders must set them as the Intent action.
     */
    public static final String ACTION_PLAY = "ACTION_PLAY";
    public static final String ACTION_PAUSE = "ACTION_PAUSE";

    public static final String ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE";
    public static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";

    private static final String TAG_FOREGROUND_SERVICE = "FOREGROUND_SERVICE";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG_FOREGROUND_SERVICE, "My foreground service onCreate().");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The system can restart the service with a null intent, so that case is skipped instead
        // of being dereferenced.
        if (intent != null) {
            String action = intent.getAction();

            if (action != null) {

                switch (action) {
                    case ACTION_START_FOREGROUND_SERVICE:
                        startForegroundService();
                        break;
                    case ACTION_PLAY:
                        break;
                    case ACTION_PAUSE:
                        break;
                    case ACTION_STOP_FOREGROUND_SERVICE:
                        stopForegroundService();
                        break;
                }
            }

        }

        // Service's default return here is START_STICKY on current SDKs, which allows the
        // null-intent restart handled above.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        /* Used only in case of bound services. */
        return null;
    }

    private void startForegroundService() {
        Log.d(TAG_FOREGROUND_SERVICE, "Start foreground service.");

        // The channel id only matters from O onward, and on those versions this notification is
        // not posted; before O, NotificationCompat ignores the id.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel0");

        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.ic_music_note_white_24dp);
        builder.setContentText("Aplikacija aktyvi");

        // Make the notification max priority.
        builder.setPriority(NotificationCompat.PRIORITY_MAX);

        Notification notification = builder.build();

        // From O onward a notification needs a channel, so that path creates one and builds its
        // own notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            startForeground(1, notification);
        }


    }


    /**
     * Creating a channel whose id already exists leaves it unchanged, so repeated starts do not
     * add more channels.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground() {

        String channelId = "lt.zalvanor.cherrymusicplayer";
        String channelName = "Background Service";


        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_NONE);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.drawable.ic_music_note_white_24dp)
                .setContentTitle("Aplikacija aktyvi")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        // startForeground requires a non-zero id; 2 keeps this notification apart from id 1 on the
        // older path.
        startForeground(2, notification);
    }

    /**
     * stopForeground(true) removes the notification first, then stopSelf ends the service whatever
     * its start id.
     */
    private void stopForegroundService() {

        Log.d(TAG_FOREGROUND_SERVICE, "Stop foreground service.");

        // Stop foreground service and remove the notification.
        stopForeground(true);

        // Stop the foreground service.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}

/*
 * Shared constants for the app: server base addresses, Intent extra keys, activity result codes,
 * like and dislike values, timing and size limits, the offline database version and dialog type
 * codes. All members are static, so the class is never instantiated to use them.
 */
package lt.zalvanor.cherrymusicplayer.Utils;

public class Constants {

    /**
     * Both base addresses come from JVM system properties when those are set and otherwise fall
     * back to the built-in defaults; they are read once, when the class loads.
     */
    public static final String BASE_URL     = System.getProperty("cherrymusicplayer.base_url", "https://api-host.example/api/");
    public static final String BASE_URL_APPSTART = System.getProperty("cherrymusicplayer.base_url_appstart", "http://vendor-host.example/utils/");

    public final static String EXTRA_USERNAME = "EXTRA_USERNAME";
    public final static String EXTRA_ACCESS_TOKEN = "EXTRA_ACCESS_TOKEN";
    public final static String EXTRA_IS_LOST_PASSWORD_CHOSEN = "EXTRA_IS_LOST_PASSWORD_CHOSEN";

    public final static String EXTRA_FINISH_ACTIVITY = "EXTRA_FINISH_ACTIVITY";
    public final static String EXTRA_FINISH_ACTIVITY_LOGOUT = "EXTRA_FINISH_ACTIVITY_LOGOUT";

    public final static String EXTRA_LOG_IN = "EXTRA_LOG_IN";
    public final static String EXTRA_COME_BACK = "EXTRA_COME_BACK";
    public final static String EXTRA_COME_BACK_TITLE = "EXTRA_COME_BACK_TITLE";
    public final static String EXTRA_COME_BACK_ID = "EXTRA_COME_BACK_ID";
    public final static String EXTRA_AUTO_PLAYLIST = "EXTRA_AUTO_PLAYLIST";
    public final static String EXTRA_IS_PLAYING = "EXTRA_IS_PLAYING";

    public final static String EXTRA_NOW_PLAYING_PLAYLIST_TITLE = "EXTRA_NOW_PLAYING_PLAYLIST_TITLE";
    public final static String EXTRA_NOW_PLAYING_PLAYLIST_ID = "EXTRA_NOW_PLAYING_PLAYLIST_ID";
    // RESULT'U KONSTANTOS
    public final static int RESULT_LOGOUT = 50;
    /**
     * These and RESULT_LOGOUT take the consecutive values 50 to 53, each distinct, so a caller can
     * tell which result an activity returned.
     */
    public final static int RESULT_SWITCH_MODE = 51;
    public final static int RESULT_SWITCH_MODE_BACK = 52;
    public final static int RESULT_REORDER = 53;

    /**
     * Like and dislike are +1 and -1, the same magnitude with opposite signs.
     */
    public static final int ACTION_LIKE = 1;
    public static final int ACTION_DISLIKE = -1;
    public static final int MY_PLAYLIST_ID = -99999;

    // Globalios konstantos
    public final static String PREFERENCES_HASH = "FGF544B4B4DFFD45DF";
    public final static String SECRET_LOGIN = "app";
    public final static String SECRET_PASSWORD = "<SECRET_PASSWORD>";
    public final static int TIME_TILL_CHANGE_MODE = 15;
    /**
     * Evaluates to 86400, the number of seconds in one day.
     */
    public final static long VERSION_CHECK_TIME = 60 * 60 * 24;
    public final static int MAX_SONGS_QUEUE = 5;
    public final static int CHECK_NETWORK_CONNECTION_DELAY = 3000;
    public final static int ADD_PLAYED_SONG_AFTER_PLAY_TIME = 3000;

    // Offlinas
    public final static String EXTRA_OFFLINE_DOWNLOAD_LIMIT = "EXTRA_OFFLINE_DOWNLOAD_LIMIT";
    public static final int OFFLINE_SCHEDULE_DOWNLOAD_LIMIT_FOR_ONE_PLAYLIST = 2;
    public static final int DEFAULT_MAX_OFFLINE_SONGS = 50;
    /**
     * Package-private and passed to DBHandler's SQLiteOpenHelper constructor; raising it makes
     * onUpgrade drop and recreate every table, so all stored offline data is lost.
     */
    static final int DATABASE_VERSION = 10;

    // Offline mode extra
    public final static String EXTRA_OFFLINE_MODE = "EXTRA_OFFLINE_MODE";
    /**
     * The two dialog codes are distinct, so code that receives one can tell the adverts case from
     * the songs case.
     */
    public static final int DIALOG_ADVERTS = 1;
    public static final int DIALOG_SONGS = 2;

    // Offline Playlist extra
    public static final String EXTRA_PLAYLIST_DATA = "EXTRA_PLAYLIST_DATA";
    public static final String EXTRA_PLAYLIST_ID = "EXTRA_PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_TITLE = "EXTRA_PLAYLIST_TITLE";
}

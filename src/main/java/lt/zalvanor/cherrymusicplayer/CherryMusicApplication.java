/*
 * Application subclass carrying one process-wide static flag, initially true.
 */
package lt.zalvanor.cherrymusicplayer;

import android.app.Application;

public class CherryMusicApplication extends Application {

    public static boolean canOpenPlaylist = true;


}

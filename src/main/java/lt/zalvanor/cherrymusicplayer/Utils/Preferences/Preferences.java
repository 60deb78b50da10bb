/*
 * Declares one stored long setting, lastCheck, which reads as 0 until written.
 */
package lt.zalvanor.cherrymusicplayer.Utils.Preferences;

import org.androidannotations.annotations.sharedpreferences.DefaultLong;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref
public interface Preferences {

    @DefaultLong(0)
    long lastCheck();
}

/*
 * Keeps the lastCheck long in a private SharedPreferences file named after the passed Context's
 * class. Reads go through lastCheck(), and writes go through the editor that edit() returns. Both
 * sides use the same key string, so renaming one without the other splits reads from writes.
 */
package lt.zalvanor.cherrymusicplayer.Utils.Preferences;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.LongPrefEditorField;
import org.androidannotations.api.sharedpreferences.LongPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;

public final class Preferences_ extends SharedPreferencesHelper {
  
  public Preferences_(Context context) {
    super(context.getSharedPreferences(getLocalClassName(context)+"_Preferences", Context.MODE_PRIVATE));
  }
  
  public Preferences_.PreferencesEditor_ edit() {
    return new Preferences_.PreferencesEditor_(getSharedPreferences());
  }
  
  /**
   * Strips the app package prefix from the Context's class name: package "lt.a" and class
   * "lt.a.MainActivity" give "MainActivity". A class outside the package keeps its full name, so
   * different Context classes open different files.
   */
  private static String getLocalClassName(Context context) {
    final String packageName = context.getPackageName();
    final String className = context.getClass().getName();
    final int packageNameLength = packageName.length();
    if (!className.startsWith(packageName) || className.length() <= packageNameLength || className.charAt(packageNameLength) != '.') {
      return className;
    }
    return className.substring(packageNameLength+1);
  }
  
  public LongPrefField lastCheck() {
    return longField("lastCheck", 0L);
  }
  
  public static final class PreferencesEditor_ extends EditorHelper<Preferences_.PreferencesEditor_> {
    
    PreferencesEditor_(SharedPreferences sharedPreferences) {
      super(sharedPreferences);
    }
    
    public LongPrefEditorField<Preferences_.PreferencesEditor_> lastCheck() {
      return longField("lastCheck");
    }
  }
}

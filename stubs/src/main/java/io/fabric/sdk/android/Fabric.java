package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Fabric crash-reporting SDK, which no registry serves: it only notes which kits
 * were started. Nothing is sent anywhere.
 */
public class Fabric {

    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("Fabric", "stand-in: started " + kit.getClass().getSimpleName());
        }
    }
}

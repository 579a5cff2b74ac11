/*
 * Stand-in for Fabric, which no registry serves: it only logs the kits it is started with.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    /**
     * Returns void and accepts any objects, while Fabric's own with takes Kit arguments and
     * returns the Fabric instance.
     */
    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("Fabric", "Started " + kit.getClass().getSimpleName());
        }
    }
}

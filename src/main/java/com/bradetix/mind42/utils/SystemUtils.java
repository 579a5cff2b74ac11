/*
 * Static helpers for the app version, the network state, emptying a directory and logging to
 * Crashlytics; none of them keeps state.
 */
package com.bradetix.mind42.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;

public class SystemUtils {

    private static final String TAG = SystemUtils.class.getSimpleName();

    /**
     * The versionName of the manifest, or "" when the package can't be read.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Cannot read the app version", e);
            return "";
        }
    }

    public static boolean isDeviceOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // With no default network, getActiveNetworkInfo returns null, which counts as offline. A
        // network that is still connecting counts as offline too.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Deletes everything below dir, dir itself staying. Stops at the first file that can't go.
     */
    public static void deleteContents(File dir) throws IOException {
        // listFiles gives null when dir is not a directory or cannot be read; the method then
        // deletes nothing and returns quietly.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Children go first, since a directory can only be deleted once it is empty.
                deleteContents(file);
            }
            // Files deleted before a failure stay deleted, and the exception names the first one
            // left.
            if (!file.delete()) {
                throw new IOException("Cannot delete " + file);
            }
        }
    }

    public static void logOnCrashlytics(String message) {
        Crashlytics.log(message);
    }
}

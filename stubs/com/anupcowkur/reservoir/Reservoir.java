/*
 * Stand-in for the Reservoir library, which no registry serves: a disk cache of objects by key.
 * Objects are stored as Gson JSON in a DiskLruCache that lives in the app's files dir.
 */
package com.anupcowkur.reservoir;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Reservoir {

    private static final int APP_VERSION = 1;

    private static final Gson GSON = new Gson();

    private static DiskLruCache sCache;

    public static synchronized void init(Context context, long maxSize) throws IOException {
        sCache = DiskLruCache.open(context.getFilesDir(), APP_VERSION, 1, maxSize);
    }

    public static synchronized boolean contains(String key) throws IOException {
        DiskLruCache.Snapshot snapshot = cache().get(diskKey(key));
        if (snapshot == null) {
            return false;
        }
        snapshot.close();
        return true;
    }

    /**
     * Throws an IOException when nothing is stored under key.
     */
    public static synchronized <T> T get(String key, Class<T> classOfT) throws IOException {
        DiskLruCache.Snapshot snapshot = cache().get(diskKey(key));
        if (snapshot == null) {
            throw new IOException("Nothing cached under " + key);
        }
        try {
            return GSON.fromJson(snapshot.getString(0), classOfT);
        } finally {
            snapshot.close();
        }
    }

    public static synchronized void put(String key, Object object) throws IOException {
        DiskLruCache.Editor editor = cache().edit(diskKey(key));
        if (editor == null) {
            throw new IOException("Entry " + key + " is being written");
        }
        editor.set(0, GSON.toJson(object));
        editor.commit();
        cache().flush();
    }

    /**
     * Writes on a background thread; the callback runs on the main thread.
     */
    public static void putAsync(final String key, final Object object, final ReservoirPutCallback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                put(key, object);
                handler.post(callback::onSuccess);
            } catch (Exception e) {
                handler.post(() -> callback.onFailure(e));
            }
        }).start();
    }

    public static synchronized void delete(String key) throws IOException {
        cache().remove(diskKey(key));
    }

    private static synchronized DiskLruCache cache() throws IOException {
        if (sCache == null) {
            throw new IOException("Reservoir.init was not called");
        }
        return sCache;
    }

    /**
     * DiskLruCache takes keys of [a-z0-9_-] only, so any key is stored under its SHA-1.
     */
    private static String diskKey(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8));
            return String.format("%040x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

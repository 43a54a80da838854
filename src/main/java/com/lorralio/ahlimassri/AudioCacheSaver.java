/*
 * Saves a registered cache map to disk off the main thread. It goes foreground, looks up the map
 * under FILENAME in AudioCacheService, writes it with writeMap, and broadcasts SAVED or ERROR
 * along with FILENAME. AudioCacheUpdater shares buildNotification, writeMap and the notification
 * ID.
 */
package com.lorralio.ahlimassri;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app-private file of that name.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Shared with AudioCacheUpdater, so both services post under the same notification ID.
     */
    static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so each helper goes foreground with this notification.
     */
    static Notification buildNotification(Context context) {
        // Built on the "audio_cache" channel, with the app's name as title and the system save
        // icon.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build();
    }

    /**
     * Writes the map to the app-private file, replacing it.
     */
    static void writeMap(Context context, String file, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the old contents as soon as the file is opened, before the map is
        // written.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(file, MODE_PRIVATE)))) {
            map.write(out);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Foreground is entered first, before any lookup or write.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        String file = intent.getStringExtra("com.sampledev.ahlimassri.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(file);
        // ERROR is the default and only a finished write changes it, so a missing map and an
        // IOException both report ERROR.
        String action = "com.sampledev.ahlimassri.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                // write holds the map's lock for the whole write, so setters on other threads wait
                // until it ends.
                writeMap(this, file, map);
                action = "com.sampledev.ahlimassri.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent sent = new Intent(action);
        sent.addCategory(Intent.CATEGORY_DEFAULT);
        sent.putExtra("com.sampledev.ahlimassri.extra.FILENAME", file);
        LocalBroadcastManager.getInstance(this).sendBroadcast(sent);
    }
}

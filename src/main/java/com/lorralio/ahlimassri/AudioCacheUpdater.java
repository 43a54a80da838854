/*
 * Records one finished download: for KEY in the cache file AUDIO_CACHE_FILENAME, it sets PATH,
 * sets the keep flag, marks the entry DOWNLOADED and writes the map back. It uses the registered
 * map if there is one, else the file read from disk, else a new empty map. It broadcasts SAVED or
 * ERROR carrying all of the start Intent's extras.
 */
package com.lorralio.ahlimassri;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file it was started for, when that file is no longer
 * the service's current one.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Uses the saver's notification ID, so the two services share one notification slot.
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        String file = intent.getStringExtra("com.sampledev.ahlimassri.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.sampledev.ahlimassri.extra.KEY");
        String path = intent.getStringExtra("com.sampledev.ahlimassri.extra.PATH");
        Intent sent = new Intent("com.sampledev.ahlimassri.AudioCacheUpdater.broadcast.ERROR");
        sent.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back as they came
        sent.putExtras(intent);
        try {
            // A registered map is changed in place, so any code that holds it sees the download
            // too.
            AudioCacheMap map = AudioCacheService.getCacheMap(file);
            if (map == null) {
                try {
                    map = AudioCacheLoader.readMap(this, file);
                } catch (FileNotFoundException e) {
                    // A missing file starts from an empty map, so the file written holds just this
                    // entry; any other IOException leads to ERROR.
                    map = new AudioCacheMap(null);
                }
            }
            // Path and keep are set before setStatus, so a status listener on a registered map
            // sees both already in place.
            map.setPath(key, path);
            map.setKeep(key, true);
            map.setStatus(key, CacheItem.State.DOWNLOADED);
            AudioCacheSaver.writeMap(this, file, map);
            // The action switches to SAVED only after writeMap returns.
            sent.setAction("com.sampledev.ahlimassri.AudioCacheUpdater.broadcast.SAVED");
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(sent);
    }
}

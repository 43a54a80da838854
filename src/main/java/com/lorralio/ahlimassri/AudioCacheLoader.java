/*
 * Reads a saved cache map from app-private storage off the main thread and registers it with
 * AudioCacheService under its file name. The outcome goes out as a local broadcast:
 * FILE_NOT_FOUND, LOADED or ERROR. The broadcast echoes FILENAME and MERGE_AND_DELETE so its
 * receiver knows which map it was and what to do next. AudioCacheUpdater reuses readMap when no
 * map is registered.
 */
package com.lorralio.ahlimassri;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME into a new map and registers it under that name.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads a cache file's map; a missing file throws FileNotFoundException.
     */
    static AudioCacheMap readMap(Context context, String file) throws IOException {
        // The map is built with no delete listener, and read adds each stored entry to it.
        AudioCacheMap map = new AudioCacheMap(null);
        // try-with-resources closes the stream even when read throws; a truncated file ends in an
        // EOFException, which is an IOException.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(file)))) {
            map.read(in);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.sampledev.ahlimassri.extra.FILENAME");
        String action;
        // A not-found marker counts as missing even when the file exists, and is checked before
        // any read.
        if (AudioCacheService.hasNotFoundMarker(this, file) || !new File(getFilesDir(), file).exists()) {
            action = "com.sampledev.ahlimassri.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                // The map is registered only after the whole file has been read, so a failed read
                // registers nothing.
                AudioCacheService.registerMap(file, readMap(this, file));
                action = "com.sampledev.ahlimassri.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                action = "com.sampledev.ahlimassri.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent sent = new Intent(action);
        sent.addCategory(Intent.CATEGORY_DEFAULT);
        sent.putExtra("com.sampledev.ahlimassri.extra.FILENAME", file);
        // MERGE_AND_DELETE defaults to false when the start Intent lacks it.
        sent.putExtra("com.sampledev.ahlimassri.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.sampledev.ahlimassri.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(sent);
    }
}

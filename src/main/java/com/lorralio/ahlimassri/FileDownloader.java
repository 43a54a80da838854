/*
 * Downloads one address over HTTP into one file, running on the IntentService's worker thread. It
 * broadcasts DOWNLOADING, throttled PROGRESS updates, and then DOWNLOADED or ERROR, each carrying
 * the start Intent's extras. A non-200 reply or an unacceptable MIME type throws, and every
 * IOException deletes the target file.
 */
package com.lorralio.ahlimassri;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH. Every broadcast carries the start Intent's extras.
 */
public class FileDownloader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.sampledev.ahlimassri.FileDownloader.broadcast.";
    /**
     * Minimum gap between two PROGRESS broadcasts.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * The start extras are copied so receivers can match each broadcast to its request;
     * ERROR_MESSAGE is added only for errors.
     */
    private void broadcast(Intent start, String name, String errorMessage) {
        Intent sent = new Intent(BROADCAST_PREFIX + name);
        sent.addCategory(Intent.CATEGORY_DEFAULT);
        sent.putExtras(start);
        if (errorMessage != null) {
            sent.putExtra("com.sampledev.ahlimassri.extra.ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(sent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String from = intent.getStringExtra("com.sampledev.ahlimassri.extra.FROM_URI");
        File to = new File(intent.getStringExtra("com.sampledev.ahlimassri.extra.TO_PATH"));
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.sampledev.ahlimassri.extra.UNACCEPTABLE_MIME_TYPES");
        // Sent before connecting, so receivers hear of the download even when the connection then
        // fails.
        broadcast(intent, "DOWNLOADING", null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.sampledev.ahlimassri.extra.ACCEPT_HEADER"));
            // getResponseCode sends the request; any code other than 200, including 206, becomes
            // an IOException.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            // The MIME type without its parameters, e.g. "text/html; charset=utf-8" gives "text/html"
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            // A null list accepts every type; a reply with no content type is compared as the
            // string "null".
            if ((unacceptable != null) && unacceptable.contains(type)) {
                throw new IOException("Unacceptable type " + type);
            }
            // -1 when the server gives no length; done never equals -1, so progress then comes
            // only from the timer.
            long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 makes the first chunk always broadcast, since now - 0 is far above
            // 500.
            long lastProgress = 0;
            byte[] buffer = new byte[8192];
            // FileOutputStream replaces any file already at TO_PATH; both streams are closed
            // before DOWNLOADED is sent.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // Example: chunks arriving every 100 ms give about one PROGRESS per 500 ms,
                    // plus one more when done reaches total.
                    if ((now - lastProgress >= PROGRESS_INTERVAL_MILLIS) || (done == total)) {
                        lastProgress = now;
                        // A copy of the start Intent plus byte counts, so PROGRESS carries the
                        // same extras as the other broadcasts.
                        Intent progress = new Intent(intent);
                        progress.putExtra("com.sampledev.ahlimassri.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.sampledev.ahlimassri.extra.TOTAL_BYTES", total);
                        broadcast(progress, "PROGRESS", null);
                    }
                }
            }
            broadcast(intent, "DOWNLOADED", null);
        } catch (IOException e) {
            // Runs for failures before the file was opened too, so a file already at TO_PATH is
            // removed even on an HTTP error; the delete result is ignored.
            to.delete();
            // A null exception message is sent as the string "null".
            broadcast(intent, "ERROR", String.valueOf(e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

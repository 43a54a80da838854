/*
 * Keeps the in-memory map of cached audio entries for the current cache file, and coordinates
 * helper services that download audio files and save, load or update cache files. The helpers
 * report back through local broadcasts, which four receivers turn into map updates and into the
 * service's own local broadcasts. Callers either send action intents, which onStartCommand
 * dispatches, or bind and call the public methods directly. Shared state ties these paths
 * together: currentFile and cache name the active map; savingFile and loadingFile stop a save or
 * load of the same name from being started twice; lastChangeTime against lastSaveTime decides
 * whether a save is needed. pendingDownloads and activeDownloads keep the service in the
 * foreground until the last counted download ends, and at that point the current map is saved.
 */
package com.lorralio.ahlimassri;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Main audio cache service
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Name of the cache file that the cache field belongs to. It stays empty until switchToFile
     * sets it, SAVE_CACHE and LOAD_CACHE fall back to it when no name is given, and downloads are
     * stamped with it so download events can be matched to this map.
     */
    String currentFile = "";
    /**
     * Name of the save in flight. startSave skips another save of the same name until the saver
     * receiver resets this to empty on SAVED, CANCELLED or ERROR.
     */
    private String savingFile;
    /**
     * A file to load once the save in flight ends. Every outcome of the save loads it and then
     * empties it, and loadFile and the LOADED handler empty it when that file is loaded by another
     * path.
     */
    private String nextSaveFile = "";
    /**
     * Name of the load in flight. loadFile ignores a repeat request for the same name until a
     * loader outcome for this file resets the field.
     */
    private String loadingFile;
    /**
     * Compared with lastChangeTime in isDirty. The saver receiver sets it from saveStartTime, not
     * from the time the confirmation arrives.
     */
    private long lastSaveTime;
    /**
     * Set whenever an entry's status changes or a load replaces or merges the map. A value later
     * than lastSaveTime marks the map as unsaved.
     */
    private long lastChangeTime;
    /**
     * When the save in flight started; its confirmation makes this the lastSaveTime, so a change
     * made meanwhile still counts as unsaved.
     */
    private long saveStartTime;
    /**
     * The map for currentFile. It is created in the constructor, replaced by switchToFile or by a
     * merging load, and set to null in onDestroy, which is why the accessor methods check it for
     * null.
     */
    AudioCacheMap cache;
    /**
     * Sources with a download in progress, either started by download() or reported as
     * DOWNLOADING. The set is created lazily and set back to null once it empties, and download()
     * returns early for any source already in it.
     */
    private Set<String>pendingDownloads;
    /**
     * Number of downloads started by download(). When a finishing event brings it to zero or
     * below, it is clamped to 0, the current map is saved and the foreground notification is
     * removed.
     */
    private int activeDownloads;

    /**
     * Static registry of maps by cache-file name, shared by every instance. It is created lazily,
     * so getCacheMap returns null until the first registration.
     */
    private static Map<String ,AudioCacheMap> cacheMaps;

    /**
     * Stores a map under a file name, or removes the entry when map is null; an empty or null name
     * is ignored. For example, registerMap("a", null) drops any map stored under "a".
     */
    public static void registerMap(String file, AudioCacheMap map) {
        if ((file == null) || (file.length() == 0)) {
            return;
        }

        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps == null) {
                return;
            }
        }

        if (map != null) {
            cacheMaps.put(file, map);
        } else {
            cacheMaps.remove(file);
        }
    }

    /**
     * Returns null for an empty name, before the first registration, or when nothing is registered
     * under the name.
     */
    public static AudioCacheMap getCacheMap(String file) {
        if ((file == null) || (file.length() == 0)) {
            return null;
        }

        if (cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(file);
    }

    /**
     * Starts a save of currentFile with the current map only when there are unsaved changes. A
     * save of that same name already in flight makes startSave skip it.
     */
    private void saveCurrent() {
        if (isDirty()) {
            startSave(currentFile, cache);
        }
    }

    /**
     * Prefix for the preference keys that flag a cache file as not found.
     */
    private static final String NOTFOUND_PREFIX = "notfound_";
    /**
     * Reads the flag stored under NOTFOUND_PREFIX plus the file name in the private preferences
     * file "AudioCacheService". An empty name gives false without reading. file must be non-null,
     * because its length is read directly.
     */
    static boolean hasNotFoundMarker(Context context, String file) {
        boolean hasNotFound = false;

        if (file.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                hasNotFound = prefs.getBoolean(NOTFOUND_PREFIX + file, false);
            }
        }

        return hasNotFound;
    }

    /**
     * Sets the flag that hasNotFoundMarker reads to true. apply() writes to disk in the
     * background, but a read through the same preferences object sees the value at once. An empty
     * or null name is ignored.
     */
    private static void markNotFound(Context context, String file) {
        if ((file == null) || (file.length() == 0)) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean(NOTFOUND_PREFIX + file, true);
        editor.apply();
    }

    /**
     * Example: lastSaveTime 1000 and a status change at 1500 make the map dirty. A save that
     * starts at 2000 and is confirmed sets lastSaveTime to 2000, so the map is clean again. A
     * change at 2100, during that save, leaves it dirty.
     */
    private boolean isDirty() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Every broadcast the service sends or receives goes through this manager, so it stays inside
     * the app process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Optional listener for status changes. statusListener forwards each change to it only when it
     * is non-null.
     */
    private StatusListener listener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Builds the download notification once and reuses it. The channel id must match the channel
     * created in onCreate. Because the builder is shared, the progress handler's content text and
     * progress stay on it until download() resets the text to empty.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created on first use, and adding a source that is already present changes
     * nothing.
     */
    private void addPendingDownload(String from) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(from);
    }

    final boolean isPending(String from) {
        if ((pendingDownloads == null) || (from == null)) {
            return false;
        }

        return pendingDownloads.contains(from);
    }

    /**
     * Field initializers, deleteListener among them, run before this body does, so the map is
     * built with a non-null delete listener. The status listener is attached only later, in
     * onCreate.
     */
    public AudioCacheService() {
        super();
        cache = new AudioCacheMap(deleteListener);
    }

    /**
     * Turns the map's delete results into a DELETED broadcast with the path, or an ERROR broadcast
     * whose message names the path that could not be deleted.
     */
    private AudioCacheMap.DeleteListener deleteListener = (file, path, deleted) -> {
        if (deleted) {
            broadcastDeleted(file, path);
        } else {
            broadcastErrorMessage(file, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Each status change stamps lastChangeTime, which makes isDirty true until a later save
     * confirms. It then broadcasts STATUS_CHANGE and passes the change to the optional listener.
     */
    private StatusListener statusListener = (file, state) -> {
        lastChangeTime = System.currentTimeMillis();
        broadcastStatus(file, state);
        if (listener != null) {
            listener.onStatusChanged(file, state);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Attach to helper util class for broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26, a notification can only be posted on a channel that already exists. This
        // channel has low importance, is hidden on the lock screen, and shows no badge, lights or
        // vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Set up the current cache map
        if ((cache == null) || (cache == AudioCacheMap.EMPTY_MAP)) {
            // The map is rebuilt when it is missing or when it is the shared EMPTY_MAP sentinel,
            // which is compared by identity.
            cache = new AudioCacheMap(deleteListener);
        }
        // Without this listener, status changes on the map would not update lastChangeTime or
        // produce STATUS_CHANGE broadcasts.
        cache.statusListener = statusListener;

        // Listen for events from child services
        if (downloaderReceiver == null) {
            // One filter covers all five downloader events, and FileDownloaderReceiver tells them
            // apart by action.
            IntentFilter downloadedIntentFilter = new IntentFilter("com.sampledev.ahlimassri.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntentFilter.addAction("com.sampledev.ahlimassri.FileDownloader.broadcast.DOWNLOADING");
            downloadedIntentFilter.addAction("com.sampledev.ahlimassri.FileDownloader.broadcast.PROGRESS");
            downloadedIntentFilter.addAction("com.sampledev.ahlimassri.FileDownloader.broadcast.CANCELLED");
            downloadedIntentFilter.addAction("com.sampledev.ahlimassri.FileDownloader.broadcast.ERROR");
            downloadedIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloadedIntentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter savedIntentFilter = new IntentFilter("com.sampledev.ahlimassri.AudioCacheSaver.broadcast.SAVED");
            savedIntentFilter.addAction("com.sampledev.ahlimassri.AudioCacheSaver.broadcast.CANCELLED");
            savedIntentFilter.addAction("com.sampledev.ahlimassri.AudioCacheSaver.broadcast.ERROR");
            savedIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, savedIntentFilter);

                // Clears any save name left from before, so the first save is not skipped as a
                // duplicate.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loadedIntentFilter = new IntentFilter("com.sampledev.ahlimassri.AudioCacheLoader.broadcast.LOADED");
            loadedIntentFilter.addAction("com.sampledev.ahlimassri.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadedIntentFilter.addAction("com.sampledev.ahlimassri.AudioCacheLoader.broadcast.CANCELLED");
            loadedIntentFilter.addAction("com.sampledev.ahlimassri.AudioCacheLoader.broadcast.ERROR");
            loadedIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loadedIntentFilter);

                // Clears any load name left from before, so the first load is not skipped as a
                // duplicate.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterActionFilter = new IntentFilter("com.sampledev.ahlimassri.AudioCacheUpdater.broadcast.SAVED");
            updaterActionFilter.addAction("com.sampledev.ahlimassri.AudioCacheUpdater.broadcast.CANCELLED");
            updaterActionFilter.addAction("com.sampledev.ahlimassri.AudioCacheUpdater.broadcast.ERROR");
            updaterActionFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterActionFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no helper event can reach the map after it is
        // set to null below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The final save must run while cache and currentFile are still set, because startSave
        // registers this map under the file name for the saver. The listeners are detached
        // afterwards so that later map callbacks cannot reach this destroyed service.
        saveCurrent();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string, and an unknown action is ignored. START_NOT_STICKY
        // keeps the system from restarting the service after it is killed unless new start intents
        // are pending.
        String action = intent.getAction();
        if (action.equals("com.sampledev.ahlimassri.AudioCache.action.START")) {

            // Setup is done in onCreate
        } else if (action.equals("com.sampledev.ahlimassri.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.sampledev.ahlimassri.extra.FILENAME");
            // With no FILENAME extra, the current file is used. When both are empty, save() does
            // nothing, because startSave ignores empty names.
            if (((file == null) || (file.length() == 0)) && ((currentFile != null) && (currentFile.length() > 0))) {
                file = currentFile;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.sampledev.ahlimassri.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED false the save always runs. With it true, the save runs only
            // when isDirty, so a request with nothing changed is dropped.
            boolean doSave = !(onlyIfChanged) || isDirty();
            if (doSave) {
                save(file);
            }
        } else if (action.equals("com.sampledev.ahlimassri.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.sampledev.ahlimassri.extra.FILENAME");
            // Same fallback as for saving. A load of the name already in flight is skipped by
            // loadFile.
            if (((file == null) || (file.length() == 0)) && ((currentFile != null) && (currentFile.length() > 0))) {
                file = currentFile;
            }
            loadFile(file);
        } else if (action.equals("com.sampledev.ahlimassri.AudioCache.action.SET_ITEM")) {
            // SEE: setStatus and setProgress
        } else if (action.equals("com.sampledev.ahlimassri.AudioCache.action.DOWNLOAD")) {
            String from = intent.getStringExtra("com.sampledev.ahlimassri.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.sampledev.ahlimassri.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.sampledev.ahlimassri.extra.AUTOPLAY", false);
            // The optional PendingIntent travels with the download and is fired when the download
            // reports DOWNLOADED with autoplay set.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.sampledev.ahlimassri.extra.AUTOPLAY_INTENT");
            download(from, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.sampledev.ahlimassri.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("com.sampledev.ahlimassri.extra.FROM_URI");
            deleteCached(from);
        }
        return START_NOT_STICKY;
    }

    /* ############## Local Broadcasts ################ */

    final void broadcastStatus(String from, CacheItem.State status) {
        // The status is sent as the enum constant's name, so receivers must map it back with
        // valueOf.
        Intent intent = new Intent();
        intent.setAction("com.sampledev.ahlimassri.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.ahlimassri.extra.STATUS", status.name());
        intent.putExtra("com.sampledev.ahlimassri.extra.FILE", from);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String from) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.ahlimassri.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.ahlimassri.extra.FILENAME", from);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from, String path) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.ahlimassri.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.ahlimassri.extra.FROM_URI", from);
        intent.putExtra("com.sampledev.ahlimassri.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.ahlimassri.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.ahlimassri.extra.FROM_URI", from);
        intent.putExtra("com.sampledev.ahlimassri.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.ahlimassri.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The FILE extra is empty and no message is attached, so listeners cannot tie this error
        // to a file. broadcastErrorMessage is the form that carries both.
        intent.putExtra("com.sampledev.ahlimassri.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String from, String message) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.ahlimassri.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.ahlimassri.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.sampledev.ahlimassri.extra.FILE", from);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.ahlimassri.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.ahlimassri.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    /* ############## AudioCacheSaver ################ */

    private void startSave(String file, AudioCacheMap cache) {
        // Ignores empty names and skips the request when a save of the same name is already in
        // flight. The map is registered under the file name before the saver starts, because the
        // intent carries only the name. saveStartTime is stamped here for the saver receiver to
        // use. Example: startSave("a", m) while savingFile is "a" sends nothing.
        if ((file == null) || (file.length() == 0)) {
            return;
        }

        if ((cache != null) && (!file.equals(savingFile))) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            registerMap(file, cache);
            saveIntent.putExtra("com.sampledev.ahlimassri.extra.FILENAME", file);
            savingFile = file;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    final void save(String file) {
        // Takes the current map at call time. A map swapped in later is not the one registered for
        // this save.
        AudioCacheMap saveCache = cache;
        startSave(file, saveCache);
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only SAVED moves lastSaveTime forward. CANCELLED and ERROR leave the map dirty, so a
            // later saveCurrent tries again. Events for a name other than savingFile are ignored
            // in all three cases.
            if ("com.sampledev.ahlimassri.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.sampledev.ahlimassri.extra.FILENAME");
                if ((file != null) && (file.equals(savingFile))) {
                    lastSaveTime = saveStartTime;
                    broadcastSaved(file);
                    savingFile = "";

                    // Load any file that was waiting for this save to finish
                    if ((nextSaveFile != null) && (nextSaveFile.length() > 0)) {
                        loadFile(nextSaveFile);
                        nextSaveFile = "";
                    }

                }
            } else if ("com.sampledev.ahlimassri.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.sampledev.ahlimassri.extra.FILENAME");
                if ((file != null) && (file.equals(savingFile))) {
                    broadcastCancelled(file);
                    savingFile = "";

                    // Load any file that was waiting for this save to finish
                    if ((nextSaveFile != null) && (nextSaveFile.length() > 0)) {
                        loadFile(nextSaveFile);
                        nextSaveFile = "";
                    }
                }
            } else if ("com.sampledev.ahlimassri.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.sampledev.ahlimassri.extra.FILENAME");
                if ((file != null) && (file.equals(savingFile))) {
                    broadcastError();
                    savingFile = "";

                    // Load any file that was waiting for this save to finish
                    if ((nextSaveFile != null) && (nextSaveFile.length() > 0)) {
                        loadFile(nextSaveFile);
                        nextSaveFile = "";
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    /* ############## AudioCacheLoader ################ */

    final void loadFile(String file) {
        // Empty names are ignored, and a repeat request for the name already loading is skipped.
        // Unlike a save, the loader is started as an ordinary service, not a foreground one.
        if ((file == null) || (file.length() == 0)) {
            return;
        }

        if (!file.equals(loadingFile)) {

            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.sampledev.ahlimassri.extra.FILENAME", file);
            loadingFile = file;
            startService(loadIntent);

            // The waiting load is being started now
            if (file.equals(nextSaveFile)) {
                nextSaveFile = "";
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED works in one of two ways. With MERGE_AND_DELETE, another file's map is merged
            // in and that file is removed. Without it, the loaded map becomes the current one, but
            // only when the file is still currentFile.
            if ("com.sampledev.ahlimassri.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.sampledev.ahlimassri.extra.FILENAME");
                if ((file == null) || (file.length() == 0)) {
                    return;
                }

                boolean merge = intent.getBooleanExtra("com.sampledev.ahlimassri.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    // Example: currentFile is "b" and "a" arrives with merge set. a's registered
                    // map receives b's entries and becomes the current map, registered under "b".
                    // The file "a" is deleted, flagged as not found and dropped from the registry.
                    // Merging a file into itself is excluded.
                    if ((file != null) && (file.length() > 0) && (!file.equals(currentFile))) {
                        AudioCacheMap newMap = getCacheMap(file);
                        boolean deleted = false;
                        if (newMap != null) {
                            if (newMap != null) {
                                newMap.deleteListener = deleteListener;
                                newMap.statusListener = statusListener;

                                // Is this a different map that was freshly loaded?  If so, merge the old map into the new one...
                                if ((newMap != cache) && (cache != null)) {
                                    // The merge runs only when the registered map is a different
                                    // object from the current one, so the current map is never
                                    // merged into itself.
                                    newMap.mergeFrom(cache);
                                }

                                cache = newMap;
                                registerMap(currentFile, cache);
                            }

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The background delete's result is ignored.
                            File path = getFileStreamPath(file);
                            String strPath = path.getAbsolutePath();
                            if (path.exists()) {
                                FileDeleteTask deleteTask = new FileDeleteTask(result -> {
                                    // Empty
                                });
                                deleteTask.execute(strPath);
                            }

                            // Mark the merged file as not found
                            markNotFound(AudioCacheService.this, file);
                            // Once the entry is removed, a later getCacheMap for this name returns
                            // null, so switchToFile for it would create a fresh map and start a
                            // load.
                            if ((file != null) && (file.length() > 0) && (cacheMaps != null)) {
                                cacheMaps.remove(file);
                            }
                            deleted = true;
                        }

                        if (deleted) {
                            // Stamping the change time makes the merged map dirty, so the next
                            // saveCurrent writes it under the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    }

                } else {
                    // A load that finishes after the user has switched to another file is ignored
                    // here. The map stays registered under its name for a later switchToFile.
                    if (file.equals(currentFile)) {

                        // Merge the previous map into the loaded one
                        switchToFile(file, true);

                        // This file no longer waits to be loaded
                        if (file.equals(nextSaveFile)) {
                            nextSaveFile = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        // Cleared only after the switch, so a repeated request for this name
                        // during the load is still skipped.
                        loadingFile = "";
                    }
                }
            } else if ("com.sampledev.ahlimassri.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.sampledev.ahlimassri.extra.FILENAME");
                // A cancel is reported only for the load in flight, which then frees loadingFile
                // for a retry.
                if ((file != null) && (file.equals(loadingFile))) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            } else if ("com.sampledev.ahlimassri.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String file = intent.getStringExtra("com.sampledev.ahlimassri.extra.FILENAME");

                boolean merge = intent.getBooleanExtra("com.sampledev.ahlimassri.extra.MERGE_AND_DELETE", false);
                // A missing file during a merge only sets the not-found flag and sends no error. A
                // missing file during a normal load of the in-flight name sends a generic error.
                if (merge) {
                    markNotFound(AudioCacheService.this, file);
                } else if ((file != null) && (file.equals(loadingFile))) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.sampledev.ahlimassri.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.sampledev.ahlimassri.extra.FILENAME");

                boolean merge = intent.getBooleanExtra("com.sampledev.ahlimassri.extra.MERGE_AND_DELETE", false);
                // Errors during a merge are dropped silently. Only an error for the normal load in
                // flight is broadcast.
                if (!merge && (file != null) && (file.equals(loadingFile))) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    /* ################ FileDownloader ################# */

    public final boolean downloadDefault(String from) {
        // Downloads without overwriting and without autoplay.
        return download(from, false, false, null);
    }

    /**
     * Returns false once onDestroy has cleared the map, and the other lookups below likewise fall
     * back to "" or CacheItem.empty() in that case.
     */
    public final boolean isInCache(String from) {
        boolean success = false;
        if (cache != null) {
            success = cache.isCached(from);
        }
        return success;
    }

    public final boolean containsEntry(String from) {
        boolean hasEntry = false;
        if (cache != null) {
            hasEntry = cache.hasEntry(from);
        }
        return hasEntry;
    }

    public final String getFilePath(String from) {
        String path = "";
        if (cache != null) {
            path = cache.getFilePath(from);
        }
        return path;
    }

    public final CacheItem getItem(String from) {
        CacheItem item;
        if (cache != null) {
            item = cache.getItem(from);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    public final boolean deleteCached(final String from) {
        boolean success = false;
        // Requires a non-empty source, a live map and a connection, and returns false otherwise.
        // It returns true for any cached entry, even one with no path. The outcome of the actual
        // file delete arrives later as a DELETED or ERROR broadcast.
        if (cache != null && from != null && !from.isEmpty() && ConnectionCheck.isConnected()) {
            if (cache.isCached(from)) {
                final String path = cache.getFilePath(from);
                if ((path != null) && (path.length() > 0)) {
                    File file = new File(path);
                    if (file.exists()) {
                        // Runs after the background delete. The map is updated and DELETED is
                        // broadcast only on success. The map is the one current now, as onDestroy
                        // clears the field.
                        final AudioCacheMap deleteCache = cache;
                        FileDeleteTask deleteTask = new FileDeleteTask(result -> {
                            if (result) {
                                deleteCache.setKeep(from, false);
                                deleteCache.setStatus(from, CacheItem.State.READY);
                                broadcastDeleted(from, path);
                            } else {
                                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
                            }
                        });
                        deleteTask.execute(path);
                    } else {
                        // The file is already gone, so the entry is reset at once and no DELETED
                        // broadcast is sent.
                        cache.setKeep(from, false);
                        cache.setStatus(from, CacheItem.State.READY);
                    }
                }
                success = true;
            }
        }
        return success;
    }

    /**
     * These setters do nothing after onDestroy has cleared the map.
     */
    public final void setKeepFlag(String from, boolean keep) {
        if (cache != null) {
            cache.setKeep(from, keep);
        }
    }

    public final void setStatus(String from, CacheItem.State status) {
        if (cache != null) {
            cache.setStatus(from, status);
        }
    }

    public final void setProgress(String from, int progress) {
        if (cache != null) {
            cache.setProgress(from, progress);
        }
    }

    public final boolean download(String from, boolean overwrite, boolean autoplayThis, PendingIntent autoplayIntent) {
        // A source already in the pending set is reported as a success without queuing it again,
        // so repeated taps don't start duplicate downloads.
        if (isPending(from)) {
            return true;
        }

        boolean success = false;
        if (cache != null && from != null && from.length() > 0) {
            boolean alreadyInCache = false;

            // The cached-copy check runs only without overwrite, and the entry's file must still
            // exist on disk. A cached entry whose file has vanished falls through and is
            // downloaded again.
            if (!overwrite && cache.isCached(from)) {
                String path = cache.getFilePath(from);
                File checkFile = new File(path);
                if (checkFile.exists()) {

                    // If the file has already been downloaded, just return...
                    cache.setStatus(from, CacheItem.State.READY);
                    Intent readyIntent = new Intent();
                    readyIntent.setAction("com.sampledev.ahlimassri.AudioCache.broadcast.ALREADY_IN_CACHE");
                    readyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    readyIntent.putExtra("com.sampledev.ahlimassri.extra.FROM_URI", from);
                    readyIntent.putExtra("com.sampledev.ahlimassri.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(readyIntent);
                    success = true;
                    alreadyInCache = true;
                }
            }

            // When offline with no usable cached copy, nothing is queued and the method returns
            // false.
            if (!alreadyInCache && ConnectionCheck.isConnected()) {
                cache.setStatus(from, CacheItem.State.QUEUED);

                // mkdirs returns false when the directory already exists, so its result is not
                // checked.
                File targetDir = new File(cache.getCacheDir());
                targetDir.mkdirs();

                // The target path is written into the map before the downloader starts, and
                // TO_PATH is then read back from the map.
                String targetPath = cache.generatePath(from);
                cache.setPath(from, targetPath);
                Intent download = new Intent(this, FileDownloader.class);
                download.putExtra("com.sampledev.ahlimassri.extra.FROM_URI", from);
                download.putExtra("com.sampledev.ahlimassri.extra.TO_PATH", cache.getFilePath(from));
                download.putExtra("com.sampledev.ahlimassri.extra.ACCEPT_HEADER", "audio/*");
                download.putExtra("com.sampledev.ahlimassri.extra.AUTOPLAY", autoplayThis);
                // Stamps the current file name. The receiver compares it with currentFile to
                // decide whether the event belongs to the live map or must go to
                // AudioCacheUpdater.
                download.putExtra("com.sampledev.ahlimassri.extra.AUDIO_CACHE_FILENAME", currentFile);
                download.putExtra("com.sampledev.ahlimassri.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    download.putExtra("com.sampledev.ahlimassri.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is always told not to overwrite. The overwrite argument only
                // decides whether the cached-copy check above is skipped.
                download.putExtra("com.sampledev.ahlimassri.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                download.putStringArrayListExtra("com.sampledev.ahlimassri.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Every started download counts up and goes foreground with the shared
                // notification. Only DOWNLOADED, CANCELLED and ERROR events count back down.
                activeDownloads++;
                // Every download uses the same notification id, so each call replaces the one
                // foreground notification, which the progress handler also updates.
                startForeground(R.id.audio_download_notification, notification);
                startService(download);
                addPendingDownload(from);
                success = true;
            }
        }

        return success;
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.sampledev.ahlimassri.extra.AUDIO_CACHE_FILENAME");
            // Example: a download starts while "a" is current and the user then switches to "b".
            // Its events carry "a", so they are handled only if b's map also has an entry for the
            // source.
            boolean isCurrentFile = ((cacheFileName != null) && cacheFileName.equals(currentFile));

            // This check stands apart from the else-if chain below, but the actions are distinct,
            // so only one branch runs per event.
            if ("com.sampledev.ahlimassri.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.sampledev.ahlimassri.extra.FROM_URI");
                if ((from != null) && (from.length() > 0) && (isCurrentFile || cache.hasEntry(from))) {
                    String to = intent.getStringExtra("com.sampledev.ahlimassri.extra.TO_PATH");
                    cache.setStatus(from, CacheItem.State.DOWNLOADING);
                    // Downloads reported by the downloader also join the pending set, so
                    // download() for the same source returns early while it runs.
                    addPendingDownload(from);
                    broadcastDownloading(from, to);
                }
            }

            if ("com.sampledev.ahlimassri.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.sampledev.ahlimassri.extra.FROM_URI");
                if ((from != null) && (from.length() > 0)) {
                    if (isCurrentFile || cache.hasEntry(from)) {
                        String to = intent.getStringExtra("com.sampledev.ahlimassri.extra.TO_PATH");

                        // Keep the downloaded file in the cache
                        cache.setKeep(from, true);
                        cache.setStatus(from, CacheItem.State.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.sampledev.ahlimassri.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.sampledev.ahlimassri.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // No handling required
                                }
                            }
                        }

                        // Only downloads for the current file or ones started here count as active
                        boolean countsAsActive = false;
                        // Counts as active when the event belongs to the current file or the
                        // source is still pending. Example: another file's download that was never
                        // pending here does not lower the count.
                        if (!isCurrentFile && !isPending(from)) {
                            countsAsActive = false;
                        } else {
                            countsAsActive = true;
                        }

                        // The source leaves the pending set whether or not the event counted as
                        // active.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from, to);
                        if (countsAsActive) {
                            activeDownloads--;
                            // Clamped at zero, so an event seen more often than downloads were
                            // started cannot drive the count negative.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Saving before leaving the foreground writes the updated keep
                                // flags and statuses while the service is still foreground.
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }

                    // Events stamped with another cache file are handed to AudioCacheUpdater,
                    // which records them in that file. This runs even when the current map also
                    // held the entry. All downloader extras are copied across, then name, key and
                    // path are set explicitly.
                    if (!isCurrentFile) {
                        String path = intent.getStringExtra("com.sampledev.ahlimassri.extra.TO_PATH");
                        if ((cacheFileName != null) && !cacheFileName.isEmpty() &&
                                (from != null) && !from.isEmpty() &&
                                (path != null) && !path.isEmpty()) {
                            Intent updateIntent = new Intent("com.sampledev.ahlimassri.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.sampledev.ahlimassri.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updateIntent.putExtra("com.sampledev.ahlimassri.extra.KEY", from);
                            updateIntent.putExtra("com.sampledev.ahlimassri.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.sampledev.ahlimassri.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.sampledev.ahlimassri.extra.FROM_URI");
                if ((from != null) && (from.length() > 0) && (isCurrentFile || cache.hasEntry(from))) {
                    // The byte counts are narrowed to int for setProgress, so values beyond
                    // Integer.MAX_VALUE wrap.
                    long current = intent.getLongExtra("com.sampledev.ahlimassri.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.sampledev.ahlimassri.extra.TOTAL_BYTES", 0);

                    String path = intent.getStringExtra("com.sampledev.ahlimassri.extra.TO_PATH");
                    String file = "";
                    if (path != null) {
                        file = path;
                        // Keeps only the last path segment for the notification text. Example:
                        // "dir/song.mp3" shows "song.mp3", "dir\song.mp3" also shows "song.mp3",
                        // and a path with no separator is shown whole.
                        int lastSlash = path.lastIndexOf('/');
                        if (lastSlash < 0) {
                            lastSlash = path.lastIndexOf('\\');
                        }
                        if (lastSlash >= 0) {
                            file = file.substring(lastSlash + 1);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(file)
                            .setProgress((int) total, (int) current, false)
                            .build();
                    // Updates the foreground notification in place, since it uses the same id as
                    // startForeground.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.sampledev.ahlimassri.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.sampledev.ahlimassri.extra.FROM_URI");
                if ((from != null) && (from.length() > 0) && (isCurrentFile || cache.hasEntry(from))) {
                    cache.setStatus(from, CacheItem.State.CANCELLED);

                    boolean countsAsActive = false;
                    if (!isCurrentFile && !isPending(from)) {
                        countsAsActive = false;
                    } else {
                        countsAsActive = true;
                    }

                    // Unlike DOWNLOADED, a cancel leaves the pending set untouched when it does
                    // not count as active.
                    if (countsAsActive) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.sampledev.ahlimassri.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.sampledev.ahlimassri.extra.FROM_URI");
                if ((from != null) && (from.length() > 0) && (isCurrentFile || cache.hasEntry(from))) {
                    cache.setStatus(from, CacheItem.State.ERROR);

                    // Forward the downloader's error message if there is one
                    String message = intent.getStringExtra("com.sampledev.ahlimassri.extra.ERROR_MESSAGE");

                    // Otherwise send a generic error
                    if ((message != null) && (message.length() > 0)) {
                        broadcastErrorMessage(from, message);
                    } else {
                        broadcastError();
                    }

                    // The same test as for DOWNLOADED decides whether this error releases a
                    // download slot and pending entry.
                    boolean countsAsActive = false;
                    if (!isCurrentFile && !isPending(from)) {
                        countsAsActive = false;
                    } else {
                        countsAsActive = true;
                    }

                    if (countsAsActive) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;

    /////////////////////////////////////////////////////////////
    ///////////// Helper methods and structs

    final void broadcastDownloading(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.ahlimassri.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.ahlimassri.extra.FROM_URI", from);
        intent.putExtra("com.sampledev.ahlimassri.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String file) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.ahlimassri.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.ahlimassri.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    ///////////////////////////////////////////////////
    //////////// Local broadcast receivers

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The updater reports on writing a download into another cache file. SAVED always
            // broadcasts DOWNLOADED and fires the autoplay intent when requested. In all three
            // outcomes, the pending entry and the active count are released only for a source
            // still pending.
            String action = intent.getAction();
            if ("com.sampledev.ahlimassri.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String from = intent.getStringExtra("com.sampledev.ahlimassri.extra.KEY");
                if ((from != null) && (from.length() > 0)) {
                    String to = intent.getStringExtra("com.sampledev.ahlimassri.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.sampledev.ahlimassri.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.sampledev.ahlimassri.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Nothing to handle
                            }
                        }
                    }

                    // Stays true here when the downloader receiver skipped the event because the
                    // current map had no entry for the source, so the slot is released here
                    // instead.
                    if (isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from, to);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(from, to);
                    }
                }
            } else if ("com.sampledev.ahlimassri.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancel from the updater sends no broadcast and only releases the download's
                // bookkeeping.
                String from = intent.getStringExtra("com.sampledev.ahlimassri.extra.KEY");
                if ((from != null) && (from.length() > 0)) {
                    if (isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.sampledev.ahlimassri.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.sampledev.ahlimassri.extra.KEY");
                if ((from != null) && (from.length() > 0)) {
                    if (isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Makes file the current cache file. A map already registered under the name is taken over: it
     * gets this service's listeners and, when mergePrevious is set, the old map's entries.
     * Otherwise a new empty map is registered and a load is started. When that load's LOADED event
     * arrives for the still-current file, this method runs again. If the loader has by then
     * registered a different map, that second call merges the placeholder's entries into it.
     */
    final void switchToFile(String file, boolean mergePrevious) {
        // Is there a map for this cache file already?
        AudioCacheMap newMap = getCacheMap(file);
        if (newMap == null) {

            // No map for this file yet, create one
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusListener;

            // Registering the placeholder first means a later LOADED finds a map under the name
            // even if the loader registers none.
            registerMap(file, cache);

            // Then load the file's cache into the new map
            loadFile(file);
        } else {
            newMap.deleteListener = deleteListener;
            newMap.statusListener = statusListener;

            // Is this a different map that was freshly loaded?  If so, merge the old map into the new one...
            if (mergePrevious && (cache != null) && (newMap != cache)) {
                newMap.mergeFrom(cache);
            }

            cache = newMap;
        }

        // currentFile is set last. The loadFile call above receives the name directly, so it does
        // not depend on this field.
        currentFile = file;
    }
}

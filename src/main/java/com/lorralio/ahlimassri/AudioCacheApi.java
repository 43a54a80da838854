/*
 * Every call is keyed by a track's address ("from"), the same key AudioCacheMap uses for its
 * entries.
 */
package com.lorralio.ahlimassri;

import android.app.PendingIntent;

/**
 * The audio cache service's public calls, for bound clients.
 */
public interface AudioCacheApi {
    boolean isInCache(String from);

    boolean containsEntry(String from);

    String getFilePath(String from);

    CacheItem getItem(String from);

    void setKeepFlag(String from, boolean keep);

    void setStatus(String from, CacheItem.State status);

    void setProgress(String from, int progress);

    /**
     * Besides the address, this takes an overwrite flag, an autoplay flag and a PendingIntent tied
     * to autoplay.
     */
    boolean download(String from, boolean overwrite, boolean autoplayThis, PendingIntent autoplayIntent);

    boolean downloadDefault(String from);

    boolean deleteCached(String from);
}

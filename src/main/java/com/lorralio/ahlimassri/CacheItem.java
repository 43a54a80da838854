package com.lorralio.ahlimassri;

/**
 * One entry of the audio cache: the cached file's path, its state, the keep flag and progress.
 */
public class CacheItem {

    public enum State { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public State state = State.READY;
    public boolean keep;
    public int progress;

    /**
     * Stands for "no entry": an empty path.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}

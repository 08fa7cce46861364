package com.Evvotix.hindi;

/**
 * One audio file of the cache map: its download status and progress, whether it is saved
 * (flag), and where it is stored and downloaded to.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public int progress;
    public Status status = Status.READY;
    public boolean flag;
    /**
     * Non-null by default because writeTo writes both paths with writeUTF, which does not accept
     * null.
     */
    public String path = "";
    public String tempPath = "";

    static CacheItem empty() {
        return new CacheItem();
    }
}

/*
 * Receives each status the cache map sets, called outside its lock.
 */
package com.Evvotix.hindi;

interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}

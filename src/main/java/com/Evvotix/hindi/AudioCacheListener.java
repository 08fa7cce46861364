package com.Evvotix.hindi;

/**
 * Marks a component that keeps an audio cache.
 */
interface AudioCacheListener {
}

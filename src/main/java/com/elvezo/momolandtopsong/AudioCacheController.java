package com.elvezo.momolandtopsong;

/**
 * The download cache as the screens use it; AudioCacheService is the one implementation.
 */
public interface AudioCacheController {

    /**
     * Told of every status change of a cache item.
     */
    interface StatusListener {
        void setStatus(String uri, CacheItem.Status status);
    }
}

/*
 * Adds no behavior; it only gives the platform cache a type in this package.
 */
package org.velreren.basecore.imageloader;

/**
 * 按 sizeOf 计量容量的最近最少使用缓存，沿用系统的 android.util.LruCache
 */
public class LruCache<K, V> extends android.util.LruCache<K, V> {

    public LruCache(int maxSize) {
        super(maxSize);
    }
}

/*
 * Lets a result object receive the time its cached data was written.
 */
package org.velreren.basecore.http;

/**
 * 结果来自缓存时，由网络层告诉结果对象缓存写入的时间
 */
public interface ICacheTimestamp {
    void setCacheTimestamp(long cacheTimestamp);
}

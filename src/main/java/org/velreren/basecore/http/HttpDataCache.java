/*
 * Caches HTTP response bodies under an MD5 hash of the caller's key, in two tiers: an in-memory
 * LruCache sized in bytes, and files on disk whose paths and timestamps are recorded in the
 * http_cache_record shared preferences under "file:" and "time:" prefixes. setCacheData writes
 * both tiers, or removes them when the data is null; getCacheData reads memory first and refills
 * it from disk. getCacheTimestamp reports a time only while the recorded file exists. cloudAllow
 * compares a timestamp against a global cutoff set by setGlobalExpired, which AsyncHttpRequest
 * uses to treat older entries as stale.
 */
package org.velreren.basecore.http;

import android.content.Context;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import junit.framework.Assert;

import org.velreren.basecore.debug.DebugConfig;
import org.velreren.basecore.imageloader.LruCache;
import org.velreren.basecore.utils.FileUtils;

public class HttpDataCache {
    public static final String TAG = "HttpDataCache";
    /**
     * Clamp bounds for the memory cache budget, in bytes: 100 KB to 256 KB.
     */
    private static final int DEFAULT_MIN_MEMORY_SIZE = 100 * 1024;
    private static final int DEFAULT_MAX_MEMORY_SIZE = 256 * 1024;
    private static final int AVAILABLE_MEMORY_DIVIDED_BY = 5;
    private static LruCache<String, byte[]> sMemoryCache;
    /**
     * Defaults to 0, so until set cloudAllow accepts every non-negative timestamp.
     */
    private static long sGlobalExpired;

    static {
	sMemoryCache = new LruCache<String, byte[]>(getMaxSizeForMemory()) {
	    @Override
	    protected int sizeOf(String key, byte[] value) {
		if (DebugConfig.isDebug()) {
		    Assert.assertNotNull(value);
		}
		int ret = 0;
		if (value != null) {
		    ret = value.length;
		}
		return ret;
	    }
	};
    }

    /**
     * Budget is a fifth of the heap not yet claimed, clamped: with max 64 MB and total 24 MB, 40
     * MB / 5 = 8 MB is cut to 256 KB; with 300 KB unclaimed, 60 KB is raised to 100 KB.
     */
    private static int getMaxSizeForMemory() {
	int availableSize = (int) ((Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory())
		/ AVAILABLE_MEMORY_DIVIDED_BY);
	DebugConfig.Log.d(TAG, "getMaxSizeForMemory, availableSize: " + availableSize);
	if (availableSize < DEFAULT_MIN_MEMORY_SIZE) {
	    availableSize = DEFAULT_MIN_MEMORY_SIZE;
	} else if (availableSize > DEFAULT_MAX_MEMORY_SIZE) {
	    availableSize = DEFAULT_MAX_MEMORY_SIZE;
	}
	DebugConfig.Log.d(TAG, "getMaxSizeForMemory, ret:" + availableSize);
	return availableSize;
    }

    /**
     * Returns 0 for a null key, a key with no file record, or a recorded file that no longer
     * exists; callers treat 0 as never stored.
     */
    public static long getCacheTimestamp(Context context, String cacheKey) {
	DebugConfig.Log.d(TAG, "getCacheTimestamp, cacheKey:" + cacheKey);

	long cacheTimestamp = 0;
	cacheKey = cacheKey == null ? null : hashKeyForDisk(cacheKey);
	File cacheFile;
	if (cacheKey != null && (cacheFile = getCacheFile(context, cacheKey)) != null && cacheFile.exists()) {
	    cacheTimestamp = context.getSharedPreferences("http_cache_record", Context.MODE_PRIVATE).getLong("time:" + cacheKey, 0);
	}
	DebugConfig.Log.d(TAG, "getCacheTimestamp, cacheTimestamp:" + cacheTimestamp);
	return cacheTimestamp;
    }

    private static File getCacheFile(Context context, String cacheKey) {
	String cacheFilePath = context.getSharedPreferences("http_cache_record", Context.MODE_PRIVATE).getString("file:" + cacheKey,
		null);
	return cacheFilePath == null ? null : new File(cacheFilePath);
    }

    public static boolean setCacheData(Context context, byte[] data, String cacheKey, long cacheTimestamp,
	    String cacheFilePath) {
	DebugConfig.Log.d(TAG, "setCacheData, cacheKey:" + cacheKey);
	boolean ret = false;
	cacheKey = cacheKey == null ? null : hashKeyForDisk(cacheKey);
	if (cacheKey != null) {
	    File defaultCacheFile = null;
	    // With no path given, the file goes under content_http, named by the hashed key.
	    cacheFilePath = cacheFilePath == null
		    ? (defaultCacheFile = FileUtils.getFile(context, "content_http", cacheKey)) == null ? null
			    : defaultCacheFile.getPath()
		    : cacheFilePath;
	    if (data != null) {
		// The memory copy is stored before the file write, so it stays cached even when the write
		// fails and false is returned.
		sMemoryCache.put(cacheKey, data);
		DebugConfig.Log.d(TAG, "setCacheData, sMemoryCache.size(): " + sMemoryCache.size());
		if (cacheFilePath != null && FileUtils.bytesToFile(data, cacheFilePath)) {
		    DebugConfig.Log.d(TAG, "setCacheData, save cacheTimestamp:" + cacheTimestamp);
		    // Stores the caller's timestamp, not the current time; AsyncHttpRequest measures age
		    // from this value.
		    context.getSharedPreferences("http_cache_record", Context.MODE_PRIVATE).edit()
			    .putLong("time:" + cacheKey, cacheTimestamp).apply();
		    context.getSharedPreferences("http_cache_record", Context.MODE_PRIVATE).edit()
			    .putString("file:" + cacheKey, cacheFilePath).apply();
		    ret = true;
		}
	    } else {
		// Null data removes the entry from memory and disk and resets both records, so
		// getCacheTimestamp then returns 0.
		sMemoryCache.remove(cacheKey);
		ret = FileUtils.deleteFile(getCacheFile(context, cacheKey));
		context.getSharedPreferences("http_cache_record", Context.MODE_PRIVATE).edit()
			.putLong("time:" + cacheKey, 0).apply();
		context.getSharedPreferences("http_cache_record", Context.MODE_PRIVATE).edit()
			.putString("file:" + cacheKey, null).apply();
		DebugConfig.Log.d(TAG, "setCacheData, remove cache: " + ret);
	    }
	}
	return ret;
    }

    public static boolean setCacheData(Context context, String data, String cacheKey, long cacheTimestamp) {
	// Encodes with the platform default charset and uses the default file path.
	return setCacheData(context, data == null ? null : data.getBytes(), cacheKey, cacheTimestamp, null);
    }

    public static byte[] getCacheData(Context context, String cacheKey) {
	DebugConfig.Log.d(TAG, "getCacheData, cacheKey:" + cacheKey);
	byte[] ret = null;
	cacheKey = cacheKey == null ? null : hashKeyForDisk(cacheKey);
	if (cacheKey != null) {
	    if ((ret = sMemoryCache.get(cacheKey)) != null) {
		DebugConfig.Log.d(TAG, "getCacheData, from sMemoryCache: ");
	    } else {
		// A memory miss reads the recorded file, and a successful read is put back into memory for
		// the next lookup.
		ret = FileUtils.fileToBytes(getCacheFile(context, cacheKey));
		if (ret != null) {
		    sMemoryCache.put(cacheKey, ret);
		}
	    }
	}
	DebugConfig.Log.d(TAG, "getCacheData:");
	return ret;
    }

    /**
     * Produces 32 lowercase hex characters from the 16-byte MD5 digest; if MD5 is unavailable, the
     * decimal String.hashCode is used instead.
     */
    private static String hashKeyForDisk(String key) {
	String cacheKey;
	try {
	    final MessageDigest mDigest = MessageDigest.getInstance("MD5");
	    mDigest.update(key.getBytes());
	    cacheKey = bytesToHexString(mDigest.digest());
	} catch (NoSuchAlgorithmException e) {
	    cacheKey = String.valueOf(key.hashCode());
	}
	DebugConfig.Log.d(TAG, "hashKeyForDisk, key: " + key + " after: " + cacheKey);
	return cacheKey;
    }

    private static String bytesToHexString(byte[] bytes) {
	StringBuilder sb = new StringBuilder();
	for (int i = 0; i < bytes.length; i++) {
	    // Masking with 0xFF stops negative bytes from sign-extending; single digits are padded, so
	    // 0x0a becomes "0a".
	    String hex = Integer.toHexString(0xFF & bytes[i]);
	    if (hex.length() == 1) {
		sb.append('0');
	    }
	    sb.append(hex);
	}
	return sb.toString();
    }

    /**
     * Empties memory and all records; files stay on disk, but with no file record getCacheFile
     * returns null and they are no longer read.
     */
    public static void clearAll(Context context) {
	sMemoryCache.evictAll();
	context.getSharedPreferences("http_cache_record", Context.MODE_PRIVATE).edit().clear().commit();
    }

    public static void setGlobalExpired(long globalExpired) {
	DebugConfig.Log.d(TAG, "setGlobalExpired: " + globalExpired);
	sGlobalExpired = globalExpired;
    }

    /**
     * Example: with the cutoff at 1000, a timestamp of 999 fails and forces a fresh fetch, while
     * 1000 passes.
     */
    public static boolean cloudAllow(long cacheTimestamp) {
	return cacheTimestamp >= sGlobalExpired;
    }
}

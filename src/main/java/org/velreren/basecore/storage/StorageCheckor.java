/*
 * Resolves a shared folder on external storage, such as Downloads or Pictures, through
 * Environment.
 */
package org.velreren.basecore.storage;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 存储目录
 */
public class StorageCheckor {

    /**
     * 外部存储上的公共目录，如 Environment.DIRECTORY_DOWNLOADS
     */
    public static File getStoragePublicDir(Context context, String type) {
        return Environment.getExternalStoragePublicDirectory(type);
    }
}

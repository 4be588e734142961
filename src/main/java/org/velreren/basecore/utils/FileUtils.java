/*
 * Reads, writes and deletes whole files, and places files under the app cache directory. Writers
 * overwrite existing files and create missing parent folders. I/O errors are reported by returning
 * false or null instead of being thrown, and each stream is closed in a finally block.
 */
package org.velreren.basecore.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * 文件读写工具
 */
public class FileUtils {

    /**
     * 把字符串写入文件（覆盖），成功返回 true
     */
    public static boolean string2File(String content, String filePath) {
        // Content is encoded as UTF-8.
        return bytesToFile(content.getBytes(Charset.forName("UTF-8")), filePath);
    }

    /**
     * 应用缓存目录下 dirName 目录里的文件，目录不存在时创建；无法创建时返回 null
     */
    public static File getFile(Context context, String dirName, String fileName) {
        if (context == null || context.getCacheDir() == null) {
            return null;
        }
        File dir = new File(context.getCacheDir(), dirName);
        // An existing directory counts as success; mkdirs runs only when the directory is missing,
        // and it also creates intermediate folders.
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return new File(dir, fileName);
    }

    /**
     * 把字节写入文件（覆盖），成功返回 true
     */
    public static boolean bytesToFile(byte[] data, String filePath) {
        OutputStream out = null;
        try {
            File file = new File(filePath);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                // The result of mkdirs is ignored; if it fails, the FileOutputStream below throws
                // and the method returns false.
                parent.mkdirs();
            }
            out = new FileOutputStream(file);
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * 读出文件的全部字节；文件为 null、不存在或读取失败时返回 null
     */
    public static byte[] fileToBytes(File file) {
        // isFile rejects directories as well as missing paths.
        if (file == null || !file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies in 4 KB chunks until read returns -1; e.g. a 10000-byte file takes reads of
            // 4096, 4096 and 1808 bytes.
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * 删除文件，成功返回 true；文件为 null 时返回 false
     */
    public static boolean deleteFile(File file) {
        return file != null && file.delete();
    }
}

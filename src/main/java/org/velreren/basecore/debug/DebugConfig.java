/*
 * Holds a global debug flag and the logging helpers that read it. d and traceTime print only while
 * the flag is on, e always prints, and saveToFile and addLog append lines to files under
 * java.io.tmpdir. addLog queues its writes on one daemon thread, so entries land in the order they
 * were added and the caller never waits for disk I/O.
 */
package org.velreren.basecore.debug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 调试开关与调试日志。调试模式由宿主应用打开。
 */
public class DebugConfig {
    /**
     * Volatile, so a flag set on one thread is seen by logging calls on any other.
     */
    private static volatile boolean sIsDebug = false;

    public static boolean isDebug() {
        return sIsDebug;
    }

    public static void setIsDebug(boolean isDebug) {
        sIsDebug = isDebug;
    }

    /**
     * 日志内容到写出时才生成
     */
    public interface IGetLog {
        String getLog();
    }

    public static class Log {
        // 排队的日志由一个后台线程依次写入文件
        private static final ExecutorService sLogExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                // Daemon, so a pending log write does not keep the process from exiting.
                Thread t = new Thread(r, "DebugConfig log");
                t.setDaemon(true);
                return t;
            }
        });

        /**
         * 只在调试模式输出
         */
        public static void d(String tag, String msg) {
            if (isDebug()) {
                android.util.Log.d(tag, String.valueOf(msg));
            }
        }

        public static void e(String tag, String msg) {
            android.util.Log.e(tag, String.valueOf(msg));
        }

        /**
         * 请求各阶段的时间点，只在调试模式输出
         */
        public static void traceTime(int id, String event, String prefix, String suffix, String message) {
            if (isDebug()) {
                // With id 3, event "send", prefix "GET ", suffix "/a" and a null message, this
                // prints "id 3 send GET /a at " followed by the current millis.
                android.util.Log.d("traceTime", "id " + id + " " + event + " " + prefix + suffix
                        + (message == null ? "" : " " + message) + " at " + System.currentTimeMillis());
            }
        }

        /**
         * 把日志追加到临时目录（应用的缓存目录）下的文件，失败时只打印异常
         */
        public static void saveToFile(IGetLog log, String fileName) {
            if (null == log || null == fileName) {
                return;
            }
            OutputStream out = null;
            try {
                // true opens the file in append mode, so each call adds one line after the earlier
                // ones.
                out = new FileOutputStream(new File(System.getProperty("java.io.tmpdir"), fileName), true);
                out.write((log.getLog() + "\n").getBytes("UTF-8"));
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (null != out) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        /**
         * 日志排队后由后台线程写入 log_类型.log，调用线程不等待
         */
        public static void addLog(final int type, final IGetLog log) {
            sLogExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    saveToFile(log, "log_" + type + ".log");
                }
            });
        }
    }
}

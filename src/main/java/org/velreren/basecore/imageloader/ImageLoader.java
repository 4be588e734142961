/*
 * Exposes one process-wide tracker that counts image loads per URL and tallies their outcomes.
 * Callers pair each onAddTask with one onTaskComplete for the same URL. Every method is
 * synchronized on the tracker, so it can be called from any thread.
 */
package org.velreren.basecore.imageloader;

import java.util.HashMap;
import java.util.Map;

/**
 * 图片加载入口；sImageLoadTracker 记录各加载任务的进行与结果
 */
public class ImageLoader {

    public static final ImageLoadTracker sImageLoadTracker = new ImageLoadTracker();

    /**
     * 加载跟踪：进行中的任务（按 url 计数）与成功、失败的次数
     */
    public static class ImageLoadTracker {
        private final Map<String, Integer> mRunning = new HashMap<>();
        private int mSuccessCount;
        private int mFailureCount;

        /** 登记一个加载任务；fresco 表示由 Fresco 加载 */
        public synchronized void onAddTask(String url, boolean fresco) {
            // Concurrent loads of the same URL are counted, so two adds need two completions
            // before isRunning turns false.
            Integer count = mRunning.get(url);
            mRunning.put(url, count == null ? 1 : count + 1);
        }

        /** 任务结束：success 为结果 */
        public synchronized void onTaskComplete(String url, boolean success, int errorCode) {
            Integer count = mRunning.get(url);
            // A completion with no matching add removes nothing, but it is still counted as a
            // success or a failure.
            if (count != null && count > 1) {
                mRunning.put(url, count - 1);
            } else {
                mRunning.remove(url);
            }
            if (success) {
                mSuccessCount++;
            } else {
                mFailureCount++;
            }
        }

        public synchronized boolean isRunning(String url) {
            return mRunning.containsKey(url);
        }

        public synchronized int getSuccessCount() {
            return mSuccessCount;
        }

        public synchronized int getFailureCount() {
            return mFailureCount;
        }
    }
}

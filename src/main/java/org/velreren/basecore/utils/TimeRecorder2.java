/*
 * Measures the wall-clock time between paired start and end calls, keyed by group and tag, and
 * logs it through DebugConfig.Log.
 */
package org.velreren.basecore.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.velreren.basecore.debug.DebugConfig;

/**
 * 分阶段计时：onTaskStart 记下开始时间，onTaskEnd 输出耗时（调试模式）
 */
public class TimeRecorder2 {
    private static final Map<String, Long> sStartTimes = new ConcurrentHashMap<String, Long>();

    /**
     * 以去掉参数的 url 作为计时标签
     */
    public static String getTagByUrl(String url) {
        if (StringUtils.isEmpty(url)) {
            return null;
        }
        int index = url.indexOf('?');
        return index < 0 ? url : url.substring(0, index);
    }

    public static void onTaskStart(String tag, String group) {
        // A second start for the same key before its end replaces the first start time.
        sStartTimes.put(group + ":" + tag, System.currentTimeMillis());
    }

    /**
     * 没有开始记录的任务不输出
     */
    public static void onTaskEnd(String tag, String group) {
        // remove makes each start report at most once.
        Long start = sStartTimes.remove(group + ":" + tag);
        if (null != start) {
            DebugConfig.Log.d(group, tag + " takes " + (System.currentTimeMillis() - start) + "ms");
        }
    }
}

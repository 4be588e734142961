package org.velreren.basecore.utils;

/**
 * 进程信息，由宿主应用在启动时设置
 */
public class ApplicationContext {

    /**
     * 当前进程是否宿主进程
     */
    public static boolean mIsHostPorcess = false;
}

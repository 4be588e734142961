/*
 * Builds thread pools whose waiting tasks leave the queue by priority instead of by arrival order.
 * Threads come from a factory that gives each one a numbered name and a fixed priority. Callables
 * of type PriorityFutureTask.PriorityCallable are wrapped so that the PriorityBlockingQueue can
 * compare them.
 */
package org.velreren.basecore.http;

import java.util.concurrent.Callable;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.velreren.basecore.filedownload.PriorityFutureTask;

/**
 * 线程池工厂：排队的任务按优先级出队
 */
class ThreadPoolFactory {
    private static final int KEEP_ALIVE_SECONDS = 30;

    /**
     * @param queueCapacity  优先级队列的初始容量
     * @param threadPriority 线程优先级，Thread.MIN_PRIORITY..Thread.MAX_PRIORITY
     */
    static ThreadPoolExecutor createThreadPool(int queueCapacity, int corePoolSize, int maximumPoolSize,
            final String threadNamePrefix, final int threadPriority) {
        ThreadFactory threadFactory = new ThreadFactory() {
            // The counter belongs to each pool, so names run prefix1, prefix2 and so on within
            // that pool.
            private final AtomicInteger mCount = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, threadNamePrefix + mCount.getAndIncrement());
                thread.setPriority(threadPriority);
                return thread;
            }
        };
        // Idle threads above corePoolSize end after 30 seconds. The priority queue grows without
        // bound, so offers never fail, and a full queue never makes the pool start threads beyond
        // corePoolSize.
        return new ThreadPoolExecutor(corePoolSize, maximumPoolSize, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                new PriorityBlockingQueue<Runnable>(queueCapacity), threadFactory) {
            // 提交的 PriorityCallable 包成可比较的 PriorityFutureTask，才能放进优先级队列
            @SuppressWarnings("unchecked")
            @Override
            protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
                if (callable instanceof PriorityFutureTask.PriorityCallable) {
                    return (RunnableFuture<T>) new PriorityFutureTask((PriorityFutureTask.PriorityCallable) callable);
                }
                // Other callables get the standard FutureTask.
                return super.newTaskFor(callable);
            }
        };
    }
}

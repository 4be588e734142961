/*
 * Wraps a PriorityCallable in a FutureTask whose ordering puts higher priorities first in a sorted
 * queue.
 */
package org.velreren.basecore.filedownload;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * 带优先级的任务，放在优先级队列里时数值大的先执行
 */
public class PriorityFutureTask extends FutureTask<Object> implements Comparable<PriorityFutureTask> {
    private final PriorityCallable mCallable;

    public PriorityFutureTask(PriorityCallable callable) {
        super(callable);
        mCallable = callable;
    }

    @Override
    public int compareTo(PriorityFutureTask another) {
        // The arguments are swapped to reverse the order: priority 5 against 1 gives compare(1, 5)
        // = -1, so the 5 sorts first.
        return Integer.compare(another.mCallable.getPriority(), mCallable.getPriority());
    }

    public interface PriorityCallable extends Callable<Object> {
        int getPriority();
    }
}

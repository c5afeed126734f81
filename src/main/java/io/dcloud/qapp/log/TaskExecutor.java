/*
 * Process-wide entry point for background work; every task goes to the shared ThreadPool through
 * addThreadTask.
 */
package io.dcloud.qapp.log;

import io.dcloud.common.util.ThreadPool;

/**
 * 后台任务（网络请求、上报），交给运行时共用的线程池
 */
public class TaskExecutor {
    private static final TaskExecutor instance = new TaskExecutor();

    public static TaskExecutor getInstance() {
        return instance;
    }

    public void execute(Runnable task) {
        ThreadPool.self().addThreadTask(task);
    }
}

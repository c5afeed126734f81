// Stand-in for the maker's runtime library (io.dcloud.common.util.ThreadPool): the shared background executor.
package io.dcloud.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPool {
	private static final ThreadPool sSelf = new ThreadPool();
	private final AtomicInteger mCount = new AtomicInteger();
	private final ExecutorService mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ThreadPool-" + mCount.incrementAndGet());
			t.setDaemon(true);
			return t;
		}
	});

	public static ThreadPool self() {
		return sSelf;
	}

	public void addThreadTask(Runnable task) {
		mExecutor.execute(task);
	}
}

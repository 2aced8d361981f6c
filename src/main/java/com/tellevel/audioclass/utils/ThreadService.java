/*
 * Runs submitted tasks one at a time, in submission order, on a shared single-thread executor. The
 * executor is created when the class loads and is created again by execute after stop.
 */
package com.tellevel.audioclass.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class ThreadService {
	
	static ExecutorService executor;
	
	static {
		start();
	}
	
	private synchronized static void start() {
		executor = Executors.newSingleThreadExecutor();
	}

	public synchronized static void execute(Runnable runnable) {
		if (executor == null)
			start();
		executor.execute(runnable);
	}

	public synchronized static void stop() {
		if (executor != null) {
			executor.shutdown();
			executor = null;
		}
	}

}

package cz.telsavan.AsyncMethod;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class provides generic utility for running methods in a single thread.
 */
class SingleThreadExecutor {
	private static SingleThreadExecutor executor;
	private ExecutorService executorService;

    /** Creates and returns the singleton. */
	public static SingleThreadExecutor getInstance() {
		// Created lazily. After removeInstance, the next call creates a fresh instance with a new
		// thread.
		if (executor == null) {
			executor = new SingleThreadExecutor();
		}
		return executor;
	}

    /** Shuts down the executor and destroys the singleton. */
	public static void removeInstance() {
		if (executor != null) {
			// Tasks already queued still run after shutdown. The singleton is cleared so later
			// requests get a new executor.
			executor.shutdown();
			executor = null;
		}
	}

    private SingleThreadExecutor() {
		executorService = Executors.newSingleThreadExecutor();
	}
	
	public void enqueue(Runnable runnable) {
		executorService.submit(runnable);
	}
	
	public void shutdown() {
		executorService.shutdown();
	}

}

package com.zenvatra.platform.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the platform's factory of daemon threads, named after the given name.
 */
public class DaemonFactory implements ThreadFactory {
	private final String name;
	private final AtomicInteger count = new AtomicInteger();

	public DaemonFactory(String name) {
		this.name = name;
	}

	@Override
	public Thread newThread(Runnable task) {
		Thread thread = new Thread(task, name + "-" + count.incrementAndGet());
		thread.setDaemon(true);
		return thread;
	}
}

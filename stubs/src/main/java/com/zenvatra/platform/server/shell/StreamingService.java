package com.zenvatra.platform.server.shell;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the platform's streaming service ("streaming"), in one process.
 */
public class StreamingService implements IStreamingService {
	private static final Object END = new Object();
	private final ConcurrentHashMap<String, BlockingQueue<Object>> streams = new ConcurrentHashMap<String, BlockingQueue<Object>>();

	private BlockingQueue<Object> stream(String name) {
		return streams.computeIfAbsent(name, n -> new LinkedBlockingQueue<Object>());
	}

	@Override
	public void create(String name) {
		stream(name);
	}

	@Override
	public void post(String name, Object message) {
		stream(name).add(message);
	}

	@Override
	public void end(String name) {
		post(name, END);
	}

	@Override
	public Object take(String name) {
		try {
			Object message = stream(name).take();
			return message == END ? null : message;
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void drop(String name) {
		streams.remove(name);
	}
}

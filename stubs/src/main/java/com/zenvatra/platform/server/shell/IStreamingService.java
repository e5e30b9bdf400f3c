package com.zenvatra.platform.server.shell;

/**
 * Stand-in for the platform's streaming service: named streams of messages, each closed by an
 * end mark. A stream is made by {@link #create} or by the first message posted to it.
 */
public interface IStreamingService {
	void create(String name);

	void post(String name, Object message);

	void end(String name);

	/**
	 * Waits for the next message of the stream.
	 * 
	 * @return the message, or null at the stream's end
	 */
	Object take(String name);

	void drop(String name);
}

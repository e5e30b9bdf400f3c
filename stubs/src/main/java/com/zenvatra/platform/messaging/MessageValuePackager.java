package com.zenvatra.platform.messaging;

/**
 * Stand-in for the platform's packager: turns a value into the message posted on a stream, and back.
 */
public interface MessageValuePackager<T> {
	Object pack(T value);

	T unpack(Object message);
}

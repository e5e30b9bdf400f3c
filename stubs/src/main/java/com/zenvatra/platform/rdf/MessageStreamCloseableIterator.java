package com.zenvatra.platform.rdf;

import com.zenvatra.ordi.iterator.CloseableIterator;
import com.zenvatra.platform.messaging.MessageValuePackager;
import com.zenvatra.platform.server.LocalServer;
import com.zenvatra.platform.server.shell.IStreamingService;

import java.util.NoSuchElementException;

/**
 * Stand-in for the platform's iterator over the messages of a stream, named by its id.
 */
public class MessageStreamCloseableIterator<T> implements CloseableIterator<T> {
	private final String streamName;
	private MessageValuePackager<T> packager;
	private Object message;
	private boolean ended;

	public MessageStreamCloseableIterator(long id) {
		this.streamName = String.valueOf(id);
	}

	public void setPackager(MessageValuePackager<T> packager) {
		this.packager = packager;
	}

	private IStreamingService streaming() {
		return (IStreamingService) LocalServer.getComponents().getComponent(java.net.URI.create("streaming"));
	}

	@Override
	public boolean hasNext() {
		if (message == null && !ended) {
			message = streaming().take(streamName);
			ended = message == null;
		}
		return !ended;
	}

	@Override
	@SuppressWarnings("unchecked")
	public T next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		Object next = message;
		message = null;
		return packager == null ? (T) next : packager.unpack(next);
	}

	@Override
	public void close() {
		streaming().drop(streamName);
	}
}

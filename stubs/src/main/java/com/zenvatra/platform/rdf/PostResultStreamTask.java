package com.zenvatra.platform.rdf;

import com.zenvatra.ordi.iterator.CloseableIterator;
import com.zenvatra.platform.messaging.MessageValuePackager;
import com.zenvatra.platform.server.shell.IStreamingService;

/**
 * Stand-in for the platform's task that posts results to a stream: each result packed by the
 * packager (as it is where there is none), then the stream's end.
 */
public class PostResultStreamTask<T> implements Runnable {
	private final IStreamingService streaming;
	private final CloseableIterator<T> results;
	private final MessageValuePackager<T> packager;
	private final String streamName;

	public PostResultStreamTask(IStreamingService streaming, CloseableIterator<T> results,
			MessageValuePackager<T> packager, String streamName) {
		this.streaming = streaming;
		this.results = results;
		this.packager = packager;
		this.streamName = streamName;
	}

	public String getStreamName() {
		return streamName;
	}

	@Override
	public void run() {
		try {
			while (results.hasNext()) {
				T result = results.next();
				streaming.post(streamName, packager == null ? result : packager.pack(result));
			}
		} finally {
			streaming.end(streamName);
			results.close();
		}
	}
}

package com.zenvatra.ordi.iterator;

import java.util.Iterator;

/**
 * Stand-in for ORDI's iterator that holds something until it is closed.
 */
public interface CloseableIterator<T> extends Iterator<T> {
	void close();
}

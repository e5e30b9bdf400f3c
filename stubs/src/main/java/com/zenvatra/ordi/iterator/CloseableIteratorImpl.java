package com.zenvatra.ordi.iterator;

import java.util.Iterator;

/**
 * Stand-in for ORDI's closeable iterator over a plain iterator, which holds nothing.
 */
public class CloseableIteratorImpl<T> implements CloseableIterator<T> {
	private final Iterator<T> items;

	public CloseableIteratorImpl(Iterator<T> items) {
		this.items = items;
	}

	@Override
	public boolean hasNext() {
		return items.hasNext();
	}

	@Override
	public T next() {
		return items.next();
	}

	@Override
	public void close() {
	}
}

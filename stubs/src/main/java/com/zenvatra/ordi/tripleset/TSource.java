package com.zenvatra.ordi.tripleset;

import org.openrdf.sail.Sail;
import org.openrdf.sail.SailException;

/**
 * Stand-in for ORDI's source of statements: the store that its connections work on.
 */
public class TSource {
	private final Sail sail;

	public TSource(Sail sail) {
		this.sail = sail;
	}

	public TConnection getConnection() {
		return new TConnection(sail);
	}

	public void shutdown() {
		try {
			sail.shutDown();
		} catch (SailException e) {
			throw new IllegalStateException(e);
		}
	}
}

package com.zenvatra.platform.server;

import com.zenvatra.ordi.iterator.CloseableIterator;
import com.zenvatra.ordi.tripleset.TStatement;
import com.zenvatra.platform.rdf.RdfQuery;
import com.zenvatra.platform.rdf.RdfQueryException;

import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * Stand-in for the platform's reader of settings kept as statements.
 */
public class ConfigHelper {
	private final RdfQuery source;

	public ConfigHelper(RdfQuery source) {
		this.source = source;
	}

	/**
	 * @return the object of the first statement whose predicate is the key, else the default
	 */
	public Value get(URI key, Value defaultValue) {
		try {
			CloseableIterator<? extends TStatement> found = source.search(null, key, null, null, null, false);
			try {
				return found.hasNext() ? found.next().getObject() : defaultValue;
			} finally {
				found.close();
			}
		} catch (RdfQueryException e) {
			throw new IllegalStateException(e);
		}
	}
}

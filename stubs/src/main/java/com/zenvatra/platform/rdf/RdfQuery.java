package com.zenvatra.platform.rdf;

import com.zenvatra.ordi.iterator.CloseableIterator;
import com.zenvatra.ordi.tripleset.TStatement;

import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * Stand-in for the platform's rdf-query service: the read side of the store.
 */
public interface RdfQuery {
	CloseableIterator<? extends TStatement> search(Resource subj, URI pred, Value obj,
			URI namedGraph, URI tripleset, boolean includeInferred) throws RdfQueryException;

	/**
	 * @return the id of the stream that the results are posted to
	 */
	long evaluate(String sparql, String ng) throws RdfQueryException;
}

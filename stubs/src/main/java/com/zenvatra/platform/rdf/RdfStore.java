package com.zenvatra.platform.rdf;

import java.util.Iterator;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * Stand-in for the platform's rdf-store service: the write side of the store.
 */
public interface RdfStore {
	void add(Resource subject, URI predicate, Value object, URI namedGraph) throws RdfStoreException;

	void store(Iterator<? extends Statement> statements) throws RdfStoreException;

	int remove(Resource subj, URI pred, Value obj, URI namedGraph) throws RdfStoreException;

	void remove(Iterator<? extends Statement> statements) throws RdfStoreException;
}

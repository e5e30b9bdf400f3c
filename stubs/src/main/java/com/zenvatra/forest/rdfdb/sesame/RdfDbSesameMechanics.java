package com.zenvatra.forest.rdfdb.sesame;

import com.zenvatra.platform.rdf.RdfStore;
import com.zenvatra.platform.rdf.RdfStoreException;

import org.openrdf.model.URI;
import org.openrdf.model.impl.LiteralImpl;
import org.openrdf.model.impl.URIImpl;
import org.openrdf.repository.RepositoryException;

/**
 * Stand-in for forest's Sesame helpers: a namespace is registered as the statement
 * (uri, vann:preferredNamespacePrefix, "prefix").
 */
public class RdfDbSesameMechanics {
	static final URI PREFERRED_PREFIX = new URIImpl("http://purl.org/vocab/vann/preferredNamespacePrefix");

	public static void registerNamespace(RdfStore store, String prefix, String uri) throws RepositoryException {
		try {
			store.add(new URIImpl(uri), PREFERRED_PREFIX, new LiteralImpl(prefix), null);
		} catch (RdfStoreException e) {
			throw new RepositoryException(e);
		}
	}
}

package com.zenvatra.platform.rdf;

import com.zenvatra.ordi.exception.ORDIException;
import com.zenvatra.ordi.tripleset.TConnection;
import com.zenvatra.ordi.tripleset.TSource;

/**
 * Stand-in for the platform's provider of the ORDI store: named connections.
 */
public interface OrdiProvider {
	TConnection connect(String name);

	void commit(String name);

	void flush(String name) throws ORDIException;

	void close(String name) throws ORDIException;

	TSource getSource(String name);
}

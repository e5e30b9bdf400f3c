package com.zenvatra.platform.rdf;

import com.zenvatra.ordi.tripleset.impl.TStatementImpl;

import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * Stand-in for the platform's statement that can travel in a message.
 */
public class SerializableTStatement extends TStatementImpl {
	private static final long serialVersionUID = 1L;

	public SerializableTStatement(Resource subj, URI pred, Value obj, URI namedGraph, URI[] triplesets) {
		super(subj, pred, obj, namedGraph, triplesets);
	}
}

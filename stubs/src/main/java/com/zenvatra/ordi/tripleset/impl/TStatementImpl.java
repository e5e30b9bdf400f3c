package com.zenvatra.ordi.tripleset.impl;

import com.zenvatra.ordi.tripleset.TStatement;

import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.impl.ContextStatementImpl;

/**
 * Stand-in for ORDI's statement: a statement in its named graph (the stand-in keeps no triplesets).
 */
public class TStatementImpl extends ContextStatementImpl implements TStatement {
	private static final long serialVersionUID = 1L;

	public TStatementImpl(Resource subj, URI pred, Value obj, URI namedGraph, URI[] triplesets) {
		super(subj, pred, obj, namedGraph);
	}
}

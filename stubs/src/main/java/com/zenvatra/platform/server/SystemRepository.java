package com.zenvatra.platform.server;

import com.zenvatra.ordi.iterator.CloseableIterator;
import com.zenvatra.ordi.iterator.CloseableIteratorImpl;
import com.zenvatra.ordi.tripleset.TStatement;
import com.zenvatra.ordi.tripleset.impl.TStatementImpl;
import com.zenvatra.platform.rdf.RdfQuery;
import com.zenvatra.platform.rdf.RdfQueryException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.openrdf.model.Model;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.Rio;

/**
 * Stand-in for the platform's system repository ("sysrepo"): the statements of the settings file
 * (Turtle) given at start, answering searches.
 */
public class SystemRepository implements RdfQuery {
	private final Model statements;

	public SystemRepository(File settings) throws IOException, RDFParseException {
		InputStream in = new FileInputStream(settings);
		try {
			statements = Rio.parse(in, settings.toURI().toString(), RDFFormat.TURTLE);
		} finally {
			in.close();
		}
	}

	@Override
	public CloseableIterator<? extends TStatement> search(Resource subj, URI pred, Value obj,
			URI namedGraph, URI tripleset, boolean includeInferred) {
		List<TStatement> found = new ArrayList<TStatement>();
		for (Statement st : statements.filter(subj, pred, obj)) {
			found.add(new TStatementImpl(st.getSubject(), st.getPredicate(), st.getObject(), null, null));
		}
		return new CloseableIteratorImpl<TStatement>(found.iterator());
	}

	@Override
	public long evaluate(String sparql, String ng) throws RdfQueryException {
		throw new RdfQueryException("the system repository answers searches only");
	}
}

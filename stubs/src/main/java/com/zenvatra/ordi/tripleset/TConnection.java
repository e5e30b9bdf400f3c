package com.zenvatra.ordi.tripleset;

import com.zenvatra.ordi.exception.ORDIException;
import com.zenvatra.ordi.iterator.CloseableIterator;
import com.zenvatra.ordi.iterator.CloseableIteratorImpl;
import com.zenvatra.ordi.tripleset.impl.TStatementImpl;

import info.aduna.iteration.CloseableIteration;

import java.util.ArrayList;
import java.util.List;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.impl.URIImpl;
import org.openrdf.query.BindingSet;
import org.openrdf.query.Dataset;
import org.openrdf.query.algebra.TupleExpr;
import org.openrdf.query.impl.DatasetImpl;
import org.openrdf.sail.Sail;
import org.openrdf.sail.SailConnection;
import org.openrdf.sail.SailException;

/**
 * Stand-in for ORDI's connection. It keeps its additions and removals, in order, and applies them
 * to the store in one transaction at {@link #commit()}; {@link #close()} drops those not committed.
 * Reads see what is committed and hold no lock once they return. A tripleset stands for the named
 * graph of its URI.
 */
public class TConnection {
	static final URI FLUSH = new URIImpl("http://www.zenvatra.com/flush");

	private static final class Change {
		final boolean add;
		final Resource subj;
		final URI pred;
		final Value obj;
		final URI namedGraph;

		Change(boolean add, Resource subj, URI pred, Value obj, URI namedGraph) {
			this.add = add;
			this.subj = subj;
			this.pred = pred;
			this.obj = obj;
			this.namedGraph = namedGraph;
		}
	}

	private interface Read<T> {
		CloseableIteration<? extends T, ? extends Exception> open(SailConnection conn) throws SailException;
	}

	private final Sail sail;
	private final List<Change> changes = new ArrayList<Change>();
	private boolean open = true;

	TConnection(Sail sail) {
		this.sail = sail;
	}

	public boolean isOpen() {
		return open;
	}

	/**
	 * Adds a statement at the next commit; one without a subject, predicate or object fails here, as
	 * the store would fail it. The provider's flush mark (flush, flush, flush, flush) is not stored:
	 * every commit persists what it applied.
	 */
	public synchronized void addStatement(Resource subj, URI pred, Value obj, URI namedGraph) throws ORDIException {
		if (subj == null || pred == null || obj == null) {
			throw new IllegalArgumentException("a statement needs a subject, a predicate and an object");
		}
		if (!(FLUSH.equals(subj) && FLUSH.equals(pred) && FLUSH.equals(obj) && FLUSH.equals(namedGraph))) {
			changes.add(new Change(true, subj, pred, obj, namedGraph));
		}
	}

	/**
	 * Removes the matching statements (a null part matches anything) at the next commit.
	 * 
	 * @return how many committed statements match
	 */
	public synchronized int removeStatement(Resource subj, URI pred, Value obj, URI namedGraph) throws ORDIException {
		changes.add(new Change(false, subj, pred, obj, namedGraph));
		return statements(subj, pred, obj, namedGraph, false).size();
	}

	public CloseableIterator<TStatement> search(Resource subj, URI pred, Value obj, URI namedGraph, URI tripleset) throws ORDIException {
		return new CloseableIteratorImpl<TStatement>(statements(subj, pred, obj,
				namedGraph != null ? namedGraph : tripleset, true).iterator());
	}

	public CloseableIterator<BindingSet> evaluate(final TupleExpr tupleExpr, final BindingSet bindings,
			Dataset dataset, final boolean includeInferred, URI tripleset) throws ORDIException {
		if (tripleset != null) {
			DatasetImpl graph = new DatasetImpl();
			graph.addDefaultGraph(tripleset);
			dataset = graph;
		}
		final Dataset scope = dataset;
		List<BindingSet> found = read(conn -> conn.evaluate(tupleExpr, scope, bindings, includeInferred));
		return new CloseableIteratorImpl<BindingSet>(found.iterator());
	}

	public synchronized void commit() throws ORDIException {
		try {
			SailConnection conn = sail.getConnection();
			try {
				conn.begin();
				for (Change change : changes) {
					if (change.add) {
						conn.addStatement(change.subj, change.pred, change.obj, contexts(change.namedGraph));
					} else {
						conn.removeStatements(change.subj, change.pred, change.obj, contexts(change.namedGraph));
					}
				}
				conn.commit();
				changes.clear();
			} finally {
				conn.close();
			}
		} catch (SailException e) {
			throw new ORDIException(e);
		}
	}

	public synchronized void close() throws ORDIException {
		changes.clear();
		open = false;
	}

	private List<TStatement> statements(final Resource subj, final URI pred, final Value obj,
			final URI namedGraph, final boolean includeInferred) throws ORDIException {
		List<TStatement> found = new ArrayList<TStatement>();
		for (Statement st : read(conn -> conn.getStatements(subj, pred, obj, includeInferred, contexts(namedGraph)))) {
			found.add(new TStatementImpl(st.getSubject(), st.getPredicate(), st.getObject(), (URI) st.getContext(), null));
		}
		return found;
	}

	/**
	 * Reads all that a store connection yields, then closes both.
	 */
	private <T> List<T> read(Read<T> read) throws ORDIException {
		List<T> found = new ArrayList<T>();
		try {
			SailConnection conn = sail.getConnection();
			try {
				CloseableIteration<? extends T, ? extends Exception> items = read.open(conn);
				try {
					while (items.hasNext()) {
						found.add(items.next());
					}
				} finally {
					items.close();
				}
			} finally {
				conn.close();
			}
		} catch (Exception e) {
			throw new ORDIException(e);
		}
		return found;
	}

	/**
	 * @return the graph's context, or none (all graphs; for an addition, the default one)
	 */
	private static Resource[] contexts(URI namedGraph) {
		return namedGraph == null ? new Resource[0] : new Resource[] { namedGraph };
	}
}

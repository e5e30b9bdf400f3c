/*
 * Checks the rdf-store service's writes. Additions made through the bean or the client stay
 * pending until the bean commits, while store of an iterator shows at once. Removal by pattern
 * reports how many statements match, a statement without a subject is rejected, importing is
 * disabled, and stopping the server commits what is pending.
 */
package com.zenvatra.rdfdb.ordi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zenvatra.platform.rdf.RdfQueryClient;
import com.zenvatra.platform.rdf.RdfStore;
import com.zenvatra.platform.rdf.RdfStoreClient;
import com.zenvatra.platform.rdf.RdfStoreException;
import com.zenvatra.platform.server.LocalServer;

import java.util.Arrays;

import org.junit.Test;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.impl.LiteralImpl;
import org.openrdf.model.impl.StatementImpl;
import org.openrdf.model.impl.URIImpl;

public class RdfStoreServiceTest extends ServicesTestBase {
	static final URI A = new URIImpl("http://example.org/a");
	static final URI B = new URIImpl("http://example.org/b");
	static final URI C = new URIImpl("http://example.org/c");
	static final URI P = new URIImpl("http://example.org/p");

	/**
	 * Counts, through the query client, the explicit statements with predicate P in all graphs.
	 */
	static int stored() throws Exception {
		return count(RdfQueryClient.connect().search(null, P, null, null, null, false));
	}

	@Test
	public void addStoreAndRemoveStatements() throws Exception {
		start(SETTINGS);
		RdfStoreServiceMBean jmx = jmx("rdfstore", RdfStoreServiceMBean.class);
		RdfStore store = RdfStoreClient.connect();
		jmx.add(A.stringValue(), P.stringValue(), "one", "");
		store.add(A, P, new LiteralImpl("two"), null);
		assertEquals(0, stored());
		jmx.commit();
		assertEquals(2, stored());
		Statement c3 = new StatementImpl(C, P, new LiteralImpl("three"));
		store.store(Arrays.asList(new StatementImpl(B, P, new LiteralImpl("one")), c3).iterator());
		// store needs no commit: the count goes from 2 to 4 straight away.
		assertEquals(4, stored());
		// The two statements about A match.
		assertEquals(2, store.remove(A, null, null, null));
		store.remove(Arrays.asList(c3).iterator());
		jmx.commit();
		// 4 stored, minus the 2 about A and c3, leaves only B's statement.
		assertEquals(1, stored());
		try {
			store.add(null, P, new LiteralImpl("none"), null);
			fail();
		} catch (RdfStoreException e) {
		}
		try {
			jmx.importData("http://example.org/data.ttl", "http://example.org/", "turtle");
			fail();
		} catch (RdfStoreException e) {
			assertEquals("disabled", e.getMessage());
		}
	}

	@Test
	public void stopCommitsTheDefaultConnection() throws Exception {
		start(SETTINGS);
		RdfStoreClient.connect().add(A, P, new LiteralImpl("one"), null);
		// Nothing is committed before the stop, yet the statement is there after the restart.
		LocalServer.stop();
		start(SETTINGS);
		assertEquals(1, stored());
	}
}

/*
 * Checks the ORDI service's named connections. Statements added on one connection stay hidden from
 * another until they are committed through the JMX bean, by name or with an empty name, and the
 * bean lists the open connection names. The tests also check that releasing the service empties
 * that list, that committed data survives a restart unless the settings set noPersist, and that
 * flushing an unknown name fails with a fixed message.
 */
package com.zenvatra.rdfdb.ordi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zenvatra.ordi.exception.ORDIException;
import com.zenvatra.ordi.tripleset.TConnection;
import com.zenvatra.platform.server.LocalServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.openrdf.model.URI;
import org.openrdf.model.impl.LiteralImpl;
import org.openrdf.model.impl.URIImpl;

public class OrdiServiceTest extends ServicesTestBase {
	static final URI X = new URIImpl("http://example.org/x");
	static final URI P = new URIImpl("http://example.org/p");
	static final URI G = new URIImpl("http://example.org/g");

	/**
	 * Counts the statements with subject X and predicate P in graph G, with any object, as this
	 * connection sees them; the asserts below show that only committed statements count.
	 */
	static int count(TConnection conn) throws ORDIException {
		return count(conn.search(X, P, null, G, null));
	}

	@Test
	public void namedConnectionsCommitAndLastAcrossRestart() throws Exception {
		start(SETTINGS);
		OrdiService ordi = (OrdiService) component("ordi");
		OrdiServiceMBean jmx = jmx("ordi", OrdiServiceMBean.class);
		TConnection a = ordi.connect("a");
		TConnection b = ordi.connect("b");
		a.addStatement(X, P, new LiteralImpl("1"), G);
		// Connection b sees nothing yet because a has not committed.
		assertEquals(0, count(b));
		jmx.commit("a");
		assertEquals(1, count(b));
		b.addStatement(X, P, new LiteralImpl("2"), G);
		String[] names = jmx.getConnections();
		Arrays.sort(names);
		assertArrayEquals(new String[] { "a", "b" }, names);
		// An empty name also commits b's pending "2", which is why a sees two statements below.
		jmx.commit("");
		assertEquals(2, count(a));
		a.addStatement(X, P, new LiteralImpl("3"), G);
		// The "3" added just above is never committed explicitly, yet it is counted after the
		// restart, so a pending addition survives the release and stop.
		jmx.releaseOrdi();
		assertEquals(0, jmx.getConnections().length);
		LocalServer.stop();
		start(SETTINGS);
		assertEquals(3, count(((OrdiService) component("ordi")).connect("c")));
	}

	@Test
	public void noPersistKeepsNothingAcrossRestart() throws Exception {
		// Writes a one-statement settings file that turns noPersist on.
		File settings = new File("target/noPersist.ttl");
		Files.write(settings.toPath(),
				"<urn:settings> <http://www.zenvatra.com/trree/owlim#noPersist> \"true\" .".getBytes());
		start(settings.getPath());
		OrdiService ordi = (OrdiService) component("ordi");
		ordi.connect("a").addStatement(X, P, new LiteralImpl("1"), G);
		ordi.commit("a");
		assertEquals(1, count(ordi.connect("b")));
		LocalServer.stop();
		start(settings.getPath());
		assertEquals(0, count(((OrdiService) component("ordi")).connect("b")));
	}

	@Test
	public void flushOfUnknownConnectionFails() throws Exception {
		start(SETTINGS);
		try {
			((OrdiService) component("ordi")).flush("none");
			fail();
		} catch (ORDIException e) {
			assertEquals("attempted to flush an non-existing connection: none", e.getMessage());
		}
	}
}

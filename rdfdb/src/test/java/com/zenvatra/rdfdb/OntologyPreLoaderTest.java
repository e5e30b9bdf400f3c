/*
 * Checks that the ontology pre-loader imports the files listed in the owlim:imports setting, each
 * with the namespace at the same place in owlim:defaultNS. A missing file is skipped, a file
 * counts as imported only once the store commits, a marked file is not imported again after a
 * restart, and it is imported again once its mark is cleared. Lists of unequal length make the
 * start fail.
 */
package com.zenvatra.rdfdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.zenvatra.rdfdb.BackEndTest.SERVICES;
import static com.zenvatra.rdfdb.BackEndTest.start;

import com.zenvatra.platform.rdf.RdfQueryClient;
import com.zenvatra.platform.rdf.RdfStoreClient;
import com.zenvatra.platform.server.LocalServer;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.Iterator;

import javax.management.ObjectName;

import org.junit.After;
import org.junit.Test;
import org.openrdf.model.URI;
import org.openrdf.model.impl.URIImpl;
import org.openrdf.model.vocabulary.RDFS;

public class OntologyPreLoaderTest {
	static final String ANIMALS = "src/test/resources/animals.ttl";
	static final URI CAT = new URIImpl("http://example.org/animals#Cat");

	/**
	 * Both lists are written as semicolon-separated strings into target/imports.ttl; the i-th file
	 * pairs with the i-th namespace.
	 */
	static String settings(String imports, String defaultNS) throws Exception {
		File settings = new File("target/imports.ttl");
		Files.write(settings.toPath(), String.format("@prefix owlim: <http://www.zenvatra.com/trree/owlim#> .\n"
				+ "[] owlim:imports \"%s\" ; owlim:defaultNS \"%s\" .", imports, defaultNS).getBytes());
		return settings.getPath();
	}

	/**
	 * Counts explicit statements with this subject and predicate, in any graph; a null predicate
	 * matches any.
	 */
	static int count(URI subj, URI pred) throws Exception {
		int n = 0;
		for (Iterator<?> found = RdfQueryClient.connect().search(subj, pred, null, null, null, false); found.hasNext(); found.next()) {
			n++;
		}
		return n;
	}

	static void commitStore() throws Exception {
		ManagementFactory.getPlatformMBeanServer().invoke(
				new ObjectName("com.zenvatra.platform:name=rdfstore"), "commit", null, null);
	}

	static OntologyPreLoader loader() throws Exception {
		return (OntologyPreLoader) LocalServer.getComponents().getComponent(new java.net.URI(OntologyPreLoader.NAME));
	}

	@After
	public void stop() throws Exception {
		LocalServer.stop();
	}

	@Test
	public void importsListedFilesOnceAcrossRestarts() throws Exception {
		// missing.ttl does not exist, but the start still succeeds and the other two files load.
		String settings = settings(ANIMALS + "; src/test/resources/plants.rdf; missing.ttl",
				"http://example.org/animals#; http://example.org/plants#; http://example.org/missing#");
		start(settings);
		assertEquals(1, count(CAT, RDFS.SUBCLASSOF));
		assertEquals(1, count(new URIImpl("http://example.org/plants#Rose"), RDFS.SUBCLASSOF));
		OntologyPreLoader loader = loader();
		// The import mark is seen only after the store commits.
		assertFalse(loader.isImported(ANIMALS));
		commitStore();
		assertTrue(loader.isImported(ANIMALS));
		assertFalse(loader.isImported("missing.ttl"));
		assertEquals(1, count(new URIImpl("http://example.org/zoo#"), null));

		// The removal is not committed here; stopping the server commits it, as
		// RdfStoreServiceTest shows.
		RdfStoreClient.connect().remove(CAT, null, null, null);
		LocalServer.stop();
		// The server is restarted without wiping, so the mark remains, and the 0 below shows
		// animals.ttl was not loaded again.
		LocalServer.start(settings, SERVICES);
		assertEquals(0, count(CAT, RDFS.SUBCLASSOF));

		loader = loader();
		loader.clearImportMark(ANIMALS);
		// The cleared mark must be committed before importDefinitions sees the file as not
		// imported.
		commitStore();
		loader.importDefinitions();
		assertEquals(1, count(CAT, RDFS.SUBCLASSOF));
	}

	@Test
	public void unequalListsFailAtStart() throws Exception {
		try {
			// One namespace fewer than files fails the start with a RuntimeException whose message
			// names the shorter list.
			start(settings("a.ttl; b.ttl", "http://example.org/a#"));
			fail();
		} catch (RuntimeException e) {
			assertEquals("Parameter 'importedDefaultNS' defines less elements than parameter 'importedFilenames'",
					e.getMessage());
		}
		// Stops the server between the two attempts.
		LocalServer.stop();
		try {
			start(settings("a.ttl", "http://example.org/a#; http://example.org/b#"));
			fail();
		} catch (RuntimeException e) {
			assertEquals("Parameter 'importedFilenames' defines less elements than parameter 'importedDefaultNS'",
					e.getMessage());
		}
	}
}

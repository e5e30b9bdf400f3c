/*
 * Reads two semicolon-separated settings from the system repository, a list of file paths and a
 * matching list of default namespaces, then parses each listed RDF file with a Sesame parser and
 * streams its statements into the RDF store through a nested handler that writes them in batches.
 * After a file parses and stores without an exception, a marker statement holding its lower-cased
 * path is added to the store, so later runs skip that file. The marker methods let management
 * callers check, clear or reset these records. Startup binds to JMX and then runs the import, and
 * shutdown unbinds.
 */
package com.zenvatra.rdfdb;

import com.zenvatra.forest.rdfdb.sesame.RdfDbSesameMechanics;
import com.zenvatra.ordi.iterator.CloseableIterator;
import com.zenvatra.ordi.tripleset.TStatement;
import com.zenvatra.ordi.tripleset.impl.TStatementImpl;
import com.zenvatra.platform.rdf.RdfQuery;
import com.zenvatra.platform.rdf.RdfQueryClient;
import com.zenvatra.platform.rdf.RdfQueryException;
import com.zenvatra.platform.rdf.RdfStore;
import com.zenvatra.platform.rdf.RdfStoreClient;
import com.zenvatra.platform.rdf.RdfStoreException;
import com.zenvatra.platform.server.ComponentBindException;
import com.zenvatra.platform.server.ConfigHelper;
import com.zenvatra.platform.server.LocalServer;
import com.zenvatra.platform.server.Service;
import com.zenvatra.platform.server.Shutdown;
import com.zenvatra.platform.server.Startup;
import com.zenvatra.platform.server.management.Management;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.impl.LiteralImpl;
import org.openrdf.model.impl.URIImpl;
import org.openrdf.repository.RepositoryException;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandler;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.RDFParser;
import org.openrdf.rio.RDFParserRegistry;

@Service(name = OntologyPreLoader.NAME)
public class OntologyPreLoader implements OntologyPreLoaderMBean {
	public static final String NAME = "OntologyPreLoader";
	static public final Logger log = Logger
			.getLogger(OntologyPreLoader.class);

	private final RdfStore store;
	private final RdfQuery query;
	private final RdfQuery configRepo;

	/**
	 * One instance is made per file, so both counters start at zero for each import.
	 */
	private static final class SimpleImportingHandler implements RDFHandler {
		private final RdfStore store;

		public SimpleImportingHandler(RdfStore store) {
			this.store = store;
		}

		/**
		 * total counts statements for the summary log line, and dirty counts statements added
		 * since the last flush.
		 */
		int total = 0;
		int dirty = 0;
		ArrayList<TStatement> statements = new ArrayList<TStatement>();

		@Override
		public void startRDF() throws RDFHandlerException {
		}

		@Override
		public void endRDF() throws RDFHandlerException {
			try {
				// Flushes what is left after the last full batch; for example, 25,000 statements
				// flush at statements 10,001 and 20,002, leaving 4,998 here.
				store.store(statements.iterator());
				statements.clear();
				OntologyPreLoader.log.debug("file completed, committing...");
			} catch (RdfStoreException error) {
				throw new RDFHandlerException(error);
			}
			OntologyPreLoader.log.info(String.format("(%d statements)", total));
			total = 0;
			dirty = 0;
		}

		@Override
		public void handleComment(String comment) throws RDFHandlerException {
			OntologyPreLoader.log.debug("comment: " + comment);
		}

		@Override
		public void handleNamespace(String prefix, String uri)
				throws RDFHandlerException {
			try {
				// Prefixes declared in the file are registered in the store as the parser reports
				// them.
				RdfDbSesameMechanics.registerNamespace(store, prefix, uri);
			} catch (RepositoryException error) {
				throw new RDFHandlerException(error);
			}
		}

		@Override
		public void handleStatement(Statement st) throws RDFHandlerException {
			// Every statement goes into the same fixed context URI, and any context the parsed
			// statement carries is ignored.
			statements.add(new TStatementImpl(st.getSubject(), st
					.getPredicate(), st.getObject(), new URIImpl(
					"http://zenvatra.com"), new URI[] {}));
			total++;
			dirty++;
			// flush to the store in batches
			if (dirty > IMPORT_THRESHOLD) {
				try {
					store.store(statements.iterator());
					statements.clear();
					OntologyPreLoader.log.info(String.format(
							"committing %d statements ...", IMPORT_THRESHOLD));
				} catch (RdfStoreException error) {
					throw new RDFHandlerException(error);
				}
				dirty = 0;
			}
		}
	}

	final static int IMPORT_THRESHOLD = 10000;
	/**
	 * A marker is the triple (markSubj, markPred, lower-cased path) stored in the named graph
	 * markNg, which is the same URI as the subject.
	 */
	final static URI markSubj = new URIImpl(
			"http://zenvatra.com/kim/3/services#ontologyPreLoader");
	final static URI markPred = new URIImpl(
			"http://zenvatra.com/kim/3/entities#doneImports");
	final static URI markNg = markSubj;

	/**
	 * Looks up the component registered as "sysrepo", which holds the import settings; a bad URI
	 * is rethrown unchecked.
	 */
	public OntologyPreLoader() {
		this.store = RdfStoreClient.connect();
		this.query = RdfQueryClient.connect();
		try {
			configRepo = (RdfQuery) LocalServer.getComponents().getComponent(
					new java.net.URI("sysrepo"));
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}

	@Startup
	public void start() {
		try {
			// A failed JMX bind is only logged, so the import still runs.
			Management.bindToJmx(this);
		} catch (ComponentBindException e) {
			log.error(e);
		}
		importDefinitions();
	}

	@Shutdown
	public void stop() {
		Management.unbindFromJmx(this);
	}

	@Override
	public void importDefinitions() {

		// read ontology import configurations
		ConfigHelper helper = new ConfigHelper(this.configRepo);
		// Both settings default to an empty literal, which gives no tokens and therefore no
		// imports.
		String importedFilenames = helper.get(
				new URIImpl("http://www.zenvatra.com/trree/owlim#imports"),
				new LiteralImpl("")).stringValue();
		String importedDefaultNS = helper.get(
				new URIImpl("http://www.zenvatra.com/trree/owlim#defaultNS"),
				new LiteralImpl("")).stringValue();

		String PARAM_DEFAULTNS = "importedDefaultNS";
		String PARAM_IMPORTS = "importedFilenames";

		ArrayList<String> files = new ArrayList<String>();
		ArrayList<String> defNs = new ArrayList<String>();

		// The n-th path is paired with the n-th namespace, and the counts must match:
		// "a.owl;b.ttl" with only "ns1" throws on b.ttl before any file is read.
		StringTokenizer tokenizer = new StringTokenizer(importedFilenames, ";",
				false);
		StringTokenizer tokenizerNS = new StringTokenizer(importedDefaultNS,
				";", false);

		while (tokenizer.hasMoreTokens()) {
			String tok = tokenizer.nextToken().trim();
			if (tokenizerNS.hasMoreTokens()) {
				String ns = tokenizerNS.nextToken().trim();
				files.add(tok);
				defNs.add(ns);
			} else {
				throw new RuntimeException("Parameter '" + PARAM_DEFAULTNS
						+ "' defines less elements than parameter '"
						+ PARAM_IMPORTS + "'");
			}
		}
		if (tokenizerNS.hasMoreTokens())
			throw new RuntimeException("Parameter '" + PARAM_IMPORTS
					+ "' defines less elements than parameter '"
					+ PARAM_DEFAULTNS + "'");

		for (int c = 0; c < files.size(); c++) {
			String file = files.get(c);
			// Backslashes become forward slashes so that both spellings of a path map to one
			// marker, which is also lower-cased.
			file = file.replace('\\', '/');
			String ns = defNs.get(c);
			if (isImported(file)) {
				log.info(String.format("skipped %s (already imported)", file));
			} else {
				log.info(String.format("Importing %s (%s)...", file, ns));
				Reader reader = null;
				try {
					reader = new FileReader(file);
					BufferedReader bufReader = new BufferedReader(reader,
							1024 * 1024);
					// The parser is chosen from the file name's extension.
					RDFFormat format = RDFFormat.forFileName(file);
					RDFParser parser = RDFParserRegistry.getInstance().get(format)
							.getParser();
					parser.setStopAtFirstError(true);
					parser.setRDFHandler(new SimpleImportingHandler(this.store));
					// The namespace is passed as the base URI for resolving relative URIs in the
					// file.
					parser.parse(bufReader, ns);
					// This line is reached only when there is no exception; after a failure the
					// file stays unmarked and is tried again on the next run, but batches already
					// flushed stay in the store.
					this.markAsImported(file);
				} catch (RDFParseException e) {
					log.error(String.format("Could not parse file %s", file), e);
				} catch (RDFHandlerException e) {
					log.error(String.format("Could not parse file %s", file), e);
				} catch (IOException e) {
					log.error(String.format("Could not parse file %s", file), e);
				} finally {
					// Closing the FileReader is enough, because the buffered wrapper holds no
					// other resource.
					IOUtils.closeQuietly(reader);
				}
			}
		}
		log.info("All imports processed.");
	}

	@Override
	public boolean isImported(String fileName) {
		boolean importDone = false;
		CloseableIterator<? extends TStatement> ret;
		try {
			// A query failure is rethrown unchecked, unlike the store failures in the marker
			// methods, which are only logged.
			ret = this.query.search(markSubj, markPred, new LiteralImpl(
					fileName.toLowerCase()), markNg, null, false);
		} catch (RdfQueryException e) {
			throw new RuntimeException(e);
		}
		importDone = ret.hasNext();
		ret.close();
		return importDone;
	}

	@Override
	public void markAsImported(String fileName) {
		try {
			this.store.add(markSubj, markPred, new LiteralImpl(
					fileName.toLowerCase()), markNg);
		} catch (RdfStoreException e) {
			log.error(e);
		}
	}

	@Override
	public void clearImportMark(String fileName) {
		try {
			this.store.remove(markSubj, markPred, new LiteralImpl(
					fileName.toLowerCase()), markNg);
		} catch (RdfStoreException e) {
			log.error(e);
		}
	}

	@Override
	public void clearAllImportMarks() {
		try {
			// A null object matches every marker literal, so all files are imported again on the
			// next importDefinitions call.
			this.store.remove(markSubj, markPred, null, markNg);
		} catch (RdfStoreException e) {
			log.error(e);
		}

	}

}

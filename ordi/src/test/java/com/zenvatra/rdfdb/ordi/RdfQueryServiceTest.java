/*
 * Exercises the rdf-query service over a small store that storeCats rebuilds before each test: Cat
 * is a subclass of Animal and Tom is a Cat, both in the default graph, and Tom's label sits in
 * graph G. The tests cover search with and without inference and with a graph filter, blank nodes
 * and typed or language-tagged literals surviving a round trip, SPARQL and SeRQL construct and
 * select queries, results streamed through the JMX bean, and the messages of failed queries.
 */
package com.zenvatra.rdfdb.ordi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenvatra.ordi.iterator.CloseableIterator;
import com.zenvatra.ordi.tripleset.TStatement;
import com.zenvatra.platform.rdf.MessageStreamCloseableIterator;
import com.zenvatra.platform.rdf.RdfQueryException;
import com.zenvatra.platform.rdf.RdfStore;
import com.zenvatra.platform.rdf.RdfStoreClient;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.openrdf.model.BNode;
import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.impl.BNodeImpl;
import org.openrdf.model.impl.LiteralImpl;
import org.openrdf.model.impl.URIImpl;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.RDFS;
import org.openrdf.model.vocabulary.XMLSchema;
import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.impl.EmptyBindingSet;
import org.openrdf.query.parser.QueryParserUtil;

public class RdfQueryServiceTest extends ServicesTestBase {
	static final String EX = "http://example.org/";
	static final URI TOM = new URIImpl(EX + "tom");
	static final URI CAT = new URIImpl(EX + "Cat");
	static final URI ANIMAL = new URIImpl(EX + "Animal");
	static final URI G = new URIImpl(EX + "g");

	RdfQueryService query;

	@Before
	public void storeCats() throws Exception {
		start(SETTINGS);
		RdfStore store = RdfStoreClient.connect();
		store.add(CAT, RDFS.SUBCLASSOF, ANIMAL, null);
		store.add(TOM, RDF.TYPE, CAT, null);
		store.add(TOM, RDFS.LABEL, new LiteralImpl("Tom"), G);
		// Additions stay invisible until the store bean commits, as RdfStoreServiceTest shows, so
		// the queries below need this commit.
		jmx("rdfstore", RdfStoreServiceMBean.class).commit();
		query = (RdfQueryService) component("rdfquery");
	}

	/**
	 * Collects each statement's object, or each binding set's value of the variable called name;
	 * name is not used for statements, so callers searching statements pass null.
	 */
	static Set<Value> values(Iterator<?> found, String name) {
		Set<Value> values = new HashSet<Value>();
		while (found.hasNext()) {
			Object next = found.next();
			values.add(next instanceof TStatement ? ((TStatement) next).getObject() : ((BindingSet) next).getValue(name));
		}
		return values;
	}

	@Test
	public void searchFindsExplicitInferredAndNamedGraphStatements() throws Exception {
		// Without inference only the explicit type Cat is found; with inference the subclass rule
		// also gives Animal.
		assertEquals(1, count(query.search(TOM, RDF.TYPE, null, null, null, false)));
		Set<Value> types = values(query.search(TOM, RDF.TYPE, null, null, null, true), null);
		assertTrue(types.contains(CAT) && types.contains(ANIMAL));
		// A null graph searches all graphs, so both the type in the default graph and the label in
		// G count: 2.
		assertEquals(2, count(query.search(TOM, null, null, null, null, false)));
		// Naming graph G leaves only the label.
		CloseableIterator<? extends TStatement> labels = query.search(TOM, null, null, G, null, false);
		assertEquals(RDFS.LABEL, labels.next().getPredicate());
		assertFalse(labels.hasNext());
	}

	@Test
	public void searchAndConstructKeepBlankNodesAndTypedLiterals() throws Exception {
		RdfStore store = RdfStoreClient.connect();
		Literal seven = new LiteralImpl("7", XMLSchema.INT);
		Literal english = new LiteralImpl("cat", "en");
		store.add(new BNodeImpl("tail"), RDFS.SEEALSO, TOM, null);
		store.add(TOM, RDFS.COMMENT, seven, null);
		store.add(TOM, RDFS.COMMENT, english, null);
		jmx("rdfstore", RdfStoreServiceMBean.class).commit();
		assertTrue(query.search(null, RDFS.SEEALSO, TOM, null, null, false).next().getSubject() instanceof BNode);
		// A typed literal matches only itself, so the int 7 and the English "cat" come back as
		// separate single results.
		assertEquals(Collections.singleton(seven), values(query.search(TOM, RDFS.COMMENT, seven, null, null, false), null));
		assertEquals(Collections.singleton(english), values(query.search(TOM, RDFS.COMMENT, english, null, null, false), null));
		String construct = "CONSTRUCT { _:b <" + EX + "likes> ?o } WHERE { <" + EX + "tom> a ?o }";
		// The blank node in the CONSTRUCT template comes back as a blank-node subject.
		assertTrue(query.construct(construct, "sparql", null, false, null).next().getSubject() instanceof BNode);
	}

	@Test
	public void constructAndEvaluateAnswerSparqlAndSerql() throws Exception {
		String sparqlConstruct = "CONSTRUCT { ?s <" + EX + "likes> ?o } WHERE { ?s a ?o . FILTER (?s = <" + EX + "tom>) }";
		// Without inference only "tom a Cat" matches, so one statement is constructed; with
		// inference, Animal is added.
		assertEquals(1, count(query.construct(sparqlConstruct, "sparql", null, false, null)));
		assertTrue(values(query.construct(sparqlConstruct, "sparql", null, true, null), null).contains(ANIMAL));
		String serqlConstruct = "CONSTRUCT {S} <" + EX + "likes> {O} FROM {S} rdf:type {O} WHERE S = <" + EX + "tom>";
		assertEquals(Collections.singleton(CAT), values(query.construct(serqlConstruct, "serql", null, false, null), null));

		String sparql = "SELECT ?o WHERE { <" + EX + "tom> a ?o }";
		assertTrue(values(query.evaluate(sparql, "sparql", true, null), "o").contains(ANIMAL));
		assertEquals(1, count(query.evaluate("SELECT O FROM {<" + EX + "tom>} rdf:type {O}", "serql", false, null)));
		// Also evaluates an already parsed SPARQL expression with no preset bindings; the only
		// match is Cat.
		assertEquals(1, count(query.evaluate(QueryParserUtil.parseTupleQuery(QueryLanguage.SPARQL, sparql, null)
				.getTupleExpr(), new EmptyBindingSet(), null, false, null)));

		RdfQueryServiceMBean jmx = jmx("rdfquery", RdfQueryServiceMBean.class);
		// The bean returns the id of a result stream as text, and each call gives a new id; the id
		// is parsed back to a long and read with no packager, so each message is cast straight to
		// a BindingSet.
		String stream = jmx.sparql(sparql);
		assertFalse(stream.equals(jmx.sparql(sparql)));
		assertTrue(values(new MessageStreamCloseableIterator<BindingSet>(Long.parseLong(stream)), "o").contains(ANIMAL));
	}

	@Test
	public void wrongLanguageOrMalformedQueryFails() throws Exception {
		try {
			query.construct("CONSTRUCT { ?s ?p ?o } WHERE { ?s ?p ?o }", "xquery", null, false, null);
			fail();
		} catch (RdfQueryException e) {
			// The messages are compared exactly, spelling included, and they differ between
			// construct and evaluate for the same kind of error.
			assertEquals("Invalid value fore the 'language' parameter.", e.getMessage());
		}
		try {
			query.construct("CONSTRUCT { ?s ?p } WHERE { ?s ?p ?o }", "sparql", null, false, null);
			fail();
		} catch (RdfQueryException e) {
			assertEquals("could not parse query", e.getMessage());
		}
		try {
			query.evaluate("SELECT ?s", "xquery", false, null);
			fail();
		} catch (RdfQueryException e) {
			assertEquals("Unsupported language: xquery", e.getMessage());
		}
		try {
			// The last two cases only check the exception type, not its message.
			query.evaluate("SELECT ?s WHERE {", "sparql", false, null);
			fail();
		} catch (RdfQueryException e) {
		}
		try {
			query.sparql("SELECT ?s WHERE {");
			fail();
		} catch (RdfQueryException e) {
		}
	}
}

/*
 * Answers RDF queries against an ORDI connection and streams the answers back. It takes SPARQL or
 * SeRQL strings, parsed tuple expressions, single triple patterns and CONSTRUCT queries. Each
 * entry point first evaluates locally through evaluateLocal or searchExplicit. It then takes a new
 * id from streamCount, opens a stream of that name in the streaming component and hands the result
 * to a PostResultStreamTask on the pool. The caller gets back a MessageStreamCloseableIterator
 * keyed by the same id. The connection and streaming component are looked up lazily and shared by
 * all calls; startup must run before any query because it creates the pool, and shutdown commits
 * and closes the connection.
 */
package com.zenvatra.rdfdb.ordi;

import com.zenvatra.ordi.exception.ORDIException;
import com.zenvatra.ordi.iterator.CloseableIterator;
import com.zenvatra.ordi.iterator.CloseableIteratorImpl;
import com.zenvatra.ordi.tripleset.TConnection;
import com.zenvatra.ordi.tripleset.TStatement;
import com.zenvatra.platform.DocAnnotations.Description;
import com.zenvatra.platform.DocAnnotations.PName;
import com.zenvatra.platform.rdf.BindingSetPackager;
import com.zenvatra.platform.rdf.MessageStreamCloseableIterator;
import com.zenvatra.platform.rdf.OrdiProvider;
import com.zenvatra.platform.rdf.PostResultStreamTask;
import com.zenvatra.platform.rdf.RdfQuery;
import com.zenvatra.platform.rdf.RdfQueryException;
import com.zenvatra.platform.rdf.SerializableTStatement;
import com.zenvatra.platform.rdf.TStatementPackager;
import com.zenvatra.platform.server.ComponentBindException;
import com.zenvatra.platform.server.LocalServer;
import com.zenvatra.platform.server.Service;
import com.zenvatra.platform.server.ServiceMethod;
import com.zenvatra.platform.server.Shutdown;
import com.zenvatra.platform.server.Startup;
import com.zenvatra.platform.server.management.Management;
import com.zenvatra.platform.server.shell.IStreamingService;
import com.zenvatra.platform.util.DaemonFactory;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.impl.URIImpl;
import org.openrdf.query.Binding;
import org.openrdf.query.BindingSet;
import org.openrdf.query.Dataset;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.UnsupportedQueryLanguageException;
import org.openrdf.query.algebra.And;
import org.openrdf.query.algebra.BNodeGenerator;
import org.openrdf.query.algebra.Bound;
import org.openrdf.query.algebra.Compare;
import org.openrdf.query.algebra.CompareAll;
import org.openrdf.query.algebra.CompareAny;
import org.openrdf.query.algebra.Count;
import org.openrdf.query.algebra.Datatype;
import org.openrdf.query.algebra.Difference;
import org.openrdf.query.algebra.Distinct;
import org.openrdf.query.algebra.EmptySet;
import org.openrdf.query.algebra.Exists;
import org.openrdf.query.algebra.Extension;
import org.openrdf.query.algebra.ExtensionElem;
import org.openrdf.query.algebra.Filter;
import org.openrdf.query.algebra.FunctionCall;
import org.openrdf.query.algebra.Group;
import org.openrdf.query.algebra.GroupElem;
import org.openrdf.query.algebra.In;
import org.openrdf.query.algebra.Intersection;
import org.openrdf.query.algebra.IsBNode;
import org.openrdf.query.algebra.IsLiteral;
import org.openrdf.query.algebra.IsResource;
import org.openrdf.query.algebra.IsURI;
import org.openrdf.query.algebra.Join;
import org.openrdf.query.algebra.Label;
import org.openrdf.query.algebra.Lang;
import org.openrdf.query.algebra.LangMatches;
import org.openrdf.query.algebra.LeftJoin;
import org.openrdf.query.algebra.Like;
import org.openrdf.query.algebra.LocalName;
import org.openrdf.query.algebra.MathExpr;
import org.openrdf.query.algebra.Max;
import org.openrdf.query.algebra.Min;
import org.openrdf.query.algebra.MultiProjection;
import org.openrdf.query.algebra.Namespace;
import org.openrdf.query.algebra.Not;
import org.openrdf.query.algebra.Or;
import org.openrdf.query.algebra.Order;
import org.openrdf.query.algebra.OrderElem;
import org.openrdf.query.algebra.Projection;
import org.openrdf.query.algebra.ProjectionElem;
import org.openrdf.query.algebra.ProjectionElemList;
import org.openrdf.query.algebra.QueryModelNode;
import org.openrdf.query.algebra.QueryRoot;
import org.openrdf.query.algebra.Reduced;
import org.openrdf.query.algebra.Regex;
import org.openrdf.query.algebra.SameTerm;
import org.openrdf.query.algebra.SingletonSet;
import org.openrdf.query.algebra.Slice;
import org.openrdf.query.algebra.StatementPattern;
import org.openrdf.query.algebra.Str;
import org.openrdf.query.algebra.TupleExpr;
import org.openrdf.query.algebra.Union;
import org.openrdf.query.algebra.ValueConstant;
import org.openrdf.query.algebra.Var;
import org.openrdf.query.algebra.helpers.QueryModelVisitorBase;
import org.openrdf.query.impl.DatasetImpl;
import org.openrdf.query.impl.EmptyBindingSet;
import org.openrdf.query.parser.ParsedGraphQuery;
import org.openrdf.query.parser.ParsedQuery;
import org.openrdf.query.parser.QueryParser;
import org.openrdf.query.parser.QueryParserRegistry;
import org.openrdf.query.parser.QueryParserUtil;

/**
 * Provides query service for rdf statements.
 * 
 */
@Service (name = "rdfquery")
public class RdfQueryService implements RdfQuery, RdfQueryServiceMBean
{
	// PROTONS_NS is the base URI when evaluateLocal parses SPARQL or SeRQL strings, so relative
	// IRIs in those queries resolve against it.
	public static final String PROTON_NS_ROOT = "http://proton.semanticweb.org/2006/05/";
	public static final String PROTONS_NS     = PROTON_NS_ROOT + "protons#";
	public static final String BASE_URI       = "http://zenvatra.com/rdfdb/query#";

	// Every statement built by constructLocal gets this context, whatever graph its values came
	// from.
	public static final URI CONTEXT_URI = new URIImpl("http://zenvatra.com/rdfdb");

	/**
	 * This is the context URI where count is stored.
	 */
	public static final URI COUNT_URI = new URIImpl("http://www.zenvatra.com/count");

	static final Logger log = Logger.getLogger(RdfQueryService.class);

	// Shared ORDI connection; it is null until ensureConnection first runs, and null again after
	// shutdown commits and closes it.
	TConnection conn;

	// Runs every PostResultStreamTask; it is null until startup, so schedule fails if a query
	// arrives before startup.
	ExecutorService pool;

	// Streaming component, looked up once by ensureStreaming; result streams are created in it
	// under the decimal stream id as their name.
	IStreamingService streaming;

	// Protected so a subclass can supply another executor. The default cached pool starts a new
	// thread for a task when none is idle, taking threads from DaemonFactory given this class's
	// simple name.
	protected ExecutorService createPool()
	{

		return Executors.newCachedThreadPool(new DaemonFactory(RdfQueryService.class.getSimpleName()));
	}

	// JMX entry point: runs the SPARQL string through evaluate(String, String) with a null base
	// URI and returns the stream id as text, for example "7" for the seventh id handed out.
	public String sparql(String query) throws RdfQueryException
	{
		long id = evaluate(query, null);
		return String.valueOf(id);
	}

	// Binds this service to JMX before creating the pool; every scheduled result task depends on
	// that pool.
	@Startup
	public void startup() throws ComponentBindException
	{
		Management.bindToJmx(this);
		pool = createPool();
	}

	@Shutdown
	public void shutdown()
	{
		Management.unbindFromJmx(this);
		// Commits before closing so pending changes on the shared connection are kept. If either
		// call throws, the RuntimeException leaves conn set and the pool not shut down.
		if (conn != null) {
			try {
				conn.commit();
				conn.close();
			}
			catch (ORDIException e) {
				throw new RuntimeException(e);
			}
			conn = null;
		}
		if (pool != null) {
			// shutdownNow interrupts running tasks and returns the ones that never started; only
			// their count is logged.
			List<Runnable> runningTasks = pool.shutdownNow();
			if (runningTasks.size() > 0) {
				log.warn(runningTasks.size()
						+ " left after shutdown of RdfQueryService thread pool.");
			}
		}
	}

	// Looks up the component registered as "ordi" once and opens a connection named "rdf-query".
	// Any other kind of component under that name is an error, and the URISyntaxException branch
	// is rethrown unchecked.
	private void ensureConnection()
	{
		if (conn == null) {
			try {
				Object comp = LocalServer.getComponents().getComponent(new java.net.URI("ordi"));
				if (!(comp instanceof OrdiProvider))
					throw new RuntimeException("Could not find the ORDI provider component");
				OrdiProvider provider = (OrdiProvider)comp;
				conn = provider.connect("rdf-query");
			}
			catch (URISyntaxException e) {
				throw new RuntimeException(e);
			}
		}
	}

	// Same lazy lookup for the "streaming" component, which must implement IStreamingService; once
	// found it is kept for the life of the service.
	private void ensureStreaming()
	{
		if (streaming == null) {
			try {
				Object comp = LocalServer.getComponents().getComponent(new java.net.URI("streaming"));
				if (!(comp instanceof IStreamingService))
					throw new RuntimeException(
							"Could not obtain a valid reference to the StreamingService.");
				streaming = (IStreamingService)comp;
			}
			catch (URISyntaxException e) {
				throw new RuntimeException(e);
			}
		}
	}

	// Finds statements matching a pattern in which null terms act as wildcards. When inferred
	// statements are wanted, the connection's own search runs with the named graph and ts.
	// Otherwise searchExplicit runs a SPARQL query that ignores ts and returns at most 100
	// explicit statements. Either way the matches are posted to a new stream and the caller gets
	// the iterator for it.
	@ServiceMethod
	public CloseableIterator<? extends TStatement> search(@PName ("subj") Resource subj,
			@PName ("pred") URI pred, @PName ("obj") Value obj,
			@PName ("namedgraph") URI namedgraph, @PName ("ts") URI ts,
			@PName ("includeInferred") boolean includeInferred)
		throws RdfQueryException
	{
		ensureConnection();
		ensureStreaming();
		CloseableIterator<? extends TStatement> ordiResult;
		System.out.println(String.format("search [%s] [%s] [%s]", subj, pred, obj));
		try {
			if (includeInferred) {
				ordiResult = conn.search(subj, pred, obj, namedgraph, ts);
			}
			else {
				ordiResult = searchExplicit(subj, pred, obj, namedgraph);
			}
			if (log.isDebugEnabled()) {
				log.debug(ordiResult);
			}
		}
		catch (ORDIException e) {
			throw new RdfQueryException(e);
		}

		// Ids come from the one counter shared by every entry point, starting at 1, so each stream
		// name is unique within this instance.
		long id = streamCount.incrementAndGet();
		MessageStreamCloseableIterator<TStatement> result = new MessageStreamCloseableIterator<TStatement>(
				id);
		TStatementPackager packager = new TStatementPackager();
		result.setPackager(packager);
		// The stream must exist under the id's name before the task posts to it; the returned
		// iterator carries the same id and a packager of the same type.
		streaming.create(String.valueOf(id));
		PostResultStreamTask<TStatement> task = new PostResultStreamTask<TStatement>(streaming,
				(CloseableIterator<TStatement>)ordiResult, packager, String.valueOf(id));
		schedule(task);

		return result;
	}

	// Builds a SPARQL SELECT from the pattern, evaluates it without inference with context as the
	// triple set, and copies every row into a list before closing the query result. For subj <a>
	// with pred and obj null, the query is SELECT * WHERE { <a> ?p ?o} LIMIT 100. Rows then bind
	// only p and o, so extractVal fills the subject from subj. Each statement carries context as
	// its context.
	private CloseableIterator<? extends TStatement> searchExplicit(Resource subj, URI pred,
			Value obj, URI context)
		throws RdfQueryException
	{
		String query;
		try {
			query = String.format("SELECT * WHERE { %s %s %s} LIMIT 100",
					makeWhereElement(subj, "s"), makeWhereElement(pred, "p"), makeWhereElement(obj,
							"o"));
		}
		catch (IllegalArgumentException e) {
			throw new RdfQueryException(e.getMessage());
		}
		CloseableIterator<? extends BindingSet> set = evaluateLocal(query, "sparql", false,
				context);
		ArrayList<TStatement> ret = new ArrayList<TStatement>();
		while (set.hasNext()) {
			BindingSet bs = set.next();
			Value sVal = extractVal(bs.getBinding("s"), subj);
			Value pVal = extractVal(bs.getBinding("p"), pred);
			Value oVal = extractVal(bs.getBinding("o"), obj);
			ret.add(new SerializableTStatement((Resource)sVal, (URI)pVal, oVal, context, null));
		}
		set.close();
		return new CloseableIteratorImpl<TStatement>(ret.iterator());
	}

	// Returns the bound value, or the caller's term when that position was fixed and so had no
	// variable in the query.
	private Value extractVal(Binding binding, Value def)
	{
		if (binding == null) {
			return def;
		}
		return binding.getValue();
	}

	// Turns one pattern term into SPARQL text. Null becomes ?binding, a URI becomes <iri> after
	// isValidIriRef, a literal becomes a quoted string, and anything else, such as a blank node,
	// becomes its raw stringValue. The backslash is escaped first so the backslashes added for
	// quotes and line breaks are not doubled: a"b becomes "a\"b". A language tag wins over a
	// datatype, and the datatype goes through the URI branch, so a bad datatype IRI is also
	// rejected.
	private String makeWhereElement(Value val, String binding)
	{
		if (val == null) {
			return "?" + binding;
		}
		if (val instanceof URI) {
			URI uri = (URI)val;
			String iri = uri.stringValue();
			if (!isValidIriRef(iri)) {
				throw new IllegalArgumentException("Invalid URI: " + iri);
			}
			return "<" + iri + ">";
		}
		if (val instanceof Literal) {
			Literal lit = (Literal)val;
			return '"' + lit.stringValue().replace("\\", "\\\\").replace("\"", "\\\"")
					.replace("\n", "\\n").replace("\r", "\\r") + '"'
					+ (lit.getLanguage() != null ? "@" + lit.getLanguage()
							: lit.getDatatype() != null ? "^^" + makeWhereElement(lit.getDatatype(), binding) : "");
		}
		return val.stringValue();
	}

	// Rejects an IRI containing a space, any character at or below 0x20, or one of <>"{}|^`\; an
	// empty string passes.
	private static boolean isValidIriRef(String iri)
	{
		for (int i = 0; i < iri.length(); i++) {
			char c = iri.charAt(i);
			if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) {
				return false;
			}
		}
		return true;
	}

	// Runs a CONSTRUCT query through constructLocal, so the whole graph is built in memory first,
	// then posts the statements to a new stream as search does. The streaming component is already
	// looked up by then, because constructLocal evaluates through evaluateLocal.
	@ServiceMethod
	@Description ("handles CONSTRUCT queries")
	public CloseableIterator<? extends TStatement> construct(@PName ("query") String query,
			@PName ("language") String language, @PName ("baseURI") String baseURI,
			@PName ("includeInferred") boolean includeInferred, @PName ("tripleset") URI tripleset)
		throws RdfQueryException
	{
		CloseableIterator<TStatement> localResult = constructLocal(query, language, baseURI,
				includeInferred, tripleset);

		long id = streamCount.incrementAndGet();
		MessageStreamCloseableIterator<TStatement> result = new MessageStreamCloseableIterator<TStatement>(
				id);
		TStatementPackager packager = new TStatementPackager();
		result.setPackager(packager);
		streaming.create(String.valueOf(id));
		PostResultStreamTask<TStatement> task = new PostResultStreamTask<TStatement>(streaming,
				localResult, packager, String.valueOf(id));
		schedule(task);

		return result;
	}

	// Accepts only "sparql" or "serql" in any case, parses the text as a graph query against
	// baseURI, and evaluates its tuple expression with no bindings or dataset. Each row's subject,
	// predicate and object bindings become one statement in CONTEXT_URI. All statements are
	// collected into a list before the result is closed.
	public CloseableIterator<TStatement> constructLocal(String query, String language,
			String baseURI, boolean includeInferred, URI tripleset)
		throws RdfQueryException
	{
		QueryLanguage ql;

		if ("sparql".equalsIgnoreCase(language))
			ql = QueryLanguage.SPARQL;
		else if ("serql".equalsIgnoreCase(language))
			ql = QueryLanguage.SERQL;
		else
			throw new RdfQueryException("Invalid value fore the 'language' parameter.");

		ParsedGraphQuery parsedQuery;
		try {
			parsedQuery = QueryParserUtil.parseGraphQuery(ql, query, baseURI);
		}
		catch (MalformedQueryException e) {
			throw new RdfQueryException("could not parse query", e);
		}
		catch (UnsupportedQueryLanguageException e) {
			throw new RdfQueryException("could not parse query", e);
		}

		CloseableIterator<? extends BindingSet> set;
		try {
			set = evaluateLocal(parsedQuery.getTupleExpr(), new EmptyBindingSet(), null,
					includeInferred, tripleset);
		}
		catch (ORDIException e) {
			throw new RdfQueryException(e);
		}

		ArrayList<TStatement> ret = new ArrayList<TStatement>();

		while (set.hasNext()) {
			BindingSet bs = set.next();
			Value sVal = extractVal(bs.getBinding("subject"), null);
			Value pVal = extractVal(bs.getBinding("predicate"), null);
			Value oVal = extractVal(bs.getBinding("object"), null);
			// Checked only when assertions are enabled; otherwise a missing subject or predicate
			// reaches SerializableTStatement as null.
			assert sVal != null && pVal != null : "Parsed query must have subj., pred. and obj. after parsing";
			ret.add(new SerializableTStatement((Resource)sVal, (URI)pVal, oVal,
					RdfQueryService.CONTEXT_URI, null));
		}
		set.close();
		return new CloseableIteratorImpl<TStatement>(ret.iterator());
	}

	// Evaluates an already parsed expression and streams the binding sets; an ORDIException passes
	// on only its message, not its cause.
	@ServiceMethod
	public CloseableIterator<? extends BindingSet> evaluate(final TupleExpr tupleExpr,
			BindingSet bindings, Dataset dataset, boolean includeInferred, URI tripleset)
		throws RdfQueryException
	{
		ensureConnection();
		ensureStreaming();
		CloseableIterator<? extends BindingSet> ordiResult;
		try {
			ordiResult = evaluateLocal(tupleExpr, bindings, dataset, includeInferred, tripleset);
		}
		catch (ORDIException e) {
			throw new RdfQueryException(e.getMessage());
		}

		long id = streamCount.incrementAndGet();
		MessageStreamCloseableIterator<BindingSet> result = new MessageStreamCloseableIterator<BindingSet>(
				id);
		BindingSetPackager packager = new BindingSetPackager();
		result.setPackager(packager);
		streaming.create(String.valueOf(id));
		PostResultStreamTask<BindingSet> task = new PostResultStreamTask<BindingSet>(streaming,
				(CloseableIterator<BindingSet>)ordiResult, packager, String.valueOf(id));
		schedule(task);

		return result;
	}

	// Every evaluation path ends here. It also ensures the streaming component, so callers such as
	// construct can create streams afterwards.
	private CloseableIterator<? extends BindingSet> evaluateLocal(final TupleExpr tupleExpr,
			BindingSet bindings, Dataset dataset, boolean includeInferred, URI tripleset)
		throws ORDIException
	{
		ensureConnection();
		ensureStreaming();
		return conn.evaluate(tupleExpr, bindings, dataset, includeInferred, tripleset);
	}

	// Hands the task to the pool, which is null before startup and refuses tasks after shutdown.
	private void schedule(PostResultStreamTask<?> task)
	{
		if (log.isDebugEnabled()) {
			log.debug(String.format("Scheduling response task for stream: %s ", task
					.getStreamName()));
		}
		pool.execute(task);
	}

	// String form of evaluate: parsing and evaluation happen in evaluateLocal, and only the
	// resulting rows are streamed, each binding set packaged by a BindingSetPackager.
	@ServiceMethod
	public CloseableIterator<? extends BindingSet> evaluate(String query, String language,
			boolean includeInferred, URI tripleset)
		throws RdfQueryException
	{
		CloseableIterator<? extends BindingSet> ordiResult = evaluateLocal(query, language,
				includeInferred, tripleset);

		long id = streamCount.incrementAndGet();
		MessageStreamCloseableIterator<BindingSet> result = new MessageStreamCloseableIterator<BindingSet>(
				id);
		BindingSetPackager packager = new BindingSetPackager();
		result.setPackager(packager);
		streaming.create(String.valueOf(id));
		PostResultStreamTask<BindingSet> task = new PostResultStreamTask<BindingSet>(streaming,
				(CloseableIterator<BindingSet>)ordiResult, packager, String.valueOf(id));
		schedule(task);

		return result;
	}

	// SeRQL is checked first, then SPARQL, each matched ignoring case; any other language is
	// rejected. The text is parsed against PROTONS_NS, and SeRQL queries then go through
	// patchSerqlCount. The tuple expression runs with an empty binding set and the parsed dataset,
	// which may be the one patchSerqlCount set.
	public CloseableIterator<? extends BindingSet> evaluateLocal(String query, String language,
			boolean includeInferred, URI tripleset)
		throws RdfQueryException
	{
		log.info(query);
		QueryParser parser = null;
		if ("serql".equalsIgnoreCase(language))
			parser = QueryParserRegistry.getInstance().get(QueryLanguage.SERQL).getParser();
		if (parser == null && "sparql".equalsIgnoreCase(language))
			parser = QueryParserRegistry.getInstance().get(QueryLanguage.SPARQL).getParser();
		if (parser == null)
			throw new RdfQueryException("Unsupported language: " + language);

		ParsedQuery parsed;
		try {
			parsed = parser.parseQuery(query, PROTONS_NS);
			if ("serql".equalsIgnoreCase(language)) {
				patchSerqlCount(parsed);
			}
		}
		catch (MalformedQueryException e) {
			throw new RdfQueryException(e.getMessage());
		}

		ensureConnection();
		BindingSet bindingSet = new EmptyBindingSet(); // TODO: bindings
		TupleExpr tupleExpr = parsed.getTupleExpr();
		try {
			return evaluateLocal(tupleExpr, bindingSet, parsed.getDataset(), includeInferred,
					tripleset);
		}
		catch (ORDIException e) {
			throw new RdfQueryException(e);
		}
	}

	// Visitor that descends only through Projection, Extension and StatementPattern nodes down to
	// their Vars. Every other node type listed here has an empty body, so its subtree is skipped.
	// It looks for the first Var whose value is COUNT_URI.
	class CountContextFinder extends QueryModelVisitorBase<Exception>
	{
		public boolean found = false;

		public void meet(Or node) throws Exception
		{
		}

		public void meet(And node) throws Exception
		{
		}

		public void meet(MathExpr node) throws Exception
		{
		}

		public void meet(Compare node) throws Exception
		{
		}

		public void meet(QueryRoot node) throws Exception
		{
		}

		public void meet(Distinct node) throws Exception
		{
		}

		public void meet(Order node) throws Exception
		{
		}

		public void meet(Projection node) throws Exception
		{
			node.visitChildren(this);
		}

		public void meet(MultiProjection node) throws Exception
		{
		}

		public void meet(Union node) throws Exception
		{
		}

		public void meet(Difference node) throws Exception
		{
		}

		public void meet(Filter node) throws Exception
		{
		}

		public void meet(Intersection node) throws Exception
		{
		}

		public void meet(Join node) throws Exception
		{
		}

		public void meet(LeftJoin node) throws Exception
		{
		}

		public void meet(ProjectionElemList nodes) throws Exception
		{
		}

		public void meetOther(QueryModelNode node) throws Exception
		{
		}

		public void meet(EmptySet node) throws Exception
		{
		}

		public void meet(Extension node) throws Exception
		{
			node.visitChildren(this);
		}

		public void meet(ExtensionElem node) throws Exception
		{
		}

		public void meet(SingletonSet node) throws Exception
		{
		}

		public void meet(StatementPattern node) throws Exception
		{
			node.visitChildren(this);
		}

		public void meet(ValueConstant node) throws Exception
		{
		}

		public void meet(BNodeGenerator node) throws Exception
		{
		}

		public void meet(Bound node) throws Exception
		{
		}

		public void meet(Datatype node) throws Exception
		{
		}

		public void meet(IsBNode node) throws Exception
		{
		}

		public void meet(IsLiteral node) throws Exception
		{
		}

		public void meet(IsResource node) throws Exception
		{
		}

		public void meet(IsURI node) throws Exception
		{
		}

		public void meet(Label node) throws Exception
		{
		}

		public void meet(Lang node) throws Exception
		{
		}

		public void meet(LangMatches node) throws Exception
		{
		}

		public void meet(LocalName node) throws Exception
		{
		}

		public void meet(Namespace node) throws Exception
		{
		}

		public void meet(Regex node) throws Exception
		{
		}

		public void meet(Str node) throws Exception
		{
		}

		/**
		 * Stops after the first match. The matching Var asks its parent to replace it with null,
		 * and found tells patchSerqlCount to restrict the dataset.
		 */
		public void meet(Var node) throws Exception
		{
			Value val = node.getValue();
			if (this.found || !(val instanceof URI))
				return;

			if (COUNT_URI.equals(val)) {
				this.found = true;
				node.replaceWith(null);
			}
		}

		public void meet(Group node) throws Exception
		{
		}

		public void meet(GroupElem node) throws Exception
		{
		}

		public void meet(SameTerm node) throws Exception
		{
		}

		public void meet(Slice node) throws Exception
		{
		}

		public void meet(Reduced node) throws Exception
		{
		}

		public void meet(FunctionCall node) throws Exception
		{
		}

		public void meet(Count node) throws Exception
		{
		}

		public void meet(Min node) throws Exception
		{
		}

		public void meet(Max node) throws Exception
		{
		}

		public void meet(Like like) throws Exception {
		}

		public void meet(Exists exists) throws Exception {
		}

		public void meet(In in) throws Exception {
		}

		public void meet(CompareAny compareany) throws Exception {
		}

		public void meet(CompareAll compareall) throws Exception {
		}

		public void meet(OrderElem node) throws Exception {
		}

		public void meet(ProjectionElem node) throws Exception {
		}
		public void meet(Not node) throws Exception {
		}
		
	}

	// Shared by all entry points; incrementAndGet keeps ids unique even when requests run at the
	// same time.
	final AtomicLong streamCount = new AtomicLong();

	// Runs CountContextFinder over the children of the root expression. When a COUNT_URI Var was
	// removed, the query gets a dataset whose only named graph is COUNT_URI. Any exception from
	// the visit is logged and the dataset stays as parsed.
	private void patchSerqlCount(ParsedQuery parsed)
	{
		TupleExpr expr = parsed.getTupleExpr();
		try {
			CountContextFinder finder = new CountContextFinder();
			expr.visitChildren(finder);
			if (finder.found) {
				DatasetImpl dataSet = new DatasetImpl();
				dataSet.addNamedGraph(COUNT_URI);
				parsed.setDataset(dataSet);
			}

		}
		catch (Exception e) {
			log.error(e);
		}
	}

	// Parses the string as SPARQL with ng as its base URI and evaluates with inference on, a null
	// dataset and a null triple set. It schedules the rows under a new stream id with a null
	// packager and returns that id rather than an iterator.
	@Override
	@ServiceMethod
	public long evaluate(String sparql, String ng)
		throws RdfQueryException
	{

		log.info(sparql);
		QueryParser sparqlParser = QueryParserRegistry.getInstance()
				.get(QueryLanguage.SPARQL).getParser();
		ParsedQuery query = null;
		try {
			query = sparqlParser.parseQuery(sparql, ng);
		}
		catch (MalformedQueryException e) {
			throw new RdfQueryException(e);
		}
		
		ensureConnection();
		ensureStreaming();
		BindingSet bindingSet = new EmptyBindingSet(); // TODO: bindings
		TupleExpr tupleExpr = query.getTupleExpr();
		try {
			CloseableIterator<? extends BindingSet> result = conn.evaluate(tupleExpr, bindingSet, null, true, null);
			long id = streamCount.incrementAndGet();
			PostResultStreamTask<BindingSet> task = new PostResultStreamTask<BindingSet>(streaming,
					(CloseableIterator<BindingSet>)result, null, String.valueOf(id));
			schedule(task);
			
			return id;
			
		}
		catch (ORDIException e) {
			throw new RdfQueryException(e);
		}
	}

}

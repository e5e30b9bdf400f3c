package com.zenvatra.platform.rdf;

import com.zenvatra.ordi.tripleset.TStatement;
import com.zenvatra.platform.messaging.MessageValuePackager;

import org.openrdf.model.URI;

/**
 * Stand-in for the platform's packager of statements: a message is a {@link SerializableTStatement}.
 */
public class TStatementPackager implements MessageValuePackager<TStatement> {
	@Override
	public Object pack(TStatement st) {
		return new SerializableTStatement(st.getSubject(), st.getPredicate(), st.getObject(),
				(URI) st.getContext(), null);
	}

	@Override
	public TStatement unpack(Object message) {
		return (TStatement) message;
	}
}

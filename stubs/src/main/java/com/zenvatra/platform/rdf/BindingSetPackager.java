package com.zenvatra.platform.rdf;

import com.zenvatra.platform.messaging.MessageValuePackager;

import org.openrdf.query.Binding;
import org.openrdf.query.BindingSet;
import org.openrdf.query.impl.MapBindingSet;

/**
 * Stand-in for the platform's packager of binding sets: a message is a copy of the bindings.
 */
public class BindingSetPackager implements MessageValuePackager<BindingSet> {
	@Override
	public Object pack(BindingSet bindings) {
		MapBindingSet message = new MapBindingSet();
		for (Binding binding : bindings) {
			message.addBinding(binding);
		}
		return message;
	}

	@Override
	public BindingSet unpack(Object message) {
		return (BindingSet) message;
	}
}

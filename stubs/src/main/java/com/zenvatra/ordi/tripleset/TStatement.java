package com.zenvatra.ordi.tripleset;

import org.openrdf.model.Statement;

/**
 * Stand-in for ORDI's statement.
 */
public interface TStatement extends Statement {
}

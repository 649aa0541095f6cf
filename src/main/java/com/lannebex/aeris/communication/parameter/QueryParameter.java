package com.lannebex.aeris.communication.parameter;

/**
 * Sent under the key query with the text unchanged.
 */
public class QueryParameter extends Parameter {

	public QueryParameter(String value) {
		super("query", value);
	}

}

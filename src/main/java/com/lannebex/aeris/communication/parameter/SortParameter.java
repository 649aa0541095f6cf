package com.lannebex.aeris.communication.parameter;

/**
 * Sent under the key sort with the text unchanged.
 */
public class SortParameter extends Parameter {

	public SortParameter(String value) {
		super("sort", value);
	}

}

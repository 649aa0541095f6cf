/*
 * Request parameter named from, carrying the given value unchanged.
 */
package com.lannebex.aeris.communication.parameter;

public class FromParameter extends Parameter {

	public FromParameter(String value) {
		super("from", value);
	}

}

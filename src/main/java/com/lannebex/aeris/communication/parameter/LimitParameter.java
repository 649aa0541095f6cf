/*
 * Request parameter named limit, with the integer written as decimal text.
 */
package com.lannebex.aeris.communication.parameter;

public class LimitParameter extends Parameter {

	public LimitParameter(int limit) {
		super("limit", String.valueOf(limit));
	}

}

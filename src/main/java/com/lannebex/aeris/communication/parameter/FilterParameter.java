/*
 * Request parameter named filter, carrying the given string unchanged.
 */
package com.lannebex.aeris.communication.parameter;

public class FilterParameter extends Parameter {
	
	public FilterParameter(String filter) {
		super("filter", filter);
	}

}

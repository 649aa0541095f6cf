/*
 * Collects request parameters through chained with-calls, each appending one parameter object to a
 * list. Every with-method returns this same builder, so calls can be chained in one expression.
 * build turns the collected list into an array in insertion order. Calling a method twice adds two
 * parameters with the same name, because nothing here replaces or merges entries.
 */
package com.lannebex.aeris.communication.parameter;

import java.util.ArrayList;
import java.util.List;

public class ParameterBuilder {
	private List<Parameter> parameters;
	
	public ParameterBuilder() {
		// The list holds the parameters in the order the with-calls were made.
		parameters = new ArrayList<Parameter>();
	}
	
	public ParameterBuilder withFields(CodedInterface... fields) {
		parameters.add(FieldsParameter.initWith(fields));
		return this;
	}
	
	public ParameterBuilder withFilter(String filter) {
		parameters.add(new FilterParameter(filter));
		return this;
	}
	
	public ParameterBuilder withFrom(String value) {
		parameters.add(new FromParameter(value));
		return this;
	}
	
	public ParameterBuilder withPlace(double topLat, double leftLon, 
			double botLat, double rightLon) {
		parameters.add(new PlaceParameter(topLat, leftLon, botLat, rightLon));
		return this;
	}
	
	public ParameterBuilder withQuery(String value) {
		parameters.add(new QueryParameter(value));
		return this;
	}
	
	public ParameterBuilder withSort(String value) {
		parameters.add(new SortParameter(value));
		return this;
	}
	
	/**
     * Adds a limit parameter.
     *
     * @param limit, The max number of results that you want to get back
     * @return The Builder object
     */
    public ParameterBuilder withLimit(int limit) {
        parameters.add(new LimitParameter(limit));
        return this;
    }
	
	public Parameter[] build() {
		// Entries are copied in insertion order into a fresh array, so later additions to the
		// builder do not change an array already built.
		Parameter[] params = new Parameter[parameters.size()];
		for (int i = 0; i < parameters.size(); ++i) {
			params[i] = parameters.get(i);
		}
		return params;
	}
}

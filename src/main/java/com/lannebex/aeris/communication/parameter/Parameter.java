/*
 * Holds a name and value as given; AerisRequest.toUrl percent-encodes only the value, so names go
 * into the URL unchanged.
 */
package com.lannebex.aeris.communication.parameter;

/**
 * One name=value pair of a request.
 */
public class Parameter {
    protected String name;
    protected String value;

    public Parameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}

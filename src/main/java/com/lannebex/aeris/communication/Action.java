package com.lannebex.aeris.communication;

/**
 * How the place is matched; the code is the path segment after the endpoint.
 */
public enum Action {
    CLOSEST("closest");

    private final String code;

    Action(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

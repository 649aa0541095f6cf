package com.lannebex.aeris.communication;

/**
 * The data sets the client can ask for; the code is the first path segment of a request.
 */
public enum EndpointType {
    ADVISORIES("advisories"),
    FORECASTS("forecasts"),
    OBSERVATIONS("observations");

    private final String code;

    EndpointType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

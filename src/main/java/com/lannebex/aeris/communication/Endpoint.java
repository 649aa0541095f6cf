package com.lannebex.aeris.communication;

/**
 * One endpoint of the weather API, e.g. observations.
 */
public class Endpoint {
    private final EndpointType type;

    public Endpoint(EndpointType type) {
        this.type = type;
    }

    public EndpointType getType() {
        return type;
    }

    public String getPath() {
        return type.getCode();
    }
}

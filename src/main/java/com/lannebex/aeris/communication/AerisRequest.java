package com.lannebex.aeris.communication;

import android.net.Uri;

import com.lannebex.aeris.communication.parameter.Parameter;

/**
 * One request: endpoint, action and parameters, turned into
 * {@code <base>/<endpoint>/<action>?name=value&...} with the parameters in the given order.
 */
public class AerisRequest {
    public static final String BASE_URL = "https://weather.example/";

    private final Endpoint endpoint;
    private final Action action;
    private final Parameter[] parameters;
    private boolean debug;

    public AerisRequest(Endpoint endpoint, Action action, Parameter... parameters) {
        this.endpoint = endpoint;
        this.action = action;
        this.parameters = parameters;
    }

    public AerisRequest withDebugOutput(boolean debug) {
        this.debug = debug;
        return this;
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * Values are percent-encoded; the extra parameters (credentials) follow the request's own.
     */
    public String toUrl(String base, Parameter... extra) {
        StringBuilder url = new StringBuilder(base).append(endpoint.getPath()).append('/').append(action.getCode());
        char separator = '?';
        for (Parameter[] group : new Parameter[][]{parameters, extra}) {
            for (Parameter parameter : group) {
                url.append(separator).append(parameter.getName()).append('=').append(Uri.encode(parameter.getValue()));
                separator = '&';
            }
        }
        return url.toString();
    }
}

/*
 * Request parameter named client_id, carrying the given value unchanged.
 */
package com.lannebex.aeris.communication.parameter;

public class ClientIdParameter extends Parameter {

    public ClientIdParameter(String value) {
        super("client_id", value);
    }
}

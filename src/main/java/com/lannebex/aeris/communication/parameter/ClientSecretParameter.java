/*
 * Request parameter named client_secret, carrying the given value unchanged.
 */
package com.lannebex.aeris.communication.parameter;

public class ClientSecretParameter extends Parameter {

    public ClientSecretParameter(String value) {
        super("client_secret", value);
    }
}

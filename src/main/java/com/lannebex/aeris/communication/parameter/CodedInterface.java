package com.lannebex.aeris.communication.parameter;

/**
 * Something sent to the API by its code, e.g. a field name.
 */
public interface CodedInterface {
    String getCode();
}

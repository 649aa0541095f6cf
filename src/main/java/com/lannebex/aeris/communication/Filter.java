package com.lannebex.aeris.communication;

/**
 * Named filter values for the filter parameter.
 */
public enum Filter {
    DAY_ONE("day");

    private final String code;

    Filter(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

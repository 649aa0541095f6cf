package com.lannebex.aeris.model;

/**
 * The error part of an answer, e.g. code "warn_no_data".
 */
public class AerisError {
    public String code;
    public String description;
}

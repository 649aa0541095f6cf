package com.lannebex.aeris.util;

public class MathUtil {

    // Inverse hyperbolic sine; java.lang.Math has no asinh function.
    public static double asinh(double x) {
        // asinh(x) = ln(x + sqrt(x² + 1)), e.g. asinh(0) = ln(1) = 0.
        return Math.log(Math.sqrt(Math.pow(x, 2) + 1) + x);
    }
}

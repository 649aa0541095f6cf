/*
 * Makes one pass over the characters. It upper-cases the first letter at the start or after a
 * delimiter, and lower-cases every other letter; Delimiter pairs a character with its Behavior.
 */
package com.lannebex.aeris.util;

import java.util.List;
import java.util.Locale;

/**
 * Capitalizes the first letter of the text and every letter that follows a delimiter.
 */
public class WordsCapitalizer {

    public enum Behavior {
        CAPITALIZE_AFTER_MARKER
    }

    public static class Delimiter {
        final Behavior behavior;
        final char delimiter;

        public Delimiter(Behavior behavior, char delimiter) {
            this.behavior = behavior;
            this.delimiter = delimiter;
        }
    }

    public static String capitalizeEveryWord(String source, List<Delimiter> delimiters, Locale locale) {
        char[] chars = source.toCharArray();
        boolean capitalizeNext = true;
        for (int i = 0; i < chars.length; i++) {
            // Non-letters leave the flag set, so the next letter is the one capitalized. With a
            // space as delimiter, "hELLO wORLD" gives "Hello World" and "1st" gives "1St".
            if (capitalizeNext && Character.isLetter(chars[i])) {
                chars[i] = String.valueOf(chars[i]).toUpperCase(locale).charAt(0);
                capitalizeNext = false;
            } else if (Character.isLetter(chars[i])) {
                chars[i] = String.valueOf(chars[i]).toLowerCase(locale).charAt(0);
            }
            for (Delimiter delimiter : delimiters) {
                // Checked after the case change, so the flag applies from the character after the
                // delimiter onward.
                if (delimiter.behavior == Behavior.CAPITALIZE_AFTER_MARKER && chars[i] == delimiter.delimiter) {
                    capitalizeNext = true;
                }
            }
        }
        return new String(chars);
    }
}

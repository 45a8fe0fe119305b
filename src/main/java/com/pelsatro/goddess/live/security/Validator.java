/*
 * isEmail returns false for null and true only when all of the text matches EMAIL, whose domain
 * part needs at least one dot.
 */
package com.pelsatro.goddess.live.security;

import java.util.regex.Pattern;

/**
 * Checks user input.
 */
public class Validator {

    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    public static boolean isEmail(String text) {
        return text != null && EMAIL.matcher(text).matches();
    }
}

package com.zentetix.miacore.utils;

import java.util.regex.Pattern;

/**
 * Checks on e-mail addresses typed in the login, registration and form screens.
 */
public class EmailUtils {

    // local part, "@", then dot-separated labels ending in a top level domain of two letters or more
    private static final Pattern ADDRESS = Pattern.compile(
            "^[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*"
                    + "@([A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?\\.)+[A-Za-z]{2,}$");

    /**
     * Surrounding blanks are ignored; null is not valid.
     */
    public static boolean isValidAddress(String address) {
        if (address == null) {
            return false;
        }
        String trimmed = address.trim();
        return trimmed.length() <= 254 && ADDRESS.matcher(trimmed).matches();
    }
}

package com.zentetix.miacore.api.content;

import java.util.Locale;

/**
 * Maps an Endpoint to the key of its route in R.raw.api_client_conf: the constant's name in lower
 * case (e.g. USER_PROFILE → "user_profile").
 */
public class Mapper {

    public static String getValueOf(Endpoint endpoint) {
        if (endpoint == null) {
            return null;
        }
        return endpoint.name().toLowerCase(Locale.ROOT);
    }
}

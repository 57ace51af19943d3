package com.zentetix.miacore.services.authentication;

/**
 * Told each new AuthenticationStatus value (AUTHORIZED after a login or a token refresh, LOGGED_OUT
 * after a logout).
 */
public interface OnStatusChangeListener {
    void onChange(Object value);
}

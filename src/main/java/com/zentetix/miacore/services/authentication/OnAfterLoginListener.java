package com.zentetix.miacore.services.authentication;

/**
 * Runs once a login succeeded, after every OnLoginListener: where the app goes next.
 */
public interface OnAfterLoginListener {
    void onLoggedIn(Object payload);
}

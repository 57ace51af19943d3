package com.zentetix.miacore.services.authentication;

/**
 * Runs once a logout is done, after every OnLogoutListener: where the app goes next.
 */
public interface OnAfterLogoutListener {
    void onLoggedOut(Object payload);
}

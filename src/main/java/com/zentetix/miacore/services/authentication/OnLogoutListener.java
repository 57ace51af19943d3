package com.zentetix.miacore.services.authentication;

/**
 * Told the end of each logout, with the user that was signed in.
 */
public interface OnLogoutListener {
    void onLoggedOut(Object payload);

    void onError(Object payload);
}

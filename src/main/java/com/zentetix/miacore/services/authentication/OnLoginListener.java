package com.zentetix.miacore.services.authentication;

/**
 * Told the end of each login: the user fields the backend returned, or its error answer (null when
 * the backend could not be reached).
 */
public interface OnLoginListener {
    void onLoggedIn(Object payload);

    void onError(Object payload);
}

package com.zentetix.miacore.services.authentication;

/**
 * Told the end of each registration: the backend's answer, or its error answer (null when the
 * backend could not be reached).
 */
public interface OnSignupListener {
    void onSignup(Object payload);

    void onError(Object payload);
}

package com.zentetix.miacore.services.authentication;

/**
 * Told whether MIAAuthenticationService could be started.
 */
public interface OnServiceStartListener {
    void onSuccess();

    void onError();
}

package com.zentetix.miacore.attendances.listeners;

/**
 * Told the outcome of one attendance registration.
 */
public interface RegistrationPushListener {
    void onPushedCorrectly();

    void onPushedWithError();
}

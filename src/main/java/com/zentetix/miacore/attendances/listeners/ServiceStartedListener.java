package com.zentetix.miacore.attendances.listeners;

/**
 * Told whether MIAAttendancesService could be started.
 */
public interface ServiceStartedListener {
    void onStartSuccess();

    void onStartError();
}

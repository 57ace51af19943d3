package com.zentetix.miacore.attendances.errors;

/**
 * An attendances call failed because the event or ticket does not exist (HTTP 404).
 */
public class AttendancesServiceNotFoundError extends Exception {

    public AttendancesServiceNotFoundError(String message) {
        super(message);
    }
}

package com.zentetix.miacore.attendances.errors;

/**
 * An attendances call failed because the call needs authorization (HTTP 401).
 */
public class AttendancesServiceUnauthorizedError extends Exception {

    public AttendancesServiceUnauthorizedError(String message) {
        super(message);
    }
}

package com.zentetix.miacore.attendances.errors;

/**
 * An attendances call failed because the server refuses the credentials (HTTP 403).
 */
public class AttendancesServiceBadCredentialsError extends Exception {

    public AttendancesServiceBadCredentialsError(String message) {
        super(message);
    }
}

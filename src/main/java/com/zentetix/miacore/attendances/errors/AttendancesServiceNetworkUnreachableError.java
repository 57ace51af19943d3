package com.zentetix.miacore.attendances.errors;

/**
 * An attendances call failed because the server cannot be reached.
 */
public class AttendancesServiceNetworkUnreachableError extends Exception {

    public AttendancesServiceNetworkUnreachableError(String message) {
        super(message);
    }
}

package com.zentetix.miacore.attendances.errors;

/**
 * An attendances call failed because the server refuses the data sent (HTTP 400, 409, 422) or the call could not be made.
 */
public class AttendancesServiceInvalidDataError extends Exception {

    public AttendancesServiceInvalidDataError(String message) {
        super(message);
    }
}

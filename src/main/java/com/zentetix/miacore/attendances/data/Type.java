package com.zentetix.miacore.attendances.data;

/**
 * What an attendances call reads: events, or the tickets of an event.
 */
public enum Type {
    EVENTS,
    TICKETS
}

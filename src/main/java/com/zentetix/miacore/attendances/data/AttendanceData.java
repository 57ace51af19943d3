package com.zentetix.miacore.attendances.data;

/**
 * Describes an attendances call: what it reads (type, quantity), for which event and ticket, and
 * the text the result is filtered by (query; it is not sent, the service applies it).
 */
public class AttendanceData {

    private final Type type;
    private final Quantity quantity;
    private final String event;
    private final String ticket;
    private final String query;

    public AttendanceData(Type type, Quantity quantity, String event, String ticket, String query) {
        this.type = type;
        this.quantity = quantity;
        this.event = event;
        this.ticket = ticket;
        this.query = query;
    }

    public Type getType() {
        return type;
    }

    public Quantity getQuantity() {
        return quantity;
    }

    public String getEvent() {
        return event;
    }

    public String getTicket() {
        return ticket;
    }

    public String getQuery() {
        return query;
    }

    /**
     * Names the resource read (type, event, ticket), so that a filtered search and the list it
     * searches share their stored copy.
     */
    public String getCacheKey() {
        return type + "|" + (event != null ? event : "") + "|" + (ticket != null ? ticket : "");
    }
}

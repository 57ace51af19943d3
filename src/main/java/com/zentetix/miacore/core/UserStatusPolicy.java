package com.zentetix.miacore.core;

/**
 * What the booking detail offers the user for a course, from the user's status on it and the
 * state of its booking system (BookingDetailActivity.getStatus).
 */
public enum UserStatusPolicy {
	/** Places left and the user is not on the course: book it. */
	BOOKABLE,
	/** No places left, the queue is open: join the queue. */
	QABLE,
	/** The user holds a place: cancel the booking. */
	BOOKED,
	/** The user is in the queue: leave it. */
	ENQUEUED,
	/** The user holds a place and check-in is open. */
	CHECKABLE,
	/** The user has checked in. */
	CHECKEDIN,
	/** Bookings are closed. */
	EXPIRED,
	/** Bookings are closed and the user held a place. */
	BOOKED_EXPIRED,
	/** The status is not known (no session): log in first. */
	UNDEFINED
}

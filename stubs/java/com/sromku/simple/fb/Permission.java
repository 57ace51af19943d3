// Stand-in for the simple-fb library (com.sromku.simple.fb), which no registry here serves:
// the Facebook permissions the app asks for, each with the name Facebook gives it.
package com.sromku.simple.fb;

public enum Permission {
	USER_PHOTOS("user_photos"),
	EMAIL("email"),
	PUBLISH_ACTION("publish_actions"),
	USER_BIRTHDAY("user_birthday"),
	USER_LOCATION("user_location");

	private final String value;

	Permission(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return value;
	}
}

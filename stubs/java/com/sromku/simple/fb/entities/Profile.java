// Stand-in for the simple-fb library (com.sromku.simple.fb), which no registry here serves:
// a Facebook user's profile. No network is reached here, so a profile exists only when a test
// hands one to SimpleFacebook.setTestAccount; it is made from the field names Facebook uses
// (id, name, email, first_name, middle_name, last_name, gender, birthday, locale, picture,
// location, languages as a comma-separated list).
package com.sromku.simple.fb.entities;

import com.sromku.simple.fb.utils.PictureAttributes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Profile {

	private final Map<String, String> fields;

	public Profile(Map<String, String> fields) {
		this.fields = new HashMap<String, String>(fields);
	}

	public String getId()         { return fields.get("id"); }
	public String getName()       { return fields.get("name"); }
	public String getEmail()      { return fields.get("email"); }
	public String getFirstName()  { return fields.get("first_name"); }
	public String getMiddleName() { return fields.get("middle_name"); }
	public String getLastName()   { return fields.get("last_name"); }
	public String getGender()     { return fields.get("gender"); }
	public String getBirthday()   { return fields.get("birthday"); }
	public String getLocale()     { return fields.get("locale"); }
	public String getPicture()    { return fields.get("picture"); }

	/** The place the user lives in, or null when the profile names none. */
	public Location getLocation() {
		String name = fields.get("location");
		return name == null ? null : new Location(name);
	}

	/** The user's languages, or null when the profile names none. */
	public List<String> getLanguages() {
		String languages = fields.get("languages");
		if (languages == null) {
			return null;
		}
		List<String> list = new ArrayList<String>();
		for (String language : languages.split(",")) {
			if (language.trim().length() > 0) {
				list.add(language.trim());
			}
		}
		return list;
	}

	@Override
	public String toString() {
		return "Profile" + fields;
	}

	public static class Location {
		private final String name;

		Location(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/** The profile fields a request asks for. */
	public static class Properties {
		private final Map<String, Object> properties;

		private Properties(Map<String, Object> properties) {
			this.properties = Collections.unmodifiableMap(properties);
		}

		@Override
		public String toString() {
			return properties.keySet().toString();
		}

		public static class Builder {
			private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

			public Builder add(String property) {
				properties.put(property, null);
				return this;
			}

			public Builder add(String property, PictureAttributes attributes) {
				properties.put(property, attributes);
				return this;
			}

			public Properties build() {
				return new Properties(new LinkedHashMap<String, Object>(properties));
			}
		}
	}
}

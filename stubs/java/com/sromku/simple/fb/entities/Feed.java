// Stand-in for the simple-fb library (com.sromku.simple.fb), which no registry here serves:
// a post for the user's Facebook feed.
package com.sromku.simple.fb.entities;

/**
 * Only holds the post's fields: SimpleFacebook.publish here counts the post without reading them,
 * while the library sends them to Facebook.
 */
public class Feed {

	private final String name;
	private final String caption;
	private final String description;
	private final String link;
	private final String picture;
	private final Privacy privacy;

	private Feed(Builder builder) {
		this.name = builder.name;
		this.caption = builder.caption;
		this.description = builder.description;
		this.link = builder.link;
		this.picture = builder.picture;
		this.privacy = builder.privacy;
	}

	public static class Builder {
		private String name;
		private String caption;
		private String description;
		private String link;
		private String picture;
		private Privacy privacy;

		public Builder setName(String name)               { this.name = name; return this; }
		public Builder setCaption(String caption)         { this.caption = caption; return this; }
		public Builder setDescription(String description) { this.description = description; return this; }
		public Builder setLink(String link)               { this.link = link; return this; }
		public Builder setPicture(String picture)         { this.picture = picture; return this; }
		public Builder setPrivacy(Privacy privacy)        { this.privacy = privacy; return this; }

		public Feed build() {
			return new Feed(this);
		}
	}
}

// Stand-in for the simple-fb library (com.sromku.simple.fb), which no registry here serves:
// who may see a feed post.
package com.sromku.simple.fb.entities;

public class Privacy {

	public enum PrivacySettings {
		EVERYONE
	}

	private final PrivacySettings settings;

	private Privacy(PrivacySettings settings) {
		this.settings = settings;
	}

	public static class Builder {
		private PrivacySettings settings;

		public Builder setPrivacySettings(PrivacySettings settings) {
			this.settings = settings;
			return this;
		}

		public Privacy build() {
			return new Privacy(settings);
		}
	}
}

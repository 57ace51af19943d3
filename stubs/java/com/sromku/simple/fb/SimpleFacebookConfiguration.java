// Stand-in for the simple-fb library (com.sromku.simple.fb), which no registry here serves:
// the app id, namespace and permissions that SimpleFacebook is set up with.
package com.sromku.simple.fb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the app id and namespace but reads neither, since no Facebook SDK is set up here; only the
 * permission list is read.
 */
public class SimpleFacebookConfiguration {

	private final String appId;
	private final String namespace;
	private final List<Permission> permissions;

	private SimpleFacebookConfiguration(Builder builder) {
		this.appId = builder.appId;
		this.namespace = builder.namespace;
		this.permissions = Collections.unmodifiableList(new ArrayList<Permission>(builder.permissions));
	}

	public List<Permission> getPermissions() {
		return permissions;
	}

	public static class Builder {
		private String appId;
		private String namespace;
		private List<Permission> permissions = new ArrayList<Permission>();

		public Builder setAppId(String appId) {
			this.appId = appId;
			return this;
		}

		public Builder setNamespace(String namespace) {
			this.namespace = namespace;
			return this;
		}

		public Builder setPermissions(Permission[] permissions) {
			this.permissions = new ArrayList<Permission>();
			if (permissions != null) {
				this.permissions.addAll(Arrays.asList(permissions));
			}
			return this;
		}

		public SimpleFacebookConfiguration build() {
			return new SimpleFacebookConfiguration(this);
		}
	}
}

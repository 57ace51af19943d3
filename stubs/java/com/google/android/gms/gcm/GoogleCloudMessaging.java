// Stand-in for Google Cloud Messaging (play-services-gcm), which no registry here serves: the
// scope under which InstanceID hands out push tokens.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

	public static final String INSTANCE_ID_SCOPE = "GCM";

	private GoogleCloudMessaging() {
	}
}

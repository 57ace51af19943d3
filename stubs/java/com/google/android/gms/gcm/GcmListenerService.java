// Stand-in for Google Cloud Messaging (play-services-gcm), which no registry here serves. The
// push host is an outside service, so no message arrives by itself: a message is delivered by
// starting the service with an Intent whose extras are the message data (the extra "from" names
// the sender), as a test does. Each such start calls onMessageReceived once, on the thread that
// runs onStartCommand, then stops that start.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

	/** Called for each message delivered; a subclass handles it. */
	public void onMessageReceived(String from, Bundle data) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getExtras() != null) {
			Bundle data = new Bundle(intent.getExtras());
			String from = data.getString("from");
			data.remove("from");
			onMessageReceived(from, data);
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

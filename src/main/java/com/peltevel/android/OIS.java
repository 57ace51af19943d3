// Stand-in: the OIS ad SDK's entry class (an ad service's), which the first commit does not hold.
// Only the types that the player's files use are here; the stand-in player serves no ad.
package com.peltevel.android;

public class OIS {

	/** Which device id fills the [scdid] placeholder of an ad request. */
	public enum OISdeviceIdSource {
		ANDROIDID, EMEI, MACID, CUSTOM
	}

	/** Told each tracking event of the current ad (impression, start, quartiles, click...). */
	public interface TrackingListener {
		void onTrack(String event);
	}
}

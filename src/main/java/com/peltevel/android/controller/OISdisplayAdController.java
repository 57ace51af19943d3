// Stand-in: the OIS ad SDK's display-ad controller (an ad service's), which the first commit does
// not hold. Only what the player's files use is here: the listener through which the player
// talks to the host of a display ad.
package com.peltevel.android.controller;

public class OISdisplayAdController {

	public interface ResponseListener {
		/** The size the ad view should take for an ad of the given media size; null keeps it. */
		int[] updateDimensions(int mediaWidth, int mediaHeight);
		/** Returns true when the host opened the click-through itself. */
		boolean handleClickThru(String url);
		void willShowAd();
		void didFailLoad();
	}
}

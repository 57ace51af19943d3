// Stand-in: the OIS ad SDK's in-stream controller (an ad service's), which the first commit does
// not hold. Only what the player's files use is here: the listener through which the player
// talks to the host's content video.
package com.peltevel.android.controller;

public class OISinstreamController {

	public interface ResponseListener {
		void updateProgress(int duration, int position, int bufferPercent);
		void pauseContent(boolean pause);
		void midrollIsActive(boolean active);
		/** The size the ad view should take for an ad of the given media size; null keeps it. */
		int[] updateDimensions(int mediaWidth, int mediaHeight);
		void hideControls();
		void showControls();
		/** Returns true when the host opened the click-through itself. */
		boolean handleClickThru(String url);
		void linearPreparedToPlay();
		void proceedStart();
		void proceedEnd();
		void willShowAd();
		void didFailLoad();
	}
}

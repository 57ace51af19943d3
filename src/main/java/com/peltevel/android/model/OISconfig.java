// Stand-in: the OIS ad SDK's player configuration (an ad service's), which the first commit does
// not hold. The stand-in is set up with no ad: every slot's queue (preroll, midroll, postroll,
// overlay) is empty, so each slot ends at once and hands back to the content. The look-and-feel
// values are plain defaults.
package com.peltevel.android.model;

import android.view.ViewGroup;

import com.peltevel.android.OIS;

public class OISconfig {

	private boolean midrollInit = false;

	public static OIS.OISdeviceIdSource getDeviceIdSource() {
		return OIS.OISdeviceIdSource.ANDROIDID;
	}

	public String[] getPreroll() {
		return new String[0];
	}

	public String[] getPostroll() {
		return new String[0];
	}

	public String[] getOverlay() {
		return new String[0];
	}

	public String[] getMidrollAt(int index) {
		return new String[0];
	}

	/** Sets up the midroll slots for content of the given length in seconds; none are set here. */
	public void initMidrolls(int contentDuration) {
		midrollInit = true;
	}

	public boolean isMidrollInit() {
		return midrollInit;
	}

	public void setMidrollInit(boolean midrollInit) {
		this.midrollInit = midrollInit;
	}

	/** The most ads a slot may play; 0 is no limit. */
	public int getMaxAdSlotsFor(String adSlot) {
		return 0;
	}

	/** The longest an image ad stays, in seconds. */
	public int getMaxLinearImageDuration() {
		return 15;
	}

	public boolean isLinearAutostart() {
		return true;
	}

	public boolean isShowLoadingView() {
		return true;
	}

	public String getLinearBackgroundColor() {
		return "#000000";
	}

	public boolean isCountdownEnabled() {
		return true;
	}

	public String getCountdownBarPosition() {
		return "bottom";
	}

	public boolean isSponsorEnabled() {
		return false;
	}

	public String getSponsorBarPosition() {
		return "top";
	}

	public String getSponsorBarAlign() {
		return "left";
	}

	public String getOverlayPosition() {
		return "bottom";
	}

	/** Whether the user is asked before a click-through leaves the ad. */
	public boolean isClickThruAlertEnabled() {
		return true;
	}

	public boolean isOpenClickThruExternal() {
		return false;
	}

	/** Where the click-through page opens; null: in the ad holder. */
	public ViewGroup getClickThruView() {
		return null;
	}
}

// Stand-in: the OIS ad SDK's ad (an ad service's), which the first commit does not hold. Ads are
// an outside service and the stand-in serves none: parsing an ad from a URI or from stored text
// always ends in the parser listener's onParseError, told on the main thread (the model calls
// parse before it moves its queue on, so the answer must come after the call returns). An ad
// that was not parsed has no media, resource, click-through or menu. Tracking events go to the
// tracking listener; callTrackerAndDelete sends each event at most once.
package com.peltevel.android.model;

import android.os.Handler;
import android.os.Looper;

import com.peltevel.android.OIS;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class OISad {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Set<String> sentOnce = new HashSet<String>();
	private OIS.TrackingListener trackingListener;
	private OISvast2.ParserListener parserListener;
	private final ArrayList<OISvast2.SClinearIcon> linearMenu = new ArrayList<OISvast2.SClinearIcon>();
	private int linearMenuHeight;

	public void setTrackingListener(OIS.TrackingListener trackingListener) {
		this.trackingListener = trackingListener;
	}

	public void setParserListener(OISvast2.ParserListener parserListener) {
		this.parserListener = parserListener;
	}

	/** Loads and parses the ad at uri; none is served here. */
	public void parseFromUri(String uri) {
		reportParseError();
	}

	/** Parses the adKind part ("NonLinearAds"...) of a stored VAST text; none is served here. */
	public void parseFromString(String vast, String adKind) {
		reportParseError();
	}

	private void reportParseError() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (parserListener != null) {
					parserListener.onParseError();
				}
			}
		});
	}

	public void callTracker(String event) {
		if (trackingListener != null) {
			trackingListener.onTrack(event);
		}
	}

	public void callTrackerAndDelete(String event) {
		if (sentOnce.add(event)) {
			callTracker(event);
		}
	}

	/** "vast2", "vpaid", "mraid" or "display"; "" when no ad was parsed. */
	public String getAdType()          { return ""; }
	/** "video" or "image"; "" when no ad was parsed. */
	public String getMediaType()       { return ""; }
	public String getMediaFile()       { return ""; }
	public int getMediaWidth()         { return 0; }
	public int getMediaHeight()        { return 0; }
	public boolean isMediaScalable()   { return true; }
	public boolean isMediaMaintainAspectRatio() { return true; }
	/** The ad's length in seconds; 0 when unknown. */
	public int getDuration()           { return 0; }
	public String getResource()        { return ""; }
	public String getResourceType()    { return ""; }
	public int getResourceWidth()      { return 0; }
	public int getResourceHeight()     { return 0; }
	public String getResponseType()    { return ""; }
	public String getCreativeType()    { return ""; }
	public String getHttpBase()        { return ""; }
	public String getClickThrough()    { return ""; }
	public String getReminder()        { return ""; }

	public ArrayList<OISvast2.SClinearIcon> getLinearMenu() {
		return linearMenu;
	}

	/** "top", "bottom" or "overlay"; null when the ad has no menu. */
	public String getLinearMenuPosition() {
		return null;
	}

	public int getLinearMenuHeight() {
		return linearMenuHeight;
	}

	public void setLinearMenuHeight(int linearMenuHeight) {
		this.linearMenuHeight = linearMenuHeight;
	}

	/** How long the menu fades, in ms. */
	public int getLinearMenuFadeOutDuration() {
		return 500;
	}

	/** How long the menu stays fully shown before it fades out, in ms. */
	public int getLinearMenuFadeOutAfter() {
		return 3000;
	}

	/** The most of the ad's height the menu icons may take, in percent. */
	public int getLinearMenuMaxHeightPercent() {
		return 20;
	}
}

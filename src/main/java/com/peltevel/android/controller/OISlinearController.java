/*
 * Drives playback of the current linear ad in response to the model's start, stop, pause and
 * resume callbacks. Video ads play in the model's ad view, with a display mode chosen from the
 * ad's scalable and aspect flags. Image ads are shown by loading generated HTML, with an embedded
 * scaling script, into the image view, and are timed by the model's linear image timer. Each
 * handler branches on the current ad's media type. Any other type does nothing, except in
 * stopLinear, which still notifies the close-button listener and resets progress.
 */
package com.peltevel.android.controller;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;

import com.peltevel.android.model.OISmodel;
import com.peltevel.android.model.OISvpaidInterface;
import com.peltevel.android.utils.OIShttp;
import com.peltevel.android.view.OISlinearAdView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class OISlinearController {
	private OISmodel model;
	
	/**
	 * Hooks the four private handlers into the model at construction, so they run only through
	 * these callbacks and skip().
	 */
	public OISlinearController(OISmodel model) {
		this.model = model;
		
		model.setLinearListener(new OISmodel.LinearListener() {
			@Override public void onStartLinear()  { startLinear(); }
			@Override public void onStopLinear()   { stopLinear(); }
			@Override public void onPauseLinear()  { pauseLinear(); }
			@Override public void onResumeLinear() { resumeLinear(); }
		});
	}
	
	private void startLinear() {
		if("video".equals(model.getCurrentAd().getMediaType())) {
			// Stops any playback still running in the view before the new media path is set and
			// started.
			model.getAdView().stopPlayback();
			model.getAdView().setVisibility(View.VISIBLE);
			model.getAdView().setMediaDimensions(model.getCurrentAd().getMediaWidth(), model.getCurrentAd().getMediaHeight());
			
			// Scalable with aspect kept maps to ORIGINAL_SCALED, scalable without it to
			// SCALED_NOASPECT, and non-scalable to ORIGINAL_UNSCALED.
			if(model.getCurrentAd().isMediaScalable()) {
				if(model.getCurrentAd().isMediaMaintainAspectRatio()) {
					model.getAdView().setScreenMode(OISlinearAdView.DisplayMode.ORIGINAL_SCALED);
				} else {
					model.getAdView().setScreenMode(OISlinearAdView.DisplayMode.SCALED_NOASPECT);
				}
			} else {
				model.getAdView().setScreenMode(OISlinearAdView.DisplayMode.ORIGINAL_UNSCALED);
			}
			
			model.getAdView().setVideoPath(model.getCurrentAd().getMediaFile());
			model.getAdView().setFocusable(false);
			model.getAdView().start();
			
			model.getBackgroundView().setVisibility(View.VISIBLE);
			model.getBackgroundView().setBackgroundColor(Color.parseColor(model.getConfig().getLinearBackgroundColor()));
		} else if("image".equals(model.getCurrentAd().getMediaType())) {
			// The same three cases are passed to the embedded script as the scaleMode string:
			// scale, noasp or original.
			String scaling = model.getCurrentAd().isMediaScalable() ? (model.getCurrentAd().isMediaMaintainAspectRatio() ? "scale" : "noasp") : "original";
			String url     = OIShttp.setPlaceholder(model.getCurrentAd().getMediaFile());
			// The URL is HTML-encoded so quotes or ampersands in it stay inside the src attribute.
			// scaleAd is called both when the image loads and when the body resizes.
			String html    = "<html><head><script type='text/javascript' language='javascript'> var scaleMode = \""+scaling+"\"; "+OISimageScalerJS()+"</script></head><body onresize=\"scaleAd();\" style=\"margin: 0px; padding: 0px;\"><img src=\""+TextUtils.htmlEncode(url)+"\" id=\"ad\" onload=\"scaleAd();\"/></body></html>";
			
			model.getImageView().loadDataWithBaseURL("", html, "text/html", "utf-8", null);
			model.prepareLinear();
			model.getImageView().setFocusable(false);
			model.getImageView().setVisibility(View.VISIBLE);
			
			/*
			 * Image duration is capped by the configured maximum
			 */
			int defaultDuration = model.getConfig().getMaxLinearImageDuration();
			// A positive ad duration below the cap is used; zero, negative or over-cap values fall
			// back to the cap. With a cap of 30, for example, 15 gives 15 while 0 or 45 give 30.
			int duration        = (model.getCurrentAd().getDuration() > 0 && model.getCurrentAd().getDuration() < defaultDuration) ? model.getCurrentAd().getDuration() : defaultDuration;
			model.initLinearImageTimer(duration);
			model.getLinearImageTimer().start();
		}
	}
	
	/**
	 * Reads the OISimageScaler.js resource from OISvpaidInterface's package and appends a newline
	 * after each line. Any failure, including a missing resource whose null stream makes the
	 * reader constructor throw, is printed and yields an empty string, so the page is still built
	 * without the script.
	 */
	private String OISimageScalerJS() {
		BufferedReader   br            = null;
		try {
			StringBuffer     fileContents  = new StringBuffer();
			InputStream      ins           = OISvpaidInterface.class.getResourceAsStream("OISimageScaler.js");
			br = new BufferedReader(new InputStreamReader(ins));
			String  line;

			while ((line = br.readLine()) != null) {
	            fileContents.append(line + "\n");
	        }
			
			return fileContents.toString();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(br != null) {
				try { br.close(); } catch(Exception ignored) {}
			}
		}
		
		return "";
	}
	
	/**
	 * Video stops playback and image cancels its timer, and both are then hidden as INVISIBLE. The
	 * close button is hidden and progress is reset whatever the media type.
	 */
	private void stopLinear() {
		if("video".equals(model.getCurrentAd().getMediaType())) {
			model.getAdView().stopPlayback();
			model.getAdView().setVisibility(View.INVISIBLE);
		} else if("image".equals(model.getCurrentAd().getMediaType())) {
			model.getLinearImageTimer().cancel();
			model.getImageView().setVisibility(View.INVISIBLE);
		}
		
		if(model.getCloseButtonListener() != null) model.getCloseButtonListener().onHideLinearCloseButton();
		model.resetProgress();
	}
	
	private void pauseLinear() {
		if("video".equals(model.getCurrentAd().getMediaType())) {
			model.getAdView().pause();
			// While paused, the video view is shrunk to 1 by 1 and resizing is disabled;
			// resumeLinear undoes both using the model's stored ad-view size.
			model.getAdView().setDimensions(1, 1, 0, 0);
			model.getAdView().setResizeable(false);
		} else if("image".equals(model.getCurrentAd().getMediaType())) {
			model.getLinearImageTimer().pause();
		}
	}
	
	private void resumeLinear() {
		if("video".equals(model.getCurrentAd().getMediaType())) {
			model.getAdView().start();
			model.getAdView().setResizeable(true);
			model.getAdView().setDimensions(model.getAdViewWidth(), model.getAdViewHeight(), 0, 0);
		} else if("image".equals(model.getCurrentAd().getMediaType())) {
			model.getLinearImageTimer().start();
		}
	}
	
	/**
	 * Skipping ends the ad the same way as a stop callback.
	 */
	public void skip() {
		stopLinear();
	}
}

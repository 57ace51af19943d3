/*
 * Builds and manages the icon menu shown over a linear ad, driven by the model's show, hide and
 * fade callbacks. showLinearMenu creates one icon view per icon of the current ad and places it in
 * one of nine anchor containers or, in overlay mode, at numeric coordinates. Whenever an icon view
 * reports it has finished, the menu is laid out again and its height is measured, shrunk if it is
 * over the ad's percentage limit, and stored on the current ad. Touches highlight icons, fire
 * click trackers and open the click URL or a share chooser. The constructor reads the current ad
 * for fade timing, so one must be set before construction.
 */
package com.peltevel.android.controller;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.peltevel.android.model.OISenv;
import com.peltevel.android.model.OISmodel;
import com.peltevel.android.model.OISvast2;
import com.peltevel.android.utils.OIShttp;
import com.peltevel.android.view.OISlinearIconView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OISlinearMenuController {
	private OISmodel                                model;
	private AlphaAnimation                          fadeIn;
	private AlphaAnimation                          fadeOut;
	private ArrayList<OISvast2.SClinearIcon>        icons;
	/**
	 * Handler bound to the constructing thread's Looper. It holds at most one pending fadeOutTask
	 * because fadeIn removes any earlier one before posting, and fadeOut removes it.
	 */
	private Handler                                 fadeOutHandler = new Handler();
	private Runnable                                fadeOutTask = new Runnable() {
		@Override
		public void run() {
			fadeOut();
		}
	};
	
	public OISlinearMenuController(OISmodel model) {
		this.model = model;
		
		model.setLinearMenuListener(new OISmodel.LinearMenuListener() {
			@Override public void onShowLinearMenu()  { showLinearMenu(); }
			@Override public void onHideLinearMenu()  { hideLinearMenu(); }
			@Override public void onFadeLinearMenu()  { fadeIn(); }
		});
		
		// Both animations use the ad's fade-out duration and keep their final alpha through
		// fill-after; the faded-out state is 0.01 alpha rather than 0.
		this.fadeIn = new AlphaAnimation(0.01f, 1.0f);
		this.fadeIn.setFillAfter(true);
		this.fadeIn.setDuration(model.getCurrentAd().getLinearMenuFadeOutDuration());
		this.fadeIn.setInterpolator(new DecelerateInterpolator());
		
		this.fadeOut = new AlphaAnimation(1.0f, 0.01f);
		this.fadeOut.setFillAfter(true);
		this.fadeOut.setDuration(model.getCurrentAd().getLinearMenuFadeOutDuration());
		this.fadeOut.setInterpolator(new AccelerateInterpolator());
	}
	
	/**
	 * Each call restarts the fade-out countdown, so the menu stays up for the configured delay
	 * plus the fade duration after the latest call. For example, a delay of 3000 ms and a duration
	 * of 500 ms schedule fadeOut 3500 ms later.
	 */
	public void fadeIn() {
		model.getLinearMenuViewView().startAnimation(fadeIn);
		fadeOutHandler.removeCallbacks(fadeOutTask);
		fadeOutHandler.postDelayed(fadeOutTask, (model.getCurrentAd().getLinearMenuFadeOutAfter() + model.getCurrentAd().getLinearMenuFadeOutDuration()));
	}
	
	public void fadeOut() {
		model.getLinearMenuViewView().startAnimation(fadeOut);
		fadeOutHandler.removeCallbacks(fadeOutTask);
	}
	
	/**
	 * Converts dp to pixels using the display density, then in portrait removes half of the gap
	 * between pixels and dp. For example, 40 dp at density 2 gives 80 pixels, reduced in portrait
	 * to 80 - round(40 / 2) = 60.
	 */
	private int getPixels(int dp) {
		int pixels = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, OISmodel.getContext().getResources().getDisplayMetrics());
		
		if(OISenv.orientation().equals("portrait")) {
			pixels -= Math.round(((double)pixels - (double)dp) / 2);
		}
		
		return pixels;
	}
	
	private void showLinearMenu() {
		// Clears icons left from an earlier show and zeroes the stored menu height before
		// rebuilding.
		hideLinearMenu();
		
		if(model.getCurrentAd().getLinearMenu() != null && model.getCurrentAd().getLinearMenu().size() > 0) {
			icons = model.getCurrentAd().getLinearMenu();
			
			for(OISvast2.SClinearIcon icon : icons) {
				final OISlinearIconView iconView = new OISlinearIconView(OISmodel.getContext());
				iconView.setDimensions(0, 0, getPixels(icon.width), getPixels(icon.height));
				iconView.setIcon(icon);
				iconView.setVisibility(View.VISIBLE);
				
				/*
				 * Unless the menu is an overlay, the menu position sets the icon's vertical position
				 */
				if(!model.getCurrentAd().getLinearMenuPosition().equals("overlay")) {
					// The row is written into the icon object itself, so the xPos/yPos match below
					// sees the forced row.
					icon.yPos = model.getCurrentAd().getLinearMenuPosition();
				}
				
				// A named x keyword and a named y keyword together pick one of the nine anchor
				// containers. Any other combination is placed only in overlay mode; otherwise the
				// icon view is never added to the menu.
				if(icon.xPos.equals("left") && icon.yPos.equals("top")) {
					model.getLinearMenuViewView().topLeft.addView(iconView);
				} else if(icon.xPos.equals("left") && icon.yPos.equals("middle")) {
					model.getLinearMenuViewView().middleLeft.addView(iconView);
				} else if(icon.xPos.equals("left") && icon.yPos.equals("bottom")) {
					model.getLinearMenuViewView().bottomLeft.addView(iconView);
				} else if(icon.xPos.equals("center") && icon.yPos.equals("top")) {
					model.getLinearMenuViewView().topCenter.addView(iconView);
				} else if(icon.xPos.equals("center") && icon.yPos.equals("middle")) {
					model.getLinearMenuViewView().middleCenter.addView(iconView);
				} else if(icon.xPos.equals("center") && icon.yPos.equals("bottom")) {
					model.getLinearMenuViewView().bottomCenter.addView(iconView);
				} else if(icon.xPos.equals("right") && icon.yPos.equals("top")) {
					model.getLinearMenuViewView().topRight.addView(iconView);
				} else if(icon.xPos.equals("right") && icon.yPos.equals("middle")) {
					model.getLinearMenuViewView().middleRight.addView(iconView);
				} else if(icon.xPos.equals("right") && icon.yPos.equals("bottom")) {
					model.getLinearMenuViewView().bottomRight.addView(iconView);
				} else {
					if(model.getCurrentAd().getLinearMenuPosition().equals("overlay")) {
						try {
							// Both coordinates are parsed before addView, so if either is not an
							// integer the exception skips the add and the icon is left out.
							int x = Integer.parseInt(icon.xPos);
							int y = Integer.parseInt(icon.yPos);
							
							model.getLinearMenuViewView().addView(iconView);
							
							// Negative values count back from the right or bottom edge. For
							// example, x = -10 on an 800-wide ad with a 50-wide icon gives 740;
							// the bottom case also subtracts the bottom offset.
							if(x < 0) x += (model.getAdViewWidth() - icon.width);
							if(y < 0) y += (model.getAdViewHeight() - model.getOffsetBottom() - icon.height);
							
							RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							layoutParams.leftMargin = x;
							layoutParams.topMargin = y;
							iconView.setLayoutParams(layoutParams);
						} catch(NumberFormatException e) {
							/*
							 * Invalid x/y position(s)
							 */
						}
					}
				}
				
				// Runs whenever an icon view signals it has finished, so the menu's layout, height
				// and scaling are recomputed after each icon.
				iconView.setFinishListener(new OISlinearIconView.FinishListener() {
					@Override
					public void onFinish() {
						model.getLinearMenuViewView().placeTo(model.getAdViewWidth(), model.getAdViewHeight(), model.getOffsetTop(), model.getOffsetBottom());
						
						// Only the rows that matter for the menu position are measured: the top
						// row for top, the bottom row for bottom, and all nine containers for
						// overlay. Any other position leaves maxHeight at 0, so no height is
						// stored.
						int maxHeight = 0;
						
						if(model.getCurrentAd().getLinearMenuPosition() != null && model.getCurrentAd().getLinearMenuPosition().equals("top")) {
							if(model.getLinearMenuViewView().topLeft.getHeight() > 0)           { maxHeight = model.getLinearMenuViewView().topLeft.getHeight(); }
							if(model.getLinearMenuViewView().topCenter.getHeight() > maxHeight) { maxHeight = model.getLinearMenuViewView().topCenter.getHeight(); }
							if(model.getLinearMenuViewView().topRight.getHeight() > maxHeight)  { maxHeight = model.getLinearMenuViewView().topRight.getHeight(); }
						}
						
						if(model.getCurrentAd().getLinearMenuPosition() != null && model.getCurrentAd().getLinearMenuPosition().equals("bottom")) {
							if(model.getLinearMenuViewView().bottomLeft.getHeight() > maxHeight)   { maxHeight = model.getLinearMenuViewView().bottomLeft.getHeight(); }
							if(model.getLinearMenuViewView().bottomCenter.getHeight() > maxHeight) { maxHeight = model.getLinearMenuViewView().bottomCenter.getHeight(); }
							if(model.getLinearMenuViewView().bottomRight.getHeight() > maxHeight)  { maxHeight = model.getLinearMenuViewView().bottomRight.getHeight(); }
						}
						
						if(model.getCurrentAd().getLinearMenuPosition() != null && model.getCurrentAd().getLinearMenuPosition().equals("overlay")) {
							if(model.getLinearMenuViewView().topLeft.getHeight()   > maxHeight) { maxHeight = model.getLinearMenuViewView().topLeft.getHeight(); }
							if(model.getLinearMenuViewView().topCenter.getHeight() > maxHeight) { maxHeight = model.getLinearMenuViewView().topCenter.getHeight(); }
							if(model.getLinearMenuViewView().topRight.getHeight()  > maxHeight) { maxHeight = model.getLinearMenuViewView().topRight.getHeight(); }
							
							if(model.getLinearMenuViewView().middleLeft.getHeight()   > maxHeight) { maxHeight = model.getLinearMenuViewView().middleLeft.getHeight(); }
							if(model.getLinearMenuViewView().middleCenter.getHeight() > maxHeight) { maxHeight = model.getLinearMenuViewView().middleCenter.getHeight(); }
							if(model.getLinearMenuViewView().middleRight.getHeight()  > maxHeight) { maxHeight = model.getLinearMenuViewView().middleRight.getHeight(); }
							
							if(model.getLinearMenuViewView().bottomLeft.getHeight()   > maxHeight) { maxHeight = model.getLinearMenuViewView().bottomLeft.getHeight(); }
							if(model.getLinearMenuViewView().bottomCenter.getHeight() > maxHeight) { maxHeight = model.getLinearMenuViewView().bottomCenter.getHeight(); }
							if(model.getLinearMenuViewView().bottomRight.getHeight()  > maxHeight) { maxHeight = model.getLinearMenuViewView().bottomRight.getHeight(); }
						}
						
						if(maxHeight > 0) { // menu has visible icons
							// The percentage uses integer division. For example, a 120-pixel row
							// in a 600-pixel ad is 20 percent; with a 15 percent limit, every
							// container's icons are scaled by 15 / 20 = 0.75 and the stored height
							// becomes 90.
							if((maxHeight * 100 / model.getAdViewHeight()) > model.getCurrentAd().getLinearMenuMaxHeightPercent()) { // icons are too tall
								double scale = ((double)model.getCurrentAd().getLinearMenuMaxHeightPercent() / ((double)maxHeight * (double)100 / (double)model.getAdViewHeight()));
								
								scaleIcons(model.getLinearMenuViewView().topLeft, scale);
								scaleIcons(model.getLinearMenuViewView().topCenter, scale);
								scaleIcons(model.getLinearMenuViewView().topRight, scale);
								
								scaleIcons(model.getLinearMenuViewView().middleLeft, scale);
								scaleIcons(model.getLinearMenuViewView().middleCenter, scale);
								scaleIcons(model.getLinearMenuViewView().middleRight, scale);
								
								scaleIcons(model.getLinearMenuViewView().bottomLeft, scale);
								scaleIcons(model.getLinearMenuViewView().bottomCenter, scale);
								scaleIcons(model.getLinearMenuViewView().bottomRight, scale);
								maxHeight = (int)Math.round(maxHeight * scale);
							}
							
							model.getCurrentAd().setLinearMenuHeight(maxHeight);
						}
						
						// Containers go back to wrap-content so they size to the possibly rescaled
						// icons, and then the model's dimensions are set again from the ad-view
						// size.
						model.getLinearMenuViewView().topLeft.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						model.getLinearMenuViewView().topCenter.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						model.getLinearMenuViewView().topRight.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						model.getLinearMenuViewView().middleLeft.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						model.getLinearMenuViewView().middleCenter.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						model.getLinearMenuViewView().middleRight.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						model.getLinearMenuViewView().bottomLeft.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						model.getLinearMenuViewView().bottomCenter.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						model.getLinearMenuViewView().bottomRight.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						model.setDimensions(model.getAdViewWidth(), model.getAdViewHeight());
					}
				});
				
				
				iconView.setTouchListener(new OISlinearIconView.TouchListener() {
					@Override
					public void onTouchUp(OISlinearIconView view, OISvast2.SClinearIcon clickedIcon) {
						// Restores the normal image after the highlight set on touch-down.
						iconView.loadResource();
						
						// When the click tracker URL is non-empty, it is requested through OIShttp
						// before any navigation.
						if(clickedIcon.clickTrack.length() > 0) {
							OIShttp http = new OIShttp();
							http.get(clickedIcon.clickTrack);
						}
						
						// A plain click-through goes to an activity only if one can resolve the
						// URL, and the model's resume-on-focus flag is set just before launching.
						// With no handler, the icon's clickBack value is passed to the menu view's
						// click listener instead.
						if(clickedIcon.socialNetwork.length() == 0 && clickedIcon.click.length() > 0) {
							Intent resource_item = new Intent(Intent.ACTION_VIEW);
							resource_item.setData(Uri.parse(clickedIcon.click));
							PackageManager packageManager = OISmodel.getContext().getPackageManager();
							List<ResolveInfo> list = packageManager.queryIntentActivities(resource_item, PackageManager.MATCH_DEFAULT_ONLY);
							boolean isActivitiesLaunchable = (list.size() > 0);
							
							if(isActivitiesLaunchable) {
								model.setResumeAdOnFocus(true);
								OISmodel.getContext().startActivity(resource_item);
							} else {
								/*
								 * No activity can handle the click-through
								 */
								model.getLinearMenuViewView().fireClickListener(clickedIcon.clickBack);
							}
						} else if(clickedIcon.socialNetwork.equals("twitter")) {
							share("twit", clickedIcon.socialMessage, clickedIcon.socialURL, clickedIcon.socialImage);
						} else if(clickedIcon.socialNetwork.equals("facebook")) {
							share("facebook", clickedIcon.socialMessage, clickedIcon.socialURL, clickedIcon.socialImage);
						}
					}
					
					@Override
					public void onTouchDown(OISlinearIconView view, OISvast2.SClinearIcon clickedIcon) {
						iconView.loadHighlightResource();
					}
				});
				
				iconView.loadResource();
			}
		}
		
		model.getLinearMenuViewView().setVisibility(View.VISIBLE);
		fadeIn();
	}
	
	/**
	 * Uses each child's current laid-out width and height, so the result reflects sizes at the
	 * moment the finish callback runs. Each child gets new LinearLayout params of the rounded
	 * scaled size.
	 */
	private void scaleIcons(LinearLayout container, double scale) {
		int childCount = container.getChildCount();
		for(int i=0; i<childCount; i++) {
			container.getChildAt(i).setLayoutParams(new LinearLayout.LayoutParams((int)Math.round(container.getChildAt(i).getWidth() * scale), (int)Math.round(container.getChildAt(i).getHeight() * scale)));
		}
	}
	
	/**
	 * Looks up every activity accepting plain-text ACTION_SEND and keeps those whose package or
	 * activity name contains the network key. The first match becomes the chooser's main intent
	 * and the rest go in EXTRA_INITIAL_INTENTS. If nothing matches, it returns without launching,
	 * with the resume-on-focus flag already set.
	 */
	private void share(String social, String socialText, String socialURL, String socialImage) {
		model.setResumeAdOnFocus(true);
		
		List<Intent> targetedShareIntents = new ArrayList<Intent>();
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		List<ResolveInfo> resInfo = OISmodel.getContext().getPackageManager().queryIntentActivities(shareIntent, 0);
		
		if(!resInfo.isEmpty()) {
			for(ResolveInfo info : resInfo) {
				Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
				targetedShare.setType("text/plain");
				Locale           locale = Locale.getDefault();
				
				// Names are lowercased with the default locale before the substring test, so the
				// network key must itself be lowercase to match.
				if((info.activityInfo.packageName.toLowerCase(locale).contains(social) || info.activityInfo.name.toLowerCase(locale).contains(social))) {
					// Facebook gets the URL, other networks get the message
					String contentText = (social.equals("facebook")) ? socialURL : socialText;
					targetedShare.putExtra(Intent.EXTRA_TEXT, contentText.trim());
					targetedShare.setPackage(info.activityInfo.packageName);
					targetedShareIntents.add(targetedShare);
				}
			}
			
			if(targetedShareIntents.isEmpty()) return;
			
			Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share");
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
			OISmodel.getContext().startActivity(chooserIntent);
		}
	}
	
	/**
	 * Hides and resets the menu view and zeroes the stored menu height, which only the finish
	 * callback sets back to a positive value.
	 */
	private void hideLinearMenu() {
		model.getLinearMenuViewView().setVisibility(View.INVISIBLE);
		model.getLinearMenuViewView().reset();
		model.getCurrentAd().setLinearMenuHeight(0);
	}
	
	public void skip() {
		hideLinearMenu();
	}
	
	/**
	 * Delegates to the current ad's tracker under the event name click.
	 */
	public void fireClickThruTracker() {
		model.getCurrentAd().callTracker("click");
	}
}

package com.zentetix.miacore.core;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.RelativeLayout;

import com.peltevel.android.controller.OISinstreamController;
import com.peltevel.android.controller.OISlinearController;
import com.peltevel.android.controller.OISlinearMenuController;
import com.peltevel.android.controller.OISvpaidController;
import com.peltevel.android.model.OISmodel;

/**
 * The smart clip, the advertising clip the launcher shows before the app when
 * app_std_smart_clip_adv is YES: the ad player (com.peltevel.android) runs its preroll over this
 * screen's view. When the player hands back (the preroll is over, or there is no ad) and the screen
 * is bound to UIService, it goes on to the main navigation (or the login the app requires at start),
 * as the launcher would have, and closes.
 */
public class SmartClipActivity extends UIServiceBaseActivity {

	private OISmodel player;
	private boolean clipOver = false;
	private boolean handedOn = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RelativeLayout clip = new RelativeLayout(this);
		setContentView(clip);
		player = new OISmodel(this, clip);
		new OISlinearController(player);
		new OISlinearMenuController(player);
		new OISvpaidController(player);
		player.rListener = new Preroll();
		player.setCurrentAdSlot("preroll");
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		super.onServiceConnected(name, service);
		handOn();
	}

	private void handOn() {
		if (handedOn || !clipOver || !uiServiceBound || uiservice == null) {
			return;
		}
		handedOn = true;
		if (!uiservice.checkStartLogin("fromSplash")) {
			uiservice.launchActivity(new Intent(this, NavigationHelper.getNavActivity()));
		}
		finish();
	}

	/** The player's calls to its host: the clip has no content video of its own. */
	private class Preroll implements OISinstreamController.ResponseListener {
		@Override public void updateProgress(int duration, int position, int bufferPercent) { }
		@Override public void pauseContent(boolean pause) { }
		@Override public void midrollIsActive(boolean active) { }
		@Override public int[] updateDimensions(int mediaWidth, int mediaHeight) { return null; }
		@Override public void hideControls() { }
		@Override public void showControls() { }
		@Override public boolean handleClickThru(String url) { return false; }
		@Override public void linearPreparedToPlay() { player.startLinear(); }
		@Override public void willShowAd() { }
		@Override public void didFailLoad() { }
		@Override public void proceedEnd() { }

		/** The preroll is over: on to the app. */
		@Override
		public void proceedStart() {
			clipOver = true;
			handOn();
		}
	}
}

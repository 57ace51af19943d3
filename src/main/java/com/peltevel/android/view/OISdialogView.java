// Stand-in: the OIS ad SDK's click-through dialog (an ad service's), which the first commit does
// not hold. Asks the user whether to open the ad's page; the listener gets true for yes, false
// for no or when the dialog cannot be shown. With the alert turned off in the config the answer
// is yes at once.
package com.peltevel.android.view;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.peltevel.android.model.OISconfig;
import com.peltevel.android.model.OISmodel;

public class OISdialogView {

	public interface OISdialogClickListener {
		void onClick(boolean positive);
	}

	private final OISconfig config;
	private OISdialogClickListener clickListener;

	public OISdialogView(OISconfig config) {
		this.config = config;
	}

	public void setClickListener(OISdialogClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public void show() {
		if (!config.isClickThruAlertEnabled()) {
			answer(true);
			return;
		}
		try {
			new AlertDialog.Builder(OISmodel.getContext())
					.setMessage("Open the advertiser's page?")
					.setPositiveButton("Open", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							answer(true);
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							answer(false);
						}
					})
					.setCancelable(false)
					.show();
		} catch (RuntimeException e) {
			// The model's context cannot hold a window (it is not an Activity): nothing is opened.
			answer(false);
		}
	}

	private void answer(boolean positive) {
		if (clickListener != null) {
			clickListener.onClick(positive);
		}
	}
}

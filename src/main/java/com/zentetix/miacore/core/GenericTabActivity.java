/*
 * Base tab-host activity that records itself in a static field on creation and clears it on
 * destruction, setting up its context, preference store and screen density first. Each creation
 * also stores the app's version code under "dbversion". It further offers dialogs for connection
 * errors and for opening Wi-Fi settings, a connectivity check and the display width, and forwards
 * permission results to the shared permission manager.
 */
package com.zentetix.miacore.core;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.view.Display;
import android.widget.RelativeLayout;

import com.adsdk.sdk.AdManager;
import com.adsdk.sdk.banner.AdView;
import com.zentetix.miacore.R;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.utils.Utils;

public class GenericTabActivity extends TabActivity implements ITable {

	/**
	 * Static, so it holds the most recently created instance. Cleared when that instance is
	 * destroyed.
	 */
	protected static TabActivity activity;
	protected float density;
	protected Context mContext;
	// Banner Load Requirements
	protected AdView mAdView;
	protected RelativeLayout adLayout;
	protected AdManager mManager;
	public AppPreference mAppPreference;
	protected SQLiteHelper mDatabaseHelper;
	public GPSTracker gps;
	// Register Task
	public android.os.AsyncTask<Void, Void, Void> mRegisterTask;
	public float mDensity = 1;
	// Bitmap Cache
	public BitmapLruCache mCache;
	public android.os.AsyncTask<Void, Void, Void> mlocalSettingsLoadTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before anything reads getActivity().
		activity = this;
		mContext = this;
		// Initialize App Preferences
		mAppPreference = AppPreference.getInstance(mContext);
		// Initialize Density
		density = Utils.getDensity(this);
		// Set DB Key
		AppPreference.getInstance(mContext).putInt("dbversion", Utils.getVersionCode(mContext));
	}

	@Override
	protected void onDestroy() {
		// Cleared only while the static field still points here, so destroying an older instance
		// after a newer one was created keeps the newer reference.
		if (activity == this) {
			activity = null;
		}
		super.onDestroy();
	}

	/**
	 * Null until the first onCreate, and after the held instance is destroyed.
	 */
	public static TabActivity getActivity() {
		return activity;
	}

	public void showAlertBoxForWIFI() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(R.string.internet_dialog_title);
		b.setMessage(R.string.internet_dialog_message);
		// The positive button opens the system Wi-Fi settings screen; the negative one just
		// cancels the dialog.
		b.setPositiveButton(R.string.gps_dialog_positive_btn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				// Launched from this instance, the same one the dialog was built on.
				GenericTabActivity.this.startActivity(intent);
			}
		});

		b.setNegativeButton(R.string.gps_dialog_negative_btn, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		b.show();
	}

	public void showAlertDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setIcon(android.R.drawable.ic_dialog_alert);
		b.setTitle(R.string.std_error_title);
		b.setMessage(R.string.std_error_connection_message);
		b.setPositiveButton(R.string.ok, null);
		b.create().show();
	}

	public void showAlertDialog2() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setIcon(android.R.drawable.ic_dialog_alert);
		b.setTitle(R.string.std_error_title2);
		b.setMessage(R.string.std_error_connection_message2);
		b.setPositiveButton(R.string.ok, null);
		b.create().show();
	}

	public boolean haveNetConnection() {
		return Utils.haveNetConnection(mContext);
	}

	/**
	 * Pixel width of the default display, read afresh on each call.
	 */
	public int getDeviceWidth() {
		Display display = getWindowManager().getDefaultDisplay();
		return display.getWidth();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The base class handles the result first; the manager then gets this activity, the
		// request code and the grant results, but not the permission names.
		PermissionManager.getInstance().onRequestPermissionsResult(this, requestCode, grantResults);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Puts an entry in the bundle before the superclass writes its own state, so the saved
		// bundle always holds at least one key.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}
}

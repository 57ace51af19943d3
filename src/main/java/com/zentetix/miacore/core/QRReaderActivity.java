/*
 * launchScanner asks PermissionManager for camera access, and startScan opens QRCodeReaderActivity
 * through IntentIntegrator. onActivityResult passes the read text to UIDataManager.showController.
 * The scanning flag is set in startScan and cleared when a scan result arrives, so the button
 * cannot open a second scanner while one is out. Manager errors, and codes that open no screen,
 * end in the alert built by onError.
 */
package com.zentetix.miacore.core;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * QR reader screen (qrreaderviewcontroller). It opens the camera at once, and again from its scan
 * button. A read code is an action of the app (a URL giving the action or the action itself); the
 * UIDataManager carries it out, e.g. opens the screen it names. A code it can't use (one that
 * opens nothing) shows an error.
 */
public class QRReaderActivity extends ZenteTixActivity implements UIDataManager.OnUIDataManagerListener {

	private TextView messageView;
	private boolean scanning = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		detailView = setContentView(R.layout.qr_reader_view_layout, R.id.qr_reader_container);
		onCreateContentView();
		hideProgressDialog();
		// Only on first creation; a recreated screen does not relaunch the camera and waits for
		// the scan button.
		if (savedInstanceState == null) {
			launchScanner();
		}
	}

	@Override
	public void onCreateContentView() {
		messageView = (TextView) findViewById(R.id.qr_reader_message);
		Button scanButton = (Button) findViewById(R.id.qr_scan_button);
		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchScanner();
			}
		});
	}

	/**
	 * Asks for the camera, then opens the scanner.
	 */
	private void launchScanner() {
		// True from startScan until a scan result arrives; after a denied permission it stays
		// false, so the button can ask again.
		if (scanning) {
			return;
		}
		try {
			// Any approved permission starts the scan; exceptions from the request are only
			// printed, leaving the screen as it is.
			PermissionManager.getInstance().buildRequest(this, new String[] { Manifest.permission_group.CAMERA },
					new ResponseCallback() {
						@Override
						public void onResponseReady(ArrayList<String> requested, ArrayList<Permission> approved,
								ArrayList<Permission> denied) {
							if (approved.size() > 0) {
								startScan();
							} else {
								messageView.setText(R.string.qr_reader_no_camera);
							}
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startScan() {
		// Set before the scanner starts, so taps made while it opens are ignored.
		scanning = true;
		IntentIntegrator integrator = new IntentIntegrator(this);
		integrator.setCaptureActivity(QRCodeReaderActivity.class);
		integrator.setPrompt(getResources().getString(R.string.scan_barcode));
		integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
		integrator.setCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
		integrator.setBeepEnabled(true);
		integrator.setOrientationLocked(true);
		integrator.initiateScan();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result is null for request codes that are not the integrator's, and those go to the
		// parent.
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		if (result == null) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		// Cleared for cancelled scans too, so the button works again.
		scanning = false;
		String contents = result.getContents();
		// A cancelled or empty scan only shows the prompt and dispatches nothing.
		if (contents == null || contents.length() == 0) {
			messageView.setText(R.string.qr_reader_prompt);
			return;
		}
		Logger.onChannel(Channel.DEBUG, "# QR-SCAN DATA: " + contents);
		UIDataManager manager = new UIDataManager(this) {
			@Override
			public boolean onParsedData(HashMap<String, Object> map) {
				// a code that opens no screen (neither a screen's JSON nor a URL answering one) is invalid
				boolean shown = super.onParsedData(map);
				if (!shown) {
					// Code 0 with a null message makes the alert show the default invalid-code
					// text.
					QRReaderActivity.this.onError(0, null);
				}
				return shown;
			}
		};
		// This screen is the listener, so the manager's errors also reach onError.
		manager.setOnUIDataManagerListener(this);
		manager.showController(contents);
	}

	@Override
	public void onError(int code, final String message) {
		// Posted to the UI thread so onError can be called from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// No dialog is shown on a screen that is closing.
				if (isFinishing()) {
					return;
				}
				AlertDialog.Builder alert = new AlertDialog.Builder(QRReaderActivity.this);
				alert.setTitle(R.string.std_error_title);
				// A null or empty message falls back to qr_reader_invalid_code.
				alert.setMessage(message != null && message.length() > 0 ? message : getString(R.string.qr_reader_invalid_code));
				alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alert.show();
			}
		});
	}
}

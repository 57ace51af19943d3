/*
 * Starts a barcode scan when asked, either through a message with trigger event scanCode or
 * through showReader, and publishes the scanned text as the onResult signal. launchQRReader
 * requests camera permission and, in the permission callback, configures and starts the scan
 * activity and then clears the locked flag. onActivityResult handles a result only while that flag
 * is clear and sets it again at once, so each launch yields at most one fireSignal. Errors
 * reported through onError are shown as an alert on the UI thread.
 */
package com.zentetix.miacore.components;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.google.zxing.integration.android.IntentIntegrator;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.QRCodeReaderActivity;
import com.zentetix.miacore.core.UIDataManager;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;

import java.util.ArrayList;

@Receptors({
        @Receptor(value = {"codeReader.show", "showReader"})
})

@Signals({
        @Signal(value = {"codeReader.result", "onResult"})
})

public class MIACodeReaderComponent extends MIABaseComponent implements UIDataManager.OnUIDataManagerListener {

    // Starts true so that results arriving before any scan was launched are dropped;
    // launchQRReader clears it and onActivityResult sets it again.
    private boolean locked = true;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this fragment instance, and with it the locked flag, across configuration changes
        // of the host activity.
        setRetainInstance(true);
        componentIsReady();

         locked = true;
    }

    @Nullable
    @Override
    public Object onMessageReceived(String from, String to, Object data) {
        // Data that is not a MessageModel is replaced by an empty MessageModel, so the
        // trigger-event lookup below always has an object to call.
        MessageModel mm = null;
        if (data instanceof MessageModel) {
            mm = (MessageModel) data;
        } else {
            mm = new MessageModel();
        }

        String trigger_event = mm.getTrigger_event();

        if (trigger_event.equalsIgnoreCase("foo")) {

        } else if (trigger_event.equalsIgnoreCase("scanCode")) {
            launchQRReader();
        }

        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // While locked, the result is dropped and is not passed on to super.onActivityResult.
        if (locked) return;
        // Relocking before parsing means neither a second delivery nor a failing parse can emit
        // another signal for the same launch.
        locked = true;

        if (resultCode == Activity.RESULT_OK) {
            try {
                // SCAN_RESULT holds the decoded text. Any exception here, including one from a
                // null intent, is caught and printed, and no signal fires.
                String scanResult = data.getStringExtra("SCAN_RESULT");

                if (scanResult != null) {
                    Logger.onChannel(Channel.DEBUG, "# QR-SCAN DATA: " + scanResult);
                    // onResult is the second name of the codeReader.result signal declared above.
                    fireSignal("onResult", scanResult);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onError(int errorCode, final String errMessage) {
        // The dialog is built inside a runnable posted to the UI thread, so callers on any thread
        // can report errors.
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                alert.setTitle("Errore");
                alert.setMessage(errMessage);

                alert.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });


                alert.show();
            }
        });
    }

    private void launchQRReader() {
        try {
            // The permission result arrives later in onResponseReady. A Throwable thrown while
            // building the request is printed, and no scan starts.
            PermissionManager.getInstance().buildRequest(getActivity(), new String[]{Manifest.permission_group.CAMERA},
                    new ResponseCallback() {
                        @Override
                        public void onResponseReady(ArrayList<String> authorizationArray, ArrayList<Permission> refusedPermissions, ArrayList<Permission> allPermissions) {

                            // The second list holds the permissions granted.
                            if (refusedPermissions.size() > 0) {
                                IntentIntegrator scanIntegrator = new IntentIntegrator(
                                        getActivity());
                                // The scan uses QRCodeReaderActivity as its capture screen,
                                // accepts every code type, opens the back camera, beeps on a read
                                // and keeps the orientation fixed.
                                scanIntegrator.setCaptureActivity(QRCodeReaderActivity.class);
                                scanIntegrator.setPrompt(getResources().getString(R.string.scan_barcode));
                                scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
                                scanIntegrator.setCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
                                scanIntegrator.setBeepEnabled(true);
                                scanIntegrator.setOrientationLocked(true);

                                scanIntegrator.initiateScan();
                                // The flag is cleared only after initiateScan, so onActivityResult
                                // accepts the result of this launch. If the callback never reaches
                                // this point, the flag stays set.
                                locked = false;

                            }
                        }
                    });
        } catch (Throwable t) {
            t.printStackTrace();
        }

    }

    // Matches the second name of the codeReader.show receptor. Its payload is ignored, and it
    // behaves like the scanCode message.
    private void showReader(Object data) {
        launchQRReader();
    }

    @Override
    public boolean hasUI() {
        // No view is inflated; the component works only through messages, signals and the scan
        // activity.
        return false;
    }

    @Override
    public void onComponentsReady() {

    }
}

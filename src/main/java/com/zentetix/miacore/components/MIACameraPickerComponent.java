/*
 * Headless component that, on the r_take_photo receptor, requests camera and storage permissions
 * and then launches the camera through CameraImagePicker. The camera result arrives in
 * onActivityResult, which rebuilds the picker if needed, reinitializes it with the saved output
 * path and submits the result intent. The picker then calls onImagesChosen, which passes the first
 * image file to the OnPickListener installed in onCreate. That listener decodes the file into a
 * Bitmap and fires onImage, or fires onError with null when no file is available.
 */
package com.zentetix.miacore.components;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.kbeanie.multipicker.api.CameraImagePicker;
import com.kbeanie.multipicker.api.Picker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.core.imageuploader.OnPickListener;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@Receptors({
        @Receptor({"r_take_photo","takePhoto"})
})
@Signals({
        @Signal({"s_image", "onImage"}),
        @Signal({"s_error", "onError"})
})
public class MIACameraPickerComponent extends MIABaseComponent implements ImagePickerCallback {


    private CameraImagePicker cameraImagePicker;
    // Output path returned by pickImage, which onActivityResult needs to reinitialize the picker.
    // setRetainInstance in onCreate keeps this fragment instance, and so this field, across
    // configuration changes.
    private String cameraPath;
    private OnPickListener onPickListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setOnPickListener(new OnPickListener() {
            @Override
            public void onImagePicked(File imageFile, List<ChosenImage> chosenImage) {
                if(imageFile==null){
                    fireSignal("onError", null);

                } else {
                    // BitmapFactory.decodeFile returns null when the file cannot be decoded, in
                    // which case onImage carries null.
                    Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath());
                    fireSignal("onImage", bitmap);
                }
            }
        });
        // Readiness is reported from onCreate because the component has no view.
        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public Object onMessageReceived(String sender, String trigger_signal, Object args) {
        return null;
    }

    private void takePhoto(Object args){
        PermissionManager.getInstance().buildRequest(getActivity(),
                new String[]{Manifest.permission_group.CAMERA,Manifest.permission_group.STORAGE},
                new ResponseCallback() {
                    @Override
                    public void onResponseReady(ArrayList<String> identifier, ArrayList<Permission> aprovePermission, ArrayList<Permission> denidedPermission) {
                        // The camera opens only if all three runtime permissions are granted when
                        // this check runs, whatever the approved and denied lists contain.
                        // Otherwise nothing happens and no signal fires.
                        if(PermissionManager.getInstance().checkPermission(getActivity(),new Permission(145,Manifest.permission.READ_EXTERNAL_STORAGE))
                                && PermissionManager.getInstance().checkPermission(getActivity(),new Permission(146,Manifest.permission.WRITE_EXTERNAL_STORAGE))
                                && PermissionManager.getInstance().checkPermission(getActivity(),new Permission(33,Manifest.permission.CAMERA))){
                            // The picker is created once and reused for later requests.
                            if(cameraImagePicker == null) {
                                cameraImagePicker = new CameraImagePicker(getActivity());
                                cameraImagePicker.setImagePickerCallback(MIACameraPickerComponent.this);
                            }
                            cameraPath = cameraImagePicker.pickImage();
                        }
                    }
        });

    }

    @Override
    public void onImagesChosen(List<ChosenImage> images) {
        // Only the first chosen image is used. A null or empty list, a null first entry, or an
        // exception while building the File all report a null file, which makes the listener fire
        // onError.
        if(images!=null && !images.isEmpty() && images.get(0)!=null) {
            try {
                File imageFile = new File(images.get(0).getOriginalPath());
                if (onPickListener != null)
                    onPickListener.onImagePicked(imageFile, images);
            } catch (Exception e){
                if(onPickListener!=null)
                    onPickListener.onImagePicked(null,null);
            }
        } else {
            if(onPickListener!=null)
                onPickListener.onImagePicked(null,null);
        }
    }

    @Override
    public void onError(String s) {

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results carrying the camera request code are handled. A cancelled
        // capture produces no signal.
        if (resultCode == Activity.RESULT_OK) {
            // request code of the camera picker
            if (requestCode == Picker.PICK_IMAGE_CAMERA) {
                // The picker is rebuilt here when this instance has none, then reinitialized with
                // the saved path before the result intent is submitted.
                if (cameraImagePicker == null) {
                    cameraImagePicker = new CameraImagePicker(getActivity());
                    cameraImagePicker.setImagePickerCallback(MIACameraPickerComponent.this);
                }
                cameraImagePicker.reinitialize(cameraPath);
                cameraImagePicker.submit(data);
            }
        }
    }

    public void setOnPickListener(OnPickListener onPickListener) {
        this.onPickListener = onPickListener;
    }

}

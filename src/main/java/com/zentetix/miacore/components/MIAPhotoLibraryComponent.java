/*
 * Waits for a gallery request, asks PermissionManager for storage access, and only then lets the
 * lazily built ImagePicker open the gallery. The gallery's result arrives in onActivityResult,
 * which hands it back to the same picker. The picker then calls onImagesChosen or onError on this
 * component, and these turn the result into s_image or s_error.
 */
package com.zentetix.miacore.components;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.Picker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a photo from the device gallery, as MIACameraPickerComponent takes one with the camera:
 * r_pick_photo opens the gallery once storage may be read, and the chosen picture leaves as a
 * Bitmap on s_image (s_error when nothing could be read).
 */
@Receptors({
        @Receptor({"r_pick_photo", "pickPhoto"})
})
@Signals({
        @Signal({"s_image", "onImage"}),
        @Signal({"s_error", "onError"})
})
public class MIAPhotoLibraryComponent extends MIABaseComponent implements ImagePickerCallback {

    // This is created on first use by getImagePicker, and every use in this class goes through
    // that method.
    private ImagePicker imagePicker;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        componentIsReady();
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public Object onMessageReceived(String sender, String trigger_signal, Object args) {
        return null;
    }

    private ImagePicker getImagePicker() {
        if (imagePicker == null) {
            // The picker is tied to this fragment, so the gallery result returns to
            // onActivityResult here; creating it only once keeps the same instance for submit.
            imagePicker = new ImagePicker(this);
            imagePicker.setImagePickerCallback(this);
        }
        return imagePicker;
    }

    private void pickPhoto(Object args) {
        // Once the request settles, the callback checks read access directly instead of reading
        // the approved and denied lists.
        PermissionManager.getInstance().buildRequest(getActivity(),
                new String[]{Manifest.permission_group.STORAGE},
                new ResponseCallback() {
                    @Override
                    public void onResponseReady(ArrayList<String> identifier, ArrayList<Permission> approved, ArrayList<Permission> denied) {
                        // Without read access nothing opens and no signal fires, as with the camera.
                        if (PermissionManager.getInstance().checkPermission(getActivity(), new Permission(145, Manifest.permission.READ_EXTERNAL_STORAGE)))
                            getImagePicker().pickImage();
                    }
                });
    }

    @Override
    public void onImagesChosen(List<ChosenImage> images) {
        // Only the first chosen image is used; an empty list, a missing path or a file that
        // BitmapFactory cannot decode all end on s_error with null.
        Bitmap bitmap = null;
        if (images != null && !images.isEmpty() && images.get(0) != null && images.get(0).getOriginalPath() != null)
            bitmap = BitmapFactory.decodeFile(images.get(0).getOriginalPath());
        if (bitmap != null)
            fireSignal("onImage", bitmap);
        else
            fireSignal("onError", null);
    }

    @Override
    public void onError(String message) {
        // The picker's own error text goes out as it is.
        fireSignal("onError", message);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or any other request code is not forwarded, so neither signal fires.
        if (resultCode == Activity.RESULT_OK && requestCode == Picker.PICK_IMAGE_DEVICE)
            getImagePicker().submit(data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}

package com.zentetix.miacore.core.imageuploader;

import com.kbeanie.multipicker.api.entity.ChosenImage;

import java.io.File;
import java.util.List;

/** Told the picked image: its file and the picker's result, or null and null when picking failed. */
public interface OnPickListener {

	void onImagePicked(File imageFile, List<ChosenImage> chosenImages);
}

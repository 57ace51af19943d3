package com.zentetix.miacore.core.imageuploader;

import android.content.Intent;

/** Receives the activity results of the BaseAppActivity it is registered with. */
public interface OnResultListener {

	void onActivityResult(int requestCode, int resultCode, Intent data);
}

package com.zentetix.miacore.core.imageuploader;

import android.os.Bundle;

/** Saves and restores its state with the BaseAppActivity it is registered with. */
public interface OnInstanceStateListener {

	void onSaveInstanceState(Bundle outState);

	void onRestoreInstanceState(Bundle savedInstanceState);
}

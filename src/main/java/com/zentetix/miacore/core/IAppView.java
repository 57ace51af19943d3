package com.zentetix.miacore.core;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** What every legacy screen (activity or fragment) offers: device facts, data parsing, offline alerts. */
public interface IAppView {

	/** How the screens fit their full-screen background images. */
	ImageView.ScaleType SCALE_CENTER_CROP = ImageView.ScaleType.CENTER_CROP;

	void Log(String message);

	int getDeviceWidth();

	int getDeviceHeight();

	boolean haveNetConnection();

	void onCreateContentView();

	View setContentView(int mainBody, int offlineBody);

	CopyOnWriteArrayList<ConcurrentHashMap<String, String>> converter(Cursor cursor);

	CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(String json);

	CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseDetailJSON(String json);

	void showAlertDialog();

	void showAlertDialog2();

	void showOfflineToast();

	void showOfflineToast3();

	void showAlertBoxForWIFI();
}

package com.zentetix.miacore.components.listeners;

import android.view.View;

import org.json.JSONObject;

/**
 * Lets a list mark a bound row as checked or not from its item.
 */
public interface SelectionListener {
	void setItemChecked(View convertView, JSONObject itemModel);
}

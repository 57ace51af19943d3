package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** A feed request: builds its URL, queries it and hands the parsed rows on. */
public interface IAsyncTask {

	String setupRequest();

	String queryRESTurl(Activity activity, String url, View errorView, ProgressDialog progressDialog);

	void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet);
}

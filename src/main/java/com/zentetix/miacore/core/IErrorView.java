package com.zentetix.miacore.core;

import android.app.ProgressDialog;
import android.view.View;

/** A screen that shows its ErrorView for a failure kind ("nodata", "nonet", ...). */
public interface IErrorView {

	void handleExceptions(View errorView, ProgressDialog loadingDialog, String exceptionType);
}

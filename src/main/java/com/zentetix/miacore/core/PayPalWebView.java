package com.zentetix.miacore.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

/**
 * The PayPal web checkout inside the app: the page of the "redirect" extra (the payment service's
 * page for the order) in a web view. The payment service sends the buyer back to the shop's return
 * address, with the approved payment's paymentId, or to its cancel address. On the return the
 * purchase is confirmed by the voucher payment screen that opened this page (its
 * executeConfirmBuyTask: the shop checks the payment and issues the voucher); a cancel only closes
 * the page. The page never counts as paid by itself.
 */
public class PayPalWebView extends ZenteTixActivity {

	private WebView webView;
	private String redirect;
	/** the screen that opened this page, when it is the voucher payment screen */
	private VoucherPaymentDetailActivity voucherPayment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// the screen that opened this one is still the visible one until this one resumes
		Activity opener = UIService.getVisibleActivity();
		if (opener instanceof VoucherPaymentDetailActivity) {
			voucherPayment = (VoucherPaymentDetailActivity) opener;
		}
		super.onCreate(savedInstanceState);
		redirect = getIntent().getStringExtra("redirect");
		onCreateContentView();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreateContentView() {
		setContentView(R.layout.paypal_web_view, R.id.paypal_web_view);
		webView = (WebView) findViewById(R.id.paypal_web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return onPaymentPageLeft(url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				hideProgressDialog();
			}
		});

		if (redirect == null || redirect.length() == 0) {
			hideProgressDialog();
			finish();
			return;
		}
		webView.loadUrl(redirect);
	}

	/**
	 * True when the url ends the payment (it is then handled here and not loaded): the return with
	 * the approved payment's id, or the cancel.
	 */
	boolean onPaymentPageLeft(String url) {
		if (url == null) {
			return false;
		}
		Uri uri = Uri.parse(url);
		String paymentId = uri.getQueryParameter("paymentId");
		if (paymentId == null) {
			paymentId = uri.getQueryParameter("paymentID");
		}
		if (paymentId != null && paymentId.length() > 0) {
			Logger.onChannel(Channel.DEBUG, "# PayPal: payment returned, confirming");
			if (voucherPayment != null && !voucherPayment.isFinishing()) {
				voucherPayment.executeConfirmBuyTask(paymentId);
			}
			setResult(RESULT_OK);
			finish();
			return true;
		}
		String page = uri.getLastPathSegment();
		if (page != null && page.toLowerCase().contains("cancel")) {
			Logger.onChannel(Channel.DEBUG, "# PayPal: payment cancelled");
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			webView.stopLoading();
			webView.destroy();
			webView = null;
		}
		voucherPayment = null;
		super.onDestroy();
	}
}

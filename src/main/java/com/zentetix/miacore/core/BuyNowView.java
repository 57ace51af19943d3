package com.zentetix.miacore.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;

/**
 * The purchase bar at the bottom of a detail screen: a caption, the price and a button (buy now by
 * default). It can be turned into a plain price bar, a reservation button or a redemption button
 * (a free item, without price).
 */
public class BuyNowView extends LinearLayout {

	private final TextView title;
	private final TextView price;
	private final Button button;

	public BuyNowView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.buy_now_view, this, true);
		title = (TextView) findViewById(R.id.buy_now_title);
		price = (TextView) findViewById(R.id.buy_now_price);
		button = (Button) findViewById(R.id.buy_now_button);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setBtnListener(OnClickListener listener) {
		button.setOnClickListener(listener);
	}

	public void setTitle(int resId) {
		title.setText(resId);
	}

	public void setPrice(String value) {
		price.setText(value);
	}

	/**
	 * Fades the bar in.
	 */
	public void startAnimation() {
		setAlpha(0f);
		animate().alpha(1f).setDuration(400).start();
	}

	public void makeItAsPriceOnlyView() {
		button.setVisibility(View.GONE);
		button.setOnClickListener(null);
	}

	public void makeItAsReservationButton() {
		button.setVisibility(View.VISIBLE);
		button.setText(R.string.voucher_reservation);
	}

	public void makeItAsRedemptButton() {
		title.setVisibility(View.GONE);
		price.setVisibility(View.GONE);
		button.setVisibility(View.VISIBLE);
		button.setText(R.string.redempt);
	}
}

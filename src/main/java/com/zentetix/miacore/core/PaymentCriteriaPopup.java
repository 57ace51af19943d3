package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zentetix.miacore.R;

import java.util.ArrayList;

/**
 * The choice of how to pay for a product: one row per payment method the product allows
 * (paypal_native, paypal_web, free_claim, reservation...), shown over the screen as soon as it is
 * built. The chosen method is stored as the "paysystem" preference and the popup closes; closing
 * it without a choice leaves "paysystem" empty. With "remember" ticked the choice is kept as
 * "save_preference", and later purchases skip the popup.
 */
public class PaymentCriteriaPopup extends PopupWindow {

	private final AppPreference preferences;

	public PaymentCriteriaPopup(Context context, ArrayList<String> methods) {
		super(LayoutInflater.from(context).inflate(R.layout.payment_criteria_popup, null),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		preferences = AppPreference.getInstance(context);
		// a dismissed popup must not buy with an earlier choice
		preferences.putString("paysystem", "");

		View root = getContentView();
		LinearLayout list = (LinearLayout) root.findViewById(R.id.payment_methods);
		final CheckBox remember = (CheckBox) root.findViewById(R.id.remember_payment_method);
		if (methods != null) {
			for (final String method : methods) {
				if (method == null || method.length() == 0) {
					continue;
				}
				TextView row = (TextView) LayoutInflater.from(context).inflate(R.layout.payment_criteria_row, list, false);
				row.setText(labelOf(context, method));
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						preferences.putString("paysystem", method);
						preferences.putBoolean("save_preference", remember.isChecked());
						dismiss();
					}
				});
				list.addView(row);
			}
		}
		root.findViewById(R.id.payment_criteria_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		setBackgroundDrawable(new ColorDrawable(0x99000000));
		setOutsideTouchable(true);
		show(context);
	}

	/**
	 * The method's label: the string resource of that name when there is one, else the name.
	 */
	private static String labelOf(Context context, String method) {
		int id = context.getResources().getIdentifier(method.toLowerCase(), "string", context.getPackageName());
		return id != 0 ? context.getString(id) : method;
	}

	private void show(Context context) {
		if (!(context instanceof Activity)) {
			return;
		}
		final View anchor = ((Activity) context).getWindow().getDecorView();
		// the screen's window may not be attached yet right after it was created
		anchor.post(new Runnable() {
			@Override
			public void run() {
				if (anchor.getWindowToken() != null) {
					showAtLocation(anchor, Gravity.CENTER, 0, 0);
				}
			}
		});
	}
}

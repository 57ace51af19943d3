package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * A text field that shows a clear icon at its end while it holds text and while it is editable;
 * a tap on the icon empties the field.
 */
public class ClearableEditText extends EditText {

	private Drawable clearIcon;
	private boolean readOnly;

	public ClearableEditText(Context context) {
		super(context);
		init();
	}

	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		clearIcon = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
		int size = Math.round(20 * getResources().getDisplayMetrics().density);
		clearIcon.setBounds(0, 0, size, size);
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateClearIcon();
			}
		});
		updateClearIcon();
	}

	private void updateClearIcon() {
		Drawable[] drawables = getCompoundDrawables();
		boolean show = !readOnly && getText() != null && getText().length() > 0;
		setCompoundDrawables(drawables[0], drawables[1], show ? clearIcon : null, drawables[3]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] == clearIcon
				&& event.getX() >= getWidth() - getPaddingRight() - clearIcon.getBounds().width()) {
			setText("");
			return true;
		}
		return super.onTouchEvent(event);
	}

	/** True when the field holds nothing but blanks. */
	public boolean checkEmpty() {
		return getText() == null || getText().toString().trim().length() == 0;
	}

	/** Shows the string resId as the field's error. */
	public void setError(int resId) {
		requestFocus();
		setError(getContext().getString(resId));
	}

	/** Turns the field into a read-only label of its text. */
	public void makeItTextView() {
		readOnly = true;
		setFocusable(false);
		setFocusableInTouchMode(false);
		setCursorVisible(false);
		setKeyListener(null);
		setBackgroundColor(android.graphics.Color.TRANSPARENT);
		updateClearIcon();
	}

	/** Puts the cursor after the last character. */
	public void setSelectionToEnd() {
		setSelection(getText() == null ? 0 : getText().length());
	}
}

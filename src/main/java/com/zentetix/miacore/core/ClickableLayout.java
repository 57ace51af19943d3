/*
 * Inflates a clickable row made of an image icon, a text icon, a link text and a trigger button,
 * and styles it from a button style map that is looked up in the app settings under a
 * "customButton_" key. init runs in a fixed order: width settings set the side padding, the child
 * views are found, the style map is loaded, the link text gets pressed and default backgrounds,
 * and the padding is applied. Later calls to setTexts fill in the icon and text and style them
 * from the same map. Clicks on the row reach every child except the trigger, which has its own
 * listener, background and text.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.joanzapata.android.iconify.Iconify;
import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple encapsulation of an icon view and a text view to form a clickable
 * object. The icon view shows an icon/character, the text view a description.
 * 
 */
public final class ClickableLayout extends FrameLayout implements IWidget,
		IAppViewJSON {
	private AwesomeImageView ivIcon;
	private AwesomeTextView tvIcon;
	private ClickableTextView tvLinkText;
	private HashMap<String, Object> btnStyleMap = new HashMap<String, Object>();
	private final Context mContext;
	private int offSet = 10;
	private int bottomOffSet = 5;
	protected int cornerRadius = 0;
	protected int strokeWidth = 2;
	private Button trigger;

	private String mButtonComponent = "";

	public ClickableLayout(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public ClickableLayout(Context context, String customButton) {
		super(context);
		mContext = context;
		// This must be set before init, because setStyles and setTexts build their settings key
		// from it; the other constructors leave it empty, so no custom key is used.
		this.mButtonComponent = customButton;
		init();
	}

	public ClickableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	@Override
	public void init() {
		LayoutInflater.from(mContext).inflate(R.layout.clickable_layout, this,
				true);
		controlLayoutWidth();
		findViews();
		setStyles();
		setBackgroundDrawables();
		setMainLayoutParams(bottomOffSet);
	}

	public void setAwesomeFontIcon(Iconify.IconValue iconValue) {
		ivIcon.setAwesomeFontIcon(iconValue);
	}

	private void controlLayoutWidth() {
		try {
			// A missing or non-numeric radius setting makes the parse fail, and the radius falls
			// back to 0.
			cornerRadius = Integer.parseInt(IPConstants.getKeySafely("app_std_border_radius"));
		} catch (Exception e) {
			e.printStackTrace();
			cornerRadius = 0;
		}
		// In full-width mode ("YES", in any case) the side padding, stroke and radius are all set
		// to 0.
		if (IPConstants.getKeySafely("app_std_box_full_width").equalsIgnoreCase("YES")) {
			offSet = 0;
			strokeWidth = 0;
			cornerRadius = 0;
		}
	}

	/**
	 * This reads btnStyleMap, so it must run after setStyles has filled it; init keeps that order.
	 */
	private void setBackgroundDrawables() {
			try {
				GradientDrawable defaultLink = CustomGradientDrawable.getShapedDrawable(
						GradientDrawable.RECTANGLE,
						btnStyleMap.get("border_radius"),
						(ArrayList<String>) btnStyleMap.get("bgcolor"),
						CustomGradientDrawable.TOP_BOTTOM,
						btnStyleMap.get("border_color"),
						btnStyleMap.get("border_width"), null);

				GradientDrawable selectedLink = CustomGradientDrawable.getShapedDrawable(
						GradientDrawable.RECTANGLE,
						btnStyleMap.get("border_radius"),
						(ArrayList<String>) btnStyleMap
								.get("selected_bgcolor"),
						CustomGradientDrawable.TOP_BOTTOM,
						btnStyleMap.get("border_color"),
						btnStyleMap.get("border_width"), null);

				// The pressed state is added before the empty state set. StateListDrawable uses
				// the first entry that matches, and the empty set matches every state, so the
				// pressed background would never show if the empty set came first.
				StateListDrawable states = new StateListDrawable();
				states.addState(new int[] { android.R.attr.state_pressed },
						selectedLink);
				states.addState(new int[] {}, defaultLink);
				tvLinkText.setBackgroundDrawable(states);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
	}

	/**
	 * Works like setBackgroundDrawables, but reads a separate map from the
	 * "default_style_location" key. btnStyleMap is left unchanged.
	 */
	public void setBackgroundDrawablesLocation() {
		HashMap<String, Object> mDefaultStyleMap = new HashMap<String, Object>();
		try {
			mDefaultStyleMap = StyleJSONParser.getButtonStyleMap(
					getButtonJSONKey("default_style_location"),
					getButtonJSONKey(mButtonComponent));

			GradientDrawable defaultLink = CustomGradientDrawable.getShapedDrawable(
					GradientDrawable.RECTANGLE,
					mDefaultStyleMap.get("border_radius"),
					(ArrayList<String>) mDefaultStyleMap.get("bgcolor"),
					CustomGradientDrawable.TOP_BOTTOM,
					mDefaultStyleMap.get("border_color"),
					mDefaultStyleMap.get("border_width"), null);

			GradientDrawable selectedLink = CustomGradientDrawable.getShapedDrawable(
					GradientDrawable.RECTANGLE,
					mDefaultStyleMap.get("border_radius"),
					(ArrayList<String>) mDefaultStyleMap
							.get("selected_bgcolor"),
					CustomGradientDrawable.TOP_BOTTOM,
					mDefaultStyleMap.get("border_color"),
					mDefaultStyleMap.get("border_width"), null);

			StateListDrawable states = new StateListDrawable();
			states.addState(new int[] { android.R.attr.state_pressed },
					selectedLink);
			states.addState(new int[] {}, defaultLink);
			tvLinkText.setBackgroundDrawable(states);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scales the HSV brightness by 0.8 and keeps hue and saturation. For example, pure white
	 * (value 1.0) becomes a grey with value 0.8. The one-argument HSVToColor returns an opaque
	 * color, so any alpha in the input is lost.
	 */
	public static int getDarkencolor(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[2] *= 0.8f;
		color = Color.HSVToColor(hsv);
		return color;
	}

	private int getDarkenTextColor(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[2] *= 0.8f;
		color = Color.HSVToColor(hsv);
		return color;
	}

	public void setTexts(String icon, int textId) {
		setTexts(icon, mContext.getString(textId));
	}

	/**
	 * If the icon is empty, the style map's icon_char is used and no icon styles are applied. If
	 * the text is empty, the current text and styles stay as they are. Errors in the first block
	 * are caught, so the settings override below still runs.
	 */
	public void setTexts(String icon, String text) {
		try {
			if (Utils.isNotEmpty(icon)) {
				tvIcon.setIcon(icon);
				setIconStyles();
			} else {
				tvIcon.setIcon(((String) btnStyleMap.get("icon_char")));
			}
			if (Utils.isNotEmpty(text)) {
				tvLinkText.setText(text);
				setLinkTextStyles();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// If the button's settings JSON has an "icon" object, its "char" replaces the icon
			// text that was set above. optString gives an empty string when "char" is absent.
			String defaultValue = IPConstants.getKeySafely(this.getButtonJSONKey(mButtonComponent));
			JSONObject buttonData = new JSONObject(defaultValue);
			JSONObject iconData = buttonData.optJSONObject("icon");
			if (iconData != null) {
				tvIcon.setText(iconData.optString("char"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A visible bottom bar removes the bottom padding. Any other status restores bottomOffSet,
	 * which is 5.
	 */
	public void setVisibilityOfBottomBar(int status) {
		try {
			if(status == View.VISIBLE) {
				setMainLayoutParams(0);
			} else{
				setMainLayoutParams(bottomOffSet);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setIconStyles() {
		try {
			if (btnStyleMap != null && btnStyleMap.size() > 0) {
				// The icon color and size are applied only when both keys exist. A size that is
				// not an integer throws, and the oval background below is then skipped as well.
				if (btnStyleMap.containsKey("icon_font_color")
						&& btnStyleMap.containsKey("icon_font_size")) {
					tvIcon.setStateColors(ColorParser
							.parseColor((String) btnStyleMap
									.get("icon_font_color")));
					tvIcon.setTextSize(Integer
							.valueOf((String) btnStyleMap
									.get("icon_font_size")));
				}

				GradientDrawable iconDrawable = CustomGradientDrawable.getShapedDrawable(
						GradientDrawable.OVAL,
						btnStyleMap.get("icon_border_radius"),
						(ArrayList<String>) btnStyleMap.get("icon_bgcolor"),
						CustomGradientDrawable.TOP_BOTTOM,
						btnStyleMap.get("icon_border_color"),
						btnStyleMap.get("icon_border_width"), null);

				tvIcon.setBackgroundDrawable(iconDrawable);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set link text styles depending on current button's style map. Currently only colors, font and font size are changed depending on style map.
	 */
	private void setLinkTextStyles() {
		try {
			// The font name is looked up under three keys in turn: "font_family", then
			// "font-family", then "font-name". The first non-empty value is used.
			String fName = "";
			try {
				fName = (String) btnStyleMap.get("font_family");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			if (fName == null || fName.equalsIgnoreCase(""))
				try {
					fName = (String) btnStyleMap.get("font-family");
				} catch (Exception e) {
					e.printStackTrace();
				}
			if (fName == null || fName.equalsIgnoreCase(""))
				try {
					fName = (String) btnStyleMap
							.get("font-name");
				} catch (Exception e) {
					e.printStackTrace();
				}
			Typeface font = FontManager.getInstance(mContext).getFont(fName);
			if (font != null) {
				tvLinkText.setTypeface(font);
			}
			if (btnStyleMap.containsKey("font_size")) {
				tvLinkText.setTextSize((Float.valueOf((String) btnStyleMap
						.get("font_size"))));
			}

			// The icon gets the same font color too. setTexts calls this after setIconStyles, so
			// when both icon and text are given, font_color overrides icon_font_color on the icon.
			int iFontColor = getLinkTextColor();
			tvLinkText.setStateColors(iFontColor);
			tvIcon.setStateColors(iFontColor);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Get color from button style map as string and convert it to int color value.
	 * @return int color, transparent when the style says "clear"
	 */
	private int getLinkTextColor() {
		String fontColor = (String) btnStyleMap.get("font_color");
		// The special value "clear" gives a fully transparent color; any other string goes to
		// ColorParser.
		if (fontColor.equalsIgnoreCase("clear")) {
			return Color.TRANSPARENT;
		} else {
			return ColorParser.parseColor(fontColor);
		}
	}

	private void setStyles() {
		tvIcon.setSingleLine(true);
		tvLinkText.setSingleLine(true);
		// The second key is null when no custom button name was given (for example "share" becomes
		// "customButton_share"). findViews has already run at this point, so the trigger
		// background can be set.
		btnStyleMap = StyleJSONParser.getButtonStyleMap(
				getButtonJSONKey("default_style"),
				getButtonJSONKey(mButtonComponent));
		
		setTriggerBackground("app_std_comments_post_button");
	}

	/**
	 * Maps a button name to its settings key by adding a "customButton_" prefix. An empty name
	 * gives null.
	 */
	private String getButtonJSONKey(String buttonName) {
		if (Utils.isNotEmpty(buttonName)) {
			return "customButton_" + buttonName;
		} else {
			return null;
		}
	}

	private void findViews() {
		this.trigger = (Button) this.findViewById(R.id.trigger);
		ivIcon = (AwesomeImageView) this.findViewById(R.id.ivIcon);
		tvIcon = (AwesomeTextView) this.findViewById(R.id.tvIcon);
		tvLinkText = (ClickableTextView) this.findViewById(R.id.tvLinkText);
	}

	/**
	 * Builds pressed and default icon colors. The pressed color is the link color darkened to 80
	 * percent brightness.
	 */
	private void setLinkTextColors() {
		try {
			ColorStateList csl = new ColorStateList(new int[][] {
					new int[] { android.R.attr.state_pressed }, new int[] {} },
					new int[] { getDarkenTextColor(getLinkTextColor()),
							getLinkTextColor() });
			tvIcon.setTextColor(csl);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The parameter shadows the field: the sides always use offSet, and only the bottom changes.
	 */
	public void setMainLayoutParams(int bottomOffSet) {
		try {
			setPadding(offSet, 0, offSet, bottomOffSet);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setLayoutElementsParameters() {
		try {
			// These casts hold only while the icon and link text sit inside a LinearLayout in the
			// inflated layout. Any failure is caught and printed.
			LinearLayout.LayoutParams iconParams = (LinearLayout.LayoutParams) tvIcon
					.getLayoutParams();
			iconParams.setMargins(0, 0, 0, 0);
			tvIcon.setLayoutParams(iconParams);

			LinearLayout.LayoutParams linkParams = (LinearLayout.LayoutParams) tvLinkText
					.getLayoutParams();
			linkParams.setMargins(0, 0, 0, 0);
			tvLinkText.setLayoutParams(linkParams);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		super.setOnClickListener(l);
		ivIcon.setOnClickListener(l);
		tvIcon.setOnClickListener(l);
		tvLinkText.setOnClickListener(l);
	}
	
	public void setOnTriggerClickListener(OnClickListener l) {
		trigger.setOnClickListener(l);
	}

	public void setTriggerVisible(boolean visible) {
		if (trigger != null) {
			if (visible)
				trigger.setVisibility(View.VISIBLE);
			else
				trigger.setVisibility(View.GONE);
		}
	}

	/**
	 * Nothing happens if there is no trigger or the key has no settings value. Otherwise the
	 * model's first bgcolor is used for the normal state and its selected first bgcolor for the
	 * pressed state.
	 */
	public void setTriggerBackground(String customButtonKey) {
		if (trigger != null) {
			String keySafely = IPConstants.getKeySafely(customButtonKey);
			if (keySafely == null)
				return;
			
			StyleModel model = StyleJSONParser.getButtonStyleMap(keySafely);
			Drawable color = Utils.parseColorFromString(model.getFirstBgcolor());
			Drawable selectedColor = Utils.parseColorFromString(model
					.getSelected_first_bgcolor());
			StateListDrawable states = Utils.getButtonStateDrawable(color,
					selectedColor);
			trigger.setBackgroundDrawable(states);
		}
	}
	
	public void setTriggerText(String text) {
		if (trigger != null) {
			trigger.setText(text);
		}
	}
	
	/**
	 * Only GONE and VISIBLE are applied; INVISIBLE and other values are ignored. Whenever the
	 * image icon ends up visible, the text icon is hidden, so only one icon shows.
	 */
	private void setVisibilityOfImageIcon(final int visibility) {
		try {
			final AwesomeTextView iconText = tvIcon;
			final AwesomeImageView iconView = ivIcon;
			if (iconView != null) {
				// Should be only View.GONE or View.VISIBLE.
				if (visibility == View.GONE || visibility == View.VISIBLE) {
					iconView.setVisibility(visibility);
				}
			}
			if((iconText != null) && (iconView.getVisibility() == View.VISIBLE)) {
				iconText.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads the image for the key and shows it, which also hides the text icon.
	 */
	public void setIconByKey(String iconKey) {
		ivIcon.setImageByKey(iconKey);
		setVisibilityOfImageIcon(View.VISIBLE);
	}
	
}

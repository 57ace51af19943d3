/*
 * Builds the shared screen frame for activities and holds the common callbacks. On creation,
 * setAppView runs a fixed sequence: it sets the content layout and left menu, reads ad settings
 * from the launching intent, inflates the navigation bar into the header container, then sets up
 * the error view, breadcrumb and background, and finally picks a navigation title. Looks, such as
 * colors, fonts, sizes and images, come from IPConstants setting keys. The title helpers switch
 * the inflated header between centered text and logo, so setMainNavigationBar must have run first.
 * Other helpers open the map screen with the current intent's extras, build a marker info view and
 * read the last known location.
 */
package com.zentetix.miacore.core;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.navbar.NavBarUtils;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Base activity that builds the common layout of the application screens:
 * navigation bar, left menu, error view, breadcrumb and background.
 * Event handlers are implemented in the concrete classes.
 */
public abstract class ZenteTixActivity extends BaseAppActivity {

	/**
	 * Filled from the "tutorial_key" intent extra each time the navigation bar is built, and read
	 * when the tutorial button is clicked.
	 */
	private String tutorial_json_name;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs after super.onCreate, so every subclass has its frame built during creation.
		setAppView();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The entry is keyed by the simple name of the concrete subclass, not of this base class.
		UIService.removeActivityToLevelStack(getClass().getSimpleName());
	}

	/**
	 * Instantiate breadcrumb ui elements
	 */
	public void setBreadCrumb() {
		// The content view must already be set, as setAppView does first; otherwise findViewById
		// returns null and this line throws. The tab strip starts hidden.
		tabIndicatorLayout = (LinearLayout) findViewById(tabId);
		tabIndicatorLayout.setVisibility(View.GONE);
		dynamicTab = new DynamicTabView(getActivity());
		tabIndicatorLayout.addView(dynamicTab);
	}

	/**
	 * instantiate the components of the error view
	 */
	public void setErrorView() {
		// set the error view for try again
		offlineBody = (ErrorView) this.findViewById(R.id.eView);
		// Hidden until an error must be shown.
		offlineBody.setVisibility(View.GONE);
		// The retry button is looked up inside the error view, not in the whole activity.
		tvRetry = (Button) offlineBody.findViewById(R.id.tvButtonRetry);
	}

	/**
	 * set the main xml layout for the content
	 */
	public void setContentView() {
		// set the content
		setContentView(getResId(0));
		// Runs after the layout is set, so the menu's views exist when it is built.
		setLeftMenu();
	}

	/**
	 * Reads the ad settings from the intent and shows the ad when enabled
	 */
	public void setMovFox() {

		// Ads are only considered when the launching intent carries an "adMap" extra.
		if (Utils.hasBundleValue(getIntent(), "adMap")) {

			try {

				// The cast is unchecked; a wrong type or a failure in getAdBooleans is caught and
				// printed, and no ad is shown.
				adMap = (HashMap<String, String>) getIntent()
						.getSerializableExtra("adMap");
				adBools = getAdBooleans(adMap);

				// The ad is shown only when both of the first two flags are true.
				if (adBools[0] && adBools[1]) {
					setAd();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * sets the common params
	 */
	public void setCommonParams() {
		// disableNavbar later changes this layout's top margin.
		mRootLayout = (RelativeLayout) findViewById(R.id.parent_layout);
	}

	/**
	 * Loads the image named by the "main_bg" setting into the background container,
	 * center-cropped; on any failure the trace is printed and the background is left as it was.
	 */
	public void setAppBackground() {

		bgContainer = (MemCacheableImageView) findViewById(R.id.background_container);

		try {

			bgContainer.loadImage(
					IPConstants.getKeySafely("main_bg"),
					true, null);
			bgContainer.setScaleType(ImageView.ScaleType.CENTER_CROP);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * instantiate the main view elements
	 */
	public void setAppView() {
		// Order matters: every later step finds views in the layout set here. The navigation
		// buttons are only set up when a header container was found.
		setContentView();
		setCommonParams();
		setMovFox();
		setMainNavigationBar(headerId);
		if (headerContainer != null) {
			setNavigationButtons();
		}
		setErrorView();
		setBreadCrumb();
		setAppBackground();
		// The title is resolved in steps: the "title_key" extra names a setting, the setting's
		// value is normalized into a string resource name, and that resource gives the localized
		// text.
		String buttonText = "";

		try {
			Object obj = Utils.getBundleValue(getActivity().getIntent(),
					"title_key");
			if (obj != null) {
				buttonText = IPConstants.getKeySafely(obj.toString());
			}
			// When no resource matches, getIdentifier returns 0 and getString throws; the
			// exception is caught, and buttonText keeps the setting value, or "" when there was no
			// "title_key".
			buttonText = getContext()
					.getResources()
					.getString(
							getContext()
									.getApplicationContext()
									.getResources()
									.getIdentifier(
											StringUtils
													.normalizeForLocalization(buttonText),
											"string",
											getContext().getPackageName()));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The "title_internal" extra is the fallback, e.g. when no title_key was given and the
		// lookup left "".
		if (buttonText == null || buttonText.equalsIgnoreCase("")) {
			Object obj = Utils.getBundleValue(getIntent(), "title_internal");

			if (obj != null) {
				buttonText = obj.toString();
			} else
				buttonText = "";
		}

		// The title uses the same color as the navigation bar icons.
		int titleColor = ColorParser.parseColor(IPConstants
				.getKeySafely("app_navbar_icons_color"));

		// Three cases: without a header there is nothing to set; with "app_navbar_uses_logo"
		// present and not "NO" in any case (e.g. "yes") the logo shows; when the key is missing or
		// "no", the title text shows.
		if(header == null){
			// No navigation bar was inflated, so there is no title to set.
		}else if(IPConstants.app_settings.containsKey("app_navbar_uses_logo") && IPConstants.getKeySafely("app_navbar_uses_logo").compareToIgnoreCase("NO")!= 0){
			disableNavText();
		}else{
			ableNavText(buttonText, titleColor);
		}
	}

	/**
	 * Hides the bar and sets the root layout's top margin to 0, so the content moves up into the
	 * freed space; the cast requires RelativeLayout params.
	 */
	public void disableNavbar() {
		if (headerContainer != null) {
			headerContainer.setVisibility(View.GONE);
		}
		if(mRootLayout!=null)
		{
			RelativeLayout.LayoutParams set = (RelativeLayout.LayoutParams) mRootLayout
					.getLayoutParams();
			set.topMargin = 0;
			mRootLayout.setLayoutParams(set);

		}

	}

	/**
	 * Shows text in place of the logo and applies the title font and size settings; header must be
	 * non-null.
	 */
	public void ableNavText(String text, int titleColor) {

		TextView titleContainter = (TextView) header
				.findViewById(R.id.text_center);
		ImageView logo = (ImageView) header.findViewById(R.id.logo_container);
		logo.setVisibility(View.GONE);
		titleContainter.setVisibility(View.VISIBLE);
		titleContainter.setText(text);

		String fontFamily = IPConstants
				.getKeySafely("app_std_navbar_title_font");

		// With no font setting, the font manager is asked for "" instead.
		if (fontFamily != null) {

			titleContainter.setTypeface(FontManager.getInstance(mContext)
					.getFont(fontFamily.toString()));
		}else{
			titleContainter.setTypeface(FontManager.getInstance(mContext)
					.getFont(""));
		}
		
		String fontSize = IPConstants
				.getKeySafely("app_std_navbar_title_font_size");

		// 16 sp is the default; a missing or non-numeric "app_std_navbar_title_font_size" throws
		// in parseFloat, the exception is caught, and 16 stays, while e.g. "18.5" gives 18.5 sp.
		float size = 16;
		try{
			size = Float.parseFloat(fontSize);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		titleContainter.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		titleContainter.setTextColor(titleColor);
		Logger.onChannel(Channel.DEBUG, "navigation title : " + text);

	}

	/**
	 * custom navbar title
	 * @param text
	 * @param titleColor
	 */
	public void ableNavTextColor(String text, int titleColor) {

		TextView titleContainter = (TextView) header
				.findViewById(R.id.text_center);
		ImageView logo = (ImageView) header.findViewById(R.id.logo_container);
		logo.setVisibility(View.GONE);
		titleContainter.setVisibility(View.VISIBLE);
		titleContainter.setText(text);

		titleContainter.setTextColor(titleColor);
		Logger.onChannel(Channel.DEBUG, "navigation title : " + text);

	}

	/**
	 * Like ableNavText, but the caller supplies the typeface and no size is set.
	 */
	public void ableNavTextColor(String text, int titleColor, Typeface font) {

		TextView titleContainter = (TextView) header
				.findViewById(R.id.text_center);
		ImageView logo = (ImageView) header.findViewById(R.id.logo_container);
		logo.setVisibility(View.GONE);
		titleContainter.setVisibility(View.VISIBLE);
		titleContainter.setText(text);

		titleContainter.setTypeface(font);
		titleContainter.setTextColor(titleColor);
		Logger.onChannel(Channel.DEBUG, "navigation title : " + text);

	}

	/**
	 * Sets only the text and visibility; color, font and size keep their current values.
	 */
	public void ableNavText(String text) {

		TextView titleContainter = (TextView) header
				.findViewById(R.id.text_center);
		ImageView logo = (ImageView) header.findViewById(R.id.logo_container);
		logo.setVisibility(View.GONE);
		titleContainter.setVisibility(View.VISIBLE);
		titleContainter.setText(text);

		Logger.onChannel(Channel.DEBUG, "# navigation title : " + text);

	}

	/**
	 * Both getters need header to be inflated, or they throw.
	 */
	public TextView getNavBarTextView() {
		return (TextView) header.findViewById(R.id.text_center);
	}

	public ImageView getNavBarImageView() {
		return (ImageView) header.findViewById(R.id.logo_container);
	}

	/**
	 * The inverse of ableNavText: the logo shows and the text is removed from layout.
	 */
	public void disableNavText() {
		TextView titleContainter = (TextView) header
				.findViewById(R.id.text_center);
		ImageView logo = (ImageView) header.findViewById(R.id.logo_container);
		
			logo.setVisibility(View.VISIBLE);
			titleContainter.setVisibility(View.GONE);
		
	}

	/**
	 * this should be the bar handler for all app sections adds ui items to the
	 * container view
	 * 
	 * @param containerID
	 */
	public void setMainNavigationBar(int containerID) {
		// -1 means the screen has no navigation bar; nothing is inflated.
		if (containerID != -1) {
			try {
				// Places the content below the bar and above the ad container.
				params.addRule(RelativeLayout.BELOW, containerID);
				params.addRule(RelativeLayout.ABOVE, R.id.adsdkContent);

				headerContainer = (LinearLayout) findViewById(containerID);

				headerContainer.setVisibility(View.VISIBLE);
				// Inflated with attachToRoot false and then added explicitly, so the container's
				// layout params are still used.
				header = LayoutInflater.from(this).inflate(
						R.layout.main_navbar, headerContainer, false);
				header.setBackgroundColor(0);
				headerContainer.addView(header);
				headerContainer.setBackgroundColor(0);
				int bgCol = ColorParser.parseColor(IPConstants
						.getKeySafely("app_navbar_color"));

				Drawable bgImg = BitmapLoader.getImage(
						IPConstants.getKeySafely("app_std_navbar_image_bg"),
						getActivity());

				// A background image from "app_std_navbar_image_bg" takes precedence over the
				// "app_navbar_color" color.
				if (bgImg != null)
					header.setBackgroundDrawable(bgImg);
				else
					header.setBackgroundColor(bgCol);

				tintColor = ColorParser.parseColor(IPConstants
						.getKeySafely("app_navbar_icons_color"));

				mappa = (AwesomeTextView) headerContainer
						.findViewById(R.id.tvbtn_mappa);
				mappa.setVisibility(View.GONE);

				logoContainer = (ImageView) headerContainer
						.findViewById(R.id.logo_container);
				
				// A missing logo bitmap is turned into an exception so that both failure paths
				// clear the logo image.
				try {
					Bitmap bmp = NavBarUtils
							.getBitmapFromKey("app_logo", getContext());
					if (bmp == null)
						throw new Exception();

					logoContainer.setImageBitmap(bmp);

				} catch (Exception e) {
					logoContainer.setImageBitmap(null);
				}

				sepColor = ColorParser.parseColor(IPConstants
						.getKeySafely("app_std_android_menu_separator_color"));

				spinner = (AwesomeTextView) headerContainer
						.findViewById(R.id.tvspinner_filter);
				spinner.setVisibility(View.GONE);

				tutorial = (AwesomeTextView) headerContainer
						.findViewById(R.id.tutorialButton);
				tutorial.setIconColor(tintColor);
				// The listener reads tutorial_json_name when clicked, so it uses the value set
				// further down.
				tutorial.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Open the tutorial for this section
						Intent intent = new Intent(mContext,
								TutorialActivity.class);
						intent.putExtra("JSON_CONF_NAME",
								tutorial_json_name);

						startActivity(intent);
					}
				});

				// Reset on every call; the button is made visible only for a non-empty key, and
				// this method never hides it.
				tutorial_json_name = "";
				if (getIntent() != null && getIntent().getExtras() != null
						&& getIntent().getExtras().containsKey("tutorial_key")) {
					tutorial_json_name = getIntent().getExtras().getString(
							"tutorial_key");
				}
				if(tutorial_json_name!=null && tutorial_json_name.length()>0)
					setTutorialButtonVisibility(true);

			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}

	// --------------------------- Common on Click Callbacks -------------------

	/**
	 * @param latitude
	 * @param longitude
	 */
	public void onMapClicked(String latitude, String longitude) {

		// Without a network connection nothing is launched and an offline toast is shown instead.
		if (haveNetConnection()) {
			haveNet = true;

			try {
				// The tracker is created once and kept for later calls.
				if (gps == null)
					gps = new GPSTracker(getActivity());
				Intent mapIntent = new Intent(this,
						LocationsOnMapActivity.class);
				// Together these flags bring an existing map screen back to the top instead of
				// stacking a new one.
				mapIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				mapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Every extra except "isTab" and "has_login" is passed on; if the intent has no
				// extras this throws, the exception is caught and nothing is launched.
				Iterator<String> keys = getIntent().getExtras().keySet()
						.iterator();
				while (keys.hasNext()) {
					String key = keys.next();
					if (getIntent().getExtras().containsKey(key)) {

						if (key.equalsIgnoreCase("isTab")
								|| key.equalsIgnoreCase("has_login")) {
							continue;
						} else
							Utils.copyBundleValue(key, getIntent().getExtras()
									.get(key), mapIntent);
					}
				}

				// A coordinate is passed only when it is non-empty and not "0", "0.0" or "0.00",
				// e.g. "45.07" is passed and "0.0" is not; the longitude below follows the same
				// rule.
				if (latitude != null
						&& latitude.length() > 0
						&& !latitude.equalsIgnoreCase("0")
						&& !latitude.equalsIgnoreCase("0.0")
						&& !latitude.equalsIgnoreCase("0.00")) {
					Utils.copyBundleValue("lat",
							latitude, mapIntent);
				}

				if (longitude != null
						&& longitude.length() > 0
						&& !longitude.equalsIgnoreCase("0")
						&& !longitude.equalsIgnoreCase("0.0")
						&& !longitude.equalsIgnoreCase("0.00")) {
					Utils.copyBundleValue("lng",
							longitude, mapIntent);
				}

				Utils.copyBundleValue("isChild",
						true, mapIntent);

				// These three values are copied again as strings after the general copy loop.
				Object controllerArgs = Utils.getBundleValue(getActivity()
						.getIntent(), "controller_args");

				Object jsonContext = Utils.getBundleValue(getActivity()
						.getIntent(), "context_args");

				Object legacyContext = Utils.getBundleValue(getActivity()
						.getIntent(), "legacy_args");

				if (controllerArgs != null)
					Utils.copyBundleValue("controller_args",
							controllerArgs.toString(), mapIntent);

				if (jsonContext != null)
					Utils.copyBundleValue("context_args",
							jsonContext.toString(), mapIntent);

				if (legacyContext != null)
					Utils.copyBundleValue("legacy_args",
							legacyContext.toString(), mapIntent);

				// The launch is handed to the navigation factory, which requests permissions
				// before starting the activity.
				NavigationFactory.getInstance()
						.startActivityAfterPermissionRequests(this, mapIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			haveNet = false;
			showOfflineToast3();
		}
	}

	/**
	 * Needs the tutorial button, which setMainNavigationBar looks up.
	 */
	public void setTutorialButtonVisibility(boolean visibility) {
		tutorial.setVisibility(visibility?View.VISIBLE:View.GONE);
		
	}

	/**
	 * handle the info view
	 * 
	 * @param locationAdress
	 * @param detailName
	 * @param infoView
	 * @param marker
	 * @return the info view and the marker
	 */
	public Object[] inflateMarkerView(String locationAdress,
			String detailName, View infoView, Marker marker) {

		// The array starts with the caller's view and marker, so an empty address or any exception
		// returns them unchanged; the new view replaces them only at the end.
		Object[] data = { infoView, marker };
		try {

			if (Utils.isNotEmpty(locationAdress)) {

				// Inflated with no parent, so the caller decides where the view is attached.
				infoView = mLayoutInflater.inflate(
						R.layout.info_current_location, null);

				TextView addressIcon = (TextView) infoView
						.findViewById(R.id.ivAddress);
				addressIcon.setVisibility(View.VISIBLE);

				TextView tv = (TextView) infoView.findViewById(R.id.currentPlaceTitle);

				if (Utils.isNotEmpty(detailName)) {

					tv.setVisibility(View.VISIBLE);
					tv.setText(detailName != null ? detailName.toUpperCase() : "");
					

					if (IPConstants.app_settings
							.containsKey("app_std_title_table_size")) {

						String ts = IPConstants
								.getKeySafely("app_std_title_table_size");
						// A non-numeric size setting throws here; the catch returns the original
						// view and marker.
						tv.setTextSize(Float.valueOf(ts));
					}

					if (IPConstants.app_settings
							.containsKey("app_std_title_table_color")) {
						String stc = IPConstants
								.getKeySafely("app_std_title_table_color");
						
						int titleColor = ColorParser.parseColor(stc);

						tv.setTextColor(titleColor);

					}

					if (IPConstants.app_settings
							.containsKey("app_std_title_table_font_android")) {

						String fontTitleKey = IPConstants
								.getKeySafely("app_std_title_table_font_android");
						tv.setTypeface(FontManager.getInstance(mContext).getFont(
								fontTitleKey));
					}

				} else {
					tv.setVisibility(View.GONE);
				}

				TextView subtitle = (TextView) infoView
						.findViewById(R.id.currentLocaionAddress);

				if (Utils.isNotEmpty(locationAdress)) {
					subtitle.setVisibility(View.VISIBLE);
					subtitle.setText(locationAdress);

					if (IPConstants.app_settings
							.containsKey("app_std_subtitle_table_size")) {

						String ss = IPConstants
								.getKeySafely("app_std_subtitle_table_size");
						subtitle.setTextSize(Float.valueOf(ss));
					}

					if (IPConstants.app_settings
							.containsKey("app_std_subtitle_table_color")) {
						String stc = IPConstants
								.getKeySafely("app_std_subtitle_table_color");
						int subtitleColor = ColorParser.parseColor(stc);

						subtitle.setTextColor(subtitleColor);

					}

					if (IPConstants.app_settings
							.containsKey("app_std_subtitle_table_font_android")) {

						String fontSubTitleKey = IPConstants
								.getKeySafely("app_std_subtitle_table_font_android");
						subtitle.setTypeface(FontManager.getInstance(mContext).getFont (
								fontSubTitleKey));
					}

				} else {
					subtitle.setVisibility(View.GONE);
				}

				TextView disclosureIcon = (TextView) infoView
						.findViewById(R.id.disclosure_icon);
				disclosureIcon.setVisibility(View.VISIBLE);

				// The icons are glyphs of the icon font; without that font the disclosure icon is
				// hidden and the address icon gets no glyph text.
				if(webFont!= null)
				{
					addressIcon.setTypeface(webFont);
					disclosureIcon.setTypeface(webFont);
					addressIcon.setTextColor(getApplicationContext().getResources().getColor(R.color.grey));
					disclosureIcon.setTextColor(getApplicationContext().getResources().getColor(R.color.grey));
					addressIcon.setTextSize(20);
					disclosureIcon.setTextSize(20);
					addressIcon.setText(Html.fromHtml(Utils.getIconCharacter(IPConstants.getKeySafely("icon_marker_location"))));
					disclosureIcon.setText(Html.fromHtml(Utils.getIconCharacter(IPConstants.getKeySafely("icon_disclosure1"))));
				}
				else
				{
					disclosureIcon.setVisibility(View.GONE);
				}

				data[0] = infoView;
				data[1] = marker;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}
	
	/**
	 * Returns the last known latitude and longitude, or zeros when none is known
	 * @return
	 */
public double[] getGPS() {
		// Both values stay 0.0 when no location is found.
		double[] gps = new double[2];
		LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
	    List<String> providers = lm.getProviders(true);

	    /* Loop over the providers backwards and stop at the first known location */
	    Location l = null;

	    // Providers are walked from last to first, and the first non-null last known location
	    // wins.
	    for (int i=providers.size()-1; i>=0; i--) {
	    	// Without either the coarse or the fine location permission every provider is skipped,
	    	// so zeros are returned and getLastKnownLocation is never called.
	    	if(!PermissionManager.getInstance().checkPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) && !PermissionManager.getInstance().checkPermission(this,Manifest.permission.ACCESS_FINE_LOCATION))
	    	{
	    		continue;
	    	}
	            l = lm.getLastKnownLocation(providers.get(i));
	            if (l != null) break;
	    }

	    if (l != null) {
	        gps[0] = l.getLatitude();
	        gps[1] = l.getLongitude();
	    }	        

	    return gps;
	}
}

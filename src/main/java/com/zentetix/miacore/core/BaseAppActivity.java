/*
 * Base activity that the app's screens extend to share setup, parsing, ads, dialogs and the left
 * drawer menu. onCreate reads device metrics, preferences, the database helper, GPS and label
 * settings from IPConstants.app_settings. The two JSON parsers fill shared fields (paging state,
 * deletions, ad settings, gallery images, forms, comments) that subclasses and loadImageGallery
 * read afterwards. Ad settings found by parseJSON flow through setAd and onClickShowBanner into
 * the ad SDK. A menu pick is stored by onSectionSelected and only acted on once the drawer
 * listener reports the drawer closed, through onMenuClosed.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.adsdk.sdk.Ad;
import com.adsdk.sdk.AdListener;
import com.adsdk.sdk.AdManager;
import com.adsdk.sdk.banner.AdView;
import com.google.android.gms.maps.GoogleMap;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.navbar.NavBarAction;
import com.zentetix.miacore.core.imageuploader.ImagePicker;
import com.zentetix.miacore.core.imageuploader.ImageUploader;
import com.zentetix.miacore.core.imageuploader.ImageUploaderManager;
import com.zentetix.miacore.core.imageuploader.OnInstanceStateListener;
import com.zentetix.miacore.core.imageuploader.OnResultListener;
import com.zentetix.miacore.core.imageuploader.OnUploadListener;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.ConfigurationUtils;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.UXUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract base for screens. Subclasses supply onCreateContentView and may override getResId to
 * choose the layout that inflate places into the content container.
 */
public abstract class BaseAppActivity extends UIServiceBaseActivity
        implements IAppView, AdListener, PackageComponents, IErrorView, MIABaseMenuSlidingContainer.OnMenuListener {

    // This is the view which has all contains of every page
    public static RelativeLayout mRootLayout;
    /**
     * Applied by setContentView to the scrollable child it is given. The default fills the parent
     * in both directions; set a valid height here before calling setContentView if the child must
     * be sized otherwise.
     */
    public RelativeLayout.LayoutParams params =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

    /**
     * Static, so it holds whichever instance last ran onCreate. getActivity returns it, which
     * means it can point at a different screen than the one making the call.
     */
    public static Activity activity;
    public static BitmapLruCache mCache;

    // Header view components
    public int headerId = R.id.header_container;
    public int tabId = R.id.tabs_container;
    public View header, detailView;
    public LinearLayout headerContainer;

    public TextView textContainer, footerDate;
    public AwesomeTextView spinner, mappa, tutorial;
    public ImageView ivAlert;
    public ImageView logoContainer;
    public LinearLayout tabIndicatorLayout;
    public MemCacheableImageView bgContainer;

    public DynamicTabView dynamicTab;
    public GPSTracker gps;

    /**
     * Filled in onCreate. widthDevice is read again in loadImageGallery and becomes the width
     * segment of the CDN image URLs.
     */
    public int widthDevice, heightDevice;
    public boolean haveNet;
    public AssetManager mAsset;
    public LayoutInflater mLayoutInflater;

    // Main ListView used for ListView based layouts
    public ListView mListView;
    public int mCurrentScrollState;

    /**
     * Set from the "next" key by parseJSON. The value "EOF" or an empty value ends paging.
     */
    public String nextDataUrl = "";
    public boolean genericLoad = false;
    /**
     * Recomputed at the end of each parseJSON. Its value from the previous call decides whether a
     * "deleted" array is read.
     */
    public boolean loadMore = false;
    /**
     * parseJSON resets this to false whenever another page is available.
     */
    public boolean ptrTriggered = false;
    public boolean dataIsLoading = false;

    public AppPreference mAppPreference;
    public SQLiteHelper mDatabaseHelper;
    public UserPhotoModel[] photo;
    public ArrayList<HashMap<String, String>> mVideoGallerys = new ArrayList<HashMap<String, String>>();

    protected DrawerLayout menu_drawer;
    public ErrorView offlineBody;
    public Button tvRetry;
    public TextView tvOfflineMsg;
    public CustomNavButton mBackButton, mMenuButton;
    private LinearLayout leftDrawerContainer;

    public ProgressDialog loadingDialog;

    public Context mContext;
    // Activity's ScrollView
    public ScrollView mScrollView;
    public LinearLayout mView;
    public ImageView mPic;
    public float density;

    public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mOfflineDataSet;
    public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mOnlineDataSet;

    /**
     * Filled as a side effect of getDefCurrency.
     */
    public String currency_symbol = "";
    /**
     * Starts as "USD". getDefCurrency replaces it with the device currency code or the
     * default_currency setting.
     */
    public String DEF_CURRENCY = "USD";
    public boolean isNewPrice = false;

    public ConcurrentHashMap<String, String> detailMap = new ConcurrentHashMap<String, String>();
    public ConcurrentHashMap<String, String> productMap = new ConcurrentHashMap<String, String>();

    /**
     * Holds the ids from the "deleted" array of the last non-paging parseJSON call. It is cleared
     * before being refilled.
     */
    public CopyOnWriteArrayList<String> mDeleteSet = new CopyOnWriteArrayList<String>();
    /**
     * Number of rows in the "data" array from the last successful parseJSON. More than 9 is one of
     * the conditions for loading another page.
     */
    public int sizeLimit;

    public double currentLat = 0.0, currentLng = 0.0;
    public GoogleMap googleMap;

    public int sepColor, tintColor;

    /**
     * Form buttons from the "forms" key of parseDetailJSON, with duplicates removed.
     */
    public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mForms = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
    public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> tabSettingsDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
    public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> detailSettingsDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

    /**
     * Stays gray unless app_settings has a non-empty detail_view_label_color.
     */
    protected int detailViewLabelColor = Color.GRAY;

    /**
     * Ad settings from "adv_settings". setAd and onClickShowBanner read adv_srv_url and
     * banner_pub_id from it.
     */
    protected HashMap<String, String> adMap = new HashMap<String, String>();
    protected RelativeLayout adLayout;
    protected AdManager mManager;
    protected AdView mAdView;

    /**
     * Same index order as getAdBooleans: server url, banner id, interstitial id.
     */
    protected Boolean[] adBools = { false, false, false };
    protected ClickableLayout phoneBtn, phoneBtn3, emailBtn, shareBtn, addCalendarBtn, webBtn, addFavouriteBtn;
    protected ImageView handle;
    protected boolean hasLabelImage, hasBookingLabelImage;

    protected Typeface webFont;
    /**
     * Gallery image names from "gallerypreview". parseDetailJSON clears and refills it, and
     * loadImageGallery turns it into CDN URLs.
     */
    public CopyOnWriteArrayList<String> mGalleryImages = new CopyOnWriteArrayList<String>();
    public boolean isDataLoading = false;

    /**
     * Replaced by getComments only when Gson returns a non-null result, so the previous comments
     * survive an empty payload.
     */
    public UserCommentWrapper comments = new UserCommentWrapper();

    protected ImagePicker imagePicker;
    /**
     * Both listener lists are created in onCreate, so add and remove calls must come after
     * super.onCreate.
     */
    private ArrayList<OnResultListener> resultListeners;
    private ArrayList<OnInstanceStateListener> instanceListeners;

    protected int mainScrolId;

    /**
     * Built once by getMenuView and reused by later calls, so the menu keeps its first controller
     * list.
     */
    private MIABaseMenuSlidingContainer menuContainer = null;
    private String instance_id = "";
    private JSONObject configuration;
    private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers;

    /**
     * true from onCreate or onResume until onPause.
     */
    public boolean visible = false;
    private View menuView;

    /**
     * These four fields hold a pending side-menu choice between onSectionSelected and
     * onMenuClosed, which resets them after use.
     */
    private String activity_name = null;
    private int position = -1;
    private Intent intent_from_menu = null;
    private String instanceIdForSideMenu = null;
    /**
     * Shared click listener that sends the tap through onBackPressed, so the share and cart panels
     * are closed before any navigation.
     */
    public View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};

    /**
     * Type 0 targets parent_layout and any other value targets drawer_layout. The layout in use
     * must contain that view.
     */
    protected void requestTransparentRegion(int type) {
        if(type == 0)
            ((ViewGroup)findViewById(R.id.parent_layout)).requestTransparentRegion(((ViewGroup)findViewById(R.id.parent_layout)));
        else
            ((ViewGroup)findViewById(R.id.drawer_layout)).requestTransparentRegion(((ViewGroup)findViewById(R.id.drawer_layout)));
    }

    /**
     * Ignores type and returns the shared custom view layout. Subclasses override this to give
     * inflate a different layout.
     */
    protected int getResId(int type) {
        return R.layout.zentetix_custom_view_layout;
    }

    /**
     * Swaps whatever the content container holds for a fresh copy of getResId(0), stretched to
     * fill it. Calling it again discards the earlier views.
     */
    protected void inflate() {
        LayoutInflater inflater = getLayoutInflater();
        RelativeLayout contentLayout = (RelativeLayout) inflater.inflate(getResId(0), null);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        contentLayout.setLayoutParams(layoutParams);
        ((RelativeLayout) findViewById(R.id.content)).removeAllViews();
        ((RelativeLayout) findViewById(R.id.content)).addView(contentLayout);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        // Listener lists and the image picker are made first so that code running after
        // super.onCreate in subclasses can register with them.
        resultListeners = new ArrayList<>();
        instanceListeners = new ArrayList<>();
        imagePicker = new ImagePicker(this);
        UIService.addActivityToLevelStack(this);

        Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY - ONCREATE - " + Utils.hasBundleValue(getIntent(), "controller_args"));

        try {
            // Marks the screen visible before the menu is built, matching the state onResume sets.
            visible = true;
            Logger.onChannel(Channel.DEBUG, "% setting left menu from onCreate()");
            setLeftMenu();

            activity=this;
            mContext=this;

            mAppPreference = AppPreference.getInstance(mContext);
            mAsset = getAssets();

            // Caches connectivity in haveNet as well as returning it.
            haveNetConnection();
            widthDevice = getDeviceWidth();
            heightDevice = getDeviceHeight();
            density = getDensity();

            mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

            webFont = FontManager.getInstance(mContext).getFont("webFont.ttf");

            gps = GPSTracker.getInstance(mContext);
            // Keeps a helper a subclass may already have set. Otherwise it takes the shared
            // SQLiteHelper instance.
            if(mDatabaseHelper == null)
                mDatabaseHelper = SQLiteHelper.getInstance(BaseAppActivity.this.getActivity());

            int vCode = Utils.getVersionCode(mContext);
            if (IPConstants.app_settings == null || ( IPConstants.app_settings.size() == 0 && vCode < 1) ) {
                try {
                    throw new Exception("Database version exception");
                } catch (Exception se) {
                    se.printStackTrace();
                }
            }

            // true only when the key exists and its value is "yes" in any case: "YES" gives true
            // and "no" gives false. hasBookingLabelImage follows the same rule with its own key.
            hasLabelImage = IPConstants.app_settings.containsKey("app_has_image_icon") && IPConstants.getKeySafely("app_has_image_icon").equalsIgnoreCase("yes")?true:false;
            hasBookingLabelImage =  IPConstants.app_settings.containsKey("app_booking_has_image_icon") && IPConstants.getKeySafely("app_booking_has_image_icon").equalsIgnoreCase("yes")?true:false;

            if (Utils.isNotEmpty("detail_view_label_color") && IPConstants.app_settings.containsKey("detail_view_label_color") && Utils.isNotEmpty(IPConstants.getKeySafely("detail_view_label_color"))) {
                // Parsed only when the setting is present and non-empty, so a blank value keeps
                // the gray default.
                detailViewLabelColor = ColorParser.parseColor(IPConstants.getKeySafely("detail_view_label_color"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * data[0] is an icon string and data[1] a NavBarAction. Missing entries come from
     * NavigationHelper, so setNavigationButtons("x") uses icon "x" with the helper's action.
     * Screens inside a tab container return at once unless navigation is by tab bar.
     */
    public void setNavigationButtons(Object... data) {

        if(NavigationHelper.isTabContainer(BaseAppActivity.this) && !NavigationHelper.isTabBarNavigation()) {
            return;
        }

        String back_icon = (data != null && data.length > 0) ? (String)data[0] : NavigationHelper.getLeftIcon(getActivity());
        NavBarAction leftAction = (data != null && data.length > 1) ? (NavBarAction)data[1] : NavigationHelper.getLeftAction(getActivity());

        Logger.onChannel(Channel.DEBUG, "@ back_icon : " + back_icon);
        Logger.onChannel(Channel.DEBUG, "@ leftAction : " + leftAction.toString());

        // The buttons are looked up once from headerContainer, so headerContainer must be set
        // before the first call. Later calls reuse them.
        if (mBackButton == null) {
            mBackButton = (CustomNavButton) headerContainer.findViewById(R.id.btn_back);
            mBackButton.setBackgroundColor(Color.TRANSPARENT);
        }

        if (mMenuButton == null) {
            mMenuButton = (CustomNavButton) headerContainer.findViewById(R.id.btn_menu);
            mMenuButton.setBackgroundColor(Color.TRANSPARENT);
        }

        if (mBackButton != null) {
            // Both buttons get the ripple effect and the app_navbar_icons_color text color from
            // app_settings.
            UXUtils.rippleView(mBackButton);
            mBackButton.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color")));
            mBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        if (mMenuButton != null) {
            UXUtils.rippleView(mMenuButton);
            mMenuButton.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color")));
            mMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opening the drawer here triggers drawerListener.onDrawerOpened, which builds
                    // the menu view if it is still missing.
                    menu_drawer.openDrawer(Gravity.LEFT);
                }
            });
        }

        if(mBackButton != null) {

            // Only LEFT_BUTTON_ACTION_BACK shows the back button and only LEFT_BUTTON_ACTION_MENU
            // shows the menu button. Any other action hides both.
            if(leftAction == NavBarAction.LEFT_BUTTON_ACTION_BACK)
                mBackButton.setVisibility(View.VISIBLE);
            else
                mBackButton.setVisibility(View.GONE);
        }

        if(mMenuButton != null) {

            if(leftAction == NavBarAction.LEFT_BUTTON_ACTION_MENU)
                mMenuButton.setVisibility(View.VISIBLE);
            else
                mMenuButton.setVisibility(View.GONE);
        }

        if(mBackButton != null)
            mBackButton.setIcon(back_icon);

        // The menu button gets a fixed icon, whichever icon was passed for the back button.
        if (mMenuButton != null)
            mMenuButton.setIcon("f036");
    }

    public void forceBackButton() {
        if(NavigationHelper.isMenuNavigation()) {

        }
        // Shows back and hides menu whatever the navigation style. It depends on
        // setNavigationButtons having already found both buttons.
        mBackButton.setVisibility(View.VISIBLE);
        mBackButton.setIcon("f053");
        mMenuButton.setVisibility(View.GONE);
    }

    /**
     * The photo array takes the main image first, unless it is empty or hide_main_image is "YES",
     * followed by each gallery image. With main "a.jpg", hide "no" and 3 gallery names, total is
     * 4, the main photo sits at index 0 and the gallery at 1 to 3. With hide "YES" the gallery
     * fills 0 to 2.
     */
    public void loadImageGallery(FragmentActivity activity, String main_image, String hide_main_image) {

        MIAPhotoGallery pager = (MIAPhotoGallery) findViewById(R.id.photoGallery);

        // Layouts without a photoGallery view skip the gallery.
        if (pager == null) return;

        pager.init();

        // Width is read again so the CDN URLs match the current screen size, for example after
        // rotation.
        widthDevice = getDeviceWidth();

        // A name that already contains "http" is used as is. Otherwise the URL is base_cdn +
        // userid + "/" + width + "x0/" + name.
        String main_image_url = (main_image != null && main_image.contains("http")) ? main_image : IPConstants.getKeySafely("base_cdn") + IPConstants.getKeySafely("userid") + "/" + widthDevice + "x0/" + main_image;

        // hide_main_image must be non-null whenever main_image is non-empty, because it is
        // compared here.
        int total = ((main_image != null && main_image.length() > 0 && hide_main_image.compareToIgnoreCase("YES") != 0)?1:0);

        total += (mGalleryImages != null && mGalleryImages.size() > 0)?mGalleryImages.size():0;

        UserPhotoModel[] media = new UserPhotoModel[total];

        if(main_image != null && main_image.length() > 0 && hide_main_image.compareToIgnoreCase("YES") != 0)
            if(total > 0) {
                media[0] = new UserPhotoModel("", main_image_url, null);
            }
        if(mGalleryImages != null && mGalleryImages.size() > 0) {

            // Gallery entries start after the main image when index 0 was filled, otherwise at 0.
            int start = (total > 0 && media[0] != null)?1:0;

            for(int i = 0; i < mGalleryImages.size(); i++){
                String g_image = mGalleryImages.get(i);
                String gallery_image_url = IPConstants.getKeySafely("base_cdn") + IPConstants.getKeySafely("userid") + "/" + widthDevice + "x0/" + g_image;
                media[start] = new UserPhotoModel("", gallery_image_url, null);
                start++;
            }
        }

        // Nothing to show, so the gallery is hidden rather than loaded empty.
        if(media.length == 0) {
            pager.setVisibility(View.GONE);

        } else {
            pager.setVisibility(View.VISIBLE);
            pager.loadPhotos(activity, media, false);
        }

    }

    /**
     * Returns the static last-created activity, not necessarily this instance.
     */
    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Interface logging hook that does nothing here.
     */
    @Override
    public void Log (String msg) {}

    public void showErrorDialog(final String msg) {

        if (mContext != null) {
            // The dialog is built on the UI thread, so this method may be called from any thread.
            runOnUiThread(new Runnable() {
                @Override
                final public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(R.string.std_error_title);
                    // The raw message passes through StringUtils.localizeRaw before display.
                    builder.setMessage(StringUtils.localizeRaw(getContext(), msg));
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                    try {
                        // Showing can fail, for example once the window is gone; the error is
                        // printed instead of thrown.
                        builder.create().show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

	public void showAlertDialog(){
        if (mContext != null) {
	        // Unlike showErrorDialog this builds and shows the dialog directly, so it must be
	        // called on the UI thread. The same holds for showAlertDialog2.
	        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	        builder.setIcon(R.drawable.ic_dialog_alert);
	        builder.setTitle(R.string.std_error_title);
	        builder.setMessage(R.string.std_error_connection_message);
	        builder.setPositiveButton(R.string.ok, null);
	        builder.create().show();
        }
	}

    public void showAlertDialog2() {
        if (mContext != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setIcon(R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.std_error_title2);
            builder.setMessage(R.string.std_error_connection_message2);
            builder.setPositiveButton(R.string.ok, null);
            builder.create().show();
        }
    }

    public void showAlertBoxForWIFI() {
        if(mContext != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.internet_dialog_title);
            builder.setMessage(R.string.internet_dialog_message)
                    .setNegativeButton(R.string.gps_dialog_negative_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .setPositiveButton(R.string.gps_dialog_positive_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The settings screen is opened through the bound UI service. If the
                            // service is not bound the button does nothing.
                            if (uiServiceBound) {
                                uiservice.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                            }
                        }
                    }).show();
        }
    }
    
    /**
     * Get screen width
     */
    @Override
    public int getDeviceWidth() {
        Display dm = this.getWindowManager().getDefaultDisplay();
        // Raw width of the default display in pixels.
        return dm.getWidth();
    }
    
    /**
     * Get Screen height
     */

    @Override
    public int getDeviceHeight() {
        Display dm = this.getWindowManager().getDefaultDisplay();
        return dm.getHeight();
    }
    
    public float getDensity(){
    	
        // Display density factor from the application resources, for example 2.0 on an xhdpi
        // screen.
        return getApplicationContext().getResources().getDisplayMetrics().density;
    }
    
    /* Utils Methods */
	/**
	 * Show snackbar with offline message
	 */

	public void showOfflineToast(){
		UXUtils.showSimpleSnackBar(this, getString(R.string.std_error_connection_message_toast));
	}

    /**
     * Show snackbar with the third connection message
     */
    public void showOfflineToast3(){
        UXUtils.showSimpleSnackBar(this, getString(R.string.std_error_connection_message3_toast));
    }
    
    /**
	 * Show snackbar with GPS connection message
	 */
	public void showOfflineToast4(){
        UXUtils.showSimpleSnackBar(this, getString(R.string.std_error_gps_connection_message_toast));
    }
	/**
	 * Show snackbar telling that the default location does not exist
	 */
	public void showOfflineToastForDefaultLocation(){
        UXUtils.showSimpleSnackBar(this, getString(R.string.std_default_location_not_existed));
	}

    @Override
    public boolean haveNetConnection() {
        // Updates haveNet as well as returning the result.
        haveNet = Utils.haveNetConnection(mContext);
        return haveNet;
    }

    /* Parsing helper methods */
    @Override
    public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> converter(Cursor cursor) {
        return Utils.converter(cursor);
    }

    /**
     * Builds a category list whose first entry is the localized "all categories" label, followed
     * by each non-empty value of column 0. Rows "Food", "" and "Bars" give [all, Food, Bars]. A
     * null cursor gives an empty list with no "all" entry. The cursor is left open for the caller.
     */
    public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> cursorToList(Cursor cursor) {

        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> category_data = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

        if (cursor != null) {

            try {

                ConcurrentHashMap<String, String> all = new ConcurrentHashMap<String, String>();
                all.put("category", getString(R.string.all_categories));
                category_data.add(all);

                // On an empty cursor isAfterLast is true right away, so only the "all" entry is
                // returned.
                cursor.moveToFirst();

                while (cursor.isAfterLast() == false) {

                    ConcurrentHashMap<String, String> each = new ConcurrentHashMap<String, String>();
                    if(Utils.isNotEmpty(cursor.getString(0))) {
                        each.put("category", cursor.getString(0));
                        category_data.add(each);
                    }
                    cursor.moveToNext();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return category_data;
    }

    /**
     * Reads top-level keys: "data" rows become string maps, "adv_settings" fills adMap and starts
     * setAd, "next" sets nextDataUrl, and "deleted" refills mDeleteSet. Any exception returns
     * null, and fields already updated keep their new values.
     */
    @Override
    public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(String content) {

        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(content);
            Iterator<?> keys = jsonObject.keys();

            while (keys.hasNext()) {

                String key = (String) keys.next();

                if (key.equalsIgnoreCase("data")) {

                    JSONArray array = jsonObject.getJSONArray(key);

                    for (int i = 0; i < array.length(); i++) {

                        JSONObject object = array.getJSONObject(i);
                        Iterator<?> items = object.keys();

                        ConcurrentHashMap<String, String> eachPlace = new ConcurrentHashMap<String, String>();

                        while (items.hasNext()) {

                            String item = (String) items.next();
                            // optString turns nested objects, arrays and numbers into their string
                            // form, so every row value is a String.
                            eachPlace.put(item, object.optString(item));
                        }

                        data.add(eachPlace);
                    }
                }

                if(key.equalsIgnoreCase("adv_settings")) {

                    JSONObject adConfigs = jsonObject.getJSONObject(key);

                    Iterator<?> keysAD = adConfigs.keys();

                    while(keysAD.hasNext()) {

                        String adKey = (String) keysAD.next();
                        String adValue = adConfigs.optString(adKey);

                        // Empty ad values are stored as "" so every key sent by the server is
                        // present in adMap.
                        if(Utils.isEmpty(adValue))
                            adMap.put(adKey, "");
                        else
                            adMap.put(adKey, adValue);
                    }

                    // Called once the whole adv_settings block is copied, so the ad manager sees
                    // complete settings.
                    setAd();
                }

                if(key.equalsIgnoreCase("next")){
                    nextDataUrl = jsonObject.optString(key);
                }

                // Uses loadMore as left by the previous call, since loadMore is only recomputed
                // after this loop. Deletions are therefore read on a first page, not while paging.
                if(!loadMore && key.equalsIgnoreCase("deleted")) {

                    if(mDeleteSet!= null)
                        mDeleteSet.clear();

                    JSONArray array = jsonObject.getJSONArray(key);

                    for (int i = 0; i < array.length(); i++) {

                        String deleted = array.optString(i);

                        mDeleteSet.add(deleted);
                    }

                }
            }

            sizeLimit = data.size();

            // More pages need more than 9 rows and a real next URL. 10 rows with next "p2" set
            // loadMore true; 9 rows, or next "EOF", set it false.
            if(sizeLimit > 9 && Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
                loadMore = true;
                ptrTriggered = false;
            } else {
                loadMore = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return data;
    }

    @Override
    public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseDetailJSON(String content) {

        // key is kept outside the loop so it still holds the last key read.
        String key="", item="", d_url="";

        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> item_data = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

        // Gallery and forms are reset before parsing, so a failed parse leaves them empty rather
        // than holding the previous item.
        if(mGalleryImages != null)
            mGalleryImages.clear();
        else mGalleryImages = new CopyOnWriteArrayList<String>();

        if(mForms != null)
            mForms.clear();
        else
            mForms = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

        try {
            JSONObject jsonObject = new JSONObject(content);
            Iterator<?> keys = jsonObject.keys();
            // Every ordinary top-level key goes into this single map, so the result holds exactly
            // one element on success.
            ConcurrentHashMap<String, String> eachPlace = new ConcurrentHashMap<String, String>();

            while (keys.hasNext()) {

                key = (String) keys.next();

                if (key.equalsIgnoreCase("gallerypreview") || key.equalsIgnoreCase("forms")
                        || key.equalsIgnoreCase("comments") || key.equalsIgnoreCase("ugc_images")) {

                    if (key.equalsIgnoreCase("gallerypreview")) {

                        JSONArray array = jsonObject.getJSONArray(key);

                        for (int i = 0; i < array.length(); i++) {

                            d_url = array.optString(i);

                            // Keeps the first occurrence of each URL and drops repeats within the
                            // array.
                            if (mGalleryImages != null)
                                if (!mGalleryImages.contains(d_url))
                                    mGalleryImages.add(d_url);

                        }

                    } else if(key.equalsIgnoreCase("forms")) {

                        JSONArray array = jsonObject.getJSONArray(key);

                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);

                            // Each form becomes a button labeled with the localized "book now"
                            // text. Maps are compared by content, so two forms with the same
                            // request type and section are kept once.
                            ConcurrentHashMap<String, String> each = new ConcurrentHashMap<String, String>();
                            each.put("button_name", getApplicationContext().getResources().getString(R.string.book_now));
                            each.put("request_type", object.optString("request_type"));
                            each.put("request_section", object.optString("request_section"));

                            if (mForms != null)
                                if (!mForms.contains(each))
                                    mForms.add(each);
                        }
                    } else if(key.equalsIgnoreCase("comments")) {
                        // The raw comments JSON is kept in the map and also parsed into the
                        // comments field. ugc_images is handled the same way for photo.
                        eachPlace.put(key, jsonObject.optString(key));
                        comments = getComments(jsonObject.getString("comments"));
                    } else if(key.equalsIgnoreCase("ugc_images")) {
                        eachPlace.put(key, jsonObject.optString(key));
                        photo = getUserPhoto(jsonObject.getString("ugc_images"));
                    }

                } else {
                    item = jsonObject.optString(key);
                    eachPlace.put(key, item);

                }
            }

            item_data.add(eachPlace);

        } catch (Exception e) {
            e.printStackTrace();

            // A parse failure shows the "nodata" error in place of whichever list or scroll view
            // the screen uses.
            if(mListView != null)
                handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
            else if(mScrollView != null)
                handleExceptions(mScrollView, offlineBody, loadingDialog, "nodata");

            return null;
        }

        return item_data;
    }


    //Content view
    @Override
    public abstract void onCreateContentView();

    /**
     * Use this method if you want to apply RelativeLayout.LayoutParams programmatically
     * @param source The source layout resource
     * @param id If you want to obtain the custom scrollable view for using pagination,
     *           This id param must be set, sometimes ListView or ScrollView
     * @return The view content
     */
    @Override
    public View setContentView(int source, int id) {

        // Stored so that setScrollView can later find the same view inside detailView.
        mainScrolId=id;
        // With attachToRoot true, inflate returns mRootLayout itself, so the lookup below searches
        // the whole root.
        View parent = LayoutInflater.from(this).inflate(source, mRootLayout, true);
        View resizableChild = parent.findViewById(id);

        //Note: You must assign valid height to params
        if(params!= null) {
            // id must name a view in the inflated layout, because its layout params are replaced
            // here.
            resizableChild.setLayoutParams(params);
        }

        return parent;
    }

    /**
     * Looks up the main scroll view inside detailView by mainScrolId
     */
    public void setScrollView(){

        // Needs detailView and a mainScrolId from setContentView. A view of another type fails the
        // cast, and the error is printed.
        if(detailView!= null)
            try {
                mScrollView  = (ScrollView) detailView.findViewById(mainScrolId);

            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /** Show snackbar with favorites added message **/
    public void addedToFavToast() {
    	UXUtils.showSimpleSnackBar(this, getString(R.string.add_favorites_is_added_message));
    }

    /** Show snackbar with favorites existed message **/
    public void existedInFavToast(){
    	UXUtils.showSimpleSnackBar(this, getString(R.string.add_favorites_existed_already_message));
    } 

    /** Show snackbar with add Calendar successful message **/
    public void addedToCalendarToast() {
    	UXUtils.showSimpleSnackBar(this, getString(R.string.std_add_calendar_success_message));
    }

    /** Show snackbar which tells the Event is already in the Calendar **/
    public void existsInCalendarToast(){
    	UXUtils.showSimpleSnackBar(this, getString(R.string.std_error_add_calendar_error_exists_message));
    }
    
    /** Show snackbar with the error adding the Event to the Calendar **/
    public void errorToAddCalendarToast(){
    	UXUtils.showSimpleSnackBar(this, getString(R.string.std_error_add_calendar_error_message));
    }

    @Override
    public void handleExceptions(final View eView, final ProgressDialog loadingDialog, final String exType) {

        // Runs on the UI thread. exType must be non-null; unknown types keep the current image but
        // still show the view.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(eView != null) {
                    // Only an ErrorView gets a symbolic image; any other non-null view is simply
                    // made visible.
                    if (eView instanceof  ErrorView) {

                        ErrorView errorBody = (ErrorView) eView;

                        if (exType.equalsIgnoreCase("nodata")) errorBody.setSymbolicImage("nodata");
                        else if (exType.equalsIgnoreCase("nonet")) errorBody.setSymbolicImage("nonet");
                        else if (exType.equalsIgnoreCase("nofavorite")) errorBody.setSymbolicImage("nofavorite");
                        else if (exType.equalsIgnoreCase("notloggedin")) {
                            errorBody.setSymbolicImage("notloggedin");
                        } else if (exType.equalsIgnoreCase("nolocationdata")) {
                            errorBody.setSymbolicImage("nolocationdata");
                        } else if (exType.equalsIgnoreCase("noevents")) {
                            errorBody.setSymbolicImage("noevents");
                        } else if (exType.compareToIgnoreCase("disableduser")==0) {
                            errorBody.setSymbolicImage("disableduser");
                        }
                    }

                    eView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public void addOnResultListener(OnResultListener listener) {
        // Listeners are kept in order and called in that order. Adding the same listener twice
        // makes it run twice.
        resultListeners.add(listener);
    }

    public void addOnSaveInstanceStateListener(OnInstanceStateListener listener) {
        instanceListeners.add(listener);
    }

    public void removeOnResultListener(OnResultListener listener) {
        resultListeners.remove(listener);
    }

    public void removeOnSaveInstanceStateListener(OnInstanceStateListener listener) {
        instanceListeners.remove(listener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each registered listener gets every result, whatever the request code, so listeners
        // filter by requestCode themselves. Null entries are skipped.
        if (resultListeners == null) return;

        for (OnResultListener listener : resultListeners) {

            if (listener == null) continue;

            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Lets registered helpers such as the image picker add their own state to the same bundle
        // after the framework's.
        if (instanceListeners == null) return;

        for (OnInstanceStateListener listener : instanceListeners) {

            if (listener == null) continue;

            listener.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restores listeners in registration order from the bundle filled by onSaveInstanceState.
        if (instanceListeners == null) return;

        for (OnInstanceStateListener listener : instanceListeners) {

            if (listener == null) continue;

            listener.onRestoreInstanceState(savedInstanceState);
        }
    }

    public void takePhoto(String urlString, String caption, ImagePicker picker, OnUploadListener listener) {

        // The current time in milliseconds goes into the upload request, and the session token
        // comes from SessionProvider.
        ImageUploaderManager uploaderManager = new ImageUploaderManager(this, new ImageUploader("https://api.appbuilder.example/v2/storeimage.php", "multipart/form-data", "android", getResources().getString(R.string.user_id), "usergallery", String.valueOf(System.currentTimeMillis()), urlString, caption, SessionProvider.getSessionToken(mContext)), picker, listener);
        // The picker is bound to this activity before start so that results come back here.
        picker.setActivity(this);
        uploaderManager.start();
    }

    public void handleExceptions(final View menuListView, final View exceptionView, final Dialog loadingDialog, final String exType) {

        // Same symbol mapping as the three-argument form, but it also knows "notloggedin_in4u",
        // has no "noevents" case, and hides the content view menuListView when the error is shown.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(exceptionView != null) {
                    if (exceptionView instanceof  ErrorView) {

                        ErrorView errorBody = (ErrorView) exceptionView;

                        if (exType.equalsIgnoreCase("nodata")) errorBody.setSymbolicImage("nodata");
                        else if (exType.equalsIgnoreCase("nonet")) errorBody.setSymbolicImage("nonet");
                        else if (exType.equalsIgnoreCase("nofavorite")) errorBody.setSymbolicImage("nofavorite");
                        else if (exType.equalsIgnoreCase("notloggedin")) errorBody.setSymbolicImage("notloggedin");
                        else if (exType.equalsIgnoreCase("notloggedin_in4u")) errorBody.setSymbolicImage("notloggedin_in4u");
                        else if (exType.equalsIgnoreCase("nolocationdata"))
                            errorBody.setSymbolicImage("nolocationdata");
                        else if (exType.compareToIgnoreCase("disableduser") == 0)
                            errorBody.setSymbolicImage("disableduser");
                    }

                    exceptionView.setVisibility(View.VISIBLE);
                    if(menuListView != null)
                        menuListView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY - ONDESTROY - " + Utils.hasBundleValue(getIntent(), "controller_args"));
        // Dismisses the loading dialog first so that it does not outlive the activity's window.
        hideProgressDialog();

        if (mManager!= null) {
            // Ad objects are released before the GPS tracker and its service are stopped.
            mManager.release();
        }

        if (mAdView != null) {
            mAdView.release();
        }

        if(gps!= null)
            gps.stopUsingGPS();

        if(mContext != null)
            stopService(new Intent(mContext, GPSTracker.class));

        super.onDestroy();
    }

    public void setAd() {

        // The layout work runs on the UI thread, so it can be called from any thread.
        runOnUiThread(new Runnable(){
            @Override
            public void run(){

                try {
                    adLayout = (RelativeLayout)findViewById(R.id.adsdkContent);

                    // A layout without an adsdkContent container hides the ad area instead.
                    if(adLayout != null){
                        adLayout.setVisibility(View.VISIBLE);

                        if (adMap != null) {
                            // Any previous manager is released before a new one is made from the
                            // current adMap.
                            if (mManager != null)
                                mManager.release();
                            mManager = new AdManager(getActivity(), adMap.get("adv_srv_url"), adMap.get("banner_pub_id"), true);
                        }

                        // The banner is built against the static root layout.
                        onClickShowBanner(mRootLayout);
                    } else hideAd();

                } catch (IllegalArgumentException ia) {
                    hideAd();
                }
            }
        });
    }

    public void onClickShowBanner(View view) {

        // An existing banner is removed first so that only one AdView sits in adLayout.
        if (mAdView != null) {
            removeBanner();
        }

        try {
            // A new banner is created only when the view's R.id.id tag is empty. Any exception
            // while building or adding it hides the ad area.
            if(view != null && Utils.isEmpty((String)view.getTag(R.id.id))) {
                mAdView = new AdView(getActivity(), adMap.get("adv_srv_url"), adMap.get("banner_pub_id"), true, true);
            }
            mAdView.setAdListener(this);

            if(adLayout != null && mAdView != null) {
                adLayout.addView(mAdView);
            }

        } catch (Exception e) {
            hideAd();
        }

    }

    private void removeBanner() {

        if (mAdView != null) {

            if (adLayout != null && mAdView != null) {

                // Dropping the reference lets onClickShowBanner create a fresh AdView.
                adLayout.removeView(mAdView);
                mAdView = null;
            }
        }
    }

    public void hideAd() {
        // Uses the cached adLayout when there is one, otherwise looks the container up.
        if(adLayout != null)
            adLayout.setVisibility(View.GONE);

        else {
            View adsdkView = findViewById(R.id.adsdkContent);

            if (adsdkView != null) {
                adsdkView.setVisibility(View.GONE);
            }
        }
    }
    
    //this is for VideoInterstitial
    public void onClickShowVideoInterstitial(View view) {
        
        // Only requests the ad. adLoadSucceeded shows it once the manager reports it loaded.
        if (mManager != null && view != null) {
            mManager.requestAd();
        }
    }
    
    @Override
    public void adClicked() {
    }

    @Override
    public void adShown(Ad ad, boolean shown) {
    }

    @Override
    public void adClosed(Ad ad, boolean completed) {
    }

    @Override
    public void noAdFound() {
            // With no ad to fill it, the empty ad container is hidden.
            hideAd();
    }

    @Override
    public void adLoadSucceeded(Ad ad) {

        // Shows only when the manager confirms a loaded ad.
        if (mManager != null && mManager.isAdLoaded()) {
            mManager.showAd();
        }

    }
    
    /**
     * Index 0 is server url, 1 is banner id and 2 is interstitial id. 1 and 2 can only be true
     * when 0 is. {adv_srv_url:"u", banner_pub_id:""} gives [true, false, false]. A map missing
     * either required key gives all false.
     */
    public Boolean[] getAdBooleans(HashMap<String, String> map) {

        Boolean[] booleans = {false, false, false};

        if(map != null && map.size() >= 2 && map.containsKey("adv_srv_url") && map.containsKey("banner_pub_id")) {

             if(Utils.isNotEmpty(map.get("adv_srv_url"))) {

                booleans[0] = true;
                if(Utils.isNotEmpty(map.get("banner_pub_id")))
                    booleans[1] = true;
                if(map.containsKey("interstitial_pub_id") && Utils.isNotEmpty(map.get("interstitial_pub_id")))
                    booleans[2] = true;
            }

        } else  return booleans;

        return booleans;

    }

    public void adjustBanner(int listId) {

        // Skipped while the offline view is showing or missing, so the error screen keeps its
        // space.
        if (offlineBody == null || offlineBody.getVisibility() == View.VISIBLE) { return; }

        adLayout = (RelativeLayout) findViewById(R.id.adsdkContent);
        adLayout.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rl.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The ad area is pinned to the bottom center, and the scroll view below is placed above it
        // so the two do not overlap.
        adLayout.setLayoutParams(rl);

        // listId must name a ScrollView in this layout, because it is cast and resized.
        mScrollView = (ScrollView) findViewById(listId);

        RelativeLayout.LayoutParams mRl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mRl.addRule(RelativeLayout.ABOVE, R.id.adsdkContent);
        mScrollView.setLayoutParams(mRl);

    }


    /* Finishes all pop-up activities */
    protected void finishPopups () {
        // Finishes each non-null activity in ActivitiesHolder.iPops. The list itself is not
        // cleared here.
        if(ActivitiesHolder.iPops != null && ActivitiesHolder.iPops.size() > 0) {
            for(Activity iActivity : ActivitiesHolder.iPops) {
                if(iActivity != null)
                    iActivity.finish();
            }
        }
    }

    protected void finishBookingViewPagers () {
        // Same as finishPopups, for the activities in ActivitiesHolder.iActivities.
        if(ActivitiesHolder.iActivities != null && ActivitiesHolder.iActivities.size() > 0) {
            for(Activity iActivity : ActivitiesHolder.iActivities) {

                if(iActivity != null)
                    iActivity.finish();
            }
        }
    }

    public UserCommentWrapper getComments (String comments_json) {

        Gson gson = new Gson();
        // Malformed JSON throws, and the exception reaches the caller. In parseDetailJSON it is
        // caught by the outer handler.
        UserCommentWrapper comments = gson.fromJson(comments_json, UserCommentWrapper.class);

        // A null from Gson, as for empty input, keeps the previous comments.
        if(comments != null) this.comments = comments;

        return this.comments;
    }

    public HashMap<String, Object> getRatings (String ratings_json) {

        // Parsed into a generic map by JSONParser; the unchecked cast assumes the payload is a
        // JSON object. getFeeds works the same way.
        HashMap<String, Object> ratings = (HashMap<String, Object>)JSONParser.getInstance().parse(ratings_json, HashMap.class);

        return ratings;
    }

    public HashMap<String, Object> getFeeds (String feeds_json) {

        HashMap<String, Object> feeds = (HashMap<String, Object>)JSONParser.getInstance().parse(feeds_json, HashMap.class);

        return feeds;
    }

    public UserPhotoModel[] getUserPhoto (String ugc_images_json) {

        // Starts as an empty array, so a syntax error returns no photos rather than throwing. A
        // null from Gson is returned as null.
        UserPhotoModel[] photoModels = {};
        Gson gson = new Gson();

        try{
            photoModels = gson.fromJson(ugc_images_json, UserPhotoModel[].class);
        } catch (JsonSyntaxException jse) {
            jse.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return photoModels;
    }

    public String getIn4UToken (Context mContext) {

        // Reads the value stored under "auth_success" from mAppPreference.
        return mAppPreference.getString("auth_success");
    }

    public void showOpenGLDialogAndBack(Context mContext) {

        if(mContext != null) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.opengl_title);
                builder.setMessage(R.string.opengl_message);
                // The single button both dismisses the dialog and finishes the activity that
                // getActivity returns.
                builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();
                        if (getActivity() != null)
                            getActivity().finish();
                    }
                });

                builder.show();
            } catch (Resources.NotFoundException ex) {
                ex.printStackTrace();
            }
        }
    }

    public String getDefCurrency(){

        // The device currency code wins. If it is empty the default_currency setting is used. If
        // neither applies, the current DEF_CURRENCY, initially "USD", is kept. With an empty code
        // and a setting of "EUR" the result is "EUR".
        String def_currency = Utils.getCurrencyCode(this);
        currency_symbol = Utils.getCurrencySymbol(this);

        if(Utils.isNotEmpty(def_currency)) DEF_CURRENCY = def_currency;
        else if(IPConstants.app_settings.containsKey("default_currency")) {
            if(Utils.isNotEmpty(IPConstants.getKeySafely("default_currency"))) DEF_CURRENCY = IPConstants.getKeySafely("default_currency");
            // Falls back to "USD" if the value ends up empty.
            if(TextUtils.isEmpty(DEF_CURRENCY)) DEF_CURRENCY = "USD";
        }

        return DEF_CURRENCY;
    }

    public boolean hasInForYouLogin () {

        // Delegates to InforYouLoginHelper.
        return InforYouLoginHelper.hasInForYouLogin();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The GPS tracker is stopped and dropped while paused, and onResume makes a new one.
        visible = false;
        if (gps != null) {
            gps.stopUsingGPS();
            gps.stopSelf();
            gps = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs before the screen is marked visible, so missing settings send the user back to the
        // splash screen first.
        checkSettingsStatus();
        visible = true;

        updateLeftMenuUI();

        if(this.gps == null) {
            // A new GPSTracker is made here, not the shared instance that onCreate took from
            // getInstance.
            if(mContext != null)
                gps = new GPSTracker(mContext);
        }
    }

    public void updateLeftMenuUI() {

        Logger.onChannel(Channel.DEBUG, "% setting left menu from updateLeftMenuUI()");
        // Rebuilds or restyles the menu so that login state changed on another screen shows here.
        setLeftMenu();

        if(menuContainer != null) {
            menuContainer.styleLoginViews();
        }
    }

    private void checkSettingsStatus() {

        // Empty settings mean the app state was lost. Any screen other than the splash relaunches
        // the splash to reload them.
        if (IPConstants.app_settings == null || IPConstants.app_settings.size() == 0) {

            // Classes are compared by simple name, so only a class named like AppSplashActivity is
            // exempt.
            if (getClass().getSimpleName().compareToIgnoreCase(AppSplashActivity.class.getSimpleName()) != 0) {

                Intent intent = new Intent(this, AppSplashActivity.class);
                NavigationFactory.getInstance().startActivityAfterPermissionRequests(this, intent);
            }
        }
    }

    public boolean collaspeSlidingMenu () {

        menu_drawer.closeDrawer(Gravity.LEFT);
        // Closes the left drawer and returns false.
        return false;
    }

    public void expandSlidingMenu () {
        menu_drawer.openDrawer(Gravity.LEFT);
    }

    public boolean isVisible() {
        return this.visible;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Groups rows by the attribute value. Distinct values are sorted through
     * ManipulateDataSets.sortMap, and each matching row becomes an item holding only title_key,
     * icon_key and android_controller. Rows Bars-A, Food-B and Bars-C give the Bars section with A
     * and C and the Food section with B, in the order sortMap returns.
     */
    public CopyOnWriteArrayList<SectionListItem> getSectionedHeaderListData(
            CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data, String attribute) {

        CopyOnWriteArrayList<SectionListItem> sections = new CopyOnWriteArrayList<SectionListItem>();
        HashMap<String, String> results = new HashMap<>();

        for (Map<String, String> map : data) {
            // The map is keyed by the value itself, so duplicate values collapse into one section.
            results.put(map.get(attribute), map.get(attribute));
        }

        Map<String, String> sortedMap = ManipulateDataSets.sortMap(results, "byValue");

        for (Iterator iter = sortedMap.entrySet().iterator(); iter.hasNext();) {

            Map.Entry entry = (Map.Entry) iter.next();
            String departmentNumber = (String)entry.getKey();

            for (Map<String, String> map : data) {

                // Every row must contain the attribute, because its value is compared directly.
                // The comparison ignores case.
                if (map.get(attribute).equalsIgnoreCase(departmentNumber)) {

                    Map<String, String> newmap = new HashMap<>();
                    newmap.put("title_key", map.get("title_key"));
                    newmap.put("icon_key", map.get("icon_key"));
                    newmap.put("android_controller", map.get("android_controller"));

                    Logger.onChannel(Channel.DEBUG, "### BaseAppActivity : " + map.get("title_key") + ", " + map.get("icon_key") + ", " + map.get("android_controller") + " added to newmap.");

                    sections.add(new SectionListItem(newmap, departmentNumber));
                }
            }
        }

        return sections;
    }

    @Override
    public void onBackPressed() {

        // Back first closes an open share panel, then an open cart panel. Only when neither is
        // open does it navigate.
        if (sharePanel != null && sharePanel.isOpened()) {
            sharePanel.close();
        } else if (cartPanel != null && cartPanel.isOpened()) {
            cartPanel.close();
        } else if ((sharePanel == null || sharePanel.isClosed()) && (cartPanel == null || cartPanel.isClosed())) {
            onBackButton();
        }
    }

    private View getMenuView () {

        // The intent's instance id, configuration and the controller list are read again on each
        // call.
        instance_id = ConfigurationUtils.getInstanceId(getIntent());
        configuration = ConfigurationUtils.getConfiguration(getIntent(), getContext());
        controllers = NavigationFactory.getInstance().getControllers(this);

        // The menu starts at the last position saved by onSectionSelected.
        int menuItemIndex = AppPreference.getInstance(activity).getInt("menu_last_pos");

        if (menuContainer == null) {
            menuContainer = MIAMenuContainerFactory.getContent(controllers, this, this, menuItemIndex);
        }

        // Only the container is cached. Each call asks it for a new view.
        return menuContainer.createView();
    }

    private FragmentManager fragmentManager;

    /**
     * Safe to call repeatedly. The first call finds the drawer and adds the menu or locks the
     * drawer, and later calls only restyle the login views. Layouts without a drawer_layout return
     * early.
     */
    public void setLeftMenu () {

        if (fragmentManager == null)
            fragmentManager = getSupportFragmentManager();

        if(menu_drawer == null) {

            try {
                menu_drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

                if(menu_drawer != null) {
                    menu_drawer.addDrawerListener(drawerListener);
                    // Returning false leaves every touch to the drawer's own handling.
                    menu_drawer.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            return false;
                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (menu_drawer == null) return;

        if (leftDrawerContainer == null) {
            leftDrawerContainer = (LinearLayout) findViewById(R.id.left_drawer);
        }

        if (menuView == null) {
            // The menu appears only with menu navigation on a screen that is not a child
            // container. Otherwise the drawer stays locked closed.
            if(NavigationHelper.isMenuNavigation() && !NavigationHelper.isChildContainer(activity)) {
                Logger.onChannel(Channel.DEBUG, "% adding menu view ...");
                // add menu
                leftDrawerContainer.removeAllViews();
                menuView = getMenuView();
                leftDrawerContainer.addView(menuView);
            } else {
                Logger.onChannel(Channel.DEBUG, "% locking menu view !");
                // disable menu
                menu_drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        } else {
            if(menuContainer != null) {
                Logger.onChannel(Channel.DEBUG, "% styling menu login views");
                menuContainer.styleLoginViews();
            }
        }
    }

    @Override
    public void onSectionSelected(String id, String activity_name, int position, Intent intent) {
        // Only the choice is stored here. Navigation waits for onMenuClosed, which the drawer
        // listener calls when the close finishes.
        instanceIdForSideMenu = id;
        this.activity_name = activity_name;
        this.position = position;
        intent_from_menu = intent;
        // A negative position is not saved, so the menu keeps its last highlighted item.
        if(position>=0) {
            AppPreference.getInstance(activity).putInt("menu_last_pos", position);
        }
        onCloseMenu();
    }

    @Override
    public void onCloseMenu () {
        menu_drawer.closeDrawer(Gravity.LEFT);
    }

    @Override
    public void onMenuClosed() {
        // A "cc_instance_id" entry opens the screen built for that instance id, marked as a child,
        // and clears the pending state.
        if (instanceIdForSideMenu != null && activity_name != null && activity_name.equalsIgnoreCase("cc_instance_id")) {

            final Intent intent = NavigationFactory.getInstance().getIntentByInstance(BaseAppActivity.this, instanceIdForSideMenu);
            Utils.copyBundleValue("isChild", true, intent);
            NavigationFactory.getInstance().startActivityAfterPermissionRequests(BaseAppActivity.this, intent);
            instanceIdForSideMenu = null;
            instance_id = null;
            activity_name = null;
            return;
        }

        // Closing the drawer without a pick leaves activity_name null and ends here.
        if (activity_name == null || intent_from_menu == null) return;

        // Screens that are not child containers are opened with NO_HISTORY, so they leave the back
        // stack once the user moves on.
        if (!NavigationHelper.isChildContainer(intent_from_menu)) intent_from_menu.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        // When the target needs login, the login controller opens instead. It receives the index,
        // instance and activity name of the locked item so it can continue there after sign-in.
        if (uiservice.isLoginNeeded(intent_from_menu)) {

            Intent loginIntent = new Intent(getApplicationContext(), Factory.of(Controller.class).getControllerClass("LoginViewController"));
            if (!NavigationHelper.isChildContainer(intent_from_menu))
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Utils.copyBundleValue("login_locked_index", position, loginIntent);
            Utils.copyBundleValue("login_locked_instance", instance_id, loginIntent);
            Utils.copyBundleValue("login_locked_activity", activity_name, loginIntent);
            // The login screen is started as a top-level screen: isChild is removed and isNotChild
            // set.
            Utils.removeBundleValue(loginIntent, "isChild");

            Utils.copyBundleValue("isNotChild", true, loginIntent);

            NavigationFactory.getInstance().startActivityAfterPermissionRequests(BaseAppActivity.this, loginIntent);
        } else {
            NavigationFactory.getInstance().startActivityAfterPermissionRequests(BaseAppActivity.this, intent_from_menu);
        }

        // Clearing the pick stops a later drawer close from opening the same screen again.
        activity_name = null;
        position = -1;
        intent_from_menu = null;
    }

    private void onBackButton() {

        // back is disabled, except on the registration screens
        if (Utils.hasBundleValue(getIntent(), "backDisabled") && !(this instanceof FacebookRegistrationActivity)
                && !(this instanceof RegistrationViewActivity)) {
            return;
        }

        new ObjectStore(this);

        // Only a value of "true" finishes the activity recorded under login.
        if (Utils.hasBundleValue(getIntent(), "closePreviousActivityOnBackPressed")
                && Utils.getBundleValue(getIntent(), "closePreviousActivityOnBackPressed").toString().equalsIgnoreCase("true")
                && UIService.getActivityUnderLogin() != null) {
            UIService.getActivityUnderLogin().finish();
        }

        // An open drawer takes the back press first. Otherwise back finishes the activity when no
        // fragment is stacked, or pops the top fragment.
        if (menu_drawer != null && menu_drawer.isDrawerOpen(Gravity.LEFT)) {
            menu_drawer.closeDrawer(Gravity.LEFT);
        } else if (fragmentManager.getBackStackEntryCount() == 0) {
            finish();
        } else {
            fragmentManager.popBackStackImmediate();
        }
    }

    /**
     * Keeps the menu in step with the drawer. Opening builds or restyles the menu and hides the
     * keyboard, and closing carries out any pending selection through onMenuClosed.
     */
    DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerSlide(View view, float v) {

        }

        @Override
        public void onDrawerOpened(View view) {

            // Repeats the setLeftMenu logic when the drawer container is still empty at open time.
            if(leftDrawerContainer.getChildAt(0) == null) {
                if (menuView == null) {
                    if (NavigationHelper.isMenuNavigation() && !NavigationHelper.isChildContainer(activity)) {
                        Logger.onChannel(Channel.DEBUG, "% adding menu view ...");
                        // add menu
                        leftDrawerContainer.removeAllViews();
                        menuView = getMenuView();
                        leftDrawerContainer.addView(menuView);
                    } else {
                        Logger.onChannel(Channel.DEBUG, "% locking menu view !");
                        // disable menu
                        menu_drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    }
                } else {
                    if(menuContainer != null) {
                        Logger.onChannel(Channel.DEBUG, "% styling menu login views");
                        menuContainer.styleLoginViews();
                    }
                }
            }

            View focusedView = getCurrentFocus();

            // Hides the soft keyboard so it does not cover the menu.
            if (focusedView != null) {
                if (inputManager == null) {
                    inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                }
                inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }

        @Override
        public void onDrawerClosed(View view) {

            onMenuClosed();

        }

        @Override
        public void onDrawerStateChanged(int i) {

        }
    };
    /**
     * Created on first use in onDrawerOpened.
     */
    private InputMethodManager inputManager;

    /**
     * Set while a loading dialog is showing, so extra show calls are ignored until
     * hideProgressDialog clears it.
     */
    private boolean firstTimeCalled = false;
    private String titleToUse = null, messageToUse = null;

    public void showProgressDialogWithArgs(String title, String msg) {
        // Title and message apply to this one call only and are cleared afterwards, so a later
        // plain showProgressDialog has no title and the default text.
        titleToUse = title;
        messageToUse = msg;

        showProgressDialog();

        titleToUse = null;
        messageToUse = null;
    }

    public void showProgressDialog() {

        // A second call before hideProgressDialog returns at once, so nested loads share one
        // dialog and one timeout.
        if (firstTimeCalled) { return; } //fix for multiple loadingDialogs
        firstTimeCalled = true;

        try {
            if (!isFinishing()) {
                // The dialog is created once and reused. It cannot be cancelled by the user, only
                // by hideProgressDialog or the timeout.
                if (loadingDialog == null) {
                    loadingDialog = new ProgressDialog(this, R.style.MaterialDialog);
                    loadingDialog.setCancelable(false);
                    loadingDialog.setCanceledOnTouchOutside(false);
                    loadingDialog.setIndeterminate(true);
                    loadingDialog.setOwnerActivity(this);
                }

                loadingDialog.setTitle(titleToUse);
                if (messageToUse != null)
                    loadingDialog.setMessage(messageToUse);
                else
                    loadingDialog.setMessage(getString(R.string.loading));

                loadingDialog.show();
            }
        } catch (Throwable e) {
            // A failed show drops the dialog so the next call builds a new one.
            loadingDialog = null;
        }

        try {
            // The timeout runs on the main looper, so hideProgressDialog runs on the UI thread
            // even when show was called elsewhere.
            if (handler == null) handler = new Handler(Looper.getMainLooper());

            if (runnable == null) {

                runnable = new Runnable() {

                    @Override
                    public void run() {
                        hideProgressDialog();
                    }
                };
            }

            // hide dialog after 10000ms = 10 seconds
            handler.postDelayed(runnable, 10000);
        } catch (Throwable e) {
            handler = null;
            runnable = null;
        }
    }

    public void hideProgressDialog() {

        // Cleared first so the next show works even if there is nothing to dismiss. While the
        // activity is finishing the dialog is not dismissed here.
        firstTimeCalled = false;

        try {
            if (!isFinishing()) {
                if (loadingDialog == null) return;

                loadingDialog.dismiss();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            loadingDialog = null;
        }

        try {
            // Cancels the pending 10 second timeout so that it cannot hide a dialog shown later.
            // Before any show the handler is null, and the resulting error is caught.
            handler.removeCallbacks(runnable);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Created on the first showProgressDialog and reused for every later timeout.
     */
    private Handler handler;
    private Runnable runnable;
}

/*
 * Base list adapter that holds either a list of SectionListItem or a list of string maps, plus row
 * resources built once by initialize from app_settings. Those resources are up to four row
 * backgrounds, disclosure icons, a distance background and up to two label colors. Images come
 * from manageBitmap, which tries the memory cache, then local bytes, then the database through
 * getBitmapFormDB, and caches what it decodes. Rows get two view types alternating by position
 * parity. Subclasses supply newView, bindView and setCustomView, and getGPS gives the last known
 * device location.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.Utils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressWarnings("rawtypes")
public abstract class CustomArrayAdapter extends ArrayAdapter implements IAdapter, ITable, IView {

	protected BitmapDrawable distanceBg;
	protected AssetManager mAsset;
	protected final int mRowLayout;
	protected LayoutInflater mInflater;
	protected float mDensity;
	private Activity activity;
	protected ArrayList<BitmapDrawable> rowBackgrounds = new ArrayList<BitmapDrawable>();
	protected ArrayList<BitmapDrawable> disclosureIcons = new ArrayList<BitmapDrawable>();
	/**
	 * Each constructor fills one of these two data sets and hands the same list to ArrayAdapter.
	 * The other one stays the empty list created here.
	 */
	protected CopyOnWriteArrayList<SectionListItem> mObjDataSet = new CopyOnWriteArrayList<SectionListItem>();
	protected CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
	protected final Context mContext;
	protected int position = -1;
	/**
	 * Holds the primary color, then the alternate color, when each is configured. If the primary
	 * is missing, the alternate lands at index 0.
	 */
	protected ArrayList<Integer> listLabelColors = new ArrayList<Integer>(2);
	protected boolean hasLabelImage;
	/**
	 * getGPS reuses and returns this same array, which stays {0, 0} until a location fix is found.
	 */
	private double[] gps = { 0d, 0d };

	protected boolean wantGPS;
	protected GPSTracker gpsTracker;
	protected boolean hasNet;

	public CustomArrayAdapter(Context context, int textViewResourceId,
							  CopyOnWriteArrayList<SectionListItem> mObjDataSet) {
		super(context, textViewResourceId, mObjDataSet);
		Logger.onChannel(Channel.DEBUG, "### instantiating CustomArrayAdapter 2");
		mContext = context;
		this.mObjDataSet = mObjDataSet;
		mRowLayout = textViewResourceId;
		// initialize runs last because it reads mContext, which has to be assigned before it.
		initialize();
	}

	public CustomArrayAdapter(Context context, int textViewResourceId,
							  CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet,
							  String levelCode) {
		super(context, textViewResourceId, mDataSet);
		Logger.onChannel(Channel.DEBUG, "### instantiating CustomArrayAdapter 4");
		mContext = context;
		this.mDataSet = mDataSet;
		mRowLayout = textViewResourceId;
		initialize();
	}

	public CustomArrayAdapter(Context context, int textViewResourceId,
							  CopyOnWriteArrayList<SectionListItem> mObjDataSet, boolean wantGPS,
							  boolean hasNet, GPSTracker gpsTracker) {
		super(context, textViewResourceId, mObjDataSet);
		Logger.onChannel(Channel.DEBUG, "### instantiating CustomArrayAdapter 1");
		mContext = context;
		this.mObjDataSet = mObjDataSet;
		mRowLayout = textViewResourceId;
		this.wantGPS = wantGPS;
		this.gpsTracker = gpsTracker;
		this.hasNet = hasNet;
		boolean wantLocation = this.wantGPS;
		initialize();
	}

	public CustomArrayAdapter(Context context, int textViewResourceId,
							  CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet,
							  boolean wantGPS, boolean hasNet, GPSTracker gpsTracker,
							  String levelCode) {
		super(context, textViewResourceId, mDataSet);
		Logger.onChannel(Channel.DEBUG, "### instantiating CustomArrayAdapter 3");
		mContext = context;
		this.mDataSet = mDataSet;
		mRowLayout = textViewResourceId;
		this.wantGPS = wantGPS;
		this.gpsTracker = gpsTracker;
		this.hasNet = hasNet;
		boolean wantLocation = this.wantGPS;
		initialize();
	}

	public void setActivity(Activity mActivity) {
		activity = mActivity;
	}

	private void initialize() {
		mAsset = mContext.getAssets();
		mInflater = LayoutInflater.from(mContext);
		mDensity = mContext.getApplicationContext().getResources()
				.getDisplayMetrics().density;

		// This runs before any manageBitmap call, since manageBitmap reads and writes
		// CacheManager's memory cache.
		CacheManager.getLruCacheInstance(mContext);

		if(IPConstants.app_settings.containsKey("app_has_has_image_icon") &&
				IPConstants.getKeySafely("app_has_has_image_icon").equalsIgnoreCase("yes")){
			hasLabelImage = true;
		} else {
			hasLabelImage = false;
		}

		if(IPConstants.app_settings.containsKey("app_std_table_row_image_bg")
				&& !IPConstants.getKeySafely("app_std_table_row_image_bg").equalsIgnoreCase("clear")) {
			// A scale of 0.7 turns a 100×60 image into 70×42. Failed decodes are skipped, so
			// rowBackgrounds holds only real images, from none up to four.
			BitmapDrawable tempDrawable = manageBitmap("app_std_table_row_image_bg", .7f); //KLUDGE for check to reduce image to .7
			if (tempDrawable != null) {
				rowBackgrounds.add(tempDrawable);
			}
			tempDrawable = null;
		}

		if(IPConstants.app_settings.containsKey("app_std_table_row_image_bg2") &&
				!IPConstants.getKeySafely("app_std_table_row_image_bg2").equalsIgnoreCase("clear")) {
			BitmapDrawable tempDrawable = manageBitmap("app_std_table_row_image_bg2", .7f);//KLUDGE for check to reduce image to .7
			if (tempDrawable != null) {
				rowBackgrounds.add(tempDrawable);
			}
			tempDrawable = null;
		}
		// The third and fourth backgrounds only need the key to be present and get no "clear"
		// check.
		if(IPConstants.app_settings.containsKey("app_std_table_row_image_bg3")) {
			BitmapDrawable tempDrawable = manageBitmap("app_std_table_row_image_bg3", .7f);
			if (tempDrawable != null) {
				rowBackgrounds.add(tempDrawable);
			}
			tempDrawable = null;
		}
		if(IPConstants.app_settings.containsKey("app_std_table_row_image_bg4")) {
			BitmapDrawable tempDrawable = manageBitmap("app_std_table_row_image_bg4", .7f);//KLUDGE for check to reduce image to .7
			if (tempDrawable != null) {
				rowBackgrounds.add(tempDrawable);
			}
			tempDrawable = null;
		}

		// icons are shrunk only on screens below 240 dpi
		float scale = 0;
		// A scale of 0 keeps the original size, because manageBitmap and getBitmapScaledImage
		// callers rescale only when scale > 0.
		if(Utils.getDensity(mContext) < 240f)
			scale = .7f;

		if (IPConstants.app_settings.containsKey("app_arrow_svc_ico")){
			BitmapDrawable tempDrawable = manageBitmap("app_arrow_svc_ico", scale);
			// Unlike the backgrounds, a null result is appended here, so a failed decode still
			// takes up a slot in disclosureIcons.
			disclosureIcons.add(tempDrawable);
			tempDrawable = null;
		}

		if (IPConstants.app_settings.containsKey("app_arrow_svc_ico_alternate")){
			BitmapDrawable tempDrawable = manageBitmap("app_arrow_svc_ico_alternate", scale);
			disclosureIcons.add(tempDrawable);
			tempDrawable = null;
		}

		if(IPConstants.app_settings.containsKey("app_std_distance_image_bg")){
			try{
				// On any failure the trace is printed and distanceBg stays null.
				distanceBg = (BitmapDrawable) BitmapLoader.getScaledImage(IPConstants.getKeySafely("app_std_distance_image_bg"), scale, mContext);
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		if(Utils.isNotEmpty("list_label_color")){
			if(IPConstants.app_settings.containsKey("list_label_color") &&
					Utils.isNotEmpty(IPConstants.getKeySafely( "list_label_color"))){
				listLabelColors.add( ColorParser.parseColor(IPConstants.getKeySafely( "list_label_color")) );
			}
		}

		if(Utils.isNotEmpty("list_label_alternate_color")){
			if(IPConstants.app_settings.containsKey( "list_label_alternate_color") &&
					Utils.isNotEmpty(IPConstants.getKeySafely( "list_label_alternate_color")) ){
				listLabelColors.add( ColorParser.parseColor(IPConstants.getKeySafely( "list_label_alternate_color")) );
			}
		}
	}

	@Override
	public int getItemViewType(int position) {
		// Position 3 gives type 1 and position 4 gives type 0, so the list view recycles even and
		// odd rows separately.
		return position % 2 == 0 ? 0 : 1;
	}

	@Override
	public int getViewTypeCount(){
		// This has to cover every value getItemViewType returns, which is 0 and 1.
		return 2;
	}

	protected abstract void bindView(View view, Map<String, String> data);

	protected abstract View newView(ViewGroup parent);

	protected abstract void setCustomView(View view, int position,
										  Map<String, String> data);

	@Override
	public Bitmap getBitmapFormDB( String imageName, float scale ){

		SQLiteHelper _sqHelper = SQLiteHelper.getInstance(mContext);
		byte[] images = null;
		try {
			images = ImageUtils.getImageFromDB(_sqHelper, imageName);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		Bitmap bmpIcon = null;
		ByteArrayInputStream aIn = null;
		try{
			aIn = new ByteArrayInputStream(images);
			Bitmap bitmap = BitmapFactory.decodeStream(aIn);

			/*
		     * rescale the bitmap
		     */
			if(scale > 0) {
				// For example, scale 0.7 on a 200×100 bitmap gives 140×70, with filtering.
				bmpIcon = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth()*scale), Math.round(bitmap.getHeight()*scale), true);
			} else {
				bmpIcon = bitmap;
			}
		} catch(Exception | OutOfMemoryError e){
			// missing or undecodable image: return null
		}finally {
			// The stream is closed on every path, including after the swallowed errors.
			IoUtils.closeStream(aIn);
		}

		return bmpIcon;
	}

	@Override
	public BitmapDrawable manageBitmap(String icoName, float scale) {
		try {
			Bitmap bitmap = CacheManager.getBitmapFromMemCache(icoName);
			byte[] icoBytes = null;
			if (bitmap == null && IPConstants.app_settings.containsKey(icoName)) {
				String keySafely = IPConstants.getKeySafely( icoName );
				icoBytes = ImageUtils.getImageFromLocal(mContext, keySafely);

				// A byte array of length 0 or 1 is treated as missing and drops through to the
				// database.
				if (icoBytes != null && icoBytes.length > 1) {
					bitmap = BitmapFactory.decodeByteArray(icoBytes, 0,
							icoBytes.length);
					if (bitmap != null) {
						if (scale > 0) {
							// The cache is keyed by setting name only, so a later call for the
							// same key with another scale gets whatever size was cached first.
							bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth()*scale), Math.round(bitmap.getHeight()*scale), true);
						}
						CacheManager.addBitmapToMemoryCache(icoName, bitmap);
					}
				}
			}

			if (bitmap == null){
				if(scale > 0) {
					// A non-positive scale is passed to the database lookup as 0, which means no
					// rescaling.
					bitmap = getBitmapFormDB(IPConstants.getKeySafely( icoName ), scale);
				} else {
					bitmap = getBitmapFormDB(IPConstants.getKeySafely( icoName ), 0);
				}
				if (bitmap != null) {
					CacheManager.addBitmapToMemoryCache(icoName, bitmap);
				}
			}

			if (bitmap != null)
				return new BitmapDrawable(mContext.getApplicationContext().getResources(), bitmap);
			else{
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public void setmDataSet(
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet) {
		// Only the field is replaced. ArrayAdapter keeps the list it was given at construction.
		this.mDataSet = mDataSet;
	}

	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> getmDataSet() {
		return mDataSet;
	}

	public double[] getGPS() {
		LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = manager.getProviders(true);
		Location loc = null;

		// Enabled providers are walked from last to first, and the loop stops at the first
		// non-null last-known location. The permission check runs on each pass, so without
		// permission loc stays null.
		for (int i = providers.size()-1; i >= 0; i--) {
			if(LocationProvider.hasLocationPermissions(getContext())) {
				loc = manager.getLastKnownLocation(providers.get(i));
			}
			if (loc != null)
				break;

		}

		// With no fix, the previous coordinates are returned unchanged, which are {0, 0}
		// initially. Callers all receive the same array instance.
		if (loc != null) {
			gps[0] = loc.getLatitude();
			gps[1] = loc.getLongitude();
		}
		return gps;
	}
}

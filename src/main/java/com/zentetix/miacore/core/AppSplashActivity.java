/*
 * Launch screen that prepares the app and then routes the user onward. onCreate initialises the
 * SDKs and SettingsManager, seeds the ObjectStore and picks a background for the screen's aspect
 * ratio. onStart loads settings, and the loader callback chooses between the smart-clip screen, a
 * Bluetooth LE warning dialog and main navigation. Main navigation runs as a chain: an optional
 * location permission request, then an optional push permission check, then
 * finalizeLoadMainNavigation. That last step turns the launching intent's push extras into a
 * navigation intent, then launches it or saves it for after login, and closes the splash. Both
 * final destinations require the UI service from the base class to be bound.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.adobe.mobile.Config;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.zentetix.miacore.MIABundle;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;
import com.zentetix.miacore.push.MIAPushNotificationProvider;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.services.authentication.OnServiceStartListener;
import com.zentetix.miacore.utils.ClassUtils;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.Utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The async-task listener callbacks show and hide the loading box, and the settings listener
 * redraws the background once settings arrive.
 */
public class AppSplashActivity extends UIServiceBaseActivity implements BaseAsyncTask.OnBaseAsyncTaskListener, SettingsTaskLoader.OnSettingsListener {

	private MemCacheableImageView bgContainer;
	private LinearLayout loadingBox;
	private TextView loadingLabel;
	private ProgressBar progressBar;

	Activity instance;
	
	private int displayWidth;

	private MIAPushNotificationProvider notificationProvider;

	/**
	 * These fields are filled from the launching intent's extras in finalizeLoadMainNavigation. A
	 * field becomes null when its extra is absent, because Bundle.getString returns null for a
	 * missing key.
	 */
	private String section_name = "",
				   section_type = "",
				   section_id = "",
				   controller_instance_id = "",
				   controller_context = "",
				   push_instance = "";
	
	private Intent navigationIntent = null;
	
	/**
	 * Collects the navigation parameters derived from the push extras. Its contents are copied
	 * into navigationIntent and also pushed onto the UI stack.
	 */
	private HashMap<String, String> pushDetailParams;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FacebookSdk.sdkInitialize(getApplicationContext());
		AppEventsLogger.activateApp(this);
		
		notificationProvider = new MIAPushNotificationProvider(this, null);
		
		// Tags the splash's own launching intent with an "isSplash" extra, using the same key,
		// value and intent form as the later copyBundleValue calls.
		Utils.copyBundleValue("isSplash", "isSplash", getIntent());
		
		// Only logs the signing key hashes and changes no state.
		loadFacebookHash();
		
		instance = this;
		setContentView(R.layout.splash_view_layout);

		displayWidth = Utils.getDisplayWidth(this);

		// Must run before onStart, because the settings callback reads
		// SettingsManager.getInstance().
		SettingsManager.createInstance(getApplicationContext());
		Config.setContext(this.getApplicationContext());
		bgContainer = (MemCacheableImageView) findViewById(R.id.background_container);
		loadingBox = (LinearLayout) findViewById(R.id.loadingBox);
		progressBar = (ProgressBar) findViewById(R.id.progress);
		loadingLabel = (TextView) findViewById(R.id.loading_label);

		ObjectStore appStore = new ObjectStore(this);
		// The values are stored only when absent, so entries already in the ObjectStore are never
		// overwritten by the resources.
		if (!appStore.contains("application_name")) {
			appStore.store("application_name", getResources().getString(R.string.app_name));
		}
		if (!appStore.contains("application_id")) {
			appStore.store("application_id", getResources().getString(R.string.user_id));
		}

		loadingBox.setBackgroundColor(getResources().getColor(R.color.loading_box_bg_color));

		progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.loading_box_loading_color), PorterDuff.Mode.SRC_IN);

		loadingLabel.setTextColor(getResources().getColor(R.color.loading_box_text_color));

		// The background is chosen again in onSettingsLoadingComplete, once settings have loaded.
		setBackground();
	}

	@Override
	protected void onStart() {
		super.onStart();
		SettingsTaskLoader loader = new SettingsTaskLoader(this, this, this, new SettingsTaskLoaderCallbacks() {
			@Override
			public void onSettingsTaskLoaded() {
				// The beacon manager is started only when beacon settings came back with the
				// loaded settings.
				if (IPConstants.ibeacons_settings!=null) {
					MIABundle.getInstance().startBeaconManager();
				}

				if (IPConstants.app_settings!=null) {
					boolean bleAdvOk = AppPreference.getInstance(AppSplashActivity.this).getBoolean("ble_adv_ok");
					// Without configured beacons, the Bluetooth LE check is skipped entirely.
					if(SettingsManager.getInstance().getBeaconsSettings()==null || SettingsManager.getInstance().getBeaconsSettings().length == 0){
						String adv = IPConstants.getKeySafely("app_std_smart_clip_adv");
						if(adv != null && adv.compareToIgnoreCase("YES")==0) {
							launchSmartClip();
						}
						else {
							loadMainNavigation ();
						}
					}
					else {
						// The "ble_adv_ok" flag is persisted when the user confirms the dialog. A
						// device without Bluetooth LE therefore sees the dialog on each start
						// until OK is pressed once.
						if(bleAdvOk ||  AppSplashActivity.this.haveBLE()) {
							String adv = IPConstants.getKeySafely("app_std_smart_clip_adv");
							if(adv != null && adv.compareToIgnoreCase("YES")==0) {
								launchSmartClip();
							}
							else {
								loadMainNavigation ();
							}
						}else {
							showBLEDialog();
						}
					}
				}
				else {
					// With no app settings, nothing navigates and the splash stays on screen. The
					// exception exists only to print a stack trace.
					try {
						throw new Exception("Settings null");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}	
		});	
		loader.run();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Lifecycle collection is paired with the pause in onPause, so collection runs only while
		// the splash is in the foreground.
		Config.collectLifecycleData(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Config.pauseCollectingLifecycleData();
	}

	/**
	 * Chooses a drawable by display ratio. For example, 1.78 selects splash_16_9, 1.6 selects
	 * splash_5_3, and 1.33 selects splash_4_3. getIdentifier returns 0 when the named drawable
	 * does not exist in the package.
	 */
	private void setBackground(){
		double ratio = Utils.getDisplayRatio(this);
		if(ratio > 1.7f){
			int drawableResourceId16_9 = this.getResources().getIdentifier("splash_16_9", "drawable", this.getPackageName()); 
			bgContainer.setImageResource(drawableResourceId16_9);
			bgContainer.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}else if(ratio >= 1.5f && ratio <= 1.7f){
			int drawableResourceId16_9 = this.getResources().getIdentifier("splash_5_3", "drawable", this.getPackageName()); 
			bgContainer.setImageResource(drawableResourceId16_9);
			bgContainer.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}else{
			int drawableResourceId4_3 = this.getResources().getIdentifier("splash_4_3", "drawable", this.getPackageName()); 
			bgContainer.setImageResource(drawableResourceId4_3);
			bgContainer.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
	}

	@Override
	public void onPreExecute() {
		// The task callbacks may arrive on a worker thread, so the view change is posted to the UI
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadingBox.setVisibility(View.VISIBLE);				
			}
		});
	}

	@Override
	public void onPostExecute() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadingBox.setVisibility(View.GONE);				
			}
		});
	}

	@Override
	public void finish() {
		super.finish();
	}

	private void loadMainNavigation () {
		// The location permission is requested only when beacons are configured. Otherwise the
		// chain moves straight to the push step.
		if (IPConstants.ibeacons_settings != null && IPConstants.ibeacons_settings.length > 0) {
			PermissionManager.getInstance().buildRequest(
					this, 
					new String[] { "android.permission-group.LOCATION" }, 
					new ResponseCallback() {
						@Override
						public void onResponseReady(
								ArrayList<String> requested, 
								ArrayList<Permission> granted, 
								ArrayList<Permission> denied ) { 
							// If none of the three conditions holds, the chain stops here and the
							// splash stays open. Equal counts include the case where both lists
							// are empty.
							if (granted.size() > 0 || granted.size() == denied.size() || requested.contains("android.permission-group.LOCATION")) {
								AppSplashActivity.this.askForPushPermission();
							}
						}
					});
		}
		else {
			askForPushPermission();
		}
	}
	
	private void askForPushPermission(){
		String requireLoginAtStartup = IPConstants.getKeySafely("app_std_require_login_at_startup");
		// Push permission is checked only when login at startup is required. The callback is
		// registered before checkPermissions, so a request that completes later still continues
		// the chain. When permission was already granted, the chain continues immediately.
		if(requireLoginAtStartup.equalsIgnoreCase("yes")){
			notificationProvider.setOnAfterRequestCallback(new MIAPushNotificationProvider.OnAfterRequest() {
				@Override
				public void onRequested() {
					finalizeLoadMainNavigation();
				}
			}); 

			notificationProvider.checkPermissions(this);

			if(notificationProvider.permissionsHasGranted())
				finalizeLoadMainNavigation();
		}
		else{
			finalizeLoadMainNavigation();
		}
	}

	private void finalizeLoadMainNavigation() {
		// Everything here needs the bound UI service. If it is not yet bound, this call does
		// nothing and the splash remains.
		if (uiServiceBound) {
			try {
				// A running authentication service refreshes its token at once; otherwise the
				// token is refreshed after the service starts. A start error is ignored, and
				// navigation continues either way.
				if (MIAAuthenticationService.isRunning() == true) {
					MIAAuthenticationService.getInstance().refreshToken();
				}
				else {
					MIAAuthenticationService.startService(getApplicationContext(), new OnServiceStartListener() {
						@Override
						public void onSuccess() {
							MIAAuthenticationService.getInstance().refreshToken();
						}
						@Override
						public void onError() {
						}
					});
				}

				notificationProvider.registerNotificationOpening(this);
				navigationIntent = new Intent (this, NavigationHelper.getNavActivity());

				pushDetailParams = new HashMap<String, String>();

				// Each extra is read in its own try block. A missing extras bundle, or a lookup
				// that throws, leaves only that field at its previous value and lets the others
				// still be read.
				try {
					section_name = ClassUtils.getActivity (getIntent().getExtras().getString("c"));
					Logger.onChannel(Channel.DEBUG, "# printing section_name : "+section_name);
				}
				catch (Exception e) {}

				try {
					section_type = ClassUtils.getSection (getIntent().getExtras().getString("ctrl"));
					Logger.onChannel(Channel.DEBUG, "# printing section_type : "+section_type);
				}
				catch (Exception e) {}

				try {
					section_id = getIntent().getExtras().getString("id");
					Logger.onChannel(Channel.DEBUG, "# printing section_id : "+section_id);
				} catch (Exception e) {}

				try {
					controller_instance_id = getIntent().getExtras().getString("controller_instance_id");
					Logger.onChannel(Channel.DEBUG, "# printing controller_instance_id : "+controller_instance_id);
				} catch (Exception e) {}

				try {
					controller_context = getIntent().getExtras().getString("controller_context");
					Logger.onChannel(Channel.DEBUG, "# printing controller_context : "+controller_context);
				} catch (Exception e) {}

				try {
					push_instance = getIntent().getExtras().getString("i");
					Logger.onChannel(Channel.DEBUG, "# printing push_instance : "+push_instance);
				} catch (Exception e) {}

				// A missing name or type is derived from the other one. For example, extras
				// holding only "ctrl" give section_type, and section_name is then looked up from
				// it. A one-character source value is not used for derivation, because the checks
				// require length > 1.
				if ((section_name == null || section_name.length() < 1) && section_type != null && section_type.length() > 1) {
					section_name = ClassUtils.getActivityFromSection(section_type);
				}

				if ((section_type == null || section_type.length() < 1) && section_name != null && section_name.length() > 1) {
					section_type = ClassUtils.getSectionFromActivity(section_name);
				}

				if (section_name != null && section_name.length() > 0) {
					pushDetailParams.put("c", section_name);
				}
				if (section_type != null && section_type.length() > 0) {
					pushDetailParams.put("ctrl", section_type);
				}
				// The id is stored under three keys, each with the same value.
				if (section_id != null && section_id.length() > 0) {
					pushDetailParams.put("id", section_id);
					pushDetailParams.put("uniqueid", section_id);
					pushDetailParams.put("uniqid", section_id);
				}
				// A controller instance always redirects "c" to "componentcontainer", replacing
				// any section name found earlier.
				if (controller_instance_id != null && controller_instance_id.length() > 0) {
					section_name = "componentcontainer";
					pushDetailParams.put("c", section_name);
					pushDetailParams.put("controller_instance_id", controller_instance_id);
					pushDetailParams.put("controller_context", controller_context);
				}

				for (Map.Entry<String, String> entry : pushDetailParams.entrySet()){
					Utils.copyBundleValue(entry.getKey(), entry.getValue(), navigationIntent);		
				}

				Logger.onChannel(Channel.DEBUG, "# printing values for navigation intent");
				HashMapUtils.printObjectMap(Utils.getBundleValues(navigationIntent));
				
				// Any push parameter at all marks the navigation as opened from a push.
				if(pushDetailParams.size() > 0 )
					Utils.copyBundleValue("isPushOpened", "YES", navigationIntent);

				Logger.onChannel(Channel.DEBUG, "# adding to stack ?");
				if (pushDetailParams.size() > 0 && uiServiceBound && uiservice!=null) {
					Logger.onChannel(Channel.DEBUG, "# adding to stack !!!");
					// These two flags are added after the copy loop. They therefore reach the
					// intent only inside the JSON-encoded "pushDetailParams" extra, not as
					// separate extras.
					pushDetailParams.put("isChild", "true");
					pushDetailParams.put("isPush", "true");
					Utils.copyBundleValue("pushDetailParams", JSONParser.getInstance().encode(pushDetailParams), navigationIntent);

					// For tab-bar navigation, the push is added to the stack later, on the tab bar
					// activity itself.
					if (!NavigationHelper.isTabBarNavigation()) {
						UIService.addPushToStack(this, section_name, pushDetailParams);
					}
				}
				else {
					Logger.onChannel(Channel.DEBUG, "# not added to stack : pushDetailParams size ? "+pushDetailParams.size()+", uiServiceBound ? "+uiServiceBound+", uiservice null ? "+(uiservice==null));
				}

				Utils.removeStoredData (getApplicationContext());

				// If no login screen is started here, navigation launches now. An existing tab bar
				// or dashboard host first gets the push added to its stack and then launches
				// through its own UI service; otherwise this activity's service launches.
				if (uiservice.checkStartLogin("fromSplash") == false) {
					if (NavigationHelper.isTabBarNavigation() && AppTabBarActivity.getAppTabBarActivity() != null && AppTabBarActivity.getAppTabBarActivity().getUiService()!=null) {
						UIService.addPushToStack(AppTabBarActivity.getAppTabBarActivity(), pushDetailParams.get("c"), pushDetailParams);
						AppTabBarActivity.getAppTabBarActivity().getUiService().launchActivity(navigationIntent);
					}
					else if (NavigationHelper.isDashBoardNavigation() && DashBoardActivity.getDashBoardActivity() != null && DashBoardActivity.getDashBoardActivity().getUiService()!=null) {
						UIService.addPushToStack(DashBoardActivity.getDashBoardActivity(), pushDetailParams.get("c"), pushDetailParams);
						DashBoardActivity.getDashBoardActivity().getUiService().launchActivity(navigationIntent);
					}
					else {
						uiservice.launchActivity (navigationIntent);
					}
				}
				else {
					// While login is pending, the target class name and the intent's extras are
					// saved under fixed keys so that navigation can resume after login.
					ObjectStore store = new ObjectStore (getApplicationContext());
					store.store("storedNavigationClassForPostLogin", NavigationHelper.getNavActivity().getName().toString());
					store.storeMap("storedNavigationBundleForPostLogin", Utils.getBundleValues(navigationIntent));
				}

				// The splash closes in both branches. An exception anywhere above skips this call,
				// leaving the splash open, and the stack trace is printed.
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns false when the feature query throws.
	 */
	private boolean haveBLE () {
		boolean hasbt = false;
		try {
			hasbt = getPackageManager().hasSystemFeature("android.hardware.bluetooth_le");
		}
		catch (Exception e) { e.printStackTrace(); }
		return hasbt;
	}

	/**
	 * The dialog has only an OK button. Pressing it persists "ble_adv_ok" and then takes the same
	 * branch the settings callback would have taken.
	 */
	private void showBLEDialog() {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		            AppPreference.getInstance(AppSplashActivity.this).putBoolean("ble_adv_ok", true);
		            String adv = IPConstants.getKeySafely("app_std_smart_clip_adv");
					if(adv != null && adv.compareToIgnoreCase("YES")==0) {
						launchSmartClip();
					}
					else {
						loadMainNavigation ();
					}
		            break;
		        }
		    }
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getApplication().getResources().getString(R.string.no_ble_title));
		String message = getApplication().getResources().getString(R.string.no_ble_message);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, dialogClickListener).show();
	}

	private void launchSmartClip() {
		// The smart-clip screen is opened only once the UI service is bound. The "parent" extra
		// tells it that it was opened from the splash, and the splash then closes.
		if(uiServiceBound){
			Intent intent =new Intent(this, SmartClipActivity.class);
			intent.putExtra("parent", "splash");
			this.startActivity(intent);
			this.finish();
		}
	}

	@Override
	public void onError() {
		
	}

	@Override
	public void onSettingsLoadingComplete() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setBackground();				
			}
		});		
	}

	@Override
	public void onResourcesDescriptorLoaded() {
		
	}
	
	/**
	 * For each signing certificate, this computes a SHA digest and logs it Base64-encoded on the
	 * debug channel. Lookup failures are only printed.
	 */
	private void loadFacebookHash () {
		try {
	        PackageInfo info =  getPackageManager().getPackageInfo(getApplication().getPackageName(), PackageManager.GET_SIGNATURES);
	        for (Signature signature : info.signatures) {
	            MessageDigest md = MessageDigest.getInstance("SHA");
	            md.update(signature.toByteArray());
	            Logger.onChannel(Channel.DEBUG, "# KeyHash:" + Base64.encodeToString(md.digest(), Base64.DEFAULT));
	        }
	    }
		catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }
	    catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	}
}

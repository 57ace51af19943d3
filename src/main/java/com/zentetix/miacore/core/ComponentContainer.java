/*
 * Hosts one configured component as a fragment inside a drawer layout and sends the user to other
 * sections picked from a left sliding menu. On a normal start, onCreate inflates the layout. Each
 * onResume builds the base fragment once from the launching intent's configuration, then builds or
 * restyles the menu. A menu pick only records the target and closes the drawer; the drawer
 * listener's close callback then runs onMenuClosed, which swaps in a new base fragment, opens a
 * login screen or starts another activity. When the activity is recreated from saved state, it
 * clears its fragments and restarts at the splash screen instead.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.components.context.ContextManager;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.components.navbar.NavBarAction;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.ConfigurationUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class ComponentContainer extends UIServiceBaseActivity implements MIABaseMenuSlidingContainer.OnMenuListener {
	
    private JSONObject configuration;
    private MIABaseContainer mIABaseContainer;
    private FragmentManager fragmentManager;
    /**
     * Instance id, activity name, position and intent hold the pending menu selection between
     * onSectionSelected and onMenuClosed; a position of -1 means no selection.
     */
    private String instance_id = null;
    private MIABaseMenuSlidingContainer menuContainer = null;
    private String activity_name = null;
    private int position = -1;
    private Intent intent = null;
    private LinearLayout leftDrawerContainer;
    private DrawerLayout menu_drawer;
    private View menuView;
    private InputMethodManager inputManager;
    /**
     * Built lazily on the first drawer slide, with the releaseTouch trigger event set.
     */
    private MessageModel releaseTouchMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before the branch, so an activity that is about to finish and relaunch the
        // splash screen is still added to the level stack.
        UIService.addActivityToLevelStack(this);

        // The marker key is present only when onSaveInstanceState ran, which means this is a
        // recreation; the app then restarts from the splash screen rather than restoring its
        // fragments.
        if (savedInstanceState != null && savedInstanceState.containsKey("onInstanceSaved")) {
            savedInstanceState.remove("onInstanceSaved");
            
            // Resets the remembered menu selection so the rebuilt menu starts at position 0.
            AppPreference.getInstance(this).putInt("menu_last_pos", 0);

            try {
                // Each restored fragment is removed in its own committed transaction, and null
                // entries in the list are skipped.
                List<Fragment> fragmentsList = getSupportFragmentManager().getFragments();
                
                if(fragmentsList != null){
	                for (Fragment fragment : fragmentsList) {
	                	
	                	if(fragment != null){
	                		getSupportFragmentManager().beginTransaction().remove(fragment).commit();	
	                	}
	                }
                }
                
                // Dropping these references means nothing from the old container is reused before
                // finish.
                mIABaseContainer = null;
                configuration = null;

            } catch (Exception e) {
                e.printStackTrace();
            }

            Intent i = new Intent(ComponentContainer.this, AppSplashActivity.class);
            NavigationFactory.getInstance().startActivityAfterPermissionRequests(ComponentContainer.this, i);
            finish();

        } else {

            // A failure while hiding the action bar is only logged, so the layout and input
            // manager are still set up.
            try {
                if (getActionBar() != null) {
                    getActionBar().hide();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
			fragmentManager = getSupportFragmentManager();
			
			inputManager = ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE));
		    
            setContentView(R.layout.mia_component_container_layout);
        }
    }
    
    /**
     * Runs on every return to the foreground. addBaseComponent attaches a fragment only while none
     * is held, so repeated resumes don't stack fragments, while updateUI builds or restyles the
     * menu each time.
     */
    protected void onResume() {
    	super.onResume();
    	
    	addBaseComponent();
		updateUI();
		
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the key's presence matters; onCreate checks containsKey and ignores the value.
        outState.putString("onInstanceSaved", "onInstanceSaved");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// The hosted container sees the result first, and then the activity's own handling runs.
    	if (mIABaseContainer != null) {
			mIABaseContainer.onActivityResult(requestCode, resultCode, data);
		}
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
	public void onBackPressed() {
		// Hardware back follows the same rules as the navigation bar's back button.
		onBackButton();
	}

    @Override
    public void onSectionSelected(String instance_id, String activity_name, int position,
                                  Intent intent) {

        this.instance_id = instance_id;
        this.activity_name = activity_name;
        this.position = position;
        this.intent = intent;

        // Negative positions such as the default -1 are not stored, so the preference keeps the
        // last real menu index.
        if (position >= 0) {
            AppPreference.getInstance(this).putInt("menu_last_pos", position);
        }

        // Navigation is deferred: closing the drawer fires onDrawerClosed, which calls
        // onMenuClosed with the fields just set.
        onCloseMenu();
    }

    @Override
    public void onCloseMenu() {
        menu_drawer.closeDrawer(Gravity.LEFT);
    }

    @Override
    public void onMenuClosed() {

        // A cc_instance_id selection opens that instance's activity as a child and clears only the
        // instance id and activity name; position and intent keep their values.
        if (instance_id != null && activity_name != null && activity_name
                .equalsIgnoreCase("cc_instance_id")) {

            Intent intent = NavigationFactory.getInstance()
                    .getIntentByInstance(this, instance_id);
            Utils.copyBundleValue("isChild", true, intent);
            NavigationFactory.getInstance().startActivityAfterPermissionRequests(this, intent);
            instance_id = null;
            activity_name = null;
            return;
        }

        // Returns early when the drawer closed without a usable selection, for example after a
        // swipe or back press.
        if (activity_name == null || intent == null) {
            return;
        }
        
        // Targets that are not child containers are kept out of the history stack.
        if (!NavigationHelper.isChildContainer(intent)) {
    	    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    	}

	    // Copies the selected intent's extras into this activity's intent, so the configuration
	    // helpers below read the selected section's values.
	    Utils.copyBundleValues(Utils.getBundleValues(intent), getIntent());

        instance_id = ConfigurationUtils.getInstanceId(getIntent());
        configuration = ConfigurationUtils.getConfiguration(getIntent(), getBaseContext());

        // Legacy arguments from the configuration travel with both the target intent and this
        // activity's intent.
        if (configuration.has("legacy_args")) {

        	JSONObject legacy_args = configuration.optJSONObject("legacy_args");
            Utils.copyBundleValue("legacy_args", legacy_args, intent);
            Utils.copyBundleValue("legacy_args", legacy_args, getIntent());
        }

        // Container targets without push_type are shown in place by swapping the base fragment;
        // every other target starts its own activity.
        if (!configuration.has("push_type")
                && (activity_name.equalsIgnoreCase("componentcontainer") || activity_name
                .equalsIgnoreCase("miacomponentcontainer"))) {

            mIABaseContainer = MIABaseContainer.newInstance();
            instance_id = ConfigurationUtils.getInstanceId(getIntent());
            // Controller values stored for the instance are copied into the intent extras, and the
            // configuration is then re-read so that it includes them.
            Map<String, String> controllerByInstanceId = SQLiteHelper.getInstance(this)
                    .getControllerByInstanceId(instance_id);

            for (Map.Entry<String, String> entry : controllerByInstanceId.entrySet()) {

            	Utils.copyBundleValue(entry.getKey(), entry.getValue(), getIntent());
            }

            configuration = ConfigurationUtils.getConfiguration(getIntent(), getBaseContext());
            mIABaseContainer.setConfiguration(configuration);
            // The instance id comes from the selected intent here, not from this activity's
            // intent.
            mIABaseContainer.setInstanceId(Utils.getBundleValue(intent, "instance_id").toString());

            // When login is required, the new fragment is not shown. The login controller starts
            // in a new task instead, carrying the selected index, instance and activity under
            // login_locked keys, with isChild removed and isNotChild set.
            if (uiservice.isLoginNeeded(intent)) {
            	
            	Intent loginIntent = new Intent(getApplicationContext(), Factory.of(Controller.class).getControllerClass("LoginViewController"));
            	
                if (!NavigationHelper.isChildContainer(intent)) {
            	    loginIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            	}
                
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            	Utils.copyBundleValue("login_locked_index", position, loginIntent);
            	Utils.copyBundleValue("login_locked_instance", instance_id, loginIntent);
            	Utils.copyBundleValue("login_locked_activity", activity_name, loginIntent);

            	Utils.removeBundleValue(loginIntent, "isChild");
            	Utils.copyBundleValue("isNotChild", true, loginIntent);

                NavigationFactory.getInstance().startActivityAfterPermissionRequests(this, loginIntent);
            } else {
                NavigationFactory.getInstance()
                        .replaceFragmentAfterPermissionRequests(this, R.id.fragmentContainer,
                                mIABaseContainer);
            }

        } else {

            // Same login handling as the container branch, used here for targets that run as
            // separate activities.
            if (uiservice.isLoginNeeded(intent)) {
            	
            	Intent loginIntent = new Intent(getApplicationContext(), Factory.of(Controller.class).getControllerClass("LoginViewController"));
            	
                if (!NavigationHelper.isChildContainer(intent)) {
            	    loginIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            	}
                
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            	
            	Utils.copyBundleValue("login_locked_index", position, loginIntent);
            	Utils.copyBundleValue("login_locked_instance", instance_id, loginIntent);
            	Utils.copyBundleValue("login_locked_activity", activity_name, loginIntent);

            	Utils.removeBundleValue(loginIntent, "isChild");
            	Utils.copyBundleValue("isNotChild", true, loginIntent);

                NavigationFactory.getInstance().startActivityAfterPermissionRequests(ComponentContainer.this, loginIntent);
            } else {
                // Here the no-history flag is added whether or not the target is a child
                // container.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                NavigationFactory.getInstance().startActivityAfterPermissionRequests(ComponentContainer.this, intent);
            }
        }
        
        // Clears the pending selection so a later drawer close without a choice returns at the
        // null check; instance_id is left as set above.
        activity_name = null;
        position = -1;
        intent = null;
    }

    public void updateUI() {

    	setLeftMenu();
    	
    	if (menuContainer != null) {
            menuContainer.styleView();
        }
    }

    /**
     * Looks up the drawer once and attaches the listener. The first time, it builds the menu into
     * the left drawer, or locks the drawer closed when menu navigation is off or this is a child
     * container. Once the menu exists, later calls only restyle its login views.
     */
    private void setLeftMenu() {

    	if(fragmentManager == null) {
    		fragmentManager = getSupportFragmentManager();
    	}
    	
    	if(menu_drawer == null){
    		try {
    			menu_drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                menu_drawer.addDrawerListener(drawerListener);
                
                menu_drawer.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Returning false means this listener never consumes drawer touches.
						return false;
					}
				});
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	
    	// If the lookup failed or threw, there is no drawer to fill, so the method stops here.
    	if(menu_drawer == null){
    		return;
    	}
    	
    	if(leftDrawerContainer == null){
    		leftDrawerContainer = (LinearLayout) findViewById(R.id.left_drawer);
    	}

        if (menuView == null) {
            if(NavigationHelper.isMenuNavigation() && !NavigationHelper.isChildContainer(this)){
            	leftDrawerContainer.removeAllViews();
                menuView = getMenuView();
                leftDrawerContainer.addView(menuView);
            }else{
            	menu_drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            	
            }
        } else {
            if (menuContainer != null) {
                menuContainer.styleLoginViews();
            }
        }
    }
    
    /**
     * Ties drawer gestures to the activity: sliding prepares the release-touch message, opening
     * builds the menu if needed and hides the keyboard, and closing runs the pending navigation.
     */
    private DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
        	
        	if (releaseTouchMessage == null) {
		    	releaseTouchMessage = new MessageModel();
				releaseTouchMessage.setTrigger_event("releaseTouch");
			}
			releaseTouchOnChildren(mIABaseContainer);
        }

        @Override
        public void onDrawerOpened(View drawerView) {
        	
        	// An empty drawer container means setLeftMenu never added the menu, so the same
        	// build-or-lock logic runs again when the drawer opens.
        	if(leftDrawerContainer.getChildAt(0) == null){
        		
        		fragmentManager = getSupportFragmentManager();

        		if(menuView == null){
        			if(NavigationHelper.isMenuNavigation() && !NavigationHelper.isChildContainer(ComponentContainer.this)){
	        			leftDrawerContainer.removeAllViews();
	                    menuView = getMenuView();
	                    leftDrawerContainer.addView(menuView);
                    }else{
                    	menu_drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    }
	        	} else {
	        		if (menuContainer != null) {
	        			menuContainer.styleLoginViews();
	        		}
	        	}
        	}
        	
			// Hides the soft keyboard for whichever view has focus, so it doesn't stay over the
			// opened menu.
			View locusView = getCurrentFocus();
			if (locusView != null) {
				if (inputManager == null) {
					inputManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				}
				inputManager.hideSoftInputFromWindow(locusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            // Closing is the trigger for acting on the selection recorded by onSectionSelected.
            onMenuClosed();
        }

        @Override
        public void onDrawerStateChanged(int newState) {}
    };

    /**
     * Re-reads the instance id and configuration from the intent on every call, but creates and
     * attaches the base fragment only while mIABaseContainer is null. A container installed by
     * onMenuClosed is therefore never replaced here.
     */
    private void addBaseComponent() {
    	
        instance_id = ConfigurationUtils.getInstanceId(getIntent());
        configuration = ConfigurationUtils.getConfiguration(getIntent(), getBaseContext());
        
        if(mIABaseContainer == null){
	        mIABaseContainer = MIABaseContainer.newInstance();
	        mIABaseContainer.setConfiguration(configuration);
	        mIABaseContainer.setInstanceId(instance_id);
	
	        ContextManager contextManager = new ContextManager();
	        // The new container's context manager starts with the context values carried by the
	        // intent.
	        contextManager.addAll(ConfigurationUtils.getContext(getIntent()));
	        mIABaseContainer.setContextManager(contextManager);
	
	        NavigationFactory.getInstance()
	                .replaceFragmentAfterPermissionRequests(this, R.id.fragmentContainer, mIABaseContainer);
	        
	        handleTabbarVisibility(configuration);
        }
    }
    
    /**
     * Creates the menu container once, opened at the stored menu_last_pos, and asks it for a new
     * view on each call; it also refreshes the instance id and configuration fields.
     */
    private View getMenuView(){
    	

        instance_id = ConfigurationUtils.getInstanceId(getIntent());
        configuration = ConfigurationUtils.getConfiguration(getIntent(), getBaseContext());
        
    	CopyOnWriteArrayList<ConcurrentHashMap<String, String>> nav_data = NavigationFactory.getInstance()
                .getControllers(this);

        int last_position = AppPreference.getInstance(ComponentContainer.this).getInt("menu_last_pos");
        
        if(menuContainer == null) {
        	menuContainer = MIAMenuContainerFactory.getContent(nav_data,
                    ComponentContainer.this, ComponentContainer.this, last_position);
        }
        
        return menuContainer.createView();
    }
    
    private void releaseTouchOnChildren(MIABaseContainer container) {

    }

    /**
     * Hides the tab bar only under tab bar navigation, when the tab bar activity exists and
     * hides_tabbar is present and equal to 1. The tab bar is never shown here.
     */
    private void handleTabbarVisibility(JSONObject configuration) {

        if (NavigationHelper.isTabBarNavigation() && AppTabBarActivity.getAppTabBarActivity() != null) {

            if (configuration.opt("hides_tabbar") != null && configuration.optInt("hides_tabbar") == 1) {
	            AppTabBarActivity.getAppTabBarActivity().hideTabbar();
	        }
        }
    }
	
	private void onCloseButton() {
		// The isClosed flag is written to this activity's own intent before it finishes.
		getIntent().putExtra("isClosed", true);
		finish();
	}
	
	/**
	 * Handles back in order of priority. A backDisabled extra stops everything. Otherwise the
	 * activity under login may be finished first. Then an open share or cart panel is closed, else
	 * an open drawer is closed, else a fragment is popped; the activity finishes only when the
	 * back stack is empty.
	 */
	private void onBackButton() {

		if (Utils.hasBundleValue(getIntent(), "backDisabled")) {
			return;
		}
		
		if (Utils.hasBundleValue(getIntent(), "closePreviousActivityOnBackPressed")) {
			// Only the string value true, in any letter case, closes the activity under login.
			if(Utils.getBundleValue(getIntent(), "closePreviousActivityOnBackPressed").toString().equalsIgnoreCase("true")){
				if (UIService.getActivityUnderLogin() != null) {
					UIService.getActivityUnderLogin().finish();
				}
			}
		}
		
		if(sharePanel != null && sharePanel.isOpened()) {
			
			sharePanel.close();
		}else if(cartPanel != null && cartPanel.isOpened()) {
			
			cartPanel.close();
		}else {
			
			// Reached when neither panel reports being open; if either one also reports not
			// closed, the press is ignored.
			if((sharePanel == null || sharePanel.isClosed()) && (cartPanel == null || cartPanel.isClosed())) {
			
				if (menu_drawer.isDrawerOpen(Gravity.LEFT)) {
					
					menu_drawer.closeDrawer(Gravity.LEFT);
				} else {
					
					if (fragmentManager.getBackStackEntryCount() == 0) {
						
						finish();
					} else {
						
						fragmentManager.popBackStackImmediate();
					}
				}
			}
		}
	}

	/**
	 * Back and close actions go to their handlers, and any other action opens the left drawer.
	 */
	public void onLeftButtonClickListener(NavBarAction action) {

		switch (action) {
			
			case LEFT_BUTTON_ACTION_BACK: {
				onBackButton();
				break;
			}
			
			case LEFT_BUTTON_ACTION_CLOSE: {
				onCloseButton();
				break;
			}
			
			default: {
				
				menu_drawer.openDrawer(Gravity.LEFT);
				break;
			}
		}
	}
	
	/**
	 * True lets the window resize above the soft keyboard; false pans the content instead.
	 */
	public void setResizeableOnKeyboardEnter (final boolean state) { 
	    if (state) {
	    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		} else {
	    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}
	}
}

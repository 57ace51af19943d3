/*
 * Builds the grid from the intents NavigationFactory returns, labelling each with the setting
 * named by its title_key extra, or with the key itself when that setting is empty. A tap launches
 * a copy of the chosen intent. When the bound UI service says that intent needs a login, the tap
 * instead stores the grid position in ObjectStore under DASH_INTENT_TO and launches the login.
 * setDashIntentTo reads and removes that position and replays the tap, so it only reaches the
 * right screen while appIntents keeps the order it had when the position was saved.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.objectstore.ObjectStore;

import java.util.ArrayList;

/**
 * The root of dashboard navigation: a grid of the app's screens (the visible, active controllers
 * in their order). A screen that needs a login the user has not done is remembered and the login
 * opens; after the login, setDashIntentTo opens the remembered screen.
 */
public class DashBoardActivity extends UIServiceBaseActivity implements PackageComponents {

	public static final String DASH_INTENT_TO = "DASH_INTENT_TO";

	private static DashBoardActivity dashBoardActivity;

	/**
	 * Starts empty, so a null result from NavigationFactory gives an empty grid.
	 */
	private ArrayList<Intent> appIntents = new ArrayList<Intent>();

	public static DashBoardActivity getDashBoardActivity() {
		return dashBoardActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dashBoardActivity = this;
		setContentView(R.layout.dashboard_layout);

		ArrayList<Intent> intents = NavigationFactory.getInstance().getAppIntents(this);
		if (intents != null) {
			appIntents = intents;
		}
		ArrayList<String> labels = new ArrayList<String>();
		for (Intent intent : appIntents) {
			String titleKey = intent.getStringExtra("title_key");
			String label = IPConstants.getKeySafely(titleKey);
			// For example, a title_key "x" whose setting is empty is labelled "x"; an intent
			// without a title_key gets an empty label.
			labels.add(label.length() > 0 ? label : (titleKey != null ? titleKey : ""));
		}

		GridView grid = (GridView) findViewById(R.id.dashboard_grid);
		grid.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openItem(position);
			}
		});
	}

	private void openItem(int position) {
		// Guards against stale positions, such as a stored position from a grid that has since
		// lost items.
		if (position < 0 || position >= appIntents.size()) {
			return;
		}
		Intent intent = new Intent(appIntents.get(position));
		// Without a bound service the login check is skipped and the screen opens directly.
		if (uiServiceBound && uiservice != null && uiservice.isLoginNeeded(intent)) {
			new ObjectStore(getApplicationContext()).store(DASH_INTENT_TO, position);
			uiservice.launchLoginActivity(false, true);
			return;
		}
		NavigationFactory.getInstance().startActivityAfterPermissionRequests(this, intent);
	}

	/**
	 * Opens the screen remembered before the login, if any.
	 */
	public void setDashIntentTo() {
		ObjectStore store = new ObjectStore(getApplicationContext());
		if (!store.contains(DASH_INTENT_TO)) {
			return;
		}
		Integer position = store.get(DASH_INTENT_TO, Integer.class);
		// Removed before opening, so the screen is replayed only once; if it still needs a login,
		// openItem stores the position again.
		store.remove(DASH_INTENT_TO);
		if (position != null) {
			openItem(position);
		}
	}

	public UIService getUiService() {
		return uiservice;
	}

	@Override
	protected void onDestroy() {
		// Cleared only while it still points to this instance, so a newer dashboard keeps its
		// reference.
		if (dashBoardActivity == this) {
			dashBoardActivity = null;
		}
		super.onDestroy();
	}
}

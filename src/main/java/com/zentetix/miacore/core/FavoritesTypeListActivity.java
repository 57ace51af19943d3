package com.zentetix.miacore.core;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.zentetix.miacore.R;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Base for the favorites lists of one type: the favorites stored under that type, shown with
 * the row adapter a subclass gives. A tap opens the controller class registered under the name
 * the subclass gives; a swipe asks to remove the favorite.
 */
public abstract class FavoritesTypeListActivity extends FavoritesListActivity {

	private final String favoriteType;
	private final String detailController;
	private final String headerName;
	private final String titleKey;

	/**
	 * @param favoriteType the type the favorites are stored under
	 * @param detailController the registered controller name that a tap opens
	 * @param headerName the custom table header's name
	 * @param titleKey the settings key of the header title
	 */
	protected FavoritesTypeListActivity(String favoriteType, String detailController, String headerName, String titleKey) {
		this.favoriteType = favoriteType;
		this.detailController = detailController;
		this.headerName = headerName;
		this.titleKey = titleKey;
	}

	/** The row adapter for the favorites in mOfflineDataSet. */
	protected abstract CustomArrayAdapter newAdapter();

	@Override
	protected void onResume() {
		// The content is rebuilt on every resume. Failures are only logged, so super.onResume()
		// still runs.
		try {
			mainContainer.setBackgroundColor(Color.TRANSPARENT);
			onCreateContentView();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		mContext = this;
		onCreateContentView();
		hideProgressDialog();
	}

	@Override
	public void onCreateContentView() {
		super.onCreateContentView();
		mainContainer.setBackgroundColor(Color.TRANSPARENT);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					final String uniqueId = getUniqueId(NumberUtils.safeLongToInt(id));
					if (swipeDetector.swipeDetected()) {
						onCancelAlert(uniqueId);
					} else if (StringUtils.isNotEmpty(uniqueId)) {
						Intent intent = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass(detailController));
						intent.putExtra("from_favorite", "yes");
						intent.putExtra("uniqueid", uniqueId);
						intent.putExtra("isChild", true);
						startActivity(intent);
					}
				} catch (ItemNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
		addHeaderView();
		query();
	}

	@Override
	public void addHeaderView() {
		// The base onCreate sets headerAdded, so this returns at once unless the flag has been
		// cleared.
		if (headerAdded) return;
		headerAdded = true;
		tableHeader = (LinearLayout) getLayoutInflater().inflate(R.layout.cc_table_header, null);
		tvHeaderTitle = (MarqueeTextView) tableHeader.findViewById(R.id.table_title_header);
		tableHeader.setVisibility(View.VISIBLE);
		tvHeaderTitle.setVisibility(View.VISIBLE);
		if (IPConstants.getKeySafely("app_has_header").equalsIgnoreCase("yes")) {
			boolean custom = IPConstants.getKeySafely("app_has_custom_header").equalsIgnoreCase("yes");
			tableHeader = CustomTableHeader.setBackGroundOfTableHeader(getActivity(), tableHeader, custom ? headerName : null);
			String title = isCategorised ? Utils.capitalizeFirstLetters(component) : IPConstants.getKeySafely(titleKey);
			if (IPConstants.getKeySafely("app_std_title_header_uppercase").equalsIgnoreCase("yes")) {
				title = title.toUpperCase(Locale.getDefault());
			}
			tvHeaderTitle.setText(title);
			if (Utils.isNotEmpty(getIntent().getStringExtra("title_header")))
				tvHeaderTitle.setText(getIntent().getStringExtra("title_header"));
			try {
				// The lowercased title is used as a string resource name when one exists.
				tvHeaderTitle.setText(getContext().getResources().getString(getContext().getApplicationContext().getResources().getIdentifier(tvHeaderTitle.getText().toString().toLowerCase(), "string", getContext().getPackageName())));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				int size = Integer.parseInt(IPConstants.getKeySafely("app_std_title_header_size"));
				int color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_header_color"));
				tvHeaderTitle.setTypeface(FontManager.getInstance(getContext()).getFont(IPConstants.getKeySafely("app_std_title_header_font")));
				tvHeaderTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
				tvHeaderTitle.setTextColor(color);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			tableHeader.setVisibility(View.GONE);
		}
		// The header is added even when hidden.
		mListView.addHeaderView(tableHeader);
	}

	@Override
	public void onRestart() {
		super.onRestart();
		activity = this;
		mContext = this;
		// Reloads on return, so favorites removed elsewhere disappear.
		requery();
	}

	@Override
	public void query() {
		requery();
	}

	@Override
	public void requery() {
		final Cursor cur = mDatabaseHelper.getFavorites(favoriteType);
		// With no favorites, the list is hidden and the "nofavorite" view is shown.
		if (cur == null || cur.getCount() == 0) {
			mListView.setVisibility(View.GONE);
			handleExceptions(offlineBody, loadingDialog, "nofavorite");
		} else {
			mOfflineDataSet = converter(cur);
			mListView.setVisibility(View.VISIBLE);
			offlineBody.setVisibility(View.GONE);
			mListView.setAdapter(newAdapter());
		}
		Utils.manageCursor(cur);
	}
}

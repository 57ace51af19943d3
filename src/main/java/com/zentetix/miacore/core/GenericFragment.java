/*
 * Base list fragment that turns server JSON or database cursors into lists of string maps and
 * keeps paging, deletion and ad state between loads. parseJSON fills mOnlineDataSet, mDeleteSet,
 * adMap and nextDataUrl and decides loadMore, while converter turns a cursor into the same row
 * shape without touching any field. getRowMap and getUniqueId read a row by position, preferring
 * the online set whenever it has rows. The dialog and snackbar helpers use mActivity as their
 * context, so mActivity must be assigned before they run.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adsdk.sdk.AdManager;
import com.adsdk.sdk.banner.AdView;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshListView;
import com.zentetix.miacore.utils.UXUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class GenericFragment extends Fragment implements IAppView, IList, IErrorView {
	protected ErrorView offlineBody;
	public ListView mListView;
	public LinearLayout tableFooter;
	public TextView footerDate;
	public ProgressDialog loadingDialog;
	protected RelativeLayout adLayout;
	protected Button tvRetry;
	// Pull to refresh / pagination state
	public int sizeLimit;
	/**
	 * Next-page link from the last parsed response; empty or "EOF" means no further page, and a
	 * response without a "next" key leaves it unchanged.
	 */
	public String nextDataUrl = "";
	/**
	 * Ids from "deleted" arrays; entries accumulate across parses and nothing in this class clears
	 * them.
	 */
	public CopyOnWriteArrayList<String> mDeleteSet = new CopyOnWriteArrayList<String>();
	// Gallery Images
	public CopyOnWriteArrayList<String> mGalleryImages = new CopyOnWriteArrayList<String>();
	public boolean genericLoad = false;
	/**
	 * Set at the end of each parseJSON: true only when that response held at least ten rows and a
	 * usable next link.
	 */
	public boolean loadMore = false;
	public boolean ptrTriggered = false;
	public boolean isDataLoading = false;
	public boolean haveNet = false;
	public SQLiteHelper mDatabaseHelper;
	public Context mContext;
	public PullToRefreshListView mPullRefreshListView;
	/**
	 * Read by the row getters only while mOnlineDataSet is empty; nothing in this class fills it.
	 */
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mOfflineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
	/**
	 * Every row parsed by parseJSON is appended here, so pages accumulate rather than replace each
	 * other.
	 */
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mOnlineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
	public Intent intent;
	public Activity mActivity;
	public int mCurrentScrollState;
	public LayoutInflater mLayoutInflater;
	/**
	 * Ad settings from "adv_settings", with empty values stored as empty strings; getAdBooleans
	 * reads a map of this shape.
	 */
	protected HashMap<String, String> adMap = new HashMap<String, String>();
	protected AdView mAdView;
	protected Boolean[] adBools = { false, false, false };
	protected AdManager mManager;

	@Override
	public void onAttach(Activity PActivity) {
		super.onAttach(PActivity);
	}

	@Override
	public void onCreate(final Bundle PSavedInstanceState) {
		super.onCreate(PSavedInstanceState);
	}

	/**
	 * Returns the mActivity field, not the host from getActivity(), so it is null until mActivity
	 * is assigned.
	 */
	public Activity getFragmentActivity() {
		return mActivity;
	}

	@Override
	public View onCreateView(final LayoutInflater PLayoutInfalter, final ViewGroup PViewGroup, final Bundle PSavedInstanceState) {
		return null;
	}

	public abstract void offlineListView();

	@Override
	public void showAlertDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(getFragmentActivity());
		b.setIcon(android.R.drawable.ic_dialog_alert);
		b.setTitle(R.string.std_error_title);
		b.setMessage(R.string.std_error_connection_message);
		b.setPositiveButton(R.string.ok, null);
		b.create().show();
	}

	@Override
	public void showAlertDialog2() {
		AlertDialog.Builder b = new AlertDialog.Builder(getFragmentActivity());
		b.setIcon(android.R.drawable.ic_dialog_alert);
		b.setTitle(R.string.std_error_title2);
		b.setMessage(R.string.std_error_connection_message2);
		b.setPositiveButton(R.string.ok, null);
		b.create().show();
	}

	@Override
	public void showOfflineToast() {
		UXUtils.showSimpleSnackBar(getFragmentActivity(), getFragmentActivity().getResources().getString(R.string.std_error_connection_message_toast));
	}

	@Override
	public void showOfflineToast3() {
		UXUtils.showSimpleSnackBar(getFragmentActivity(), getFragmentActivity().getResources().getString(R.string.std_error_connection_message3_toast));
	}

	@Override
	public void showAlertBoxForWIFI() {

	}

	@Override
	public void onCreateContentView() {
	}

	@Override
	public View setContentView(int PMainBody, int POfflineBody) {
		return null;
	}

	@Override
	public boolean haveNetConnection() {
		return Utils.haveNetConnection(mContext);
	}

	@Override
	public int getDeviceWidth() {
		return 0;
	}

	/**
	 * Maps each row from column name to string value, starting at the first row whatever the
	 * cursor's position; an empty cursor yields an empty list.
	 */
	@Override
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> converter(Cursor pData) {
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		pData.moveToFirst();

		while (!pData.isAfterLast()) {
			ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
			// Column 0 is skipped
			for (int i = 0; i < pData.getColumnCount(); i++) {
				if (i == 0) {
					continue;
				}
				map.put(pData.getColumnName(i), pData.getString(i));
			}
			result.add(map);
			pData.moveToNext();
		}
		return result;
	}

	/**
	 * Handles the root keys "data", "adv_settings", "next" and "deleted" in whatever order the
	 * object yields them and ignores all others. A parse error returns null, but fields updated
	 * before the error keep their new values.
	 */
	@Override
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(String json) {
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		try {
			JSONObject rootObject = new JSONObject(json);
			Iterator<String> rootIterator = rootObject.keys();

			while (rootIterator.hasNext()) {

				String rootKey = rootIterator.next();
				if (rootKey.equals("data")) {
					JSONArray dataArray = rootObject.getJSONArray("data");
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject object = dataArray.getJSONObject(i);
						Iterator<String> childItr = object.keys();
						ConcurrentHashMap<String, String> mConcurrentHashMap = new ConcurrentHashMap<String, String>();
						while (childItr.hasNext()) {
							String childKey = childItr.next();
							mConcurrentHashMap.put(childKey, object.optString(childKey));
						}
						result.add(mConcurrentHashMap);
					}
				} else if (rootKey.equals("adv_settings")) {
					JSONObject dataObject = rootObject.getJSONObject("adv_settings");
					Iterator<String> adItr = dataObject.keys();
					while (adItr.hasNext()) {
						String adKey = adItr.next();
						String adValue = dataObject.optString(adKey);
						if (Utils.isEmpty(adValue)) {
							adMap.put(adKey, "");
						} else {
							adMap.put(adKey, adValue);
						}
					}
				} else if (rootKey.equals("next")) {
					nextDataUrl = rootObject.get("next").toString();
				} else {
					// loadMore still holds the previous parse's result here, because it is only
					// updated after this loop, so "deleted" ids are collected only when the
					// previous parse ended with loadMore false.
					if (!loadMore) {
						if (rootKey.equals("deleted")) {
							JSONArray dataArray1 = rootObject.getJSONArray("deleted");
							int dLength = dataArray1.length();
							if (dLength > 0) {
								for (int k = 0; k < dLength; k++) {
									String dataVal = dataArray1.optString(k);
									mDeleteSet.add(dataVal);
								}
							}
						}
					}
				}
			}
			sizeLimit = result.size();

			// Pagination
			if (sizeLimit > 9 && Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
				// sizeLimit counts only this response's rows. Example: 10 rows with next "page2"
				// sets loadMore true and clears ptrTriggered; 9 rows, an empty next, or "EOF" sets
				// it false.
				loadMore = true;
				ptrTriggered = false;
			} else {
				loadMore = false;
			}

			// Generic Data
			for (ConcurrentHashMap<String, String> map : result) {
				mOnlineDataSet.add(map);
			}

			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseDetailJSON(String json) {
		return null;
	}

	/**
	 * Sets the view width to the device width divided by 2.15 and scales the height by the same
	 * factor to keep the aspect ratio, then clears vertical centring. Example: width 1075 gives
	 * 500 px; a 200 by 100 drawable then gets height 100 × 500/200 = 250. The layout params must
	 * be RelativeLayout params or the cast fails.
	 */
	public void scaleLogo(ImageView PImageView, Drawable PDrawable) {
		float width = PDrawable.getMinimumWidth();
		float height = PDrawable.getMinimumHeight();
		int finalHeight = Math.round(height * ((((float) (getDeviceWidth() / 2.15)) / width)));
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) PImageView.getLayoutParams();
		layoutParams.height = finalHeight;
		layoutParams.width = (int) Math.round(getDeviceWidth() / 2.15);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
		PImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		PImageView.setLayoutParams(layoutParams);
		PImageView.setImageDrawable(PDrawable);
	}

	/**
	 * The ItemNotFoundException thrown when both sets are empty is caught by this method's own
	 * catch, as is an out-of-range position, so both give an empty string; a row without
	 * "uniqueid" gives null.
	 */
	@Override
	public String getUniqueId(int pPosition) throws ItemNotFoundException {
		ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
		try {
			if ((mOfflineDataSet == null || mOfflineDataSet.size() == 0) && (mOnlineDataSet == null || mOnlineDataSet.size() == 0))
				throw new ItemNotFoundException();
			else {
				if (mOnlineDataSet != null && mOnlineDataSet.size() > 0) {
					map = mOnlineDataSet.get(pPosition);
				} else {
					map = mOfflineDataSet.get(pPosition);
				}
			}
			return map.get("uniqueid");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Same row choice as getUniqueId; on empty sets or a bad position the error is caught and a
	 * new empty map is returned.
	 */
	public ConcurrentHashMap<String, String> getRowMap(int pPosition) throws ItemNotFoundException {
		ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
		try {
			if ((mOfflineDataSet == null || mOfflineDataSet.size() == 0) && (mOnlineDataSet == null || mOnlineDataSet.size() == 0))
				throw new ItemNotFoundException();
			else {
				if (mOnlineDataSet != null && mOnlineDataSet.size() > 0) {
					map = mOnlineDataSet.get(pPosition);
				} else {
					map = mOfflineDataSet.get(pPosition);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return map;
	}

	/**
	 * Looks only in PList; null, empty or out-of-range input gives a new empty map.
	 */
	public ConcurrentHashMap<String, String> getRowMap(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> PList, int pPosition) throws ItemNotFoundException {
		ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
		try {
			if (PList == null || PList.size() == 0)
				throw new ItemNotFoundException();
			else
				map = PList.get(pPosition);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return map;
	}

	@Override
	public void handleExceptions(View PView, ProgressDialog PProgressDialog, String PSymbolicImage) {
		if (PView != null) {
			if (PView instanceof ErrorView) {
				ErrorView error = (ErrorView) PView;
				if (PSymbolicImage.equalsIgnoreCase("noevents")) {
					error.setSymbolicImage("noevents");
				}
				if (PSymbolicImage.equalsIgnoreCase("nodata")) {
					error.setSymbolicImage("nodata");
				}
				if (PSymbolicImage.equalsIgnoreCase("nonet")) {
					error.setSymbolicImage("nonet");
				}
			}
			PView.setVisibility(View.VISIBLE);
		}

		if (PProgressDialog != null)
			PProgressDialog.dismiss();
	}

	/**
	 * Shows POtherView and hides PView only when POtherView is non-null; the dialog is dismissed
	 * either way.
	 */
	public void handleExceptions(View PView, View POtherView, ProgressDialog PProgressDialog, String PSymbImage) {
		if (POtherView != null) {
			if (POtherView instanceof ErrorView) {
				((ErrorView) POtherView).setSymbolicImage(PSymbImage);
			}
			POtherView.setVisibility(View.VISIBLE);
			if (PView != null) {
				PView.setVisibility(View.GONE);
			}
		}
		if (PProgressDialog != null)
			PProgressDialog.dismiss();
	}

	/*
	 * Flags: [0] ad server set, [1] banner id set, [2] interstitial id set
	 */
	public Boolean[] getAdBooleans(HashMap<String, String> PAdMap) {
		// All flags stay false unless both keys exist and the server URL is non-empty. Example:
		// {adv_srv_url: "x", banner_pub_id: ""} gives [true, false, false].
		Boolean[] result = { false, false, false };
		if (PAdMap != null) {
			if (PAdMap.size() >= 2 && PAdMap.containsKey("adv_srv_url") && PAdMap.containsKey("banner_pub_id")) {
				if (Utils.isNotEmpty(PAdMap.get("adv_srv_url"))) {
					result[0] = true;
					if (Utils.isNotEmpty(PAdMap.get("banner_pub_id"))) {
						result[1] = true;
					} else {
						result[1] = false;
					}
					if (PAdMap.containsKey("interstitial_pub_id")) {
						if (Utils.isNotEmpty(PAdMap.get("interstitial_pub_id"))) {
							result[2] = true;
						} else {
							result[2] = false;
						}
					} else {
						result[2] = false;
					}
				}
			} else {
				return result;
			}
		}
		return result;
	}

	/**
	 * After this, later reads of the intent field no longer see these two extras; a null intent is
	 * left alone.
	 */
	@Override
	public void removePushExtras() {
		if (intent != null) {
			if (intent.hasExtra("ctrl")) {
				intent.removeExtra("ctrl");
			}
			if (intent.hasExtra("section_uniqueid")) {
				intent.removeExtra("section_uniqueid");
			}
		}
	}

	/**
	 * Does nothing unless the host is a BaseAppActivity that is not finishing; hideProgressDialog
	 * uses the same guard.
	 */
	public void showProgressDialog() {
		if (getActivity() instanceof BaseAppActivity) {
			if (!getActivity().isFinishing()) {
				((BaseAppActivity) getActivity()).showProgressDialog();
			}
		}
	}

	public void hideProgressDialog() {
		if (getActivity() instanceof BaseAppActivity) {
			if (!getActivity().isFinishing()) {
				((BaseAppActivity) getActivity()).hideProgressDialog();
			}
		}
	}

	/**
	 * Builds a non-cancelable loading dialog on first run and reuses it afterwards; getActivity()
	 * must be non-null when it runs.
	 */
	private Runnable showRunnable = new Runnable() {
		@Override
		public void run() {
			if (loadingDialog == null) {
				loadingDialog = new ProgressDialog(getActivity());
				loadingDialog.setMessage(getActivity().getString(R.string.loading));
				loadingDialog.setCancelable(false);
				loadingDialog.setCanceledOnTouchOutside(false);
			}
			loadingDialog.show();
		}
	};

	private Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			if (loadingDialog == null) {
				return;
			}
			loadingDialog.dismiss();
		}
	};
}

/*
 * onCreate reads the instance id and the token, then onCreateContentView sets the header, hides
 * the footer, wires the retry text and pull-to-refresh to loadUsers and runs a first load.
 * loadUsers checks the id and the network, cancels any earlier task and starts a
 * LoadBookedUsersTask that POSTs to the booking provider. The parsed answer comes back on the UI
 * thread through onPrePostExecute, which ends the progress and refresh and hands the rows to
 * populateListView, where a new BookedUsersAdapter is built. usersTask is the state shared by
 * these steps, and onDestroy cancels it.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The users booked on a course (BookingDetailActivity's "other booked users", shown when the course
 * has show_booking_list): the booking provider's getbookedusers task for the course (instance_id)
 * answers one row a user, "name", "image" (a picture URL, may be empty), "gender" ("m" or "f",
 * which colours the picture's border, see LoadImageForBookedUser) and "user_status" ("booked" or
 * "enqueued"), the booked ones first.
 */
public final class BookedUsersListActivity extends ZenteTixListActivity {

	/**
	 * Stays "" when the extra is absent, and loadUsers then reports "nodata" without a request.
	 */
	private String instanceId = "";
	private String tokenId;
	private LoadBookedUsersTask usersTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().hasExtra("instance_id")) {
			instanceId = getIntent().getStringExtra("instance_id");
		}
		if (SessionProvider.haveLoginToken(this)) {
			tokenId = SessionProvider.getSessionToken(this);
		}
		onCreateContentView();
	}

	@Override
	public void onCreateContentView() {
		// Any exception while setting up the views is printed and swallowed, so the screen stays
		// as it is.
		try {
			row = getRowLayout();
			setTableHeaderTitle("scheduler");
			// The header text set from "scheduler" is replaced by the booked-users title whenever
			// the header view exists.
			if (tvHeaderTitle != null) {
				tvHeaderTitle.setText(R.string.other_booked_users_text);
			}
			tableFooter.setVisibility(View.GONE);

			tvRetry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadUsers();
				}
			});
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					// The current date and time in abbreviated form become the pull view's "last
					// updated" label.
					String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					// Marks this load as started by a pull.
					ptrTriggered = true;
					loadUsers();
				}
			});
			loadUsers();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadUsers() {
		if (Utils.isEmpty(instanceId)) {
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
			return;
		}
		if (!haveNetConnection()) {
			offlineListView();
			return;
		}
		// Past both checks the network is up, so the offline body is hidden before the new
		// request.
		haveNet = true;
		if (offlineBody != null) {
			offlineBody.setVisibility(View.GONE);
		}
		showProgressDialog();
		// A retry or refresh during a load replaces usersTask, and the earlier task is cancelled
		// first.
		if (usersTask != null) {
			usersTask.cancel(true);
		}
		usersTask = new LoadBookedUsersTask();
		usersTask.run(usersTask.setupRequest());
	}

	@Override
	public void resetParams() {
		genericLoad = false;
		loadMore = false;
		nextDataUrl = "";
	}

	/** The list of another user's bookings is not kept: offline there is nothing to show. */
	@Override
	public void offlineListView() {
		// Another user's bookings are not stored, so offline the list is hidden and the refresh
		// spinner is stopped.
		haveNet = false;
		mListView.setVisibility(View.GONE);
		handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
		hideProgressDialog();
		mPullRefreshListView.onRefreshComplete();
	}

	@Override
	public int getRowLayout() {
		return R.layout.booked_user_list_row;
	}

	@Override
	public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
		// A first row with a "code" key is taken as an error answer and shown as "nodata".
		if (dataSet == null || dataSet.size() == 0 || dataSet.get(0).containsKey("code")) {
			mListView.setVisibility(View.GONE);
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
			return;
		}
		mListView.setAdapter(new BookedUsersAdapter(mContext, row, dataSet));
		mListView.setVisibility(View.VISIBLE);
	}

	@Override
	public void setVariablesForDataSets() {
	}

	@Override
	protected void onDestroy() {
		if (usersTask != null) {
			usersTask.cancel(true);
		}
		super.onDestroy();
	}

	private class LoadBookedUsersTask extends AsyncTask {

		LoadBookedUsersTask() {
			super(BookedUsersListActivity.this.getActivity(), false);
		}

		@Override
		public String setupRequest() {
			return getBaseUrl("bookingprovider");
		}

		@Override
		protected Void doInBackground(String... urls) {
			HashMap<String, String> params = new HashMap<String, String>();
			// The POST always carries userid, task and booking_id; an in4u login adds in4u_token
			// ("" when it has none), otherwise a session login adds token, and a guest sends
			// neither.
			params.put("userid", getResources().getString(R.string.user_id));
			params.put("task", "getbookedusers");
			params.put("booking_id", instanceId);
			if (hasInForYouLogin()) {
				String in4uToken = getIn4UToken(mContext);
				params.put("in4u_token", in4uToken != null ? in4uToken : "");
			} else if (tokenId != null) {
				params.put("token", tokenId);
			}
			mOnlineDataSet.clear();
			final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> users = parseJSON(
					queryRESTurlPost(getActivity(), urls[0], params, offlineBody, loadingDialog));
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onPrePostExecute(users);
				}
			});
			return null;
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> users) {
			// Progress and refresh end before the list is filled, so they also end when
			// populateListView reports no data.
			hideProgressDialog();
			mPullRefreshListView.onRefreshComplete();
			populateListView(users);
		}
	}

	/** A row a user: the picture in a circle bordered by gender, the name and the status. */
	private static class BookedUsersAdapter extends CustomArrayAdapter {

		BookedUsersAdapter(Context context, int rowLayout, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> users) {
			super(context, rowLayout, users, "");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// No view holder here: each bind looks the views up again.
			View view = convertView != null ? convertView : newView(parent);
			setCustomView(view, getItemViewType(position), mDataSet.get(position));
			return view;
		}

		@Override
		protected View newView(ViewGroup parent) {
			return mInflater.inflate(mRowLayout, parent, false);
		}

		@Override
		protected void setCustomView(View view, int type, Map<String, String> user) {
			((TextView) view.findViewById(R.id.name)).setTextColor(title_colors[type]);
			((TextView) view.findViewById(R.id.status)).setTextColor(subtitle_colors[type]);
			// The drawable of a type is shared, so its alpha is set on every row of that type.
			colorDrawables[type].setAlpha(alpha);
			view.setBackgroundDrawable(colorDrawables[type]);
			bindView(view, user);
		}

		@Override
		protected void bindView(View view, Map<String, String> user) {
			((TextView) view.findViewById(R.id.name)).setText(user.get("name") != null ? user.get("name") : "");
			// Any status other than "enqueued" (ignoring case), a missing one included, shows as
			// booked.
			String status = user.get("user_status");
			((TextView) view.findViewById(R.id.status)).setText(
					"enqueued".equalsIgnoreCase(status) ? mContext.getString(R.string.booking_status_queue)
							: mContext.getString(R.string.booked_user_status));

			CircularImageView picture = (CircularImageView) view.findViewById(R.id.smallpic);
			String image = user.get("image");
			if (Utils.isNotEmpty(image)) {
				picture.setTag(image);
				// A missing gender is passed as "".
				new LoadImageForBookedUser(mContext, 2, user.get("gender") != null ? user.get("gender") : "", true)
						.execute(picture);
			} else {
				// Without a picture URL the row shows the app icon.
				picture.setImageDrawable(ImageUtils.getAppIcon(mContext));
			}
		}

		@Override
		public void init() {
		}

		@Override
		public Object resolveLayoutItems(Object holder, View view) {
			return holder;
		}
	}
}

/*
 * Shows the logged-in user's booking history as a pull-to-refresh list. onCreate builds the view
 * and wires the adapter, the retry link and the refresh listener. onResume, retry and refresh all
 * go through executeThread, which starts the BookingUserHistory task only when a login token
 * exists and otherwise opens one of two login screens. The task reads the session token, fetches
 * and parses the history on a worker thread, then either binds a new adapter on the UI thread or
 * falls back to offlineListView. isRunningThread is set in onPreExecute and cleared in
 * onPostExecute, so only one fetch runs at a time; mDataSet and token are shared between the UI
 * thread and the task.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;

public class BookingUserHistoryListActivity extends ZenteTixListActivity {

	/**
	 * Session token read by the task and passed as an extra to the login screens; onResume resets
	 * it to empty.
	 */
	private String token = "";
	/**
	 * Rows from the last parsed response; it is set to null at the start of each refresh and each
	 * fetch.
	 */
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
	private BookingUserHistorySimpleAdapter mAdapter;
	/**
	 * Written only in onPreExecute and onPostExecute, which AsyncTask runs on the main thread.
	 */
	private boolean isRunningThread = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.onChannel(Channel.DEBUG, "# onCreate() "+ this.getClass().getSimpleName());
		onCreateContentView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Resetting here means a login screen opened before the next fetch receives an empty token
		// rather than one from an earlier session.
		token = "";
		// Fetches only when no rows are held, so coming back to a loaded list does not reload it;
		// pull-to-refresh does.
		if(mDataSet == null || mDataSet.size() == 0) {
			if(SessionProvider.haveLoginToken(mContext)){
				executeThread(true);
			}	
		}
	}

	@Override
	public void onCreateContentView() {
		super.onCreateContentView();
		setTableHeaderTitle("scheduler");

		// The adapter starts out bound to the empty mDataSet; a successful fetch replaces the
		// adapter with one over the new rows.
		mAdapter = new BookingUserHistorySimpleAdapter(mContext, mDataSet, mLayoutInflater);
		
		tvRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0){
				executeThread(true);
			}
		});		

		// Login state is read once here and decides below whether to finish the initial layout or
		// go to a login screen.
		final boolean haveLoginToken = SessionProvider.haveLoginToken(mContext);

		// A refresh passes false to executeThread, so no progress dialog is shown on top of the
		// list's own pull indicator.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
	            //Set new dataset
	            mDataSet = null;
	            // Update the LastUpdatedLabel
	            String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	            refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
	            // Do work to refresh the list here.
	            executeThread(false);
			}
		});

		// swipedetector
		SwipeDetector swipeDetector = new SwipeDetector();
		mListView.setOnTouchListener(swipeDetector);
		mListView.setSelector(R.drawable.list_selector);
		mListView.setLongClickable(true);
		mListView.setAdapter(mAdapter);

		tableFooter.setVisibility(View.INVISIBLE);

		setListRowDivider();

		setTableHeaderTitle(IPConstants.getKeySafely("app_std_booking_list_view_title"));

		// The fetch itself is started by onResume; here the refresh indicator is stopped and the
		// still-empty list is redrawn.
		if(haveLoginToken){
			mPullRefreshListView.onRefreshComplete();
			mAdapter.notifyDataSetChanged();
		} else {
			// The alternate login is chosen only when hasInForYouLogin is true and no
			// "auth_success" preference has been stored.
			if (hasInForYouLogin() && TextUtils.isEmpty(mAppPreference.getString("auth_success"))) {
				startInforYouLoginViewActivity();
			} else {
				startLoginViewActivity();
			}
		}
	}

	/**
	 * Calls made while a task is running do nothing. THREAD_POOL_EXECUTOR lets this task run in
	 * parallel with other AsyncTasks instead of waiting in the default serial queue.
	 */
	private void executeThread(boolean dialog){
		if(isRunningThread){}else{
			if(SessionProvider.haveLoginToken(BookingUserHistoryListActivity.this)){
				BookingUserHistory bookingUserHistory = new BookingUserHistory();
				bookingUserHistory.setShowDialog(dialog);
				bookingUserHistory.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				if (hasInForYouLogin() && TextUtils.isEmpty(mAppPreference.getString("auth_success"))) {
					startInforYouLoginViewActivity();
				} else {
					startLoginViewActivity();
				}
			}
		}
	}

	public class BookingUserHistory extends AsyncTask<Void, Void, Void> implements IAsyncTask {
		private boolean showDialog = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set before doInBackground starts, so any executeThread call from the UI after this
			// point is ignored until onPostExecute.
			isRunningThread = true;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					offlineBody.setVisibility(View.GONE);
					if (showDialog) {
						showProgressDialog();
					}
				}
			});
		}

		@SuppressWarnings("deprecation")
		@Override
		protected Void doInBackground(Void... arg0) {
			// When haveNet is false no request is sent and the offline view is shown instead.
			if(haveNet){
				try{
					mDataSet = null;

					token = SessionProvider.getSessionToken(BookingUserHistoryListActivity.this);

					// The query carries the user id from resources; the token is appended only in
					// sURL, and only baseURL is logged.
					final String baseURL = "https://api.bookingservice.example/v2/getsimplebookinglog.php?userid="+ getResources().getString(R.string.user_id);
					final String sURL = baseURL + "&token="+ token;				
					// The session token is kept out of the log
					Logger.onChannel(Channel.DEBUG, "# URL : "+ baseURL);

					final URL url = new URL(sURL);
					URLConnection ccn = url.openConnection();
					InputStream inputStream = ccn.getInputStream();
					final String response;
					try {
						response = IOUtils.toString(inputStream);
					} finally {
						inputStream.close();
					}
					final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data = parseJSON(response);
					mDataSet = data;
					
					Logger.onChannel(Channel.DEBUG, "# URL DATA SIZE : "+ (mDataSet != null ? mDataSet.size() : 0));
					inputStream.close();

					// The list is replaced only for a non-empty result while the user still holds
					// a login token; every other outcome shows the offline view.
					if(data != null && mAdapter != null && data.size() > 0 && SessionProvider.haveLoginToken(BookingUserHistoryListActivity.this)) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								hideProgressDialog();
								offlineBody.setVisibility(View.GONE);
								// The adapter is built on the local data reference, so a later
								// refresh that nulls mDataSet does not change the rows on screen.
								mAdapter = new BookingUserHistorySimpleAdapter(mContext, data, mLayoutInflater);
								mListView.setAdapter(mAdapter);

								mPullRefreshListView.onRefreshComplete();
								mAdapter.notifyDataSetChanged();

								mListView.setVisibility(View.VISIBLE);
								mPullRefreshListView.setVisibility(View.VISIBLE);
							}
						});
					}else{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								offlineListView();
							}
						});
					}

				}catch (Exception e){
					// Any failure while requesting, reading or parsing the response ends in the
					// offline view.
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							offlineListView();
						}
					});
				}
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						offlineListView();
					}
				});
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread after doInBackground returns; the UI updates it posted may
			// run before or after this.
			isRunningThread = false;
			super.onPostExecute(result);
		}

		public boolean isShowDialog() {
			return showDialog;
		}
		public void setShowDialog(boolean showDialog) {
			this.showDialog = showDialog;
		}
		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data) {}
		@Override
		public String setupRequest() { return null; }
		@Override
		public String queryRESTurl(Activity activity, String sURL, View viewItem,
				ProgressDialog progressBar) {

			return null;
		}
	}

	@Override
	public void setVariablesForDataSets() {

	}

	@Override
	public void resetParams() {

	}

	@Override
	public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data) {
	}

	@Override
	public void offlineListView() {
		// haveNet is cleared, the list is hidden, and the message depends on current connectivity:
		// "nodata" when connected, "nonet" when not.
		haveNet=false;
		mListView.setVisibility(View.GONE);
		offlineBody.setVisibility(View.VISIBLE);

		if (haveNetConnection())
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		else
			handleExceptions(mListView, offlineBody, loadingDialog, "nonet");

		hideProgressDialog();

		// Stops the pull-to-refresh indicator so a failed refresh does not keep spinning.
		mPullRefreshListView.onRefreshComplete();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public int getRowLayout() {
		return R.layout.booking_user_history_list_row;
	}

	/**
	 * Opens the class chosen by LoginRouter and asks it only for a token, passing the image from
	 * detailMap and the current token. In menu navigation outside a child container, the intent is
	 * marked so that back closes the previous activity.
	 */
	private void startInforYouLoginViewActivity() {
		Class<?> clazz = new LoginRouter().getLoginClass();
		Intent intent = new Intent(mContext, clazz);
		intent.putExtra( "fromBookingDetail", false );
		intent.putExtra( "needOnlyToken", true );
		intent.putExtra( "image", detailMap.get("image") );

		if (NavigationHelper.isMenuNavigation() && !NavigationHelper.isChildContainer(this)) {
			Utils.copyBundleValue("isNotChild", "YES", intent);
			Utils.copyBundleValue("closePreviousActivityOnBackPressed", "true", intent);
		}

		intent.putExtra(UserData.KEY_TOKEN, token );
		startActivity(intent);
	}
	
	/**
	 * The controller class is looked up by key. Id and isInternalLink are forwarded only when both
	 * extras are present. root_activity names this screen for the login flow.
	 */
	private void startLoginViewActivity(){
		Intent intent = new Intent(this, Factory.of(Controller.class).getControllerClass("loginviewcontroller"));
		if( getIntent().hasExtra("Id") && getIntent().hasExtra("isInternalLink") ) {
			intent.putExtra( "Id", getIntent().getStringExtra( "Id" ) );
			intent.putExtra( "isInternalLink", getIntent().getBooleanExtra( "isInternalLink", false ) );
		}

		if (NavigationHelper.isMenuNavigation() && !NavigationHelper.isChildContainer(this)) {
			Utils.copyBundleValue("isNotChild", "YES", intent);
			Utils.copyBundleValue("closePreviousActivityOnBackPressed", "true", intent);
			UIService.setActivityUnderLogin(this);
		}

		intent.putExtra( "root_activity", "BookingUserHistoryListActivity" );
		intent.putExtra( "fromParent", "NO");
		intent.putExtra( "image", detailMap.get("image") );
		intent.putExtra(UserData.KEY_TOKEN, token );
		startActivity(intent);
	}
}

/*
 * Shows the user comments for one content item, either the top-level list or a single reply
 * thread, and lets a signed-in user post, reply, delete, report abuse and page in more comments.
 * onCreate reads the launching intent, styles the views from IPConstants settings, wires the
 * dialogs and buttons, and then fetches the first page from api_url. Every request runs through an
 * HttpBackgroundThread, and all of them except the abuse report call back into
 * onJSONDownloadListener. That method picks its branch from the parsed type and the request tag: a
 * UserCommentWrapper page is appended on "load" and replaces the list otherwise, a HashMap fills
 * the reply label, and a UserCommentModel result triggers a list reload. The reply target lives in
 * reply_mode, comment_thread_id and replty_to; the action dialog sets them, and tapping the reply
 * label or a successful reply clears them.
 */
package com.zentetix.miacore.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.UXUtils;
import com.zentetix.miacore.utils.Utils;

import io.github.rockerhieu.emojicon.EmojiconEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Implements OnDownloadListener so that list, post, reply, delete and recipient requests can pass
 * this activity as their listener and share one response handler.
 */
public class UserCommentsActivity extends ZenteTixActivity implements HttpBackgroundThread.OnDownloadListener{

	/**
	 * Intent extra keys read in onCreate; showAllMessage uses the same keys to open a nested
	 * thread screen.
	 */
	public static String CONTENT_ID = "content_id";
	public static String SECTION_ID = "section_id";
	public static String API_URL = "api_url";
	public static String THREAD_ID = "threadid";
	public static String THREAD_NAME = "threadname";
	public static String SHOW_KEYBOARD = "show_keyboard";
	
	private String content_id;
	private String section_id;
	private ListView comments_list;
	private JSONObject app_std_comments_view_button;
	private TextView reload_text;
	private LinearLayout reload_button;
	private int reload_header_color;
	private int header_text_color;
	private int comment_bar_color;
	private ImageView send_comment;
	private EmojiconEditText comment;
	private ImageView location_button;
	private ImageView reload_icon;
	private RelativeLayout comment_wrapper;
	private UserCommentsListAdapter commentsAdapter;
	/**
	 * Merged list state shown by the adapter. It starts empty, so the first "load" response
	 * appends into it, while a response with any other tag swaps in the whole response wrapper.
	 */
	private UserCommentWrapper comments = new UserCommentWrapper();
	private int not_selected_location_color;
	private int selected_location_color;
	/**
	 * Holds the most recent list, load-more, post, reply, delete or report request; each new
	 * request overwrites it.
	 */
	private HttpBackgroundThread httpBackgroundThread;
	private String api_url;
	private TextView errorView;
	private UserActionDialog userActionDialog;
	/**
	 * Non-empty when this screen shows one thread. It changes how the send button routes and which
	 * thread_id a reply carries, and it is never null after onCreate.
	 */
	private String threadId = "";
	/**
	 * Reply target state. The reply action sets these three fields together, and they are reset
	 * together by the reply label or by a successful reply.
	 */
	private boolean reply_mode = false;
	private String comment_thread_id = "";
	private String replty_to = "";
	private String title_name = "";
	private LinearLayout header;
	private TextView label_reload;
	private LinearLayout replyLabelWrapper;
	private TextView label_reply;
	private String show_keyboard;
	private int comment_text_box_color;
	private StyleModel post_button_style;
	/**
	 * Kept apart from httpBackgroundThread so that a pending name lookup can be cancelled when
	 * another reply target is picked.
	 */
	private HttpBackgroundThread httpBackgroundThreadGetRecipient;

	/**
	 * Left empty; the layout is installed in onCreate through setContentView with the container
	 * id.
	 */
	@Override
	@Deprecated
	public void onCreateContentView() {
		//empty
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A missing settings map is only logged as a stack trace, and onCreate goes on.
		if(IPConstants.app_settings == null){
			
			try {
				
				throw new Exception (" appSettings is null after getAllSettings!!");
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		IPConstants.getKeySafely("app_std_comments_view_button");
		
		// The launching intent must carry an extras bundle, because each read calls getExtras()
		// directly.
		content_id = getIntent().getExtras().getString(CONTENT_ID);
		section_id = getIntent().getExtras().getString(SECTION_ID);
		threadId = getIntent().getExtras().getString(THREAD_ID);
		
		// Fallback extra names: "id" is used for the thread and "ctrl" for the section when the
		// primary keys are missing or empty.
		if(threadId == null || threadId.length() == 0) threadId = getIntent().getExtras().getString("id");
		
		if(section_id == null || section_id.length() == 0) section_id = getIntent().getExtras().getString("ctrl");
		
		// Normalizing to "" lets later code call threadId.length() without a null check.
		if(threadId == null) threadId = "";
		
		// The title must be read before init(), which uses it as the navigation bar text.
		title_name = getIntent().getExtras().getString(THREAD_NAME);
		show_keyboard = getIntent().getExtras().getString(SHOW_KEYBOARD);
		
		
		init();
		
		setContentView(R.layout.usr_comments_layout, R.id.usr_container);
		// Must run before the views below are colored, since it fills reload_header_color,
		// header_text_color, comment_bar_color and post_button_style.
		loadSettings();
		this.errorView = (TextView) findViewById(R.id.errorView);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.usr_container);
		// Uses the comments background image and falls back to the main background when that image
		// cannot be loaded.
		BitmapDrawable bgDrawable =(BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_std_comments_bg"), getActivity());
		if(bgDrawable == null){
			bgDrawable =(BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("main_bg"), getActivity());
		}
		layout.setBackgroundDrawable(bgDrawable);
		
		this.reload_icon = (ImageView) findViewById(R.id.icon);
		this.location_button = (ImageView) findViewById(R.id.location_button);
		this.not_selected_location_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_comments_comment_bar_location_icon_color"));
		this.selected_location_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_comments_comment_bar_location_icon_color_on"));
		// The button's Boolean tag mirrors the stored setting. The click handler reads the tag, so
		// it has to be set here before any tap.
		if(SettingsManager.getInstance().is_comment_location_active()){
			location_button .setImageDrawable(new IconDrawable(mContext, Iconify.IconValue.fa_map_marker) .color(selected_location_color) );
			location_button.setTag(true);
		}else{
			location_button .setImageDrawable(new IconDrawable(mContext, Iconify.IconValue.fa_map_marker) .color(not_selected_location_color) );
			location_button.setTag(false);
		}
		
		
		
		location_button.setOnClickListener( new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				// Flips the tagged state, then updates the icon color, the tag and the stored
				// setting to match.
				final boolean currentTag = ((Boolean)v.getTag());
				final boolean comment_location_active = !currentTag;
				if(comment_location_active){
					location_button .setImageDrawable(new IconDrawable(mContext, Iconify.IconValue.fa_map_marker) .color(selected_location_color) );
					location_button.setTag(true);
					// The first-time snackbar shows on both on and off taps, but the flag is
					// cleared only when turning off. A first tap on shows the "on" hint, a later
					// tap off shows the "off" hint and clears the flag, and after that no hints
					// appear.
					if(SettingsManager.getInstance().is_comment_location_first_time()){
						UXUtils.showSimpleSnackBar(UserCommentsActivity.this, mContext.getResources().getString(R.string.user_comments_location_on));
					}
				}else{
					location_button .setImageDrawable(new IconDrawable(mContext, Iconify.IconValue.fa_map_marker) .color(not_selected_location_color) );
					location_button.setTag(false);
					if(SettingsManager.getInstance().is_comment_location_first_time()){
						UXUtils.showSimpleSnackBar(UserCommentsActivity.this, mContext.getResources().getString(R.string.user_comments_location_off));
						SettingsManager.getInstance().set_comment_location_first_time(false);
					}
				}
				SettingsManager.getInstance().set_comment_location_active(comment_location_active);
					
			}
		
		});
		
		
		this.reload_text = (TextView) findViewById(R.id.reload_text);
		this.reload_button = (LinearLayout) findViewById(R.id.reaload_button);
		this.header = (LinearLayout) findViewById(R.id.header);
		this.label_reload = (TextView) findViewById(R.id.label);
		reload_icon.setImageDrawable(new IconDrawable(mContext, Iconify.IconValue.fa_repeat));
		// The header and the load-more bar share reload_header_color, and both labels take
		// header_text_color.
		reload_button.setBackgroundColor(reload_header_color);
		this.reload_text.setTextColor(header_text_color);
		this.label_reload.setTextColor(header_text_color);
		header.setBackgroundColor(reload_header_color);
		
		this.replyLabelWrapper = (LinearLayout) findViewById(R.id.replyLabelWrapper);
		this.label_reply = (TextView) replyLabelWrapper.findViewById(R.id.replyLabel);
		
		int replyBgColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_comments_replyto_bgcolor"));
		label_reply.setBackgroundColor( replyBgColor );
		
		this.comment_wrapper = (RelativeLayout) findViewById(R.id.actionsWrapper);
		
		
		this.comment_wrapper.setBackgroundColor(comment_bar_color);
		
		this.userActionDialog = new UserActionDialog(mContext);
		
		// Handled action codes are 2 for reply, 3 to open the full thread, 4 to report abuse and 5
		// to delete; other codes are ignored.
		this.userActionDialog.setOnUserActionListener(new UserActionDialog.OnUserActionListener() {
			
			@Override
			public void onActionPressed(int action_type, final UserCommentWrapper.UserCommentModel comment, UserActionDialog dialog) {
				
				switch (action_type) {
				case 2: // reply
					
					// Reply state stays set until the reply label is tapped or the reply is sent.
					// The label only shows the target's name.
					reply_mode = true;
					// Records the target's thread and uniqueid; the send button later passes them
					// to launchReply as thread_id and replyto.
					comment_thread_id = comment.getThread_id();
					replty_to  = comment.getUniqueid();
					replyLabelWrapper.setVisibility(View.VISIBLE);
					String replyName = comment.getName();
					// When the comment has no name, the label stays without text until the
					// recipient lookup answers; its HashMap response then sets "@name" in
					// onJSONDownloadListener.
					if(replyName == null || replyName.length() == 0){

						launchGetRecipient(getResources().getString(R.string.user_id), section_id, "0", content_id, SessionProvider.sessionManager(mContext).get(UserData.KEY_TOKEN),replty_to);
						
					}else{
					
						label_reply.setText("@"+comment.getName());
					
					}
					
					// Tapping the label drops the reply target locally and sends nothing.
					label_reply.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							comment_thread_id = "";
							replty_to  = "";
							reply_mode = false;
							replyLabelWrapper.setVisibility(View.GONE);
						}
					});

					
					
					dialog.dismiss();
					break;
				case 3: // show all
					
					showAllMessage(comment);
					
					dialog.dismiss();
					
					break;
				case 4: // report abuse
					dialog.dismiss();
					
					// Reporting needs a session token. Without one, the login screen is opened,
					// but only if the UI service is bound.
					String ttoken = SessionProvider.sessionManager(mContext).get(UserData.KEY_TOKEN);
					
					if (ttoken != null && ttoken.length() > 0){
						
						ReportAbuseDialog reportDialog = new ReportAbuseDialog(mContext);
						
						// The comment travels as the dialog's tag and comes back as an Object in
						// onReportListener, which is why that callback checks instanceof before
						// reporting.
						reportDialog.setTag(comment);
						
						reportDialog.setOnReportAbuseListener(new ReportAbuseDialog.OnReportAbuseListener() {
							
							@Override
							public void onReportListener(String reason, Object comment, Dialog dialog) {
								
								dialog.dismiss();
								
								if(comment instanceof UserCommentWrapper.UserCommentModel){
									
									postReportAbuse(comment,reason);
									
								}
								
							}
							
							@Override
							public void onCloseListener(Dialog dialog) {

								dialog.dismiss();
								
							}
						});
						
						reportDialog.show();
						
						
					}else{
						
						if (uiServiceBound) {
							 uiservice.launchLoginActivity(false,true);
						}

					}
					
					break;
				case 5: // delete
					dialog.dismiss();
					
					// The confirmation dialog is built on the UI thread; the delete request itself
					// starts only from its positive button.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							
							AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
							
							builder.setTitle(getString(R.string.std_confirm));
							
							builder.setMessage(getString(R.string.user_message_delete));
							
							builder.setPositiveButton(getString(R.string.user_confirm_delete),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										String url = UrlsFactory.getPostUserComments();
						    			
										ArrayList<String> urls = new ArrayList<String>();
										
										urls.add(url);
										
										List<NameValuePair> params = new ArrayList<NameValuePair>();
										
										NameValuePair token = new BasicNameValuePair("token", SessionProvider.sessionManager(mContext).get(UserData.KEY_TOKEN));
										
										NameValuePair userid = new BasicNameValuePair("userid", getResources().getString(R.string.user_id));
										
										// The server identifies the comment to delete by its
										// uniqueid, which is sent under the field name "uniqid".
										NameValuePair uniqueid = new BasicNameValuePair("uniqid", comment.getUniqueid());
										
										NameValuePair task = new BasicNameValuePair("task", "delete");
										
										params.add(uniqueid);
										params.add(userid);
										params.add(token);
										params.add(task);
										
										httpBackgroundThread = new HttpBackgroundThread(UserCommentsActivity.this, urls, UserCommentsActivity.this);
										httpBackgroundThread.setReq_mode("POST");
										httpBackgroundThread.setResp_type(11);
										httpBackgroundThread.setCls(UserCommentWrapper.UserCommentModel.class);
										httpBackgroundThread.setPostParams(params);
										httpBackgroundThread.setShowDialog(true);
										// The "delete" tag makes a response without an error
										// reload the list in onJSONDownloadListener.
										httpBackgroundThread.setTag("delete");
										httpBackgroundThread.run();
										
										dialog.dismiss();

									}
							});
							
							builder.setNegativeButton(getString(R.string.user_confirm_close),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											
											dialog.dismiss();

										}
								});
							
							builder.show();


						}});
					break;
				default:
					break;
				}
				
			}
		});
		
		// Location source for the lat and lng fields sent with posts and replies.
		gps = new GPSTracker(this);

		this.comments_list = (ListView) findViewById(R.id.comments_list);
		// Created with no data; onJSONDownloadListener hands it the comments wrapper after each
		// response.
		this.commentsAdapter = new UserCommentsListAdapter(mContext,null);
		comments_list.setAdapter(commentsAdapter);
		this.commentsAdapter.setOnCommentsAdapterListener(new UserCommentsListAdapter.OnCommentsAdapterListener() {
			
			@Override
			public void onShowAllClickListener(UserCommentWrapper.UserCommentModel comment) {
				
				showAllMessage(comment);

				
			}

			@Override
			public void onCommentClickListener(UserCommentWrapper.UserCommentModel comment) {
				
				userActionDialog.setComment(comment);
				
				// Whether the action dialog offers a reply comes from the settings of the last
				// loaded list.
				userActionDialog.setCanReply(comments.getSettings().isEnable_replies());
				
				userActionDialog.show();
				
				
			}
		});
		
		
		String token = SessionProvider.sessionManager(mContext).get(UserData.KEY_TOKEN);
		
		// A missing API_URL extra is tolerated. The default list URL below is then built from the
		// user id, the section, instance "0", the content id and the token.
		try{
			this.api_url = getIntent().getExtras().getString(API_URL);
		}catch(Exception e){}
		
		if(this.api_url == null || this.api_url.length() == 0){
			this.api_url = UrlsFactory.getUserComments(getResources().getString(R.string.user_id), section_id, "0", content_id, token, "");
		}
		
		
		// The thread id is appended even when API_URL came from the intent, as it does when
		// showAllMessage opens a thread; for example, threadId "42" adds "&thread_id=42".
		if(threadId != null && threadId.length() > 0) this.api_url += "&thread_id=" + threadId;
		// Logs the final list URL through a stack trace; nothing propagates out of onCreate.
		try {
			
			throw new Exception("Api url in intent is null , new url : "+api_url);
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		ArrayList<String> urls = new ArrayList<String>();
		
		urls.add(api_url);
		
		
		// The first page uses tag "load", which appends into the still-empty comments wrapper.
		this.getComments(urls,"load");
		
		int comment_text = ColorParser.parseColor(IPConstants.getKeySafely("app_std_comments_comment_bar_text_color"));
		
		comment = (EmojiconEditText) findViewById(R.id.message);
		comment.setBackgroundColor(Color.WHITE);
		comment.setTextColor(comment_text);
		
		View sendButtonBG = findViewById(R.id.send_comment_bg);
		
		// The send button background is built from the post button style's first background color,
		// which is passed for both color arguments.
		sendButtonBG.setBackgroundDrawable(Utils.getCustomDrawable(this, ColorParser.parseColor(post_button_style.getFirstBgcolor()), ColorParser.parseColor(post_button_style.getFirstBgcolor()), 0, 0, 999, 0));
		
		send_comment = (ImageView) findViewById(R.id.send_comment);
		send_comment.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				
				// Sending needs a session token; otherwise login is opened when the UI service is
				// bound.
				String ttoken = SessionProvider.sessionManager(mContext).get(UserData.KEY_TOKEN);
				
				if (ttoken != null && ttoken.length() != 0){
				
					// Routing: on a thread screen with no chosen target, the send replies to the
					// thread with replyto "0". With a chosen target, it replies to that comment.
					// Otherwise, it posts a new top-level comment.
					if(threadId.length() > 0 && reply_mode == false){
						//reply 
						launchReply("0");

					}else if(reply_mode == true){
						
						launchReply(replty_to);

					}else{
						
						launchPostCommentsRequest();

					}
				
				}else{
					
					if (uiServiceBound) {
						 uiservice.launchLoginActivity(false,true);
					}

				}
				
				
			}
		});
		
		String comment_send_btn = IPConstants.getKeySafely("app_std_comments_comment_bar_send_button_color");
		
		// A missing color key falls back to the white hex value.
		if(comment_send_btn == null) comment_send_btn = "ffffff";
		
		send_comment.setImageDrawable(new IconDrawable(mContext, Iconify.IconValue.fa_paper_plane)
		.color(ColorParser.parseColor(comment_send_btn)));
		
		this.reload_button.setOnClickListener( new View.OnClickListener() {

			
			
			@Override
			public void onClick(View v) {
				
				
				// Spins the reload icon while the next page is fetched.
				Animation animation = AnimationUtils.loadAnimation(mContext,
						R.anim.loader_rotation);
				
				
				reload_icon.setAnimation(animation);
				reload_icon.startAnimation(animation);
				
				
				//cargar y concatenar mas comentarios
				if(comments != null && comments.getNext() != null){
					
					// The next-page URL gets the token only when one exists, so a next URL N
					// becomes N + "&token=" + token.
					ArrayList<String> urls = new ArrayList<String>();
					String ntoken = SessionProvider.sessionManager(mContext).get(UserData.KEY_TOKEN);
					String api_url = comments.getNext();
					
					if(ntoken != null && ntoken.length() > 0) api_url += "&token="+ntoken;
					

					
					urls.add(api_url);
					
					// Tag "load" makes the response append to the current list, and no progress
					// dialog is shown while paging.
					httpBackgroundThread = new HttpBackgroundThread(UserCommentsActivity.this, urls, UserCommentsActivity.this);
					httpBackgroundThread.setReq_mode("GET");
					httpBackgroundThread.setResp_type(11);
					httpBackgroundThread.setCls(UserCommentWrapper.class);
					httpBackgroundThread.setShowDialog(false);
					httpBackgroundThread.setTag("load");
					httpBackgroundThread.run();
					
					
				}else{
		
					// Reached when the bar is tapped with no next URL; only a stack trace is
					// logged.
					try{
						throw new Exception(" LoadMoreCommentsView visible but next value is null");
					}catch(Exception e){
						e.printStackTrace();
					}
					
					
				}
				
			}
		});
		
		showKeyboardIfNeeded();
		
	}

	private void launchGetRecipient(final String userid,
			final String sectionid, final String instance,
			final String contentid, final String token, final String replyto) {
		
		// Cancels an earlier lookup that is still live, so only the latest reply target's name
		// request stays active.
		if(this.httpBackgroundThreadGetRecipient != null && httpBackgroundThreadGetRecipient.isCancelled() ==false){
			
			httpBackgroundThreadGetRecipient.cancel(true);
			
		}
		
		String api_url = UrlsFactory.getUserRecipient(userid, token, sectionid, contentid, replyto);
		
		ArrayList<String> urls = new ArrayList<String>();
		
		urls.add(api_url);
		
		httpBackgroundThreadGetRecipient = new HttpBackgroundThread(UserCommentsActivity.this, urls, UserCommentsActivity.this);
		// Parsing into HashMap sends the response to the name branch of onJSONDownloadListener,
		// which reads the "name" key.
		httpBackgroundThreadGetRecipient.setCls(HashMap.class);
		httpBackgroundThreadGetRecipient.setReq_mode("GET");
		httpBackgroundThreadGetRecipient.setResp_type(11);
		httpBackgroundThreadGetRecipient.setTag("recipient");
		httpBackgroundThreadGetRecipient.setShowDialog(true);
		httpBackgroundThreadGetRecipient.run();
		
	}

	/**
	 * Sends an abuse report for a comment, with the user's reason as the text. It uses its own
	 * listener, so the response never reaches onJSONDownloadListener and the list is not reloaded;
	 * the outcome is only shown in a dialog.
	 */
	private void postReportAbuse(Object comment,String reason) {
		
		UserCommentWrapper.UserCommentModel report_comment = (UserCommentWrapper.UserCommentModel)comment;
		
		String url = UrlsFactory.getPostUserComments();
		
		
		ArrayList<String> urls = new ArrayList<String>();
		
		urls.add(url);
		
		httpBackgroundThread = new HttpBackgroundThread(activity, urls, new HttpBackgroundThread.OnDownloadListener() {
			
			@Override
			public void onJSONDownloadListener(ResponseObject object,
					Class<?> cls, final String url, String tag) {

				Object parsedObject = JSONParser.getInstance().parse(
						object.getInputStream(), cls);
				
				if(parsedObject instanceof UserCommentWrapper.UserCommentModel){
					
					final UserCommentWrapper.UserCommentModel comment = (UserCommentWrapper.UserCommentModel)parsedObject;
					
					// A report counts as sent when the result has no error, or an error with no or
					// empty message. Otherwise the dialog shows a fixed error text, not the
					// server's message.
					if(comment.getError() == null || comment.getError().getMessage() == null || comment.getError().getMessage().length() == 0){
						
						runOnUiThread(new Runnable() {
	  						@Override
							public void run() {

		  						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			
		  						builder.setMessage(R.string.std_report_abuse_sent_message);
			
		  						builder.setPositiveButton(getString(R.string.ok),
		  								new DialogInterface.OnClickListener() {
		  									public void onClick(DialogInterface dialog, int which) {
		  										
		  										dialog.dismiss();
		  										
		  									}
		  							});
			
		  						builder.show();
				
							}
	  					});
						
					}else{
						
						runOnUiThread(new Runnable() {
	  						  @Override
							  public void run() {

		  						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			
		  						builder.setMessage(R.string.std_report_abuse_sent_error_message);
			
		  						builder.setPositiveButton(getString(R.string.ok),
		  								new DialogInterface.OnClickListener() {
		  									public void onClick(DialogInterface dialog, int which) {
		  										
		  										dialog.dismiss();
		  										
		  									}
		  							});
			
		  						builder.show();
				
							}
	  					});
						
						
					}
					
					
				}
				
				
			}
			
			@Override
			public void onImageDownloadComplete(ResponseObject object, int totalImages,
					int imagesRemaining, Class<?> cls, String url, String tag) {
				
				
			}
		
		
		    @Override
		    public void onError(final ResponseObject responseObject, Class<?> cls, final String url) {
			
				runOnUiThread(new Runnable() {
					  @Override
					public void run() {
	
							AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		
							// Transport errors show the raw HTTP code as the dialog message.
							builder.setMessage(responseObject.getHttpCode().toString() );
		
							builder.setPositiveButton(getString(R.string.ok),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											
											dialog.dismiss();
											
										}
								});
		
							builder.show();
			
						}
				});
		    }
		});
		
		httpBackgroundThread.setReq_mode("POST");
		httpBackgroundThread.setResp_type(11);
		httpBackgroundThread.setCls(UserCommentWrapper.UserCommentModel.class);
		httpBackgroundThread.setShowDialog(true);
		
		String token = SessionProvider.sessionManager(
				mContext).get(UserData.KEY_TOKEN);
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();

	    NameValuePair contentid = new BasicNameValuePair("contentid",  content_id);
	    NameValuePair instance = new BasicNameValuePair("instance",  "0");
	    NameValuePair sect = new BasicNameValuePair("section",  section_id);
	    // replyto carries the reported comment's uniqueid and thread_id carries its thread, while
	    // task "report_abuse" selects the action on the shared post endpoint.
	    NameValuePair replyto = new BasicNameValuePair("replyto",  report_comment.getUniqueid());
	    NameValuePair task= new BasicNameValuePair("task",  "report_abuse");
	    NameValuePair thread_id = new BasicNameValuePair("thread_id",  report_comment.getThread_id());
	    NameValuePair token_ = new BasicNameValuePair("token",  token);
	    NameValuePair userid = new BasicNameValuePair("userid",  getResources().getString(R.string.user_id));
	    NameValuePair text = new BasicNameValuePair("text",  reason);
	    
		params.add(contentid);
		params.add(instance);
		params.add(sect);
		params.add(replyto);
		params.add(task);
		params.add(thread_id);
		params.add(token_);
		params.add(userid);
		params.add(text);
		
		
		httpBackgroundThread.setPostParams(params);
		httpBackgroundThread.run();
		
	}

	/**
	 * Opens a new instance of this activity scoped to the comment's replies. API_URL is the
	 * replies URL, THREAD_ID is the last reply's thread id, and THREAD_NAME is the comment text,
	 * which becomes the title. The comment must have replies with a last reply, since both are
	 * dereferenced directly.
	 */
	private void showAllMessage(UserCommentWrapper.UserCommentModel comment) {
		String comentario = comment.getText();
		
		String thread_id = comment.getReplies().getLast_reply().getThread_id();
		
		Intent intent = new Intent(this, UserCommentsActivity.class);
		intent.putExtra(CONTENT_ID, content_id);
		intent.putExtra(SECTION_ID, section_id);
		intent.putExtra(API_URL, comment.getReplies().getUrl());
		intent.putExtra(THREAD_ID, thread_id);
		intent.putExtra(THREAD_NAME, comentario);
		uiservice.launchActivity(intent);
		
		
	}

	/**
	 * Starts a GET for a list page, parsed as UserCommentWrapper, with a progress dialog. The tag
	 * later decides whether the page is appended ("load") or replaces the list (any other tag).
	 * The keyboard is hidden once the request has started.
	 */
	private void getComments(ArrayList<String> urls, String tag) {
		
		this.httpBackgroundThread = new HttpBackgroundThread(this, urls, this);
		httpBackgroundThread.setReq_mode("GET");
		httpBackgroundThread.setResp_type(11);
		httpBackgroundThread.setCls(UserCommentWrapper.class);
		httpBackgroundThread.setShowDialog(true);
		httpBackgroundThread.setTag(tag);
		httpBackgroundThread.run();
		
		Utils.hideSoftKeyboard(this);
	}

	/**
	 * Reads colors and the send button style from IPConstants into fields that onCreate needs
	 * before it styles the views.
	 */
	private void loadSettings() {
		
		String reload_header = IPConstants.getKeySafely("app_std_comments_load_more_bar_bgcolor");
		String reload_header_text = IPConstants.getKeySafely("app_std_comments_header_text_color");
		
		this.reload_header_color = ColorParser.parseColor(reload_header);
		this.header_text_color = ColorParser.parseColor(reload_header_text);
		
		String comment_bar = IPConstants.getKeySafely("app_std_comments_comment_bar_bgcolor");
		String comment_bar_alpha = IPConstants.getKeySafely("app_std_comments_comment_bar_alpha");
		// An alpha string that is not a number leaves 0, which is passed with the bar color to
		// ColorParser.
		float alpha = 0;
		try {
			alpha = Float.parseFloat(comment_bar_alpha);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		this.comment_bar_color = ColorParser.parseColor(comment_bar, alpha);
		
		
		
		String textbox_bgcolor = IPConstants.getKeySafely("app_std_comments_textbox_bgcolor");
		String textbox_bgcolor_alpha = IPConstants.getKeySafely("app_std_comments_textbox_alpha");
	
		float textbox_alpha = 0f;
		try {
			textbox_alpha = Float.parseFloat(textbox_bgcolor_alpha);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		this.comment_text_box_color= ColorParser.parseColor(textbox_bgcolor, 0);
		
		// onCreate reads this style when it draws the send button background.
		this.post_button_style = StyleJSONParser.getButtonStyleMap(IPConstants.getKeySafely("app_std_comments_view_button"));
		
	}
	/**
	 * Posts the text box content as a reply, with replyto set to the target's uniqueid or to "0"
	 * for a plain thread reply. Empty text sends nothing.
	 */
	private void launchReply(String replyto){
		
		String comment_text = comment.getText().toString();
		
		if(comment_text == null || comment_text.length() == 0 ){
			return;
		}
		
		String url = UrlsFactory.getPostUserComments();
		
		ArrayList<String> urls = new ArrayList<String>();
		
		urls.add(url);
		

		List<NameValuePair> params = new ArrayList<NameValuePair>(1);

		NameValuePair userid = new BasicNameValuePair("userid", getResources()
				.getString(R.string.user_id));

		NameValuePair token = new BasicNameValuePair("token",
				SessionProvider.sessionManager(mContext).get(
						UserData.KEY_TOKEN));

		NameValuePair sectionnvp = new BasicNameValuePair("section", section_id);
		
		NameValuePair contentid = new BasicNameValuePair("contentid", content_id);

		
		NameValuePair latnvp = new BasicNameValuePair("lat",
				gps.getLatitudeString());
		
		NameValuePair lngnvp = new BasicNameValuePair("lng",
				gps.getLongitudeString());
		
		NameValuePair text = new BasicNameValuePair("text",
				comment_text);
		
		NameValuePair type = new BasicNameValuePair("type","comment");

		NameValuePair thread_id = null;
		
		// On a thread screen, the screen's own thread id wins; in the top-level list, the target
		// comment's thread id is used. For example, with threadId "" and a target in thread "7",
		// thread_id is "7".
		if(threadId.length() > 0){
			
			thread_id = new BasicNameValuePair("thread_id",threadId);
			
		}else {
		
			thread_id = new BasicNameValuePair("thread_id",comment_thread_id);
			
		}
		
		NameValuePair replytonvp = new BasicNameValuePair("replyto",replyto);
		
		NameValuePair instance = new BasicNameValuePair("instance","0");
		
		// Coordinates are always sent; show_position "1" or "0" carries the user's location
		// toggle.
		NameValuePair show_position = (SettingsManager.getInstance().is_comment_location_active()) ?  new BasicNameValuePair("show_position","1") : new BasicNameValuePair("show_position","0");

		

		params.add(userid);
		params.add(token);
		params.add(sectionnvp);
		params.add(contentid);
		params.add(latnvp);
		params.add(lngnvp);
		params.add(text);
		params.add(type);
		params.add(thread_id);
		params.add(replytonvp);
		params.add(instance);
		params.add(show_position);
		
		httpBackgroundThread = new HttpBackgroundThread(this, urls, this);
		httpBackgroundThread.setReq_mode("POST");
		httpBackgroundThread.setResp_type(11);
		httpBackgroundThread.setCls(UserCommentWrapper.UserCommentModel.class);
		httpBackgroundThread.setPostParams(params);
		httpBackgroundThread.setShowDialog(true);
		// Tag "reply" makes a response without an error clear the reply state and reload the list.
		httpBackgroundThread.setTag("reply");
		httpBackgroundThread.run();
		// The box is cleared as soon as the request starts, not when the response arrives.
		comment.getText().clear();
	}
	
	/**
	 * Posts a new top-level comment with thread_id "0" and no replyto field, unlike launchReply.
	 * gps is created here if it is missing, and empty text sends nothing.
	 */
	private void launchPostCommentsRequest(){
		
		if(gps == null) gps = new GPSTracker(mContext);
		
		String comment_text = comment.getText().toString();
		
		if(comment_text == null || comment_text.length() == 0 ){
			return;
		}
		
		String url = UrlsFactory.getPostUserComments();
		
		ArrayList<String> urls = new ArrayList<String>();
		
		urls.add(url);
		

		List<NameValuePair> params = new ArrayList<NameValuePair>(1);

		NameValuePair userid = new BasicNameValuePair("userid", getResources()
				.getString(R.string.user_id));

		NameValuePair token = new BasicNameValuePair("token",
				SessionProvider.sessionManager(mContext).get(
						UserData.KEY_TOKEN));

		NameValuePair sectionnvp = new BasicNameValuePair("section", section_id);
		
		NameValuePair contentid = new BasicNameValuePair("contentid", content_id);

		
		NameValuePair latnvp = new BasicNameValuePair("lat",
				gps.getLatitudeString());
		
		NameValuePair lngnvp = new BasicNameValuePair("lng",
				gps.getLongitudeString());
		
		NameValuePair text = new BasicNameValuePair("text",
				comment_text);
		
		NameValuePair type = new BasicNameValuePair("type","comment");

		NameValuePair thread_id = new BasicNameValuePair("thread_id","0");
		
		NameValuePair show_position = (SettingsManager.getInstance().is_comment_location_active()) ?  new BasicNameValuePair("show_position","1") : new BasicNameValuePair("show_position","0");

		

		params.add(userid);
		params.add(token);
		params.add(sectionnvp);
		params.add(contentid);
		params.add(latnvp);
		params.add(lngnvp);
		params.add(text);
		params.add(type);
		params.add(thread_id);
		params.add(show_position);
		
		httpBackgroundThread =  new HttpBackgroundThread(this, urls, this);
		// Tag "post" makes a response without an error reload the list from api_url.
		httpBackgroundThread.setTag("post");
		httpBackgroundThread.setReq_mode("POST");
		httpBackgroundThread.setResp_type(11);
		httpBackgroundThread.setCls(UserCommentWrapper.UserCommentModel.class);
		httpBackgroundThread.setPostParams(params);
		httpBackgroundThread.setShowDialog(true);
		httpBackgroundThread.run();
		comment.getText().clear();
		
	}
	

	
	@Override
	public void onImageDownloadComplete(ResponseObject object, int totalImages,
			int imagesRemaining, Class<?> cls, String url, String tag) {
		
	}

	/**
	 * Shows the HTTP code for a failed request that has this activity as its listener; the dialog
	 * is built on the UI thread.
	 */
	@Override
	public void onError(final ResponseObject responseObject, Class<?> cls, String url) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showErrorDialog(responseObject.getHttpCode().toString());
			}
		});
		
	}

	@Override
	protected void onDestroy() {
		// The nav text is disabled when the key is absent or equals "YES" ignoring case, so "yes"
		// disables it and "NO" keeps it.
		boolean using_logo = IPConstants.app_settings.containsKey("app_navbar_uses_logo") == false ||
				IPConstants.getKeySafely("app_navbar_uses_logo").compareToIgnoreCase("YES") == 0;
				
		if(using_logo){
		
			disableNavText();
		
		}
		
		super.onDestroy();
	}

	/**
	 * Parses the body into the class the request set, then branches on the parsed type; the
	 * adapter refresh at the end runs after each branch.
	 */
	@Override
	public void onJSONDownloadListener(ResponseObject object, Class<?> cls, String url, String tag) {
		
		Object parsedObject = JSONParser.getInstance().parse(
				object.getInputStream(), cls);
		
		if(parsedObject instanceof UserCommentWrapper){
			
			final UserCommentWrapper wrapper = (UserCommentWrapper) parsedObject;
			
			// Only a page with at least one comment changes the list state. An empty page shows
			// errorView and leaves comments as they were, whatever the tag.
			if(wrapper != null && wrapper.getData() != null && wrapper.getData().length > 0){
				
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						
		  					errorView.setVisibility(View.GONE);
		  					comments_list.setVisibility(View.VISIBLE);

						
					}});
					
					
					
				
				// Sorting runs on the new page before it is appended or swapped in.
				wrapper.orderComments();
				
				// Load-more merges the page and takes its next URL, count and settings. Any other
				// tag replaces the whole wrapper, which is how a post, reply or delete refreshes
				// the screen.
				if(tag.compareToIgnoreCase("load") == 0){
					comments.addCommentArray(wrapper.getData());
					comments.setNext(wrapper.getNext());
					comments.setCount(wrapper.getCount());
					comments.setSettings(wrapper.getSettings());
				}else{
					comments = wrapper;
				}
				
			}else{
				  
				runOnUiThread(new Runnable() {
					  @Override
					public void run() {
						
		  					errorView.setVisibility(View.VISIBLE);
		  					comments_list.setVisibility(View.GONE);
		  					
					}});
					
				
				  
			}
			
			
			// A next value that is neither missing nor "EOF" means another page exists, so the
			// load-more bar stays visible. This check also runs when the page had no data.
			if(wrapper != null && Utils.isNotEmpty(wrapper.getNext()) && wrapper.getNext().compareToIgnoreCase("EOF") != 0){

  				runOnUiThread(new Runnable() {
					@Override
					public void run() {
					
						reload_button.setVisibility(View.VISIBLE);
				
					}});
					
				
					
			}else{
					
				  runOnUiThread(new Runnable() {
					  @Override
					public void run() {
						
		  					reload_button.setVisibility(View.GONE);
						
					}});
					
					
				
			}
				
		}
		
		if(parsedObject instanceof HashMap){
			
			// The recipient lookup answers with a map whose "name" value fills the reply label.
			final String name = (String)((HashMap)parsedObject).get("name");
			runOnUiThread(new Runnable() {
				  @Override
				public void run() {
					
  					label_reply.setText("@"+name);
					
				}});
		}
		
		if(parsedObject instanceof UserCommentWrapper.UserCommentModel){
			
			UserCommentWrapper.UserCommentModel comment = (UserCommentWrapper.UserCommentModel)parsedObject;
			
			// Success means no error object. Delete, post and reply all re-fetch api_url with tag
			// "" to replace the list. api_url holds the first list URL fetched; the load-more
			// button does not change it.
			if(comment != null && comment.getError() == null){
			
				if(tag.compareToIgnoreCase("delete") == 0){
					
					ArrayList<String> urls = new ArrayList<String>();
					
					urls.add(api_url);

					this.getComments(urls,"");
					
				}
				
				
				if(tag.compareToIgnoreCase("post") == 0){
	
					ArrayList<String> urls = new ArrayList<String>();
					
					urls.add(api_url);

					this.getComments(urls,"");
					
				}
				
				if(tag.compareToIgnoreCase("reply") == 0){
					
					// The reply label is hidden here, along with the keyboard, and the reply
					// target fields are reset so the next send is routed normally.
					comment_thread_id = "";
					replty_to  = "";
					reply_mode = false;
					if(replyLabelWrapper.getVisibility() == View.VISIBLE){
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								replyLabelWrapper.setVisibility(View.GONE);
								Utils.hideSoftKeyboard(UserCommentsActivity.this);
							}
						});
					}
					
					ArrayList<String> urls = new ArrayList<String>();
					
					urls.add(api_url);

					this.getComments(urls,"");

				}
				
				if(tag.compareToIgnoreCase("load") == 0){
				
					
				}
			
			}else{
				
				// A result with an error object shows that object's message, and no list reload
				// happens.
				showErrorDialog(comment.getError().getMessage());
				
			}
			
		}
		
		
		
		// Runs after every response that reaches this listener, the recipient lookup included, so
		// the adapter always holds the current comments wrapper.
		if(this.commentsAdapter != null){
			this.commentsAdapter.setComments(comments);
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
				
					if(comments != null){
						// The bar text is the count followed by two labels, each chosen by
						// getLabelByCounts from a pair of string resources according to that
						// count.
						String reload_messages = comments.getCount() + " " + 
								Utils.getLabelByCounts(mContext, R.string.user_comment_label, R.string.user_comments_label, comments.getCount());
		
						reload_messages += " " + 
								Utils.getLabelByCounts(mContext, R.string.user_total_label, R.string.user_totals_label, comments.getCount());
			
						reload_text.setText(reload_messages);		
					}
						
						commentsAdapter.notifyDataSetChanged();
						
					}});
				
				
			
			
		}
		
		
	}
	
	/**
	 * Sets the navigation bar title to THREAD_NAME, or to "Commenti" when none was passed, in the
	 * navbar icon color, and hides any progress dialog. title_name must already be set.
	 */
	private void init(){
		
		
		
		int color = ColorParser.parseColor(
				IPConstants.getKeySafely("app_navbar_icons_color")
				);
		
		if(title_name != null && title_name.length() > 0){
			
			ableNavTextColor(title_name,color);
		
		}else{
		
			ableNavTextColor("Commenti",color);
		}
		
		hideProgressDialog();
		
	}
	
/**
 * Any non-empty SHOW_KEYBOARD extra asks the window to show the soft keyboard, and focus is then
 * cleared from the text box.
 */
private void showKeyboardIfNeeded(){
		
		if(show_keyboard != null && show_keyboard.length() > 0 ){
			
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			comment.clearFocus();
			
		}
		
		
	}

}

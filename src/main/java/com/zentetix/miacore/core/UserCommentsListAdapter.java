/*
 * Adapts a UserCommentWrapper to an Android list, producing one comment row per entry of its data
 * array. The constructor reads theme colours once through loadSettings, and getView applies them
 * to every row. Owned comments get their own background, and rows without a name or picture use a
 * compact indented layout. Comments with replies also get a reply box filled by setUpReplyView.
 * Taps on a row or on its reply box are handed to the OnCommentsAdapterListener set through
 * setOnCommentsAdapterListener.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import io.github.rockerhieu.emojicon.EmojiconTextView;

/**
 * Adapter to show the comments on the list
 * 
 */
public class UserCommentsListAdapter extends BaseAdapter {

    /**
     * Colour ints filled once by loadSettings in the constructor and read by getView and
     * setUpReplyView. They are not re-read, so new settings need a new adapter.
     */
    private int circular_img_border_color;
    private int simple_row_bg;
    private int simple_row_title_color;
    private int simple_row_text_color;
    
    private int simple_row_divider_color;
    private int simple_row_owned_bg;
    private int simple_row_owned_text_color;
    private int comment_reply_title_color;
    private int comment_reply_text_color;
    private int comment_reply_color;
    
    
    private UserCommentWrapper comments;
    private Context context;
    private LayoutInflater inflater;
    private OnCommentsAdapterListener onCommentsAdapterListener;


    /**
     * Constructor that sets the context and the data for the adapter
     * 
     * @param context Caller context
     * @param data	The data to be displayed
     */
    public UserCommentsListAdapter(Context context, UserCommentWrapper data) {
        this.context = context;
        this.comments = data;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        loadSettings();
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
    	// A null wrapper, a null array and an empty array all give 0.
    	int count = 0;
    	
    	if(comments != null && comments.getData() != null && comments.getData().length != 0){
    		count = comments.getData().length;
    	}
    	
    	return count;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        // Reads straight from the wrapper's current array, so changes made through the wrapper
        // show up here immediately.
        return comments.getData()[position];
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }


    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	final UserCommentWrapper.UserCommentModel usr_comment = comments.getData()[position];
    	
    	// convertView is not reused; every call inflates a fresh row, so no state from another
    	// comment carries over.
    	final View vi = inflater.inflate(R.layout.user_comments_row, null);
        
    	final View commentSingleWrapper = vi.findViewById(R.id.commentSingleWrapper);
    	
    	// The tag carries the comment so the click handler can read it back from the clicked view.
    	commentSingleWrapper.setTag(usr_comment);
    	
    	commentSingleWrapper.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Flashes the row grey, then after 500 ms restores the owned or normal background,
				// using the same owned test as the initial colouring below.
				commentSingleWrapper.setBackgroundColor(Color.parseColor("#cccccc"));
				
				v.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if(usr_comment.getOwned() == 1)
							commentSingleWrapper.setBackgroundColor(simple_row_owned_bg);
						else
							commentSingleWrapper.setBackgroundColor(simple_row_bg);
					}
				}, 500);
				
				onCommentsAdapterListener.onCommentClickListener((UserCommentWrapper.UserCommentModel)v.getTag());
			}
		});
        
        // The reply box is set up only when a Replies object exists and its count is above 0.
        if(usr_comment.getReplies() != null && usr_comment.getReplies().getCount() > 0)
        	setUpReplyView(vi, usr_comment);
        
        
        if(usr_comment.getOwned() == 1)
        	commentSingleWrapper.setBackgroundColor(simple_row_owned_bg);
        else
        	commentSingleWrapper.setBackgroundColor(simple_row_bg);
    	
    	
    	CircularImageView userPic = (CircularImageView)vi.findViewById(R.id.user_image);
    	userPic.setBorderColor(circular_img_border_color);
    	
        TextView userName = (TextView)vi.findViewById(R.id.name);
        userName.setTextColor(simple_row_title_color);
        
        EmojiconTextView comment = (EmojiconTextView)vi.findViewById(R.id.comment);
        comment.setTextColor(simple_row_text_color);
        
        TextView time_ago = (TextView)vi.findViewById(R.id.time_ago);
        time_ago.setTextColor(simple_row_text_color);
        
        ImageView locationIcon = (ImageView) vi.findViewById(R.id.locationView);
        TextView location_ago = (TextView)vi.findViewById(R.id.locationName);
        ImageView timeIcon = (ImageView) vi.findViewById(R.id.timeView);
        
		View divider = vi.findViewById(R.id.divider);
		divider.setBackgroundColor(simple_row_divider_color);
        
        // Rows lacking a name or a picture hide both and show the divider. They indent the text
        // and the location icon by 60 and size the icon 15 square, all through Utils.dpToPX.
        if(!has_usr_info(usr_comment)){
        	userName.setVisibility(View.GONE);
        	userPic.setVisibility(View.GONE);
        	divider.setVisibility(View.VISIBLE);
        	
        	comment.setPadding(Utils.dpToPX(60, context), comment.getPaddingTop(), comment.getPaddingRight(), comment.getPaddingBottom());
        	
        	int icon_size = Utils.dpToPX(15, context);
        	int icon_padding = Utils.dpToPX(60, context);
        	
        	LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(icon_size, icon_size);
        	
        	ll.setMargins(icon_padding, 0, 0, 0);
        	
        	locationIcon.setLayoutParams(ll);
        	
        }else{
        	userName.setVisibility(View.VISIBLE);
        	userPic.setVisibility(View.VISIBLE);
        	divider.setVisibility(View.INVISIBLE);
        	// Rows showing a name use the owned text colour for it, replacing the title colour set
        	// on the name above.
        	userName.setTextColor(simple_row_owned_text_color);
        }
       
        
		locationIcon.setImageDrawable(new IconDrawable(context, Iconify.IconValue.fa_map_marker).color(simple_row_text_color));
		timeIcon.setImageDrawable(new IconDrawable(context, Iconify.IconValue.fa_clock_o).color(simple_row_text_color));
        
		String nearby = usr_comment.getNear_by();
		
		// The location text and icon are shown only for a non-empty near_by; otherwise both are
		// removed from the layout.
		if(nearby != null && nearby.length() > 0){
			location_ago.setText(nearby);
			
			location_ago.setVisibility(View.VISIBLE);
			locationIcon.setVisibility(View.VISIBLE);
		}else{
			location_ago.setVisibility(View.GONE);
			locationIcon.setVisibility(View.GONE);
		}
		
        userPic.loadImage(usr_comment.getPicture());
        userName.setText(usr_comment.getName());
        
        String at = usr_comment.getAt();
        
        // With at set, the HTML-escaped text is shown behind an italic underlined prefix. For example,
        // at "x" and text "hi" give "<i><u>x,</u></i> hi". Without it, the text is shown as is.
        if(at != null && at.length() > 0){
        	// Only the prefix is markup: at and the text are both HTML-escaped, so any angle
        	// brackets they contain display literally.
        	String body = usr_comment.getText() == null ? "" : TextUtils.htmlEncode(usr_comment.getText());
        	comment.setText(Html.fromHtml("<i><u>" + TextUtils.htmlEncode(at) + ",</u></i> " + body));
        }else{
        	// A null text shows as an empty line.
        	comment.setText(usr_comment.getText() == null?"":usr_comment.getText());
        }
        
        time_ago.setText(usr_comment.getTime_ago());
        time_ago.setTextColor(simple_row_text_color);
        
        return vi;
    }
    
    
	/**
	 * Load the User Comments Settings
	 */
	private void loadSettings(){
		
		// circular_img_border_color
		String circular_img_border_color_hex = IPConstants.getKeySafely("app_std_comments_user_img_border_color");
		// When the alpha value is non-empty, it is placed in front of the hex string before
		// parsing. For example, alpha "80" and hex "FF0000" give "80FF0000".
		String circular_img_border_color_alpha = IPConstants.getKeySafely("app_std_comments_user_img_border_alpha");
		
		String circular_img_border_color_final = circular_img_border_color_alpha != null && circular_img_border_color_alpha.length() > 0?
				circular_img_border_color_alpha + circular_img_border_color_hex:circular_img_border_color_hex;
		
		circular_img_border_color = ColorParser.parseColor(circular_img_border_color_final);
		
		
		// simple_row_bg
		String simple_row_bg_hex = IPConstants.getKeySafely("app_std_comments_row_bg_color");
		String simple_row_bg_alpha = IPConstants.getKeySafely("app_std_comments_row_bg_alpha");
		
		// alpha stays 0 when the stored value is missing or not a number. Float.parseFloat throws
		// NumberFormatException on bad text, and the general catch also covers a null value.
		float alpha = 0;
		
		try {
			alpha = Float.parseFloat(simple_row_bg_alpha);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}catch (Exception e) {}
		
		// This two-argument ColorParser form takes the alpha separately as a float instead of
		// prefixing it to the hex text.
		simple_row_bg = ColorParser.parseColor(simple_row_bg_hex, alpha);
		
		
		
		// simple_row_title_color
		String simple_row_title_color_hex = IPConstants.getKeySafely("app_std_comments_title_color");
		
		// simple_row_text_color
		String simple_row_text_color_hex = IPConstants.getKeySafely("app_std_comments_text_color");
		
		
		simple_row_title_color = ColorParser.parseColor(simple_row_title_color_hex);
		simple_row_text_color = ColorParser.parseColor(simple_row_text_color_hex);
		
		
		
		

		
		simple_row_title_color = ColorParser.parseColor(simple_row_title_color_hex);
		simple_row_text_color = ColorParser.parseColor(simple_row_text_color_hex);
		
		
		
		// simple_row_owned_text_color
		String simple_row_owned_text_color_hex = IPConstants.getKeySafely("app_std_comments_owned_text_color");
		
		
		// The divider colour comes from the separator keys, with its alpha parsed the same way as
		// the row background.
		String simple_row_divider_color_hex = IPConstants.getKeySafely("app_std_comments_separator_color");
		String simple_row_divider_alpha = IPConstants.getKeySafely("app_std_comments_separator_alpha");
		
		float alpha_divider = 0;
		
		try {
			alpha_divider = Float.parseFloat(simple_row_divider_alpha);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		
		simple_row_owned_text_color = ColorParser.parseColor(simple_row_owned_text_color_hex);
		simple_row_divider_color = ColorParser.parseColor(simple_row_divider_color_hex, alpha_divider);
		
		
		
		// comment_reply_color
		String comment_reply_color_hex = IPConstants.getKeySafely("app_std_comments_replies_bgcolor");
		// The reply box background uses its own colour and alpha pair, applied in setUpReplyView.
		String comment_reply_color_alpha = IPConstants.getKeySafely("app_std_comments_replies_alpha");
		
		float alpha_reply = 0;
		
		try {
			alpha_reply = Float.parseFloat(comment_reply_color_alpha);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		comment_reply_color= ColorParser.parseColor(comment_reply_color_hex, alpha_reply);
		
		
		
		
		// comment_reply_title_color
		String comment_reply_title_color_hex = IPConstants.getKeySafely("app_std_comments_replies_title_color");
		
		// comment_reply_text_color
		String comment_reply_text_color_hex = IPConstants.getKeySafely("app_std_comments_replies_text_color");
		

		comment_reply_title_color = ColorParser.parseColor(comment_reply_title_color_hex);
		comment_reply_text_color = ColorParser.parseColor(comment_reply_text_color_hex);		
		
		
		// simple_row_owned_bg
		String simple_row_owned_bg_hex = IPConstants.getKeySafely("app_std_comments_owned_row_bg_color");
		// Owned rows get a separate background, chosen in getView whenever getOwned() is 1.
		String simple_row_owned_bg_alpha = IPConstants.getKeySafely("app_std_comments_owned_row_bg_alpha");
		
		float alpha_usr = 0;
		
		try {
			alpha_usr = Float.parseFloat(simple_row_owned_bg_alpha);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}catch (Exception e) {}
		
		simple_row_owned_bg = ColorParser.parseColor(simple_row_owned_bg_hex, alpha_usr);
	}
    
	/**
	 * Shows the replyWrapper view, colours it, and fills it with the last reply's name, text and
	 * picture plus the reply count. getView calls it only when the comment has a Replies object
	 * whose count is above 0.
	 */
	private void setUpReplyView(View v, UserCommentWrapper.UserCommentModel comment){
		
		View viewReplyWrapper = v.findViewById(R.id.replyWrapper);
		// The tag is the parent comment, not the reply, so onShowAllClickListener receives the
		// comment whose replies were tapped.
		viewReplyWrapper.setTag(comment);
		viewReplyWrapper.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UserCommentWrapper.UserCommentModel comment = (UserCommentWrapper.UserCommentModel)v.getTag();
				
				onCommentsAdapterListener.onShowAllClickListener(comment);
			}
		});
		
		viewReplyWrapper.setVisibility(View.VISIBLE);
        
        TextView replyNumber = (TextView)viewReplyWrapper.findViewById(R.id.number);
        TextView replyReplyLabel = (TextView)viewReplyWrapper.findViewById(R.id.replyLabel);
        
        CircularImageView replyUsrPic = (CircularImageView)viewReplyWrapper.findViewById(R.id.user_image_rep);
        replyUsrPic.setBorderColor(circular_img_border_color);
        
        TextView replyUsrName = (TextView)viewReplyWrapper.findViewById(R.id.name_rep);
        TextView replyComment = (TextView)viewReplyWrapper.findViewById(R.id.comment_rep);
        
        
        viewReplyWrapper.setBackgroundColor(comment_reply_color);
        
        replyNumber.setTextColor(comment_reply_title_color);
        replyReplyLabel.setTextColor(comment_reply_title_color);
        replyUsrName.setTextColor(comment_reply_title_color);
        replyComment.setTextColor(comment_reply_text_color);

        UserCommentWrapper.UserCommentModel reply = comment.getReplies().getLast_reply();
        
        String replyName = reply.getName();
        String replyBody = reply.getText();
        String replyAmm = comment.getReplies().getCountString();
        // Chooses between user_reply_label and user_replies_label from the count, so one reply and
        // several replies read differently.
        String replyLabel = Utils.getLabelByCounts(context, R.string.user_reply_label, R.string.user_replies_label, comment.getReplies().getCount());
        
        replyNumber.setText(replyAmm);
        replyReplyLabel.setText(replyLabel);
        replyUsrPic.loadImage(reply.getPicture());
        
        replyUsrName.setText(replyName);
        replyComment.setText(replyBody);
         
	}
    
    /**
     * A row counts as having user info only when both its name and its picture are non-empty
     * strings.
     */
    private boolean has_usr_info(UserCommentWrapper.UserCommentModel comment){
    	
    	return comment.getName() != null && comment.getName().length() > 0 && 
    	comment.getPicture() != null && comment.getPicture().length() > 0;
    }
    
    
	/**
	 * @return the comments
	 */
	public UserCommentWrapper getComments() {
		return comments;
	}

	/**
	 * Sets user comments
	 * 
	 * <p>
	 * It just sets the comments without notifying that the dataset has changed.
	 * </p>
	 * 
	 * @param value
	 */
	public void setComments(UserCommentWrapper value) {
		this.comments = value;
	}

	/**
	 * @return the onCommentsAdapterListener
	 */
	public OnCommentsAdapterListener getOnCommentsAdapterListener() {
		return onCommentsAdapterListener;
	}

	
	/**
	 * Interface to handle the most important events of the adapter
	 */
	public interface OnCommentsAdapterListener{
		
		/**
		 * Method called when the user taps a comment
		 * 
		 * @param comment
		 */
		public void onCommentClickListener(UserCommentWrapper.UserCommentModel comment);
		
		/**
		 * Method called when the user taps on show all
		 * @param parentComment
		 */
		public void onShowAllClickListener(UserCommentWrapper.UserCommentModel parentComment);
	}
	
	
	/**
	 * Sets the comments adapter listener
	 * 
	 * @param onCommentsAdapterListener
	 */
	public void setOnCommentsAdapterListener(OnCommentsAdapterListener onCommentsAdapterListener) {
		this.onCommentsAdapterListener = onCommentsAdapterListener;
	}


	
}

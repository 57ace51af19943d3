/*
 * Holds one page of comments together with paging text (next, count), display settings, an error
 * and a last comment. The nested Error, Settings, Replies and UserCommentModel types are inner,
 * non-static classes, so creating one needs an enclosing wrapper instance. removeComment,
 * addCommentArray, addComment and orderComments change the list by building a new array and
 * assigning it to data, not by editing the old array in place. A caller still holding an array
 * from getData keeps the earlier contents. getImagesUrls walks the same array to collect picture
 * URLs for each comment and its last reply.
 */
package com.zentetix.miacore.core;

import java.util.ArrayList;

public class UserCommentWrapper {

	private Error error;
    private UserCommentModel[] data;
    /**
     * next and count start as empty strings rather than null, so getters return "" until a value
     * is set.
     */
    private String next = "";
    private String count = "";
    private Settings settings;
    private UserCommentModel last_comment;


    public UserCommentWrapper() {
		super();
		// Starting with an empty array rather than null means the add methods and getImagesUrls
		// see length 0 on a fresh wrapper.
		data = new UserCommentModel[0];
	}


	public UserCommentWrapper(Error error, UserCommentModel[] data, String next,
			String count, Settings settings, UserCommentModel last_comment) {
		super();
		this.error = error;
		this.data = data;
		this.next = next;
		this.count = count;
		this.settings = settings;
		this.last_comment = last_comment;
	}
	
	
	
	/**
	 * Copies every entry whose uniqueid differs from uniqueID, compared ignoring case, into an
	 * array one slot shorter than data, then swaps it in. For example, ids a, B, c with uniqueID
	 * "b" give a, c.
	 */
	public void removeComment(String uniqueID){
		UserCommentModel[] comments;
		
		if(data != null){
			comments = new UserCommentModel[data.length - 1];
			
			int i=0;
			// x walks data in step with the loop while i counts kept entries, so kept comments
			// close up with no gaps.
			int x=0;
			
			for ( UserCommentModel comment : data) {
				if(comment.getUniqueid().compareToIgnoreCase(uniqueID)!=0){
					comments[i] = data[x];
					i++;
				}
				x++;
			}
			this.data = comments;
		}
	}
	
	/**
	 * Prepends: the result holds the given comments first, then the existing data. For example,
	 * data [c, d] with comments [a, b] gives [a, b, c, d]. A null on either side counts as an
	 * empty array.
	 */
	public void addCommentArray(UserCommentModel[] comments){
		
		if(data == null)
			data = new UserCommentModel[0];
		
		if(comments == null)
			comments = new UserCommentModel[0];
		
		UserCommentModel[] comments_final = new UserCommentModel[data.length + comments.length];
		
		int i = 0;
		
		for(i=0; i < comments.length; i++){
			comments_final[i] = comments[i];
		}
		
		// i carries on from comments.length, so existing entries land directly after the new ones.
		for(int j=0; j < data.length; j++){
			comments_final[i] = data[j];
			i++;
		}
		
		this.data = comments_final;
	}
	
	
	/**
	 * Appends one comment at the end, the opposite side from addCommentArray, which puts new
	 * entries in front. A null argument is stored as a null entry.
	 */
	public void addComment(UserCommentModel comment){
		if(data == null)
			data = new UserCommentModel[0];
		
		UserCommentModel[] comments = new UserCommentModel[data.length+1];
		
		int i =0;
		
		for (UserCommentModel pastData : data) {
			comments[i] = pastData;
			i++;
		}
		
		comments[comments.length-1] = comment;
		
		this.data = comments;
	}
	
	/**
	 * Reverses data. For example, [a, b, c] becomes [c, b, a]. Null data or arrays of zero or one
	 * entry are left untouched.
	 */
	public void orderComments(){
		
		if(data != null && data.length > 1){
			
			UserCommentModel[] orderedComments = new UserCommentModel[data.length];
			
			int i=0;
			
			// j counts down from data.length to 1, so data[j - 1] reads the last element first
			// while i fills the result from the front.
			for(int j=data.length; j > 0; j--){
				orderedComments[i] = data[j - 1];
				i++;
			}
			
			this.data = orderedComments;
			
		}
	}
	
	/**
	 * One comment: text, author name and picture, time and place text, thread and style, an at
	 * value, an owned flag and a Replies summary. Its string fields default to "" rather than
	 * null.
	 */
	public class UserCommentModel {
		
		private Error error;
		private String uniqueid = "";
		private String text = "";
		private String name = "";
		private String picture = "";
		private String time_ago = "";
		private String near_by = "";
		private String thread_id = "";
		private String style = "";
		private String at = "";
		/**
		 * The list adapter treats 1 as an owned comment and gives its row the owned background.
		 */
		private int owned;
		private Replies replies;
		
		
		
		public UserCommentModel() {
			super();
		}
		
		

		public UserCommentModel(String uniqueid, String text, String name,
				String picture, String time_ago, String near_by,
				String thread_id, String style, String at, int owned,
				Replies replies, Error error) {
			super();
			this.uniqueid = uniqueid;
			this.text = text;
			this.name = name;
			this.picture = picture;
			this.time_ago = time_ago;
			this.near_by = near_by;
			this.thread_id = thread_id;
			this.style = style;
			this.at = at;
			this.owned = owned;
			this.replies = replies;
			this.error = error;
		}



		public String getAt() {
			return at;
		}



		public void setAt(String at) {
			this.at = at;
		}



		public Error getError() {
			return error;
		}



		public void setError(Error error) {
			this.error = error;
		}



		public String getUniqueid() {
			return uniqueid;
		}
		
		public void setUniqueid(String uniqueid) {
			this.uniqueid = uniqueid;
		}
		
		public String getText() {
			return text;
		}
		
		
		public void setText(String text) {
			this.text = text;
		}
		
		
		public String getName() {
			return name;
		}
		
		
		public void setName(String name) {
			this.name = name;
		}
		
		
		public String getPicture() {
			// Maps a stored null to "", so the adapter and getImagesUrls always receive a string
			// here. The other getters return whatever was stored.
			return picture==null?"":picture;
		}
		
		
		public void setPicture(String picture) {
			this.picture = picture;
		}
		
		
		public String getTime_ago() {
			return time_ago;
		}
		
		
		public void setTime_ago(String time_ago) {
			this.time_ago = time_ago;
		}
		
		
		public String getNear_by() {
			return near_by;
		}
		
		
		public void setNear_by(String near_by) {
			this.near_by = near_by;
		}
		
		
		public String getThread_id() {
			return thread_id;
		}
		
		
		public void setThread_id(String thread_id) {
			this.thread_id = thread_id;
		}
		
		
		public int getOwned() {
			return owned;
		}
		
		
		public void setOwned(int owned) {
			this.owned = owned;
		}

		public String getStyle() {
			return style;
		}

		public void setStyle(String style) {
			this.style = style;
		}



		public Replies getReplies() {
			return replies;
		}



		public void setReplies(Replies replies) {
			this.replies = replies;
		}
		
		
	}


	public class Settings {
	
	    private boolean group_comments = false;
	    private boolean enable_replies = false;
	    private boolean highlight_owner = false;
	    
	    
	    
	    public Settings() {
			super();
	    }


		public Settings(boolean group_comments, boolean enable_replies,
				boolean highlight_owner) {
			super();
			this.group_comments = group_comments;
			this.enable_replies = enable_replies;
			this.highlight_owner = highlight_owner;
		}


		public boolean isGroup_comments() {
			return group_comments;
		}
		public void setGroup_comments(boolean group_comments) {
			this.group_comments = group_comments;
		}
		public boolean isEnable_replies() {
			return enable_replies;
		}
		public void setEnable_replies(boolean enable_replies) {
			this.enable_replies = enable_replies;
		}
		public boolean isHighlight_owner() {
			return highlight_owner;
		}
		public void setHighlight_owner(boolean highlight_owner) {
			this.highlight_owner = highlight_owner;
		}
		
	    
	
	}
	
	/**
	 * Summary of replies to a comment: how many there are, a url, and the latest reply as a full
	 * comment model.
	 */
	public class Replies {

		private int count;
	    private String url;
	    private UserCommentModel last_reply;
	    
	    
	    
	    public Replies() {
			super();
		}


		public Replies(int count, String url, UserCommentModel last_reply) {
			super();
			this.count = count;
			this.url = url;
			this.last_reply = last_reply;
		}


		public int getCount() {
			return count;
		}
	    
		/**
		 * Returns count as decimal text, for example 12 gives "12".
		 */
		public String getCountString(){
			
			String countString = "";
			
			try {
				countString = String.valueOf(count);
			} catch (Exception e) {}
			
			return countString;
		}
	    
	    
	    public void setCount(int count) {
			this.count = count;
		}
	    
	    
	    public String getUrl() {
			return url;
		}
	    
	    
	    public void setUrl(String url) {
			this.url = url;
		}
	    
	    
	    public UserCommentModel getLast_reply() {
			return last_reply;
		}
	    
	    
	    public void setLast_reply(UserCommentModel last_reply) {
			this.last_reply = last_reply;
		}
	
	}
	
	
	public class Error {
	
	    private int code;
	    private String message = "";
	    
	    
	    
	    public Error() {
			super();
		}


		public Error(int code, String message) {
			super();
			this.code = code;
			this.message = message;
		}


		public int getCode() {
			return code;
		}
	    
	    
	    public void setCode(int code) {
			this.code = code;
		}
	    
	    
	    public String getMessage() {
			return message;
		}
	    
	    
	    public void setMessage(String message) {
			this.message = message;
		}
	
	}
	
	


	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public Settings getSettings() {
		return settings;
	}

	public void setSettings(Settings settings) {
		this.settings = settings;
	}



	public UserCommentModel[] getData() {
		return data;
	}

	public void setData(UserCommentModel[] data) {
		this.data = data;
	}



	public String getNext() {
		return next;
	}

	public void setNext(String next) {
		this.next = next;
	}

	public Error getError() {
		return error;
	}

	public void setError(Error error) {
		this.error = error;
	}

	public UserCommentModel getLast_comment() {
		return last_comment;
	}

	public void setLast_comment(UserCommentModel last_comment) {
		this.last_comment = last_comment;
	}
	
	
	/**
	 * For each non-null comment, in data order, adds its picture with "?type=large&redirect=true"
	 * appended. When a last reply exists, it then adds that reply's picture with
	 * "?type=small&redirect=true". Comment and reply URLs therefore interleave. An empty picture
	 * yields just the suffix. Null or empty data gives an empty list.
	 */
	public ArrayList<String> getImagesUrls(){
		
		ArrayList<String> images = new ArrayList<String>();

		if(data != null && data.length > 0){
			for (UserCommentModel comment : data) {
				
				if(comment != null){
					images.add(comment.getPicture() + "?type=large&redirect=true");
					
					if(comment.getReplies() != null && comment.getReplies().getLast_reply() != null)
						images.add(comment.getReplies().getLast_reply().getPicture() + "?type=small&redirect=true");
				}
			}
			
		}
		
		return images;
	}
	

}

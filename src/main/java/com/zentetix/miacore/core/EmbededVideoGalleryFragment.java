/*
 * Builds one page of a video gallery. A page is created through newFragmentInstance, and
 * onCreateView reads back the preview image URL, video URL, title, position and count from the
 * fragment arguments. It then stacks a centered loading spinner, a full-size preview image that
 * opens the video URL in an outside viewer when tapped, a top bar with the title, and a bottom bar
 * that shows "n of count". Touches on the top bar toggle an inner caption container. The IList
 * methods return fixed values or do nothing.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EmbededVideoGalleryFragment extends GenericFragment implements IList {

	/**
	 * Filled from the "videourl" argument in onCreateView; the preview's click handler reads it at
	 * tap time.
	 */
	private String mVideoUrl = "";
	protected Activity mActivity;
	protected Context mContext; // Context saved in onCreateView(). Used in
								// otherwise context insensitive methods when
								// other methods with Context param are to be
								// called.

	/**
	 * Creates a new fragment for one video of the gallery, passing its image,
	 * video URL, title, position and the total count as arguments.
	 */
	public static EmbededVideoGalleryFragment newFragmentInstance(String imageurl, String videourl, String title, int position, int count) {
		EmbededVideoGalleryFragment f = new EmbededVideoGalleryFragment();
		Bundle args = new Bundle();
		args.putString("imageurl", imageurl);
		args.putString("videourl", videourl);
		args.putString("title", title);
		args.putInt("position", position);
		args.putInt("count", count);
		// The values travel as fragment arguments rather than fields, so they are still there when
		// the framework recreates the fragment. onCreateView reads them back under these same
		// keys.
		f.setArguments(args);
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		mActivity = activity;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	protected Bundle savedInstanceState;
	private FrameLayout captionLayout;
	private TextView tvCaption;
	private TextView tvPhotoTracer;
	private NetworkedCacheableImageView videoImageView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.savedInstanceState = savedInstanceState;
		mLayoutInflater = inflater;
		mContext = mLayoutInflater.getContext();

		RelativeLayout photoParentLayout = (RelativeLayout) inflater.inflate(R.layout.photo_gallery_fragment_layout, container, false);
		// The fragment must be built by newFragmentInstance, because getArguments() returns null
		// for a fragment created with the bare constructor.
		mVideoUrl = getArguments().getString("videourl");
		imageurl = getArguments().getString("imageurl");
		title = getArguments().getString("title");
		position = getArguments().getInt("position");
		count = getArguments().getInt("count");
		
		ProgressView loadingProgressLayout = new ProgressView(mContext);
		int PBAR_BACKGROUND_RID = R.drawable.spinner_icon;
		
		float density = mContext.getResources().getDisplayMetrics().density;
		// The spinner size follows screen density times the "header" factor; for example, density
		// 2.0 with a factor of 0.5 gives a scale of 1.0.
		float scale = density * CustomProgressBar.getPBarScalingFactor("header");
		// This stays true unless a configured icon actually loads, so a missing setting or a null
		// bitmap both fall back to spinner_icon.
		boolean useDefaultSpinner = true;

		// Use a custom spinner icon from the app settings if one is configured.
		if (IPConstants.app_settings.containsKey("centered_progressbar_spinner_icon")) {
			String fname = IPConstants.app_settings.get("centered_progressbar_spinner_icon");
			// Scale the configured icon the same way as the default spinner.
			BitmapDrawable iconBitmap = (BitmapDrawable) BitmapLoader.getScaledImage(fname, scale, mContext);
			if (iconBitmap != null) {
				useDefaultSpinner = false;
				loadingProgressLayout.setImageDrawable(iconBitmap);
			}
		}
		if (useDefaultSpinner) {
			Drawable icon = BitmapLoader.getScaledImageDrawable(PBAR_BACKGROUND_RID, scale, mContext);
			loadingProgressLayout.setImageDrawable(icon);
		}

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		loadingProgressLayout.setLayoutParams(params);

		// RelativeLayout draws its children in the order they are added, so the spinner lies
		// beneath the full-size preview image added next.
		photoParentLayout.addView(loadingProgressLayout);
		videoImageView = new NetworkedCacheableImageView(mContext, null);
		videoImageView.loadImage(imageurl, true, null, true);

		videoImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		photoParentLayout.addView(videoImageView);
		videoImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// ACTION_VIEW lets the system choose an app for the built URI; if no installed app
				// handles it, startActivity throws ActivityNotFoundException.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.urlBuilder(mVideoUrl))));
			}
		});
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params1.setMargins(0, 0, 0, 0);
		videoImageView.setLayoutParams(params1);
		videoImageView.setPadding(0, 0, 0, 0);
		NetworkedCacheablePhotoView.isImageLoaded();
		// The bar is inflated without a parent, so its sizing comes from the layout params set in
		// code below.
		View captionRelative = mLayoutInflater.inflate(R.layout.video_caption_layout, null);
		captionLayout = (FrameLayout) captionRelative.findViewById(R.id.caption_layout);
		tvCaption = (TextView) captionRelative.findViewById(R.id.tv_caption);
		tvPhotoTracer = (TextView) captionRelative.findViewById(R.id.tvPhotoTracer);
		// The top bar shows only the title; the bottom bar reuses the same layout and shows only
		// the counter.
		tvPhotoTracer.setVisibility(View.GONE);
		// An empty title hides the whole top caption frame instead of showing an empty bar.
		if (Utils.isNotEmpty(title)) {
			tvCaption.setText(Utils.capitalizeFirstLetters(title));
			captionLayout.setVisibility(View.VISIBLE);
		} else {
			captionLayout.setVisibility(View.GONE);
		}
		GradientDrawable shape = new GradientDrawable();
		shape.setColor(ColorParser.parseColor("00000066"));
		shape.setStroke(2, Color.BLACK);
		// GradientDrawable takes radius pairs in the order top-left, top-right, bottom-right,
		// bottom-left, so only the bottom corners are rounded here by 6 px.
		shape.setCornerRadii(new float[] { 0, 0, 0, 0, 6, 6, 6, 6 });
		captionRelative.setBackgroundDrawable(shape);
		captionRelative.setOnTouchListener(onTouchListener);
		// The height of 55 is in raw pixels, not dp, so the bar looks shorter on denser screens.
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 55);
		params2.setMargins(0, 0, 0, 0);
		params2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		captionLayout.setLayoutParams(params2);
		photoParentLayout.addView(captionRelative);

		// Make the Caption view for the bottom
		View captionTracerRelative = mLayoutInflater.inflate(R.layout.video_caption_layout, null);
		// The three view fields are reassigned to the bottom bar's views, so after onCreateView
		// they point at the bottom bar, not the top one.
		captionLayout = (FrameLayout) captionTracerRelative.findViewById(R.id.caption_layout);
		tvCaption = (TextView) captionTracerRelative.findViewById(R.id.tv_caption);
		tvPhotoTracer = (TextView) captionTracerRelative.findViewById(R.id.tvPhotoTracer);
		tvCaption.setVisibility(View.GONE);
		tvPhotoTracer.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		
		// This turns the zero-based pager position into a one-based label: position 0 with count 5
		// shows "1 of 5". The field itself keeps the incremented value. A negative position or a
		// zero count leaves the counter text unset.
		if (position > -1 && count > 0) {
			position++;
			tvPhotoTracer.setText(position + " " + getResources().getString(R.string.of) + " " + count);
		}

		GradientDrawable shape2 = new GradientDrawable();
		shape2.setColor(ColorParser.parseColor("#00000066"));
		shape2.setStroke(2, Color.BLACK);
		// The radii are mirrored from the top bar: only the top corners are rounded.
		shape2.setCornerRadii(new float[] { 6, 6, 6, 6, 0, 0, 0, 0 });
		captionTracerRelative.setBackgroundDrawable(shape2);
		params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 55);
		params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		captionLayout.setLayoutParams(params2);
		photoParentLayout.addView(captionTracerRelative);

		return photoParentLayout;
	}

	/**
	 * Looks up the caption container inside the given view and flips it between VISIBLE and GONE;
	 * INVISIBLE also becomes VISIBLE.
	 */
	private void toggleCaptionVisibility(View v) {
		LinearLayout textContainer = (LinearLayout) v.findViewById(R.id.layoutCaption);
		if (textContainer.getVisibility() == View.VISIBLE) {
			textContainer.setVisibility(View.GONE);
		} else {
			textContainer.setVisibility(View.VISIBLE);
		}
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			toggleCaptionVisibility(v);
		}
	};
	private String imageurl;
	private String title;
	protected int position;
	protected int count;
	/**
	 * Toggles on finger release only, and returns false so the event is not consumed and the
	 * view's own handling still runs.
	 */
	View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			switch (action) {
				case (MotionEvent.ACTION_UP):
					toggleCaptionVisibility(v);
					break;
				default:
					break;
			}

			return false;
		}

	};

	/**
	 * A tap on the photo toggles the caption container found inside the tapped view.
	 */
	PhotoViewAttacher.OnPhotoTapListener onPhotoTapListener = new PhotoViewAttacher.OnPhotoTapListener() {
		@Override
		public void onPhotoTap(View view, float x, float y) {
			toggleCaptionVisibility(view);
		}
	};

	@Override
	public int getRowLayout() {

		// The fragment shows no list, so the IList members return fixed values or do nothing.
		return 0;
	}

	@Override
	public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> incomingData) {

		
	}

	@Override
	public CopyOnWriteArrayList<SectionListItem> getSectionedHeaderListData(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> incomingData, final String key) {

		// No sectioned data is produced; callers receive null.
		return null;
	}

	@Override
	public void resetParams() {

	}

	@Override
	public int getDeviceHeight() {

		// A fixed 400 is returned instead of measuring the display.
		return 400;
	}

	@Override
	public void Log(String text) {

	}

	@Override
	public void startActivityByPush(Class nextActivity) {

	}

	@Override
	public void removePushExtras() {

	}

	@Override
	public void offlineListView() {

	}

	@Override
	public void setVariablesForDataSets() {

	}

	public float getDensity() {
		// This relies on getActivity(), so it can only be called while the fragment is attached.
		return getActivity().getResources().getDisplayMetrics().density;
	}
}

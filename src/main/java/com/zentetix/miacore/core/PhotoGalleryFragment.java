/*
 * Shows one photo, loaded from a URL, as a page of a gallery. A loading spinner sits in the
 * centre, and a caption bar at the bottom shows an "n of m" counter and the caption text. The
 * static factory packs url, caption, position and count into the arguments bundle. onCreateView
 * reads those four values back from getArguments, so it depends on arguments stored under those
 * keys. When the url is empty, the inflated layout is returned with no spinner, photo or caption
 * bar. The IList members are filled with empty bodies or fixed return values.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.Utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

public class PhotoGalleryFragment extends GenericFragment implements IList {
	private AutofitTextView tvCaption;
	private AutofitTextView tvPhotoTracer;
	private RelativeLayout captionLayout;
	protected Bundle savedInstanceState;
	protected int position;
	protected int count;

	private NetworkedCacheablePhotoView photoView;

	private String url = "";
	private String caption = "";

	/**
	 * Acts only when the finger lifts. It returns false, so the touch is not consumed and any
	 * other handling of the event still runs.
	 */
	private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				toggleCaptionVisibility(v);
			}
			return false;
		}
	};

	/**
	 * Stores the values under "url", "caption", "position" and "count", the keys onCreateView
	 * reads. Position is zero-based, because onCreateView adds one before showing it.
	 */
	public static PhotoGalleryFragment newFragmentInstance(String url,
			String caption, int position, int count) {
		PhotoGalleryFragment fragment = new PhotoGalleryFragment();
		Bundle args = new Bundle();
		args.putString("url", url);
		args.putString("caption", caption);
		args.putInt("position", position);
		args.putInt("count", count);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Keeps the activity in the inherited mActivity field.
		mActivity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        this.savedInstanceState = savedInstanceState;
		mLayoutInflater = inflater;
		mContext = mLayoutInflater.getContext();
		View v = mLayoutInflater.inflate(
				R.layout.photo_gallery_fragment_layout, container, false);
		// The arguments are read again on every view creation, so position starts from the stored
		// value each time. Without this, the increment below would be applied twice when the view
		// is recreated.
		url = getArguments().getString("url");
		caption = getArguments().getString("caption");
		position = getArguments().getInt("position");
		count = getArguments().getInt("count");
		// With no url, the plain layout is returned and nothing else is added to it.
		if (StringUtils.isEmpty(url)) {
			return v;
		}
		// The spinner is added to the RelativeLayout before the photo view, so the photo view,
		// added later, is drawn above it.
		ProgressView iv = new ProgressView(mContext);
		int resizePixId = R.drawable.spinner_icon;
		float scaleds = mContext.getApplicationContext().getResources()
				.getDisplayMetrics().density;
		// The spinner scale is the "header" progress-bar factor times the screen density. For
		// example, a factor of 1.5 on a density-2.0 screen gives 3.0.
		float bg_scale = CustomProgressBar.getPBarScalingFactor("header")
				* scaleds;
		boolean needsDefault = true;
		// The configured icon is used only when its key exists and the scaled image is not null.
		// Otherwise the bundled spinner_icon drawable is scaled and used instead.
		if (IPConstants.app_settings
				.containsKey("centered_progressbar_spinner_icon")) {
			BitmapDrawable resizedImage = (BitmapDrawable) BitmapLoader
					.getScaledImage(
							IPConstants.app_settings
									.get("centered_progressbar_spinner_icon"),
							bg_scale, mContext);
			if (resizedImage != null) {
				iv.setImageDrawable(resizedImage);
				needsDefault = false;
			}
		}
		if (needsDefault)
			iv.setImageDrawable(BitmapLoader.getScaledImageDrawable(resizePixId,
					bg_scale, mContext));
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rl.addRule(RelativeLayout.CENTER_IN_PARENT);
		iv.setLayoutParams(rl);
		((RelativeLayout) v).addView(iv);

		photoView = new NetworkedCacheablePhotoView(mContext, null);
		photoView.loadImage(url, true, null);
		photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		((RelativeLayout) v).addView(photoView);
		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		rp.setMargins(0, 0, 0, 0);
		photoView.setLayoutParams(rp);
		photoView.setPadding(0, 0, 0, 0);
		NetworkedCacheablePhotoView.isImageLoaded();
		View track = mLayoutInflater.inflate(
				R.layout.photo_gallery_caption_layout, null);
		captionLayout = track.findViewById(R.id.caption_layout);
		tvCaption = track.findViewById(R.id.tv_caption);
		tvPhotoTracer = track.findViewById(R.id.tvPhotoTracer);

		// The tracer is pinned to the left and the caption sits to its right, stretching to the
		// right edge. Both are 60 pixels high, since RelativeLayout sizes are in pixels.
		RelativeLayout.LayoutParams tracRL = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, 60);
		tracRL.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		tvPhotoTracer.setLayoutParams(tracRL);
		tvPhotoTracer.setPadding(5, 0, 5, 0);

		RelativeLayout.LayoutParams captionRL = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, 60);
		captionRL.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		captionRL.addRule(RelativeLayout.RIGHT_OF, R.id.tvPhotoTracer);
		tvCaption.setLayoutParams(captionRL);
		tvCaption.setPadding(5, 0, 5, 0);

		// The counter is shown only for a non-negative position and a positive count. For example,
		// position 0 and count 5 become "1 of 5", with the word taken from R.string.of.
		if (position > -1 && count > 0) {
			position += 1;
			tvPhotoTracer.setText(position + " "
					+ getActivity().getResources().getString(R.string.of)
					+ " " + count);
		}
		captionLayout.setVisibility(View.VISIBLE);
		tvCaption.setText(Utils.capitalizeFirstLetters(caption));
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(ColorParser.parseColor("66000000"));
		// Corner radii come as four x/y pairs in the order top-left, top-right, bottom-right,
		// bottom-left, so only the two top corners are rounded, with radius 14.
		gd.setCornerRadii(new float[] {14, 14, 14, 14, 0, 0, 0, 0});
		gd.setStroke(2, ColorParser.parseColor("40000000"));
		track.setBackgroundDrawable(gd);
		track.setOnTouchListener(onTouchListener);
		// The caption layout spans the full width at the bottom of the parent, 60 pixels high. The
		// whole inflated caption view is then added to the page.
		RelativeLayout.LayoutParams cLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 60);
		cLayout.setMargins(0, 0, 0, 0);
		cLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		captionLayout.setLayoutParams(cLayout);
		((RelativeLayout) v).addView(track);
		return v;

	}

	/**
	 * Flips the view with id layoutCaption, found inside the touched view, between VISIBLE and
	 * GONE. GONE also frees the space the view took up.
	 */
	private void toggleCaptionVisibility(View v) {
		LinearLayout l = (LinearLayout) v.findViewById(R.id.layoutCaption);
		if (l.getVisibility() == View.VISIBLE)
			l.setVisibility(View.GONE);
		else
			l.setVisibility(View.VISIBLE);
	}

	/**
	 * Reads the density through the current activity, so it needs the fragment to be attached.
	 */
	public float getDensity() {
		return getActivity().getResources().getDisplayMetrics().density;
	}

	@Override
	public void Log(String content) {
		// Sends the text to the logger's DEBUG channel.
		Logger.onChannel(Channel.DEBUG, content);
	}

	/**
	 * The IList members from here down either do nothing or return fixed values (null, 400, 0),
	 * because this fragment loads no list data.
	 */
	@Override
	public CopyOnWriteArrayList<SectionListItem> getSectionedHeaderListData(
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> sourcedata,
			String sectionKey) {
		return null;
	}

	@Override
	public int getDeviceHeight() {
		return 400;
	}

	@Override
	public void populateListView(
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSets) {
	}

	@Override
	public void offlineListView() {
	}

	@Override
	public int getRowLayout() {
		return 0;
	}

	@Override
	public void startActivityByPush(Class pushedClass) {

	}

	@Override
	public void resetParams() {

	}

	@Override
	public void removePushExtras() {

	}

	@Override
	public void setVariablesForDataSets() {
	}
}

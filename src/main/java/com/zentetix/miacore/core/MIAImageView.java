package com.zentetix.miacore.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * An ImageView that loads a remote image (through Glide, memory and disk cached), optionally at
 * a fixed size and with a placeholder, and tells its ImageListener once the image shows.
 */
public class MIAImageView extends ImageView {

	/** How an image is loaded; getInstance() gives the defaults (natural size, no placeholder). */
	public static class Options {
		public int fixedWidth = 0;
		public int fixedHeight = 0;
		public int placeholder = 0;

		public static Options getInstance() {
			return new Options();
		}
	}

	public interface ImageListener {
		void onImageLoaded(MIAImageView miaImageView);
	}

	private ImageListener imageListener;

	public MIAImageView(Context context) {
		super(context);
	}

	public MIAImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageListener(ImageListener listener) {
		imageListener = listener;
	}

	/**
	 * Loads url, or fallbackUrl when url is empty; options may be null. Nothing is loaded when
	 * both are empty (the placeholder, if any, shows).
	 */
	public void loadImage(String url, String fallbackUrl, Options options) {
		String source = url != null && url.length() > 0 ? url : fallbackUrl;
		if (options != null && options.placeholder != 0) {
			setImageResource(options.placeholder);
		}
		if (source == null || source.length() == 0) {
			return;
		}
		DrawableRequestBuilder<String> request = Glide.with(getContext()).load(source);
		if (options != null && options.placeholder != 0) {
			request = request.placeholder(options.placeholder);
		}
		if (options != null && options.fixedWidth > 0 && options.fixedHeight > 0) {
			request = request.override(options.fixedWidth, options.fixedHeight);
		}
		request.listener(new RequestListener<String, GlideDrawable>() {
			@Override
			public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
				return false;
			}

			@Override
			public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
					boolean isFromMemoryCache, boolean isFirstResource) {
				if (imageListener != null) {
					post(new Runnable() {
						@Override
						public void run() {
							imageListener.onImageLoaded(MIAImageView.this);
						}
					});
				}
				return false;
			}
		}).into(this);
	}
}

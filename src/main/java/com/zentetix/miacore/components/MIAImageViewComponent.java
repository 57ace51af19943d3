/*
 * Shows a single image in a flat, transparent CardView and keeps the ImageView hidden until an
 * image is set. When all components are ready it tries a theme image named by the "image" or
 * "setting_image" arg, first through BitmapLoader and then as a bundled drawable of that name. It
 * also sends a "loadImage" message carrying its ImageView to its target component, the trigger
 * MIAImageLoaderComponent reacts to. Images can also arrive as a Bitmap in a "setImage" message,
 * as a Drawable or Bitmap through the setImage receptors, or as encoded bytes through
 * set_data_image, and these updates are posted to the UI thread.
 */
package com.zentetix.miacore.components;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.BitmapLoader;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;

@Receptors({
        @Receptor({"r_image", "setImage"}),
        @Receptor({"image_view.set_image", "setImage"}),
        @Receptor({"image_view.set_data_image", "setDataImage"})
})
public class MIAImageViewComponent extends MIABaseComponent {

    private ImageView imageView;
    private CardView cardView;

    private MessageModel request;
    private Bitmap bitmap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        cardView = new CardView(getContext());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        cardView.setLayoutParams(params);
        // A transparent background and zero elevation keep the card from drawing any fill or
        // shadow of its own.
        cardView.setCardBackgroundColor(Color.TRANSPARENT);
        cardView.setCardElevation(0f);
        cardView.setMaxCardElevation(0f);

        imageView = new ImageView(getContext());
        imageView.setTag("imageView");
        FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(imgParams);
        // Lets the ImageView adjust its bounds to keep the image's aspect ratio.
        imageView.setAdjustViewBounds(true);
        cardView.addView(imageView);

        return cardView == null ? new View(getContext()) : cardView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        styleComponent(cardView);
        styleComponent(imageView);

        // Hidden until an image is set; each path that sets one makes it visible again.
        imageView.setVisibility(View.GONE);

        componentIsReady();
    }

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public Object onMessageReceived(final String pattern, String action, Object message) {

        request = new MessageModel();
        if (message instanceof MessageModel) {
            request = (MessageModel) message;
        }

        String message_value = request.getTrigger_event();
        // The view is made visible for any setImage message, but only a Bitmap payload replaces
        // the image.
        if (message_value.equalsIgnoreCase("setImage")) {
            final Object payload = request.getMessage();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imageView.setVisibility(View.VISIBLE);
                    if (payload != null && payload instanceof Bitmap)
                        imageView.setImageBitmap((Bitmap) payload);
                }
            });
        }

        return null;
    }

    @Override
    public void onComponentsReady() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String imageInTheme = null;

                try {
                    imageInTheme = getComponent().optJSONObject("args").optString("image");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // An empty "image" arg, which optString also returns for a missing key, falls
                    // back to "setting_image".
                    if (imageInTheme == null || imageInTheme.equalsIgnoreCase(""))
                        imageInTheme = getComponent().optJSONObject("args").optString("setting_image");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Drawable drawable = null;
                try {
                    if (imageInTheme != null && !imageInTheme.equalsIgnoreCase("") && imageInTheme.length() > 0) {

                        // The arg value is a key into IPConstants, and the value found there is
                        // what BitmapLoader loads.
                        drawable = BitmapLoader.getImage(IPConstants.getKeySafely(imageInTheme), getActivity());

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // fall back to a bundled drawable with the same name
                if (drawable == null) {
                    try {
                        // getIdentifier returns 0 for an unknown name, and getDrawable(0) then
                        // throws; the exception is caught, drawable stays null and the view stays
                        // hidden.
                        int rDrawableId = getContext().getApplicationContext().getResources().getIdentifier(imageInTheme, "drawable", getContext().getPackageName());
                        drawable = getContext().getResources().getDrawable(rDrawableId);
                    } catch (Exception e) {
                        try {
                            e.printStackTrace();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                try {
                    if (drawable != null) {
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setImageDrawable(drawable);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        // Sent on every components-ready call, whether or not a theme image was found.
        MessageModel mm = new MessageModel();
        mm.setTrigger_event("loadImage");
        mm.setExtra_info(imageView);
        getDispatcher().dispatchMessage(onTargetUidRequested(), mm);
    }

    private void setImage(final Object object) {
        if (object != null) {
            // Types other than Drawable and Bitmap are ignored and leave the view unchanged.
            if (object instanceof Drawable) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setImageDrawable((Drawable) object);
                    }
                });
            } else if (object instanceof Bitmap) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setImageBitmap((Bitmap) object);
                    }
                });
            }
        }
    }

    private void setDataImage(Object object) {
        // Anything other than a non-null byte[] is ignored.
        if (object == null || !(object instanceof byte[])) {
            return;
        }

        try {
            byte[] data = (byte[]) object;
            // decodeByteArray returns null for bytes it cannot decode, and the view is then left
            // unchanged.
            bitmap = BitmapFactory.decodeByteArray(data,
                    0, data.length);
        } catch (Exception e) {
            bitmap = null;
        }

        if (bitmap != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(bitmap);
                }
            });
    }
}

/*
 * Headless component that downloads an image over HTTP GET and either puts it into a given
 * ImageView or emits it as a Bitmap. In the message path, a "loadImage" message carries the
 * ImageView as extra info. The component then asks its target component for a "getValue" string,
 * turns it into a CDN URL sized to the display and sets the downloaded Drawable on that view. In
 * the receptor path, set_image_name or set_complete_image_url stores the source, and load emits
 * onImage with the decoded Bitmap or onError with null.
 */
package com.zentetix.miacore.components;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.HttpBackgroundThread;
import com.zentetix.miacore.core.ResponseObject;
import com.zentetix.miacore.core.UrlsFactory;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.utils.Utils;

@Receptors({
        @Receptor({"set_image_name", "setImageName"}),
        @Receptor({"set_complete_image_url", "setImageUrl"}),
        @Receptor({"load", "load"})
})
@Signals({
        @Signal({"image", "onImage"}),
        @Signal({"error", "onError"}),
})
public class MIAImageLoaderComponent extends MIABaseComponent {

    private ImageView imageToLoad = null;
    private String imageParameter = null;
    private String imageUrl = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance is kept across configuration changes, so stored names and URLs
        // survive the activity being recreated.
        setRetainInstance(true);
        // Having no view, it declares itself ready as soon as it is created.
        componentIsReady();
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public Object onMessageReceived(String senderUid, String pattern, Object data) {

        MessageModel messageModel = new MessageModel();

        // Data that is not a MessageModel is handled as a fresh, empty model.
        if (data instanceof MessageModel) {
            messageModel = (MessageModel) data;
        }

        String message_value = messageModel.getTrigger_event();
        Object extra_info = messageModel.getExtra_info();

        // The ImageView is remembered whatever the trigger is, so a later loadImage can use it.
        if (extra_info instanceof ImageView) {
            imageToLoad = (ImageView) extra_info;
        }

        if (message_value.equalsIgnoreCase("loadImage")) {
            MessageModel mm = new MessageModel();
            mm.setTrigger_event("getValue");
            Object result = getDispatcher().dispatchMessage(onTargetUidRequested(), mm);
            // Only a String reply from the target starts a download; any other reply leaves the
            // view untouched.
            if (result != null && result instanceof String) {
                imageParameter = result.toString();
                loadImage();
            }
        }

        return null;
    }

    private void loadImage() {
        if (imageToLoad != null && imageParameter != null) {
            // Captured locally so the callback still has its view if imageToLoad is replaced or
            // cleared afterwards.
            final ImageView target = imageToLoad;
            String image_path = UrlsFactory.getCdnUrl(imageParameter, Utils.getDisplayWidth(getActivity()), Utils.getDisplayHeight(getActivity()));
            HttpBackgroundThread imageDownloader = new HttpBackgroundThread(getActivity(), image_path, new HttpBackgroundThread.OnDownloadListener() {
                @Override
                public void onJSONDownloadListener(ResponseObject inputObject, Class<?> currentReturnManager, String callBackMethod, String outputJson) {

                }

                @Override
                public void onImageDownloadComplete(ResponseObject inputObject, int resp_status, int resp_type, Class<?> currentReturnManager, String callBackMethod, String errorMessage) {
                    final Drawable d = Drawable.createFromStream(inputObject.getInputStream(), null);
                    // Views may only be changed on the UI thread, so the drawable is posted there.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            target.setImageDrawable(d);
                        }
                    });
                }

                @Override
                public void onError(ResponseObject inputObject, Class<?> currentReturnManager, String errorMessage) {

                }
            });
            imageDownloader.setReq_mode("GET");
            imageDownloader.setResp_type(22);
            imageDownloader.run();
        }
    }

    private void setImageName(Object object) {
        if (object != null) {
            imageParameter = object.toString();
        }
    }

    private void setImageUrl(Object object) {
        if (object != null) {
            imageUrl = object.toString();
        }
    }

    private void load(Object object) {
        // Once set or computed, imageUrl is kept. A later set_image_name does not change the URL
        // of later loads, but an explicit set_complete_image_url does.
        if (imageUrl == null) {
            imageUrl = UrlsFactory.getCdnUrl(imageParameter, Utils.getDisplayWidth(getActivity()), Utils.getDisplayHeight(getActivity()));
        }

        HttpBackgroundThread imageDownloader = new HttpBackgroundThread(getActivity(), imageUrl, new HttpBackgroundThread.OnDownloadListener() {
            @Override
            public void onJSONDownloadListener(ResponseObject inputObject, Class<?> currentReturnManager, String callBackMethod, String outputJson) {

            }

            @Override
            public void onImageDownloadComplete(ResponseObject inputObject, int resp_status, int resp_type, Class<?> currentReturnManager, String callBackMethod, String errorMessage) {
                // A stream that cannot be decoded gives a null Bitmap, which is still emitted
                // through onImage.
                final Bitmap bm = BitmapFactory.decodeStream(inputObject.getInputStream());
                fireSignal("onImage", bm);
            }

            @Override
            public void onError(ResponseObject inputObject, Class<?> currentReturnManager, String errorMessage) {
                fireSignal("onError", null);
            }
        });
        imageDownloader.setReq_mode("GET");
        imageDownloader.setResp_type(22);
        imageDownloader.run();
    }

    @Override
    public void onComponentsReady() {
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the ImageView reference on detach, since the retained instance outlives its views.
        imageToLoad = null;
    }
}

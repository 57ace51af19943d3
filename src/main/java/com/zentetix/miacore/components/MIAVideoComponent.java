/*
 * Builds a VideoView inside a frame in code, reading url and autoplay from args first, and wires
 * the player listeners to the signals. Playback starts either from the prepared listener when
 * autoplay is on, or from r_play. Both signals carry the url current at the moment they fire,
 * which r_url may have changed. Playback is paused whenever the fragment pauses.
 */
package com.zentetix.miacore.components;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

/**
 * Plays a video ("mia.video") from args.url, or from the address r_url sets, with the standard
 * play / pause controls. args.autoplay 1 starts it as soon as it is ready. r_play and r_pause
 * drive it; "finished" fires at the end and "error" when it cannot be played.
 */
@Receptors({
        @Receptor({"r_url", "onUrl"}),
        @Receptor({"r_play", "onPlay"}),
        @Receptor({"r_pause", "onPause"})
})
@Signals({
        @Signal({"finished", "onFinished"}),
        @Signal({"error", "onError"})
})
public class MIAVideoComponent extends MIABaseComponent {

    private VideoView videoView;
    private String url = "";
    private boolean autoplay = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (getComponent().optJSONObject("args") != null) {
            url = getComponent().optJSONObject("args").optString("url");
            // optString gives "1" for both the number 1 and the string "1", and optBoolean accepts
            // true or "true", so any of these turns autoplay on.
            autoplay = getComponent().optJSONObject("args").optString("autoplay").equals("1") || getComponent().optJSONObject("args").optBoolean("autoplay");
        }

        FrameLayout root = new FrameLayout(getContext());
        root.setTag("#");
        videoView = new VideoView(getContext());
        videoView.setTag("videoView");
        MediaController controller = new MediaController(getContext());
        // Anchoring to the video view places the play / pause controls over it.
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Preparing runs again after every setVideoURI, so with autoplay on, a URL set
                // through r_url also starts by itself.
                if (autoplay)
                    videoView.start();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                fireSignal("onFinished", url);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fireSignal("onError", url);
                // Returning true marks the error as handled, so the completion listener is not
                // also called and finished does not follow error.
                return true;
            }
        });
        root.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // With no args.url, nothing loads until r_url gives one.
        if (url.length() > 0)
            videoView.setVideoURI(Uri.parse(url));
        styleComponent(root);
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        componentIsReady();
    }

    @Override
    public void onPause() {
        // Leaving the page stops playback; the check skips pausing a player that is not playing.
        if (videoView != null && videoView.isPlaying())
            videoView.pause();
        super.onPause();
    }

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public Object onMessageReceived(String sender, String senderName, Object message) {
        return null;
    }

    private void onUrl(Object value) {
        // A URL that arrives before onCreateView is ignored rather than stored.
        if (!(value instanceof String) || videoView == null)
            return;
        url = (String) value;
        videoView.setVideoURI(Uri.parse(url));
    }

    private void onPlay(Object ignored) {
        // Without a URL there is nothing to start, so the request is dropped.
        if (videoView != null && url.length() > 0)
            videoView.start();
    }

    // This receptor overload is separate from the lifecycle onPause() above: it only pauses the
    // video and leaves the fragment as it is.
    private void onPause(Object ignored) {
        if (videoView != null && videoView.isPlaying())
            videoView.pause();
    }
}

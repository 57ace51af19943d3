/*
 * Hosts two child containers stacked vertically with a draggable track between them, so the user
 * can share the screen height between a background (upper) area and a foreground (lower) area. The
 * layout is inflated in onCreateView, which also reads the component args and builds both
 * children; onViewCreated registers with the dispatcher and swaps the children into their holders.
 * Once the frame reports its size, the split is placed at its start position. Touches on the frame
 * either drag the track or, on a tap on the track, animate it to a snap point. Both paths go
 * through clamp and fixHeights, and "dataChanged" messages are relayed to list targets found in
 * both child configurations.
 */
package com.zentetix.miacore.components;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.ConfigurationUtils;
import com.zentetix.miacore.utils.SizeRetrieverFrameLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MIASplitView extends MIABaseComponent implements View.OnTouchListener {
    /**
     * Snap target chosen for a tap on the track; NONE makes onTouch return false without
     * animating.
     */
    enum ClampDestination {
        NONE, TOP, CENTER, BOTTOM
    }

    /**
     * True from an ACTION_DOWN that reaches the drag branch until the next up or cancel; onTouch
     * returns it.
     */
    private boolean moving = false;
    private SizeRetrieverFrameLayout frame;
    private View touchedView;
    private LinearLayout root;
    private TextView track;
    /**
     * Frame height in pixels, zero until the size callback fires; every position computed by
     * clamp, fixHeights and getClampDestination depends on it.
     */
    private int root_height = 0;
    /**
     * Track thickness in pixels (40dp) and also the gap between the background and foreground
     * areas.
     */
    private int track_height = 0;
    /**
     * Distance from the finger to the track centre at ACTION_DOWN, kept so the track does not jump
     * to centre under the finger while dragging.
     */
    private int offset = 0;
    private int touchY = 0;
    private FrameLayout foregroundContainer;
    private FrameLayout backgroundContainer;
    private MotionEvent lastEvent;
    private GestureDetector gestureDetector;
    /**
     * Created on the first tap and then reused; each tap retargets it from the current track
     * position.
     */
    private ValueAnimator valueAnimator;
    private String drawer_icon_glyph;
    private String drawer_start_position;
    private MIABaseContainer foregroundFragment;
    private MIABaseContainer backgroundFragment;
    /**
     * Component uids, without any "parent." part, of the list_view components in both child
     * configurations; "dataChanged" messages are forwarded to these.
     */
    private ArrayList<String> targets;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        root = (LinearLayout) inflater.inflate(R.layout.split_view_fragment, container, false);
        frame = (SizeRetrieverFrameLayout) root.findViewById(R.id.frame);

        frame.setTag("drawerView");
        frame.setBackgroundColor(Color.BLACK);
        frame.setOnTouchListener(this);
        frame.setOnSizeRetrievedListener(new SizeRetrieverFrameLayout.OnSizeRetrievedListener() {
            @Override
            public void onSizeRetrieved(int width, int height) {
                // The callback reads track_height when it runs. For root_height 1000 and
                // track_height 100, the default start puts the track at 450 with both areas sized
                // 450, "top" gives 0 and 900, and "bottom" gives 900 and 0.
                root_height = height;
                int i = root_height / 2 - track_height / 2;
                int j = root_height / 2 - track_height / 2;

                if (drawer_start_position != null && drawer_start_position.equalsIgnoreCase("top")) {
                    i = 0;
                    j = root_height - track_height;
                } else if (drawer_start_position != null && drawer_start_position.equalsIgnoreCase("bottom")) {
                    i = root_height - track_height;
                    j = 0;
                }

                fixHeights(i, j + 1);

                Logger.onChannel(Channel.DEBUG, "# starting root_height: " + root_height);
                // The start position is only applied once, so later size changes do not reset a
                // split the user has moved.
                frame.removeOnSizeRetrievedListener();
            }
        });

        gestureDetector = new GestureDetector(getContext(), new SingleTapGesture());

        track_height = (int) (getResources().getDisplayMetrics().density * 40); //set default fall back value

        try {
            // If args is missing, optJSONObject yields null and the resulting exception is caught;
            // otherwise an empty glyph falls back to "f036".
            this.drawer_icon_glyph = getComponent().optJSONObject("args").optString("drawer_icon_glyph");

            if (this.drawer_icon_glyph == null || this.drawer_icon_glyph.length() == 0) {
                this.drawer_icon_glyph = "f036";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            this.drawer_start_position = getComponent().optJSONObject("args").optString("drawer_start_position");
            Logger.onChannel(Channel.DEBUG, "# drawer_start_position : " + this.drawer_start_position);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The top holder is the background area and the bottom holder is the foreground area; the
        // same ids are used again in onViewCreated.
        backgroundContainer = (FrameLayout) frame.findViewById(R.id.top_fragment_holder);
        foregroundContainer = (FrameLayout) frame.findViewById(R.id.bottom_fragment_holder);

        track = (TextView) frame.findViewById(R.id.track);
        // The track is pinned to the top of the frame and then moved by translationY, so its
        // translation is the split position.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, track_height);
        params.gravity = Gravity.TOP;
        track.setLayoutParams(params);
        track.setId(R.id.split_view_track_id);
        track.setTag("drawerIconLabel");
        track.setGravity(Gravity.CENTER);
        track.setText(drawer_icon_glyph);
        track.setBackgroundColor(Color.BLACK);

        JSONObject topController = null;
        try {
            // background_container is stored as a JSON string inside args; if it is missing or
            // cannot be parsed, an empty object is used, so the child still gets a configuration.
            topController = new JSONObject(getComponent().optJSONObject("args").optString("background_container"));
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
            topController = new JSONObject();
        }

        JSONObject bottomController = null;
        try {
            bottomController = new JSONObject(getComponent().optJSONObject("args").optString("foreground_container"));
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
            bottomController = new JSONObject();
        }


        JSONObject top = ConfigurationUtils.parse(topController);
        JSONObject bottom = ConfigurationUtils.parse(bottomController);

        // Targets are collected before the children are created so that onMessageReceived can
        // relay messages as soon as the children have dispatchers.
        targets = new ArrayList<>();
        targets.addAll(getTargetsForController(top));
        targets.addAll(getTargetsForController(bottom));

        backgroundFragment = MIABaseContainer.newInstance();
        backgroundFragment.setParent(getMiaBaseContainer());
        backgroundFragment.setConfiguration(top);
        // Each child's instance id is the parent's id plus a "_background" or "_foreground"
        // suffix, so the two children can be told apart.
        backgroundFragment.setInstanceId(getMiaBaseContainer().getInstanceId() + "_background");
        getMiaBaseContainer().addChild(backgroundFragment);

        foregroundFragment = MIABaseContainer.newInstance();
        foregroundFragment.setParent(getMiaBaseContainer());
        foregroundFragment.setConfiguration(bottom);
        foregroundFragment.setInstanceId(getMiaBaseContainer().getInstanceId() + "_foreground");
        getMiaBaseContainer().addChild(foregroundFragment);

        root.setBackgroundColor(Color.BLACK);
        this.styleComponent(root);

        return root == null ? new View(getContext()) : root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The component is registered under both the "shared_source" and "datasource" names, so
        // messages sent to either one reach onMessageReceived.
        getMiaBaseContainer().getDispatcher().registerComponent(onUidRequested(), onNameRequested(), "shared_source", this);
        getMiaBaseContainer().getDispatcher().registerComponent(onUidRequested(), onNameRequested(), "datasource", this);

        backgroundFragment.setEnabled(true);
        foregroundFragment.setEnabled(true);

        // The children are placed after the view exists because their holder ids come from the
        // layout inflated in onCreateView.
        NavigationFactory.getInstance().replaceFragmentAfterPermissionRequests(getActivity(), R.id.top_fragment_holder, backgroundFragment);
        NavigationFactory.getInstance().replaceFragmentAfterPermissionRequests(getActivity(), R.id.bottom_fragment_holder, foregroundFragment);

        componentIsReady();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        this.touchedView = v;
        this.lastEvent = event;


        // A tap is only acted on when the detector reports a single tap-up that lands within the
        // track's vertical band; other events fall through to the drag handling.
        if (gestureDetector != null && gestureDetector.onTouchEvent(event)) {
            if (event.getY() >= track.getTranslationY() && event.getY() <= track.getTranslationY() + track_height) {
                Logger.onChannel(Channel.DEBUG, "# tap detected on " + (int) track.getTranslationY());

                // The snap direction depends on where the track is now, not on where the tap
                // landed within it.
                ClampDestination clampTo = getClampDestination(track.getTranslationY());

                int startValue = (int) track.getTranslationY();
                int endValue = 0;

                switch (clampTo) {
                case CENTER:
                    endValue = root_height / 2 - track_height / 2;
                    break;
                case TOP:
                    endValue = 0;
                    break;
                case BOTTOM:
                    endValue = root_height - track_height;
                    break;
                case NONE:
                    return false;
                default:
                    return false;
                }

                // The update listener maps each animated value to the same clamp and fixHeights
                // steps as a drag, so the areas resize frame by frame.
                if (valueAnimator == null) {
                    valueAnimator = ValueAnimator.ofInt(0, 0);
                    valueAnimator.setStartDelay(0);
                    valueAnimator.setDuration(400);
                    valueAnimator.setInterpolator(new FastOutSlowInInterpolator());
                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                        int y1;
                        int y2;
                        int value;

                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            value = (int) animation.getAnimatedValue();
                            y1 = clamp(value);
                            y2 = clamp(root_height - y1 - track_height);
                            fixHeights(y1, y2 + 1);

                            MessageModel message = new MessageModel();
                            message.setTrigger_event("canMeasure");
                            message.setMessage("true");
                        }
                    });
                }

                // The detector is dropped during the animation; the cancel sent back into onTouch
                // below then takes the drag branch, which resets the drag state and builds a fresh
                // detector.
                gestureDetector = null;

                // A tap during a running animation cancels it and restarts from the track's
                // current position, so the track does not jump back.
                if (valueAnimator.isRunning()) {
                    valueAnimator.cancel();
                }

                valueAnimator.setIntValues(startValue, endValue);
                valueAnimator.start();
            }

            // Re-entering onTouch as ACTION_CANCEL ends the drag that the preceding ACTION_DOWN
            // started, so the tap does not leave moving set.
            event.setAction(MotionEvent.ACTION_CANCEL);
            this.onTouch(v, event);
        } else {
            if (event.getAction() == MotionEvent.ACTION_DOWN && !moving) {
                moving = true;
                // Touch Y is bounded to [0, root_height]. Example: with the track at 450,
                // track_height 100 and a press at 520, offset = 520 - 500 = 20.
                touchY = (int) Math.max(0, Math.min(event.getY(), root_height));
                offset = touchY - ((int) track.getTranslationY() + track_height / 2);
            } else if (event.getAction() == MotionEvent.ACTION_MOVE && moving) {
                touchY = (int) Math.max(0, Math.min(event.getY(), root_height));
                // Continuing the example, a move to 620 gives y1 = clamp(620 - 50 - 20) = 550 and
                // y2 = clamp(1000 - 550 - 100) = 350, so the track follows the finger by 100.
                int y1 = clamp(touchY - track_height / 2 - offset);
                int y2 = clamp(root_height - y1 - track_height);
                fixHeights(y1, y2 + 1);

            } else if (moving) {
                // Any other action, such as an up or cancel, ends the drag and clears the saved
                // touch values.
                moving = false;
                offset = 0;
                touchY = 0;

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    MessageModel message = new MessageModel();
                    message.setTrigger_event("updateRegion");
                }

                // A new detector is built because the tap path sets the field to null.
                gestureDetector = new GestureDetector(getContext(), new SingleTapGesture());
            }
        }

        return moving;
    }

    /**
     * Keeps a track position within [0, root_height - track_height], so the track never leaves the
     * frame; for 1000 and 100, -30 becomes 0 and 960 becomes 900.
     */
    private int clamp(int y) {
        return y > root_height - track_height ? root_height - track_height : y < 0 ? 0 : y;
    }

    /**
     * Gives the background area height y1 and the foreground area height y2. The track is drawn at
     * y1 and the foreground just below it, at y1 + track_height.
     */
    private void fixHeights(int y1, int y2) {
        FrameLayout.LayoutParams topParams = (FrameLayout.LayoutParams) backgroundContainer.getLayoutParams();
        topParams.height = y1;
        backgroundContainer.setLayoutParams(topParams);

        FrameLayout.LayoutParams bottomParams = (FrameLayout.LayoutParams) foregroundContainer.getLayoutParams();
        bottomParams.height = y2;
        foregroundContainer.setLayoutParams(bottomParams);

        track.setTranslationY(y1);
        foregroundContainer.setTranslationY(y1 + track_height);
    }

    /**
     * The checks run in order, and earlier ones win. With root_height 1000, track_height 100 and
     * density 2, the track's centre position is 450: y <= 8 gives CENTER, 442..458 gives BOTTOM, y
     * >= 892 gives CENTER, y <= 150 gives TOP, y > 650 gives BOTTOM, and the rest gives CENTER.
     */
    private ClampDestination getClampDestination(float y) {
        float density = getContext().getResources().getDisplayMetrics().density;

        if (y <= density * 4) //special situation when on top position
            return ClampDestination.CENTER; //clamp to center;

        if (y >= (root_height * 0.5f - track_height * 0.5f - density * 4) && y <= (root_height * 0.5f - track_height * 0.5f + density * 4))
            return ClampDestination.BOTTOM;


        if (y >= root_height - track_height - density * 4)
            return ClampDestination.CENTER;

        if (y <= root_height * 0.25f - track_height * 0.5f)
            return ClampDestination.TOP;


        if (y > root_height * 0.75f - track_height * 0.5f)
            return ClampDestination.BOTTOM;

        if (y > root_height * 0.25f - track_height * 0.5f && y <= root_height * 0.75f - track_height * 0.5f)
            return ClampDestination.CENTER;

        return ClampDestination.NONE;
    }


    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public void onComponentsReady() {

    }

    @Override
    public Object onMessageReceived(String from_sender_instance_id, String from_sender_view_id, Object msg) {
        // A message that is not a MessageModel is replaced by an empty one, so only MessageModel
        // messages drive the checks below.
        MessageModel narcissusMessage = new MessageModel();
        if (msg instanceof MessageModel)
            narcissusMessage = (MessageModel) msg;

        String trigger_event = narcissusMessage.getTrigger_event();

        if (trigger_event.equalsIgnoreCase("updateRegion")) {
            // region updates need no handling here
        } else if (trigger_event.equalsIgnoreCase("dataChanged")) {
            JSONObject data = (JSONObject) narcissusMessage.getMessage();
            Boolean targetSelf = Boolean.valueOf(narcissusMessage.getExtra_info().toString());

            // The original msg object, not a copy, is sent to each target through both children's
            // dispatchers whenever those exist.
            for (String target : targets) {
                if (backgroundFragment != null) {
                    if (backgroundFragment.getDispatcher() != null) {
                        backgroundFragment.getDispatcher().dispatchMessageToAllTargeting(target, msg);
                    }
                }
                if (foregroundFragment != null) {

                    if (foregroundFragment.getDispatcher() != null) {
                        foregroundFragment.getDispatcher().dispatchMessageToAllTargeting(target, msg);
                    }
                }
            }


        }


        return null;
    }

    /**
     * Treats the tap-up as handled, which is how onTouch tells a tap apart from the start of a
     * drag.
     */
    private class SingleTapGesture extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }

    }

    /**
     * Only components named "list_view" (in any letter case) give targets. Example: "parent.list1"
     * becomes "list1"; optString yields "" for a missing target_uid, so such an entry adds an
     * empty string.
     */
    private ArrayList<String> getTargetsForController(JSONObject controller) {
        ArrayList<String> ret = new ArrayList<>();

        JSONArray arrayOfComponents = controller.optJSONArray("components");
        if (arrayOfComponents != null) {
            for (int i = 0; i < arrayOfComponents.length(); i++) {
                JSONObject jsonElement = arrayOfComponents.optJSONObject(i);

                if (jsonElement != null && jsonElement.optString("name") != null && jsonElement.optString("name").equalsIgnoreCase("list_view")) {
                    if (jsonElement.optString("target_uid") != null) {
                        ret.add(jsonElement.optString("target_uid").replace("parent.", ""));
                    }
                }
            }
        }

        return ret;
    }


}

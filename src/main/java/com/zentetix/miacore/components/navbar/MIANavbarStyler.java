/*
 * A navbar styling component with no view of its own: on creation it finds the activity's navbar
 * views and styles the shadow, background, title image or title text and a left back button from
 * the component's "args" and the "navbar" rules. Once components are ready it builds the right
 * buttons from "right_buttons" and passes them up the chain of containers. Child containers
 * forward to the parent's "std_navbar_styler", so the root one keeps every container's buttons,
 * redraws them and links their junctions and runtime signals. Change-info events are queued until
 * components are ready. A shown cart button's listener is registered with the shop cart service,
 * which onResume refreshes.
 */
package com.zentetix.miacore.components.navbar;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIASquid;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.components.navbar.button.base.Button;
import com.zentetix.miacore.components.navbar.button.base.ButtonType;
import com.zentetix.miacore.components.navbar.button.custom.CartButton;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.core.NavigationHelper;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.mcommerce.MIAShopCart;
import com.zentetix.miacore.mcommerce.MIAShopCartService;
import com.zentetix.miacore.mcommerce.interfaces.OnCartUpdated;
import com.zentetix.miacore.mcommerce.interfaces.ShopCartBlock;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.utils.BitmapUtils;
import com.zentetix.miacore.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes the "nav_bar:change_info" event to changeInfo, which only queues the payload until
 * onComponentsReady has run.
 */
@Receptors({
        @Receptor({"nav_bar:change_info", "changeInfo"})
})
public class MIANavbarStyler extends MIABaseComponent {
    // Listener taken from a displayed CartButton in inflateRightButtons; onResume refreshes the
    // cart only while this is set, and updateRightButtons and onDestroy unregister and clear it.
    private OnCartUpdated onCartUpdated;
    // Stays false until onComponentsReady; while false, change-info payloads are only stored in
    // the queue.
    private boolean componentsReady = false;
    // FIFO queue of change-info payloads; dequeueChangeInfo always takes index 0 first.
    private List<Object> changeInfoQueue = new ArrayList<Object>();
    private CardView appBarLayout;
    private AppCompatImageView imageBackground;
    private LinearLayout containerLeft, containerRight;
    private AppCompatImageView imageTitle;
    private AppCompatTextView labelTitle;
    // Right buttons keyed by container instance id; only the root styler fills and draws this map,
    // while child stylers forward their lists to it.
    private Map<String, ArrayList<Button>> right;
    // Per container instance id, the copied junctions whose sender is that container's styler,
    // kept so they can be unlinked before the buttons are linked again.
    private Map<String, JSONArray> junctions;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Flags and queue are reset before binding, and bind must run before style because every
        // style method reads the view fields it sets.
        super.onCreate(savedInstanceState);
        componentsReady = false;
        changeInfoQueue = new ArrayList<>();
        // Asks the fragment framework to keep this instance across configuration changes, so the
        // maps and queue survive them.
        this.setRetainInstance(true);
        bind();
        style();
        // Right buttons are not built here; styleContainerRight runs later from onComponentsReady.
        componentIsReady();
    }

    // Views are looked up in the activity, not in a view of this component; any missing id leaves
    // a null field, which each style method checks before using it.
    private void bind() {
        appBarLayout = (CardView) getActivity().findViewById(R.id.appbar_layout);
        imageBackground = (AppCompatImageView) getActivity().findViewById(R.id.navbar_image_background);
        containerLeft = (LinearLayout) getActivity().findViewById(R.id.navbar_container_left);
        containerRight = (LinearLayout) getActivity().findViewById(R.id.navbar_container_right);
        imageTitle = (AppCompatImageView) getActivity().findViewById(R.id.navbar_image_title);
        labelTitle = (AppCompatTextView) getActivity().findViewById(R.id.navbar_label_title);
        // Recreating the maps here drops any buttons and saved junctions from an earlier bind.
        right = new HashMap<>();
        junctions = new HashMap<>();
    }

    private void style() {
        // The order matters: styleTextTitle skips the label when styleImageTitle has already set a
        // title drawable.
        styleBackground();
        styleImageBackground();
        styleImageTitle();
        styleTextTitle();
        styleContainerLeft();
    }

    private void styleBackground() {
        if(appBarLayout == null) return;
        // 0 means the shadow is shown; a missing or non-numeric "hide_shadow" makes parseInt
        // throw, which is caught, so the default stays.
        int hideShadow = 0;
        try {
            hideShadow = Integer.parseInt(getComponent().optJSONObject("args").optString("hide_shadow"));
        } catch (Exception exception) {
        }
        // Below Lollipop the shadow is always hidden, whatever the args say.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            hideShadow = 1;
        }
        // Elevation is 4dp in pixels, e.g. density 2.0 gives 8px; any positive hide_shadow value
        // sets it to 0.
        appBarLayout.setCardElevation(hideShadow > 0 ? 0.0F : 4.0f * getResources().getDisplayMetrics().density);
        appBarLayout.setMaxCardElevation(hideShadow > 0 ? 0.0F : 4.0f * getResources().getDisplayMetrics().density);

        JSONObject rules = getRules();
        if(rules != null) {
            // Entered whenever the rules contain a "navbar" object, since optString without a
            // fallback does not return null.
            if(rules.optJSONObject("navbar") != null && rules.optJSONObject("navbar").optString("background-color") != null) {
                String color = rules.optJSONObject("navbar").optString("background-color");
                if(color != null) {
                    appBarLayout.setCardBackgroundColor(ColorParser.parseColor(color));
                }
            }
        }

        // Moves the app bar to the front of its parent's children so it draws over its siblings.
        appBarLayout.bringToFront();
    }

    private void styleImageBackground() {
        if(imageBackground == null) return;
        try {
            // A null getRules() or a missing "navbar" object throws here; the catch logs it and
            // leaves the background image as it was.
            String drawableResourceName = getRules().optJSONObject("navbar").optString("background-image");
            Drawable drawable = NavBarUtils.getDrawableFromKey(drawableResourceName, getContext());
            imageBackground.setImageDrawable(drawable);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void styleImageTitle() {
        if(imageTitle == null) return;

        String titleImage = null;
        try {
            // The null fallback makes a missing "title_image" return null, so the method exits and
            // leaves the view's current drawable in place.
            titleImage = getComponent().optJSONObject("args").optString("title_image", null);
        } catch (Exception ex) {
        }
        if(titleImage == null) {
            return;
        }

        try {
            Bitmap bitmapTitle = NavBarUtils.getBitmapFromKey(titleImage, getContext());
            if(bitmapTitle != null) {
                BitmapDrawable bitmapDrawableTitle = BitmapUtils.bitmapToBitmapDrawable(bitmapTitle);
                imageTitle.setImageDrawable(bitmapDrawableTitle);
            }else{
                // Throwing sends a failed lookup to the same catch as an error, which clears the
                // drawable so styleTextTitle will show the text title instead.
                throw new Exception();
            }
        }catch(Exception ex) {
            imageTitle.setImageDrawable(null);
        }
    }

    private void styleTextTitle() {
        // The text title applies only when no title image is shown.
        if (imageTitle != null && imageTitle.getDrawable() != null) return;
        if (labelTitle == null) return;

        String title = null;
        try {
            // Without a fallback, optString yields an empty title for a missing key, which the
            // length check below treats as no title.
            title = getComponent().optJSONObject("args").optString("title");
        } catch (Exception ex) {}

        if (title != null && title.length() > 0) {
            String localizedStringKey = title;
            String localizedTitle = null;
            try {
                // localize the "title" key
                if (MIASquid.isSquid(localizedStringKey)) {
                    String squidTitle = MIASquid.get(getContext(), localizedStringKey);
                    if(squidTitle == null || squidTitle.length() == 0 || squidTitle.equalsIgnoreCase(localizedStringKey)) {
                        squidTitle = MIASquid.getContext(getMiaBaseContainer(), localizedStringKey);
                        if(squidTitle != null && squidTitle.length() > 0 && !squidTitle.equalsIgnoreCase(localizedStringKey)) {
                            localizedStringKey = squidTitle;
                        }
                    }
                }
                // Tries localize, then localizeRaw, then the key itself, so localizedTitle is
                // non-empty here unless an exception escapes to the outer catch, which sets it to
                // null.
                try {localizedTitle = StringUtils.localize(getContext(), localizedStringKey);}catch(Exception e) {}
                if(localizedTitle == null || localizedTitle.length() <= 0) {
                    try {localizedTitle = StringUtils.localizeRaw(getContext(), localizedStringKey);}catch(Exception e) {}
                    if(localizedTitle == null || localizedTitle.length() <= 0) {
                        localizedTitle = localizedStringKey;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                localizedTitle = null;
            }

            // A second MIASquid pass on the localized text: a differing get result wins, otherwise
            // the activity-based getContext result is used as is. Plain text is used directly,
            // e.g. "home" that localize maps to "Home" becomes the title "Home".
            if(MIASquid.isSquid(localizedTitle)) {
                String localizedSK = MIASquid.get(getContext(), localizedTitle);
                if(localizedTitle != null && localizedTitle.length() != 0 && localizedSK != null && !localizedSK.equalsIgnoreCase(localizedTitle)) {
                    localizedStringKey = localizedSK;
                }else{
                    localizedStringKey = MIASquid.getContext(getActivity(), localizedTitle);
                }
            } else {
                localizedStringKey = localizedTitle;
            }

            title = localizedStringKey;
        }else {
            title = null;
        }

        // A resolved title of the literal text "null", in any case, is not shown either.
        if (title != null && title.length() > 0 && !title.equalsIgnoreCase("null")) {
            labelTitle.setText(title);

            // font family
            try{
                // A null getRules(), a missing "navbar" object or a font lookup failure is caught
                // and logged, and the label keeps its current typeface.
                Typeface typeface = FontManager.getInstance(getContext()).getFont(getRules().optJSONObject("navbar").optString("font-family"));
                labelTitle.setTypeface(typeface);
            }catch(Exception ex) {
                ex.printStackTrace();
            }

            //font size
            try {
                // The size is parsed as a float and truncated, so "17.5" gives 17sp; a missing
                // value fails to parse and the size stays unchanged.
                int fontSize = (int) Float.parseFloat(getRules().optJSONObject("navbar").optString("font-size"));
                labelTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            }catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        // style text color
        if( getRules() != null && getRules().optJSONObject("navbar") != null && getRules().optJSONObject("navbar").optString("color",null) != null) {
            String textColor = getRules().optJSONObject("navbar").optString("color");
            labelTitle.setTextColor(ColorParser.parseColor(textColor));
        }
    }

    private void styleContainerLeft() {
        // Only the root container gets a left button; for child containers the left container is
        // left as it is.
        if(containerLeft == null) return;

        if(!isRoot()) return;

        // The back button has no id and no data, so it is never put in the right map and gets no
        // runtime signals; clicks go to the container's onLeftClick.
        Button backButton = new Button(getContext(), getRules());
        backButton.setId(null);
        backButton.setIndex(0);
        backButton.setType(ButtonType.LEFT);
        backButton.setData(null);
        backButton.setInstanceId(getMiaBaseContainer().getInstanceId());
        backButton.setIconText(NavigationHelper.getLeftIcon(getActivity()));
        backButton.getView().setVisibility(NavBarUtils.getLeftButtonVisibility(getActivity()));
        backButton.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMiaBaseContainer().onLeftClick();
            }
        });

        // Clearing first makes repeated styling leave exactly one left button.
        containerLeft.removeAllViews();
        containerLeft.addView(backButton.getView());
    }

    // Builds one button for each JSON object in "right_buttons", then hands the list to
    // onRightButtonsReceived under this container's instance id. When the array is missing nothing
    // is reported, so an earlier entry for this id stays in place; an array with no objects
    // reports an empty list.
    private void styleContainerRight() {
        JSONArray buttons = null;
        try {
            buttons = getComponent().optJSONObject("args").optJSONArray("right_buttons");
        } catch(Exception ex) {
        }
        if(buttons == null) return;

        ArrayList<Button> list = new ArrayList<>();
        for(int index=0; index<buttons.length(); index++) {
            final JSONObject button = buttons.optJSONObject(index);
            if(button==null) continue;

            Button navigationButton = new Button(getContext(), getRules());

            // Ids are compared ignoring case: "cart_nav_button" gets a CartButton, and
            // "back_button" clears the left container so the back button appears only here on the
            // right.
            if(button.optString("id", "").equalsIgnoreCase("cart_nav_button")) {
                navigationButton = new CartButton(getContext(), getRules());
            }else if(button.optString("id", "").equalsIgnoreCase("back_button")) {
                if(containerLeft != null) containerLeft.removeAllViews();
                LinearLayout.LayoutParams lp =(LinearLayout.LayoutParams)navigationButton.getView().getLayoutParams();
                lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                navigationButton.getView().setLayoutParams(lp);
                // 4dp of horizontal padding in pixels, e.g. 8px on each side at density 2.0.
                navigationButton.getView().setPadding((int)(4 * getResources().getDisplayMetrics().density), 0, (int)(4 * getResources().getDisplayMetrics().density), 0);
            }

            // The extra style is looked up in the args' "styles" array by the button's
            // "style_name"; the "#" rules of every item in it are applied to the button in item
            // order.
            JSONObject extraStyle = NavBarUtils.getRightButtonStyle(getComponent().optJSONObject("args").optJSONArray("styles"), button.optString("style_name"));
            if(extraStyle != null && extraStyle.optJSONArray("items") != null) {
                JSONArray elements = extraStyle.optJSONArray("items");
                for(int elementIndex=0; elementIndex<elements.length(); elementIndex++) {
                    JSONObject element = elements.optJSONObject(elementIndex);
                    if(element==null) continue;
                    JSONObject elementRules = element.optJSONObject("rules");
                    if(elementRules != null && elementRules.has("#")) {
                        JSONObject elementRulesState = elementRules.optJSONObject("#");
                        if(elementRulesState != null) {
                            navigationButton.styleView(elementRulesState);
                        }
                    }
                }
            }

            navigationButton.setId(button.optString("id"));
            navigationButton.setIndex(index);
            navigationButton.setType(ButtonType.RIGHT);
            navigationButton.setData(button);
            navigationButton.setInstanceId(getMiaBaseContainer().getInstanceId());

            // The "share" icon, in any case, gets fixed icon text; every other icon value goes
            // through setIconCode.
            if(button.optString("icon")!=null && button.optString("icon").equalsIgnoreCase("share")) {
                navigationButton.setIconText("f1e0");
            } else {
                navigationButton.setIconCode(button.optString("icon"));
            }

            navigationButton.getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A click dispatches a "dispatch_segue" message carrying the button JSON to
                    // the targets of this component's uid, then fires "onPressed_<id>" with the id
                    // and "onSend_<id>" with the whole JSON. These names match the runtime signals
                    // built by buildSignalName.
                    MessageModel m = new MessageModel(button, null, "dispatch_segue");
                    getDispatcher().dispatchMessageToAllTargeting(onUidRequested(), m);
                    fireSignal("onPressed_" + button.optString("id"), button.optString("id"));
                    fireSignal("onSend_" + button.optString("id"), button);
                }
            });

            list.add(navigationButton);
        }

        // Runs even for an empty list, which replaces any earlier buttons of this container with
        // none.
        onRightButtonsReceived(getMiaBaseContainer().getInstanceId(), list);
    }

    @Override
    public boolean hasUI() {
        // It has no view of its own; it only styles views owned by the activity.
        return false;
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
        // The flag is set before anything else is processed, so changeInfo calls made during
        // processing are dispatched at once instead of only being queued.
        componentsReady=true;
        // The right buttons must be in the map before queued change info is applied, because
        // dequeueChangeInfo matches payloads against them.
        styleContainerRight();
        dequeueChangeInfo();
    }

    @Override
    public Object onMessageReceived(String pipeId, String from, Object message) {
        MessageModel m = (message instanceof MessageModel) ? ((MessageModel)message) : null;
        if (m == null) return null;
        if (m.getTrigger_event() == null) return null;

        if (m.getTrigger_event().equalsIgnoreCase("onClickInterfaceGiven")) {
            if (!(m.getMessage() instanceof View.OnClickListener)) return null;
            String buttonId = m.getExtra_info() != null ? m.getExtra_info().toString() : "";
            View.OnClickListener clickListener = (View.OnClickListener) m.getMessage();
            // Scans the buttons of every container in the map, so all buttons whose data id
            // matches, ignoring case, get the new listener. Buttons created later by
            // styleContainerRight get the default listener again.
            for (Map.Entry<String, ArrayList<Button>> entry : right.entrySet()) {
                if(entry == null) continue;
                if (entry.getValue() == null) continue;
                for(Button button : entry.getValue()) {
                    if(button == null) continue;
                    if(button.getData() == null) continue;
                    if(button.getData().optString("id", null) == null) continue;

                    if(clickListener != null && buttonId.equalsIgnoreCase(button.getData().optString("id", null))) {
                        button.getView().setOnClickListener(clickListener);
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Acts only while a cart button is displayed, i.e. after inflateRightButtons has set the
        // listener.
        if(onCartUpdated != null) {
            // The first time, the channel is created and a cart is created for it; after that the
            // existing cart is only updated.
            if (MIAShopCartService.getService().getChannelWithId("testChannel") == null) {
                MIAShopCartService.getService().createNewChannelWithId("testChannel");
                JSONObject body = new JSONObject();
                try {
                    // The request body carries the user id from resources, the saved cart session
                    // id when the ObjectStore has one, and method "POST".
                    body.put("userid", getContext().getResources().getString(R.string.user_id));
                    ObjectStore objectStore = new ObjectStore(getContext());
                    if(objectStore.contains("cart_session_id")) {
                        String sessionId = objectStore.get("cart_session_id", String.class);
                        body.put("session_id", sessionId);
                    }
                    body.put("method", "POST");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                MIAShopCartService.getService().createNewCartForChannel(MIAShopCartService.getService().getChannelWithId("testChannel"), body, new ShopCartBlock() {
                    @Override
                    public void onCallback(MIAShopCart channel, Object response, boolean success) {
                        // On success the item count goes to every listener registered with the
                        // service; on failure only this component's listener is told 0, and only
                        // if it is still set when the callback runs.
                        if(success && channel != null) {
                            MIAShopCartService.getService().callOnCartUpdatedListeners(channel.getCount());
                        }else{
                            if(onCartUpdated != null) {
                                onCartUpdated.onCartItemsCountChanged(0);
                            }
                        }
                    }
                });
            }else{
                MIAShopCartService.getService().updateCartForChannel(MIAShopCartService.getService().getChannelWithId("testChannel"), new ShopCartBlock() {
                    @Override
                    public void onCallback(MIAShopCart channel, Object response, boolean success) {
                        if(success && channel != null) {
                            MIAShopCartService.getService().callOnCartUpdatedListeners(channel.getCount());
                        }else{
                            if(onCartUpdated != null) {
                                onCartUpdated.onCartItemsCountChanged(0);
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the cart listener so the service stops calling into this destroyed
        // component.
        if(MIAShopCartService.getService() != null && onCartUpdated != null) {
            MIAShopCartService.getService().removeOnCartUpdatedListener(onCartUpdated);
            onCartUpdated = null;
        }
    }


    // -------------------------------------------------------------------------------------------

    private boolean isRoot() {
        // The root is the container that is not a child controller; only it draws right buttons
        // and applies change info.
        return !getMiaBaseContainer().isChildController();
    }

    // The root stores the list under uid, replacing any earlier list, and redraws everything. A
    // child forwards the list unchanged to its parent's "std_navbar_styler", so lists climb
    // container by container to the root; if a parent has no such styler, the list is dropped.
    public void onRightButtonsReceived(String uid, ArrayList<Button> buttons) {
        if(isRoot()) {
            if(right != null) {
                if(right.containsKey(uid)) {
                    right.remove(uid);
                }
                right.put(uid, buttons);
            }
            updateRightButtons();
        } else {
            MIANavbarStyler parentStyler = (MIANavbarStyler) getMiaBaseContainer().getParent().getComponentByName("std_navbar_styler");
            if(parentStyler == null) return;
            parentStyler.onRightButtonsReceived(uid, buttons);
        }
    }

    public void updateRightButtons() {
        // The old cart listener is unregistered before redrawing; inflateRightButtons registers
        // again if a cart button is still shown.
        if(containerRight != null) containerRight.removeAllViews();
        if(onCartUpdated != null) {
            MIAShopCartService.getService().removeOnCartUpdatedListener(onCartUpdated);
            onCartUpdated = null;
        }

        HashMap<String, ArrayList<Button>> buttons = new HashMap<>();

        // The selection holds this container's own list, plus the list of each child that
        // findChildByInstanceId finds and that is enabled. Entries for missing or disabled
        // children stay in the map but are not drawn.
        if(right.get(getMiaBaseContainer().getInstanceId()) != null) {
            buttons.put(getMiaBaseContainer().getInstanceId(), right.get(getMiaBaseContainer().getInstanceId()));
        }
        // The selection is a HashMap, so the order of drawing and linking across containers
        // follows its iteration order, not the order of the put calls.
        for(Map.Entry<String, ArrayList<Button>> child : right.entrySet()) {
            if(child == null) continue;
            if(child.getKey() == null) continue;
            if(child.getKey().equalsIgnoreCase(getMiaBaseContainer().getInstanceId())) continue;
            MIABaseContainer childContainer = getMiaBaseContainer().findChildByInstanceId(child.getKey());
            if(childContainer == null || !childContainer.isEnabled() || child.getValue() == null) continue;
            buttons.put(child.getKey(), child.getValue());
        }

        // inflate right buttons
        inflateRightButtons(buttons);

        // link right buttons
        linkRightButtons(buttons);
    }

    // Every change payload goes through the queue, so payloads sent before components are ready
    // are applied later in arrival order.
    public void changeInfo(Object infoObject) {
        enqueueChangeInfo(infoObject);
    }


    // -------------------------------------------------------------------------------------------


    private void enqueueChangeInfo(Object infoObject) {
        changeInfoQueue.add(infoObject);
        // Before onComponentsReady the payload is only stored; onComponentsReady drains the queue
        // later.
        if(!componentsReady) return;
        dequeueChangeInfo();
    }

    private void dequeueChangeInfo() {
        if(changeInfoQueue.size() == 0) return;
        // Takes the oldest payload and handles one payload per call; each branch then calls itself
        // again until the queue is empty.
        final Object infoObject = changeInfoQueue.remove(0);

        if(isRoot()) {
            // A null or non-JSON payload returns without the recursive call, so payloads behind it
            // wait until the next enqueue or onComponentsReady.
            if(infoObject == null) return;
            if(!(infoObject instanceof JSONObject)) return;
            final JSONObject infoJSON = (JSONObject) infoObject;

            for(Map.Entry<String, ArrayList<Button>> child : right.entrySet()) {
                if(child == null) continue;
                if(child.getValue() == null) continue;

                for(Button button : child.getValue()) {
                    if(button == null) continue;
                    if(button.getData() == null) continue;
                    // Matches by "button_id" ignoring case across every container's buttons. On a
                    // match, "tag" is copied into the button data and "title" becomes the icon
                    // code, e.g. {"button_id":"search","title":"x","tag":2} changes the button
                    // whose id is "search".
                    if(!button.getData().optString("id", "").equalsIgnoreCase(infoJSON.optString("button_id"))) continue;
                    JSONObject newData = button.getData();
                    try {newData.put("tag", infoJSON.opt("tag"));}catch(Exception ex){ex.printStackTrace();}
                    button.setIconCode(infoJSON.optString("title"));
                    button.setData(newData);
                }
            }
            // Redraws once per payload so the changed icons and data show, then moves on to the
            // next payload.
            updateRightButtons();
            dequeueChangeInfo();
        } else {
            MIANavbarStyler parentStyler = (MIANavbarStyler) getMiaBaseContainer().getParent().getComponentByName("std_navbar_styler");
            if(parentStyler == null) return;
            // The parent queues the payload in turn, so it is applied only once the parent's
            // components are ready.
            parentStyler.changeInfo(infoObject);
            dequeueChangeInfo();
        }
    }

    private void inflateRightButtons(HashMap<String, ArrayList<Button>> buttons) {
        if(containerRight == null) return;
        if(buttons == null) return;
        // Cleared because this method sets it again only if a CartButton is among the drawn
        // buttons.
        onCartUpdated = null;

        ArrayList<String> inflated = new ArrayList<>();
        for(Map.Entry<String, ArrayList<Button>> entry : buttons.entrySet()) {
            if(entry == null) continue;
            if(entry.getKey() == null) continue;
            if(entry.getValue() == null) continue;

            for(Button button : entry.getValue()) {
                if(button == null) continue;
                // Buttons are de-duplicated by data id across all containers; the first one
                // reached in map order is drawn and later ones with the same id are skipped.
                if(inflated.contains(button.getData().optString("id", ""))) continue;
                inflated.add(button.getData().optString("id", ""));
                containerRight.addView(button.getView());
                // The listener of each drawn CartButton is registered, and the field keeps the
                // last one.
                if(button instanceof CartButton) {
                    onCartUpdated = ((CartButton)button).getOnCartUpdated();
                    MIAShopCartService.getService().addOnCartUpdatedListener(onCartUpdated);
                }
            }
        }
    }

    private void linkRightButtons(HashMap<String, ArrayList<Button>> buttons) {
        for(Map.Entry<String, ArrayList<Button>> entry : buttons.entrySet()) {
            if(entry == null) continue;
            if(entry.getKey() == null) continue;
            if(entry.getValue() == null) continue;
            // This container's own entry links against itself; any other key is looked up among
            // the child containers, and a child that is not found is skipped by the overload
            // below.
            if(entry.getKey().equalsIgnoreCase(getMiaBaseContainer().getInstanceId())) {
                linkRightButtons(getMiaBaseContainer(), entry.getValue());
            } else {
                linkRightButtons(getMiaBaseContainer().findChildByInstanceId(entry.getKey()), entry.getValue());
            }
        }
    }

    // Relinks one container: it unlinks the junctions saved for it, removes this styler's old
    // runtime signals for these buttons, collects and saves copies of the junctions sent by the
    // container's styler, adds new runtime signals and links the saved junctions.
    private void linkRightButtons(MIABaseContainer container, ArrayList<Button> buttons) {
        if(container == null) return;
        MIANavbarStyler styler = (MIANavbarStyler) container.getComponentByName("std_navbar_styler");
        if(styler == null) return;

        // remove unlink old junctions
        if(junctions.containsKey(container.getInstanceId())) {
            // Unlinking before relinking keeps the same junctions from being linked twice when the
            // buttons are redrawn.
            container.getJunctionProcessor().unlinkJunctions(junctions.get(container.getInstanceId()), container.getComponents());
        }

        // remove runtime signals from navbar
        if(styler.runtimeSignals != null && styler.runtimeSignals.size() > 0) {
            for (Button button : buttons) {
                if (button == null) continue;
                if (button.getData() == null) continue;

                // remove
                ArrayList<Signal.Runtime> runtimeSignalsToRemove = new ArrayList<>();
                for (Signal.Runtime runtimeSignal : styler.runtimeSignals) {
                    if (runtimeSignal == null) continue;
                    if (runtimeSignal.getId() == null) continue;
                    // For a button with id "search" this removes the signals
                    // "navbar.button.search.pressed" and "navbar.button.search.send_object", which
                    // the loop below adds again.
                    if (runtimeSignal.getId().equalsIgnoreCase(buildSignalId(button, ".pressed")) || runtimeSignal.getId().equalsIgnoreCase(buildSignalId(button, ".send_object"))) {
                        Logger.onChannel(Channel.DEBUG, "JUNCTION: ---> removing runtimeSignal to navbar : " + runtimeSignal.getId());
                        runtimeSignalsToRemove.add(runtimeSignal);
                    }
                }
                if (runtimeSignalsToRemove.size() > 0) {
                    styler.runtimeSignals.removeAll(runtimeSignalsToRemove);
                }
            }
        }

        // Forgets the saved junctions, so the list is always rebuilt from the container's current
        // junctions.
        junctions.remove(container.getInstanceId());

        // make junctions from right buttons
        JSONArray allJunctions = container.getJunctions();
        // This local list shadows the field; the code reaches the map only through this.junctions.
        JSONArray junctions = new JSONArray();
        if(allJunctions != null) {
            for (int index = 0; index < allJunctions.length(); index++) {
                JSONObject junction = allJunctions.optJSONObject(index);
                if (!container.getJunctionProcessor().isJunctionValid(junction)) {
                    continue;
                }
                // Keeps only valid junctions whose sender is the container's styler uid,
                // deep-copied through a toString round trip.
                if (junction.optString("sender", "").equalsIgnoreCase(styler.onUidRequested())) {
                    JSONObject copy = null;
                    try {
                        copy = new JSONObject(junction.toString());
                        junctions.put(copy);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }

            // save junctions
            if (!this.junctions.containsKey(container.getInstanceId()) && junctions.length() > 0) {
                this.junctions.put(container.getInstanceId(), junctions);
            }
        }

        if(buttons != null) {
            // create runtime signals for all the right buttons
            for (Button button : buttons) {
                if (button == null) continue;
                if (button.getData() == null) continue;
                Logger.onChannel(Channel.DEBUG, "JUNCTION: ---> adding runtimeSignal to navbar : " + buildSignalId(button, ".pressed"));
                // Each button gets two runtime signals, e.g. id "search" maps
                // "navbar.button.search.pressed" to "onPressed_search" and ".send_object" to
                // "onSend_search", the names fired by the button's click handler.
                styler.runtimeSignals.add(new Signal.Runtime(buildSignalId(button, ".pressed"), buildSignalName("onPressed_", button)));
                Logger.onChannel(Channel.DEBUG, "JUNCTION: ---> adding runtimeSignal to navbar : " + buildSignalId(button, ".send_object"));
                styler.runtimeSignals.add(new Signal.Runtime(buildSignalId(button, ".send_object"), buildSignalName("onSend_", button)));
            }

            // link the saved junctions of the container
            container.getJunctionProcessor().linkJunctions(this.junctions.get(container.getInstanceId()), container.getComponents());
        }

    }

    private static String buildSignalId(Button button, String event) {
        if(button == null) return null;
        if(button.getData() == null) return null;
        // Returns null for a button without data; with data but no "id", concatenation puts the
        // text "null" into the id.
        return "navbar.button." + button.getData().opt("id") + event;
    }

    private static String buildSignalName(String event, Button button) {
        if(button == null) return null;
        if(button.getData() == null) return null;
        // Gives the signal name fired on click, e.g. "onPressed_" with id "search" gives
        // "onPressed_search".
        return event + button.getData().opt("id");
    }
}

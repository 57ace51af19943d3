/*
 * Loyalty profile panel that shows either a login prompt or the user's picture, name, greeting and
 * point balance, depending on whether a login token exists. It listens to MIAUserSessionManager to
 * switch between the two layouts on login and logout. It asks for fresh data by dispatching a
 * dataRequested message when components become ready, on resume and after each session change. A
 * dataChanged message to onMessageReceived has its loyalty_center fields stored in the ObjectStore
 * and its points shown in the points label.
 */
package com.zentetix.miacore.components;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.listeners.SessionChangeListener;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.AppTabBarActivity;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.MIAUserSessionManager;
import com.zentetix.miacore.core.NavigationHelper;
import com.zentetix.miacore.core.SessionProvider;
import com.zentetix.miacore.core.UserData;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class MIAProfileViewComponent extends MIABaseComponent {

    private View view;

    private ImageView profileImage;

    private LinearLayout wrapperLogin, profileLayout;

    private TextView nameLbl,pointsLbl;
    /**
     * Last point balance as text; onMessageReceived writes it and updatePoints shows it on the UI
     * thread.
     */
    private String points_value = "";

    private UserData userData;

    /**
     * Cleared in onCreateView and set in onComponentsReady, so onResume requests data only after
     * onComponentsReady has run.
     */
    private boolean componentsReady = false;

    private SessionChangeListener sessionChangeListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        componentsReady = false;

        this.view = inflater.inflate(R.layout.loyalty_profile, container, false);
        wrapperLogin = (LinearLayout) view.findViewById(R.id.wrapperLogin);
        profileLayout = (LinearLayout) view.findViewById(R.id.profileWrapper);

        profileImage = (ImageView) view.findViewById(R.id.profileImg);

        TextView welcomeLbl = (TextView) view.findViewById(R.id.welcomeLbl);
        nameLbl = (TextView) view.findViewById(R.id.nameLbl);
        TextView pointsDescriptionLbl = (TextView) view.findViewById(R.id.pointsDescLbl);
        pointsLbl = (TextView) view.findViewById(R.id.pointsLbl);
        Button showCard = (Button) view.findViewById(R.id.showCardBtn);
        Button loginBtn = (Button) view.findViewById(R.id.login_btn);

        welcomeLbl.setIncludeFontPadding(false);
        nameLbl.setIncludeFontPadding(false);
        pointsDescriptionLbl.setIncludeFontPadding(false);
        pointsLbl.setIncludeFontPadding(false);
        showCard.setIncludeFontPadding(false);
        loginBtn.setIncludeFontPadding(false);

        // Session callbacks are posted to the UI thread and skipped entirely when the fragment has
        // no activity. The listener is removed again when the view is destroyed.
        MIAUserSessionManager.getInstance(getContext()).addListener(sessionChangeListener = new SessionChangeListener() {
            @Override
            public void onUserLogin(HashMap<String, String> userData) {
                if(getActivity() != null){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateWelcomeLabel();

                            profileLayout.setVisibility(View.VISIBLE);
                            wrapperLogin.setVisibility(View.GONE);
                            setUserData();

                            requestData();
                        }
                    });
                }

            }

            @Override
            public void onUserLogout() {
                if(getActivity() != null){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            updateWelcomeLabel();

                            profileLayout.setVisibility(View.GONE);
                            wrapperLogin.setVisibility(View.VISIBLE);

                            requestData();
                        }
                    });
                }
            }
        });

        userData = UserData.getInstance(getActivity());


        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In tab-bar navigation the current tab index is first recorded as the last tab
                // and the tab intent is assigned to it; without a tab bar activity the login
                // screen is simply started.
                Intent intent = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("LoginViewController"));
                if(NavigationHelper.isTabBarNavigation() && AppTabBarActivity.getAppTabBarActivity() != null){
                        AppTabBarActivity.getAppTabBarActivity().assignLastTabIndex(AppTabBarActivity.getAppTabBarActivity().getTabbarIndex());
                        AppTabBarActivity.getAppTabBarActivity().assignTabIntentTo(AppTabBarActivity.getAppTabBarActivity().getTabbarIndex());
                }
                startActivity(intent);
            }
        });



        showCard.setText( "Visualizza carta");

        nameLbl.setTypeface(FontManager.getInstance(getActivity()).getFont("HelveticaNeue-Medium"));

        welcomeLbl.setTypeface(FontManager.getInstance(getActivity()).getFont("HelveticaNeue"));

        // Picks the initial layout from the stored login token; the session listener switches it
        // later.
        if (!SessionProvider.haveLoginToken(getActivity())) {
            profileLayout.setVisibility(View.GONE);
            wrapperLogin.setVisibility(View.VISIBLE);
        }
        else{
            profileLayout.setVisibility(View.VISIBLE);
            wrapperLogin.setVisibility(View.GONE);
        }

        // Also refreshes the greeting, and runs when logged out too, filling the hidden profile
        // views.
        setUserData();

        pointsDescriptionLbl.setText("Il tuo saldo punti");

        profileImage.setBackgroundColor(Color.TRANSPARENT);
        welcomeLbl.setTextColor(Color.WHITE);

        // The image background is set transparent before this call and cleared again after it, so
        // no background that the call applies to profileImage stays.
        styleComponent(view);

        profileImage.setBackgroundDrawable(null);

        try {
            // runOnUiThread runs the Runnable at once when already on the UI thread, as here,
            // setting the background transparent once more; an exception, such as from a null
            // activity, is printed and ignored.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((ImageView) view.findViewById(R.id.profileImg)).setBackgroundColor(Color.TRANSPARENT);
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        componentIsReady();
    }

    @Override
    public void onDestroyView() {
        // Removed before super so the session manager stops calling into views being torn down;
        // the next onCreateView adds a new listener.
        MIAUserSessionManager.getInstance(getContext()).removeListener(sessionChangeListener);
        super.onDestroyView();
    }

    private void setUserData() {
        // The picture is loaded with Glide, centre-cropped with a cross-fade, only when
        // hideUserImage is false and a non-empty URL is stored; otherwise the image view is
        // hidden.
        String imageUrl = userData.getUserData(UserData.KEY_IMAGE_URL);
        if(!hideUserImage() && imageUrl!= null && imageUrl.length() > 0) {
            profileImage.setVisibility(View.VISIBLE);
            Glide.with(getContext())
                    .load(imageUrl)
                    .centerCrop()
                    .crossFade()
                    .into(profileImage);
        }else{
            profileImage.setVisibility(View.GONE);
        }

        String name = userData.getUserData(UserData.KEY_USER_FIRST_NAME) + " " + userData.getUserData(UserData.KEY_USER_SURNAME);
        nameLbl.setText(name);

        updateWelcomeLabel();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (componentsReady) {
            requestData();
        }
    }

    /**
     * Sets the label through runOnUiThread; if getActivity returns null, the resulting exception
     * is printed and the label keeps its text.
     */
    private void updatePoints() {
        try{
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                pointsLbl.setText(points_value);
            }


        });
        } catch (Exception e){
        e.printStackTrace();
    }
    }

    @Override
    public Object onMessageReceived(String origin_uid, String origin_type, Object message) {
        MessageModel msgModel = new MessageModel();

        if(message instanceof MessageModel)
            msgModel = (MessageModel) message;

        // Only dataChanged messages are handled; the payload is cast to JSONObject and the extra
        // info is read as a Boolean string.
        if (msgModel.getTrigger_event().equalsIgnoreCase("dataChanged")){
            JSONObject json_data = (JSONObject) msgModel.getMessage();

            Boolean inbound = Boolean.valueOf(msgModel.getExtra_info().toString());

            JSONObject json_client = json_data.optJSONObject("loyalty_center");

            ObjectStore ob = new ObjectStore(getContext());
            // A zero balance is stored first, so loyalty.points exists even when the reply has no
            // loyalty_center or no points field.
            if(!ob.contains("loyalty.points")){
                ob.store("loyalty.points", "0");}

            if(json_client!=null){
                // Every loyalty_center field is copied under the loyalty. prefix, e.g. points
                // becomes loyalty.points, overwriting the zero default.
                Iterator<String> it = json_client.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    Object value = json_client.opt(key);
                    ob.store("loyalty." + key, value);
                }

                // The shown value depends on the runtime type: a Double 1250.7 is truncated to
                // "1250", an Integer 300 becomes "300", and a String is kept as is. Any other type
                // leaves the previous points_value, which is still written to user_loyalty_points.
                if(json_client.opt("points")!=null){
                    Object object = json_client.opt("points");
                    if (object instanceof Double){
                        double dou = (Double) object;
                        points_value = String.valueOf((int) dou);
                    }

                    if (object instanceof Integer){
                        int i = (Integer) object;
                        points_value = String.valueOf(i);
                    }

                    if (object instanceof String){
                        String str = (String) object;
                        points_value = str;
                    }
                    IPConstants.app_settings.put("user_loyalty_points", points_value);
                }
            }
            // The label is refreshed even when loyalty_center is missing, showing the last known
            // value.
            updatePoints();
        }

        return null;
    }

    @Override
    public void onComponentsReady() {
        // Sets the flag that lets onResume request data, then requests it once now.
        componentsReady = true;
        requestData();
    }

    @Override
    public boolean hasUI() {
        return true;
    }

    private void requestData() {
        Boolean forceReload = false;
        // Sends a dataRequested message carrying the string "false" from forceReload to the uid
        // returned by onTargetUidRequested.
        MessageModel model = new MessageModel(null, Boolean.toString(forceReload), "dataRequested");
        getDispatcher().dispatchMessage(onTargetUidRequested(),model);
    }

    private void updateWelcomeLabel(){
        // Reads the greeting view from the stored root view, so it does nothing before
        // onCreateView has set view.
        if(view != null){
            TextView welcomeLbl = (TextView) view.findViewById(R.id.welcomeLbl);
            if( welcomeLbl != null){
                String sex = "";

                HashMap<String, String> user_data = UserData.getInstance(getContext()).getAllUserData();
                // M/male or F/female, in any case, picks the greeting. Any other value gets the plain
                // greeting.
                if(user_data != null && user_data.containsKey(UserData.KEY_GENDER)){
                    sex = user_data.get(UserData.KEY_GENDER);
                }

                if( sex.equalsIgnoreCase("M") || sex.equalsIgnoreCase("male") ) {
                    welcomeLbl.setText(R.string.welcome_him);
                } else if( sex.equalsIgnoreCase("F") || sex.equalsIgnoreCase("female") ) {
                    welcomeLbl.setText(R.string.welcome_her);
                } else {
                    welcomeLbl.setText(R.string.welcome);
                }
            }
        }

    }

    private boolean hideUserImage(){
        try{
            String isShowingComponent = getComponent().optJSONObject("args").optString("hide_user_image");
            // hide_user_image is read as a number: "1" hides the picture and "0" shows it. A
            // missing args object or an empty or non-numeric value throws, and the catch then
            // shows it.
            if(Float.parseFloat(isShowingComponent) > 0){
                return true;
            }else{
                return false;
            }
        }catch (Exception ex){
            return false;
        }

    }
}

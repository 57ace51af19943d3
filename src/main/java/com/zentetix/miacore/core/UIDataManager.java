/*
 * Turns action descriptions, given as maps, JSON strings or QR code text, into app actions:
 * starting a controller activity, showing a local notification, opening an external URL, or
 * sending a request and showing an action dialog. dispatchAction picks the handler by the "class"
 * entry. showController(String) hands raw QR text to a UIDataParser, which calls back onParsedData
 * or onErrorData on this object. onParsedData reads the nested "args" map, builds an Intent and
 * starts it on the stored activity, or on the visible one when none was given. Parser errors reach
 * the registered OnUIDataManagerListener.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class UIDataManager implements UIDataParser.OnUIDataListener {

    /**
     * Used to start controllers and read resources. It may be null at construction and is then
     * filled lazily in onParsedData.
     */
    private Activity activity = null;
    private OnUIDataManagerListener onUIDataManagerListener;
    /**
     * Gson maps nested JSON objects to LinkedTreeMap and numbers to Double, which is why later
     * code casts to those types.
     */
    private Gson gsonParser = null;

    public UIDataManager(Activity act) {
        this.activity = act;
        gsonParser = new Gson();
    }

    /**
     * Compares the "class" entry case-insensitively against three action names, so
     * "ShowController" matches too. At most one handler runs and its result is returned; an
     * unknown name gives false. The map must hold a String under "class", or the cast or
     * comparison throws.
     */
    public boolean dispatchAction(HashMap<String, Object> map) {

        boolean result_ac = false;
        boolean result_ln = false;
        boolean result_eu = false;

        String str_class = (String) map.get("class");

        if (str_class.compareToIgnoreCase("showcontroller") == 0)
            result_ac = showController(map);
        if (str_class.compareToIgnoreCase("localnotification") == 0)
            result_ln = LocalNotificationManager.showNotification(map);
        if (str_class.compareToIgnoreCase("externalurl") == 0)
            result_eu = UIService.launchExternalUrlFromService(map);

        return result_ac || result_ln || result_eu;
    }

    public boolean dispatchAction(String json) {
        // Parses the whole JSON object into a raw HashMap, then dispatches as the map overload
        // does, except that an externalurl action returns its result directly.
        HashMap<String, Object> map = (HashMap<String, Object>) gsonParser.fromJson(json, HashMap.class);
        boolean result_ac = false;
        boolean result_ln = false;

        String str_class = (String) map.get("class");

        if (str_class.compareToIgnoreCase("showcontroller") == 0)
            result_ac = showController(map);
        if (str_class.compareToIgnoreCase("localnotification") == 0)
            result_ln = LocalNotificationManager.showNotification(map);
        if (str_class.compareToIgnoreCase("externalurl") == 0)
            return UIService.launchExternalUrlFromService(map);

        return result_ac || result_ln;
    }

    public void showController(String qr_code) {
        // Null or empty input only prints a stack trace; parsing still goes ahead with the same
        // value.
        if (qr_code == null || qr_code.length() == 0)
            try {
                throw new Exception("qrCode data is empty or null");
            } catch (Exception ignore) {ignore.printStackTrace();}

        // A new parser is made per call with this manager as its listener, so the result arrives
        // through onParsedData or onErrorData.
        UIDataParser uiDataParser = new UIDataParser(activity, this);
        uiDataParser.parseActions(qr_code);
    }

    public boolean showController(HashMap<String, Object> map) {
        // A null or empty map gives false without touching any activity.
        if (map != null && map.size() > 0)
            return onParsedData(map);
        else
            return false;
    }

    @Override
    public boolean onParsedData(HashMap<String, Object> map) {
        String _class = null;
        String _instance = null;
        LinkedTreeMap _args = null;
        LinkedTreeMap _controller_args = null;
        LinkedTreeMap _controller_context = null;
        Intent _intent = null;
        boolean result = false;

        Logger.onChannel(Channel.DEBUG, "# QR-SCAN : ON PARSED DATA!");

        // Falls back to whatever UIService reports as visible; activity can still be null after
        // this.
        if (activity == null)
            activity = UIService.getVisibleActivity();


        try {
            _args = (LinkedTreeMap) map.get("args");

            // controller_class wins when both keys are present, and controller_instance_id is read
            // only without it. A missing "args" entry or a non-map value throws here, and the
            // method returns false.
            if (_args.containsKey("controller_class")) {
                _class = (String) _args.get("controller_class");
            } else if (_args.containsKey("controller_instance_id")) {
                _instance = (String) _args.get("controller_instance_id");
            }

            _controller_args = (LinkedTreeMap) _args.get("controller_args");
            _controller_context = (LinkedTreeMap) _args.get("controller_context");

        } catch (Exception ignore) {
            ignore.printStackTrace();
            return false;
        }

        //region Check if the _class or _instance have a value
        if ( _class == null &&  _instance == null) {
            Logger.onChannel(Channel.DEBUG, "# CLASS OR INSTANCE NOT FOUND");
            return false;
        }
        //endregion

        //region Check if it is for dialog
        if (_class != null &&  _class.toLowerCase().compareToIgnoreCase(AchievementDialog.class.getSimpleName()) == 0) {

            //region If activity isnt found return false
            if (activity == null)
                return false;
            //endregion

            //region Check if the session is valid
            if (!SessionProvider.haveLoginToken(activity))
                return false;
            //endregion

            String token    = SessionProvider.getSessionToken(activity);
            // Reached only with an activity and a stored login token; the request URL carries the
            // session token and the user_id string resource.
            String userId   = activity.getResources().getString(R.string.user_id);

            String msg = "";
            String val = "";

            String dialog_type = "";
            String time = "";

            try {
                // Reads action.args.message, action.args.value and action.name from
                // controller_args. If any step throws, the values not yet read stay empty strings
                // and the request is still made.
                LinkedTreeMap points_ = (LinkedTreeMap) _controller_args.get("action");

                LinkedTreeMap args = (LinkedTreeMap) points_.get("args");

                msg = (String) args.get("message");
                // Encoded as UTF-8 form data, so spaces become '+', before going into the URL.
                msg = URLEncoder.encode(msg, "UTF-8");
                val = (String) args.get("value");

                dialog_type = (String) points_.get("name");

            } catch (Exception ignore) { ignore.printStackTrace(); }

            //region Construct url
            String url = UrlsFactory.getRegisterPoints(token, userId, msg, dialog_type, val);
            //endregion

            HashMap<String, Object> response = downloadAction(url);

            //region If the response is valid, show the dialog
            if (response != null && response.size() != 0 && response.get("error") == null) {
                        // Success means a non-empty response without an "error" key. The server's
                        // message replaces the one sent, and its value arrives as a Double, so 30
                        // becomes the string "30.0".
                        msg = (String) response.get("message");
                        time = (Double) response.get("value")+"";
                        String animation = (String) _controller_args.get("animation_tmpl");
                        String dialog_tmpl = (String) _controller_args.get("ui_tmpl");
                        return UIService.showActionDialog(null, msg, time, animation, dialog_tmpl);
            }
            //endregion

            return false;
        }
        //endregion

        Logger.onChannel(Channel.DEBUG, "# _args : " + _args);
        Logger.onChannel(Channel.DEBUG, "# _class : " + _class);
        Logger.onChannel(Channel.DEBUG, "# _instance : " + _instance);
        Logger.onChannel(Channel.DEBUG, "# controller_args : " + _controller_args);
        Logger.onChannel(Channel.DEBUG, "# controller_context : " + _controller_context);

        //region Create transactions
        if (_class != null) { //is called by class

            Logger.onChannel(Channel.DEBUG, "# GETTING INTENT BY CLASS");

            try {
                // Looks the controller class up by name through the Controller factory. If lookup
                // fails the intent stays null, the first use below throws into the catch, and the
                // result is false.
                _intent = new Intent(activity, (Class<?>) Factory.of(Controller.class).getControllerClass(_class));
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }

        } else if (_instance != null) {

            Logger.onChannel(Channel.DEBUG, "# GETTING INTENT BY INSTANCE");

            try {
                // Gets a prepared Intent for the instance id from NavigationFactory; a failure
                // leaves the intent null, as above.
                _intent = NavigationFactory.getInstance().getIntentByInstance(activity, _instance);
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }

        }
        //endregion

        try {
            // Every key and value must be a String; a Gson number or nested object fails the cast,
            // which skips startActivity and returns false.
            if (_controller_args != null && _controller_args.size()>0)
                for (Object o : _controller_args.entrySet()) {
                    Map.Entry pairs = (Map.Entry) o;
                    _intent.putExtra((String) pairs.getKey(),
                            (String) pairs.getValue());
                }

            // Context entries are added after the arguments, so on a shared key the context value
            // replaces the argument value.
            if (_controller_context != null && _controller_context.size()>0)
                for (Object o : _controller_context.entrySet()) {
                    Map.Entry pairs = (Map.Entry) o;
                    _intent.putExtra((String) pairs.getKey(),
                            (String) pairs.getValue());
                }

            // setFlags replaces any flags already on the intent with SINGLE_TOP alone, so a copy
            // of the controller already at the top of the stack is reused instead of stacked
            // again.
            _intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Adds "isChild" = true to the intent through Utils.copyBundleValue.
            Utils.copyBundleValue("isChild", true, _intent);

            activity.startActivity(_intent);

            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void setOnUIDataManagerListener(OnUIDataManagerListener listener) {
        onUIDataManagerListener = listener;
    }

    @Override
    public void onErrorData(HashMap map) {

        Logger.onChannel(Channel.DEBUG, "# QR-SCAN : ON ERROR DATA!");

        // Defaults used when the error map is missing or malformed: code 0 and an empty message.
        // If only the code read fails, the message read before it is kept.
        int code = 0;
        String message = "";
        try {
            LinkedTreeMap error = (LinkedTreeMap) map.get("error");

            message = (String) error.get("message");
            // Gson yields numbers as Double, so the code is read through Number: 404.0 becomes
            // 404.
            code = ((Number) error.get("code")).intValue();
        } catch (Exception ignore) {ignore.printStackTrace();}

        // Without a registered listener the error is only logged.
        if (onUIDataManagerListener != null)
            onUIDataManagerListener.onError(code, message);
    }

    /**
     * Performs a GET through HTTPConnection and parses the body into a raw HashMap. It returns
     * null when there is no stream or the JSON cannot be parsed; the connection is closed on both
     * paths.
     */
    public HashMap<String, Object> downloadAction(String url) {
        //region Open connection and get response
        HTTPConnection connection = new HTTPConnection();
        InputStream stream = connection.doGet(url).getInputStream();
        //endregion

        //region Check if the input stream is valid. Parse the JSON response from it
        if (stream == null) {
            connection.closeGetConnection();
            return null;
        } else {
            Gson gson = new Gson();
            HashMap data = null;

            // Without a charset argument, the reader decodes the body with the platform default
            // charset.
            InputStreamReader isr = new InputStreamReader(stream);

            try {
                data = gson.fromJson(isr, HashMap.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            } catch (JsonIOException e) {
                e.printStackTrace();
            }

            try {
                isr.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            connection.closeGetConnection();
            return data;
        }
        //endregion
    }

    //region Classes & Interfaces
    public interface OnUIDataManagerListener {
        /**
         * Receives the code and message taken from an "error" map reported by the parser.
         */
        public void onError(int code, String message);
    }
    //endregion
}

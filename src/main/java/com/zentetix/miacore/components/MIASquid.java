/*
 * Resolves dotted expressions that start with "$mia" into strings taken from app resources,
 * settings, the session, location, a loyalty store or context maps. get handles the resource,
 * setting, location and loyalty forms, while the getContext overloads handle "$mia.context.<path>"
 * by walking nested values in a map. For malformed input the code prints a MIASquidException stack
 * trace, and for values it cannot resolve it returns the input expression unchanged, so callers
 * detect failure by comparing the result with their input.
 */
package com.zentetix.miacore.components;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.components.exceptions.MIASquidException;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.LocationProvider;
import com.zentetix.miacore.core.SessionProvider;
import com.zentetix.miacore.core.UserData;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class MIASquid {

    /**
     * Segments are compared ignoring case. A second segment that matches no branch, such as
     * "$mia.foo", returns exp unchanged without printing anything.
     */
    public static String get(Context context, String exp) {

        String[] expArray = parse_exp(exp);

        if (expArray != null && expArray.length >= 2) {
            if (expArray[0].compareToIgnoreCase("$mia") == 0) {
                if (expArray[1].compareToIgnoreCase("res") == 0) {
                    if (expArray.length >= 3 && expArray[2].compareToIgnoreCase("string") == 0) {
                        if (expArray.length >= 4) {
                            String stringName = expArray[3];
                            try {

                                int identifier = 0;
                                // An empty name leaves the identifier at 0, so getString throws
                                // NotFoundException, which is caught, and exp is returned
                                // unchanged.
                                if (stringName != null && stringName.length() > 0) {
                                    identifier = context.getResources().getIdentifier(stringName, "string", context.getPackageName());
                                }
                                exp = context.getResources().getString(identifier);
                            } catch (Resources.NotFoundException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                throw new MIASquidException(exp, "invalid res string");
                            } catch (MIASquidException ee) {
                                ee.printStackTrace();

                            }
                        }
                    }


                } else if (expArray[1].compareToIgnoreCase("app_settings") == 0) {
                    if (expArray.length >= 3) {

                        if (expArray[2].compareToIgnoreCase("token") == 0) {
                            exp = SessionProvider.sessionManager(context).get(UserData.KEY_TOKEN);
                        } else if (expArray[2].compareToIgnoreCase("dtoken") == 0) {
                            exp = Utils.getDeviceToken(context);
                        } else if (expArray[2].compareToIgnoreCase("platform") == 0) {
                            exp = "android";
                        } else {
                            //try to get in IPConstants
                            String res = IPConstants.getKeySafely(expArray[2]);
                            //first in IPConstants
                            if (res != null && res.length() > 0) {
                                return res;
                            } else {

                                ObjectStore store = new ObjectStore(context);
                                //then in the object store
                                String settingValue = store.get(expArray[2], String.class);
                                if (settingValue != null && settingValue.length() > 0) {
                                    exp = settingValue;
                                } else {
                                    //last in the session
                                    String sessionVlue = SessionProvider.sessionManager(context).get(expArray[2]);
                                    if (sessionVlue != null && sessionVlue.length() > 0) {
                                        exp = sessionVlue;
                                    }
                                }
                            }
                        }
                    } else {
                        try {
                            throw new MIASquidException(exp, "invalid setting");
                        } catch (MIASquidException ee) {
                            ee.printStackTrace();

                        }
                    }

                } else if (expArray[1].compareToIgnoreCase("location") == 0) {
                    if (expArray.length >= 3) {
                        LocationProvider locationProvider = new LocationProvider(context);
                        // Any third segment other than "lat" returns the longitude.
                        if (expArray[2].compareToIgnoreCase("lat") == 0) {
                            exp = String.valueOf(locationProvider.getPosition().getLat());
                        } else {
                            exp = String.valueOf(locationProvider.getPosition().getLng());
                        }


                    } else {
                        try {
                            throw new MIASquidException(exp, "invalid setting");
                        } catch (MIASquidException ee) {
                            ee.printStackTrace();

                        }
                    }
                } else if (expArray[1].compareToIgnoreCase("loyalty") == 0) {
                    if (expArray.length >= 3) {

                        ObjectStore store = new ObjectStore(context);

                        // Only the third segment is used, so "$mia.loyalty.points.x" looks up
                        // "loyalty.points".
                        String loyalty_key = "loyalty." + expArray[2];

                        if (store.contains(loyalty_key)) {
                            exp = store.get(loyalty_key, String.class);
                        }

                    } else {
                        try {
                            throw new MIASquidException(exp, "invalid setting");
                        } catch (MIASquidException ee) {
                            ee.printStackTrace();

                        }
                    }
                }
            } else {
                try {
                    throw new MIASquidException(exp, "invalid first param exp");
                } catch (MIASquidException ee) {
                    ee.printStackTrace();

                }
            }
        } else {
            try {
                throw new MIASquidException(exp, "invalid exp");
            } catch (MIASquidException e) {
                e.printStackTrace();
            }
        }

        return exp;

    }

    public static String getContext(Activity activity, String exp) {
        // Resolves against the activity's bundle values only.
        HashMap hm = Utils.getBundleValues(activity);

        return getContext(hm, exp);
    }

    /**
     * Returns null when the component has no instance id or activity. Context-manager entries are
     * added after the bundle values, so they override bundle values with the same key.
     */
    public static String getContext(MIABaseContainer component, String exp) {
        FragmentActivity activity = component.getActivity();
        String instance_id = component.getInstanceId();


        String key_instance = null;
        if (instance_id != null && activity != null) {
            key_instance = instance_id;
            HashMap hm = Utils.getBundleValues(activity);

            HashMap<String, Object> hmContextManager = JSONUtils.JSONObjectToHashMap(component.getContextManager().get());
            hm.putAll(hmContextManager);

            String res = getContext(hm, exp);
            // A result equal to exp (ignoring case) means the lookup failed. The next attempts add
            // "_" plus the instance id, so with instance "c1", "$mia.context.user" retries as key
            // path "user_c1", then tries the bundle alone, with and without the suffix.
            if (res == null || res.equalsIgnoreCase(exp)) {
                res = getContext(hm, exp + "_" + key_instance);
            }
            if (res == null || res.equalsIgnoreCase(exp)) {
                res = getContext(activity, exp);
            }
            if (res == null || res.equalsIgnoreCase(exp)) {
                res = getContext(activity, exp + "_" + key_instance);
            }
            return res;
        }
        return null;
    }


    /**
     * Handles only "$mia.context.<path>". Example: "$mia.context.user.name" becomes key path
     * "user.name", which is then looked up as a nested value in hm.
     */
    public static String getContext(HashMap<String, Object> hm, String exp) {

        String[] expArray = parse_exp(exp);

        if (expArray != null && expArray.length >= 2) {
            if (expArray[0].compareToIgnoreCase("$mia") == 0) {
                if (expArray[1].compareToIgnoreCase("context") == 0) {

                    if (expArray.length >= 3) {

                        String keyPath = exp;

                        if (expArray[2] != null) {
                            keyPath = MIASquid.getKeyPath(expArray, 2);
                        }
                        Object settingValue = MIASquid.getValueWithKeyPath(hm, keyPath);
                        // A missing value keeps exp.
                        if (settingValue != null) {
                            exp = String.valueOf(settingValue);
                        }

                    } else {
                        try {
                            throw new MIASquidException(exp, "invalid setting");
                        } catch (MIASquidException ee) {
                            ee.printStackTrace();

                        }
                    }
                }
            } else {
                try {
                    throw new MIASquidException(exp, "invalid first param exp");
                } catch (MIASquidException ee) {
                    ee.printStackTrace();

                }
            }
        } else {
            try {
                throw new MIASquidException(exp, "invalid exp");
            } catch (MIASquidException e) {
                e.printStackTrace();
            }
        }

        return exp;
    }

    /**
     * exp must be non-null; any string starting with '$' counts, not only "$mia".
     */
    public static boolean isSquid(String exp) {
        return exp.startsWith("$");
    }

    /**
     * Returns the last dot-separated segment, so "$mia.context.user.name" gives "name".
     */
    public static String getKey(String exp) {
        if (MIASquid.isSquid(exp)) {
            String[] expArray = parse_exp(exp);
            return expArray[expArray.length - 1];
        }
        return null;
    }

    /**
     * String.split drops trailing empty strings, so "$mia." yields a single segment and is treated
     * as an invalid expression.
     */
    private static String[] parse_exp(String exp) {
        String[] split = exp.split("\\.");


        return split;
    }

    /**
     * Joins the segments from indexChecked onward with dots. For example,
     * {"$mia","context","a","b"} with index 2 gives "a.b".
     */
    private static String getKeyPath(String[] expArray, Integer indexChecked) {
        String keyPath = null;

        if (expArray != null &&
                indexChecked != null &&
                expArray.length != 0) {

            String[] arrayCopyOfPath = Arrays.copyOfRange(expArray, indexChecked, expArray.length);
            keyPath = join(arrayCopyOfPath, ".");

        }

        return keyPath;

    }


    private static String join(String[] r, String separator) {
        int len = r.length;

        if (len == 0)
            return "";

        StringBuilder out = new StringBuilder();

        out.append(r[0]);

        for (int i = 0; i < len - 1; i++) {
            out.append(separator);
            out.append(r[i + 1]);
        }

        return out.toString();
    }

    /**
     * Every token except the last must name a nested object. A missing token returns null. A
     * non-object value is parsed from its string form, and if that fails the walk continues on an
     * empty object, so the leaf lookup gives null. With a single token, the leaf is read from the
     * top level.
     */
    private static Object getValueWithKeyPath(HashMap<String, Object> context, String keyPath) {
        Object finalValue;

        JSONObject js = JSONUtils.HashMapToJSONObject(context);

        StringTokenizer st = new StringTokenizer(keyPath, ".");
        Object tmpJson;

        while (st.countTokens() > 1) {
            String token = st.nextToken();
            if (js != null && js.has(token)) {
                tmpJson = js.opt(token);

                if (tmpJson instanceof JSONObject) {
                    js = (JSONObject) tmpJson;
                } else if (tmpJson instanceof LinkedTreeMap) {
                    // Nested maps built by Gson arrive as LinkedTreeMap and are converted so the
                    // walk can continue.
                    js = JSONUtils.LinkedTreeMapToJSONObject((LinkedTreeMap) tmpJson);

                } else {
                    try {
                        js = new JSONObject(tmpJson.toString());
                    } catch (JSONException e) {
                        js = new JSONObject();
                    }
                }
            } else {
                js = null;
                break;
            }
        }

        String leafKey = st.nextToken();
        finalValue = js != null ? js.opt(leafKey) : null;

        return finalValue;
    }


}

/*
 * Signs a user in to Facebook through the SimpleFacebook library and turns their profile into a
 * JSON object for the caller. login first calls askPermissions, which asks for the permissions in
 * the permissions array unless basic profile and email access are already granted, and then starts
 * the library login. A successful login flows straight into getUserData, which fetches the profile
 * with a 500 by 500 square picture and hands the converted JSON to the OnResponseListener.
 * Failures at either stage reach the same listener through onError, carrying the library's message
 * or reason.
 */
package com.zentetix.miacore.social.channels;

import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnNewPermissionsListener;
import com.sromku.simple.fb.listeners.OnProfileListener;
import com.sromku.simple.fb.utils.Attributes;
import com.sromku.simple.fb.utils.PictureAttributes;

import java.util.List;

import org.json.JSONObject;

public class FacebookChannel implements SocialChannel {

    /**
     * Permissions requested by askPermissions when the granted set lacks public_profile or an
     * email permission.
     */
    private Permission[] permissions = new Permission[]{
            Permission.USER_PHOTOS,
            Permission.EMAIL,
            Permission.PUBLISH_ACTION,
            Permission.USER_BIRTHDAY,
            Permission.USER_LOCATION
    };

    @Override
    public void login(final OnResponseListener response) {
        // Runs before the login call; login goes ahead as soon as askPermissions returns, and the
        // outcome of the permission request is not fed back here.
        askPermissions();

        SimpleFacebook.getInstance().login(new OnLoginListener() {
            @Override
            public void onLogin(String s, List<Permission> permissions, List<Permission> permissions2) {
                // Chains the profile fetch onto a successful login, so the caller's onSuccess
                // receives profile JSON rather than the login result.
                getUserData(response);
            }

            @Override
            public void onCancel() {
                // A cancelled login is reported as an error with a null message.
                response.onError(null);
            }

            @Override
            public void onException(Throwable throwable) {
                response.onError(throwable.getMessage());
            }

            @Override
            public void onFail(String s) {
                response.onError(s);
            }
        });
    }

    @Override
    public void logout(OnResponseListener listener) {
        SimpleFacebook.getInstance().logout(null);
    }

    @Override
    public void getUserData(final OnResponseListener response) {

        // Requests the profile picture as a 500 by 500 square.
        PictureAttributes pictureAttributes = Attributes.createPictureAttributes();
        pictureAttributes.setHeight(500);
        pictureAttributes.setWidth(500);
        pictureAttributes.setType(PictureAttributes.PictureType.SQUARE);

        Profile.Properties properties = new Profile.Properties.Builder()
                .add("id")
                .add("name")
                .add("email")
                .add("gender")
                .add("languages")
                .add("first_name")
                .add("middle_name")
                .add("last_name")
                .add("locale")
                .add("location")
                .add("birthday")
                .add("picture", pictureAttributes)
                .build();

        SimpleFacebook.getInstance().getProfile(properties, new OnProfileListener() {
            @Override
            public void onComplete(Profile profile) {
                super.onComplete(profile);
                // Each callback checks response for null, so getUserData can be called with no
                // listener and still run the fetch.
                if (response != null)
                    response.onSuccess(convertProfileToObject(profile));
            }

            @Override
            public void onException(Throwable throwable) {
                super.onException(throwable);
                if (response != null)
                    response.onError(throwable.getMessage());
            }

            @Override
            public void onFail(String reason) {
                super.onFail(reason);
                if (response != null)
                    response.onError(reason);
            }
        });

    }

    /**
     * Copies selected profile fields into the keys the caller reads: the email goes under both usr
     * and email, the session token under fb_access_token, and the location name under city, or an
     * empty string when there is no location. A null field value leaves its key out of the object.
     * Returns null if any put throws, so onSuccess can receive null.
     */
    private JSONObject convertProfileToObject(Profile profile) {
        JSONObject object = new JSONObject();

        try {
            object.put("usr", profile.getEmail());
            object.put("gender", profile.getGender());
            object.put("last_name", profile.getLastName());
            object.put("first_name", profile.getFirstName());
            object.put("birthday", profile.getBirthday());
            object.put("email", profile.getEmail());
            object.put("fb_access_token", SimpleFacebook.getInstance().getToken());
            object.put("fb_user_id", profile.getId());
            object.put("city", profile.getLocation() != null ? profile.getLocation().getName() : "");
            object.put("ccode", profile.getLocale());

            return object;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private void askPermissions() {

        // Skips the request when public_profile is granted together with either email or
        // contact_email.
        if (SimpleFacebook.getInstance().getGrantedPermissions().contains("public_profile") &&
                (SimpleFacebook.getInstance().getGrantedPermissions().contains("email") || SimpleFacebook.getInstance().getGrantedPermissions().contains("contact_email")))
            return;

        OnNewPermissionsListener permissionsListener = new OnNewPermissionsListener() {
            @Override
            public void onSuccess(String s, List<Permission> list, List<Permission> list2) {

            }

            @Override
            public void onFail(String s) {

            }

            @Override
            public void onException(Throwable throwable) {
                throwable.printStackTrace();
            }

            @Override
            public void onCancel() {

            }
        };

        // Passes the whole permissions array, not only the entries that are missing.
        SimpleFacebook.getInstance().requestNewPermissions(permissions, permissionsListener);
    }

    @Override
    public boolean sessionIsActive() {
        return false;
    }
}

package com.zentetix.miacore.api.providers;

import android.content.Context;

import com.zentetix.miacore.core.UserData;

import java.util.HashMap;

/**
 * The signed-in user as the backend returned it (dologin.php fields: token, email, name ...),
 * kept in UserData so that the legacy screens and core.SessionProvider read the same session.
 */
public class SessionProvider {

    private final Context context;

    public SessionProvider(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * True when a non-empty token is stored, that is while a user is signed in.
     */
    public boolean hasToken() {
        return getToken().length() > 0;
    }

    /**
     * "" when no user is signed in.
     */
    public String getToken() {
        String token = UserData.getInstance(context).getUserData(UserData.KEY_TOKEN);
        return token == null ? "" : token;
    }

    public HashMap<String, String> getUserData() {
        HashMap<String, String> data = UserData.getInstance(context).getAllUserData();
        return data == null ? new HashMap<String, String>() : new HashMap<>(data);
    }

    /**
     * Adds the fields to the stored user, replacing those of the same name.
     */
    public void store(HashMap<String, String> userData) {
        UserData.getInstance(context).saveUserData(userData);
    }

    public void storeToken(String token) {
        UserData.getInstance(context).save(UserData.KEY_TOKEN, token);
    }

    /**
     * Forgets the user.
     */
    public void clear() {
        UserData.getInstance(context).deleteUserData();
    }
}

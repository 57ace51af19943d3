package com.zentetix.miacore.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Identifiers of this installation (kept until the app is removed or its data cleared) and of the
 * current process run (the session).
 */
public class InstallationUtils {

    private static final String PREFERENCES = "mia_installation";
    private static final String KEY_INSTALLATION_ID = "installation_id";

    private static String sessionId;
    private static String installationId;

    /**
     * Starts a new session: called once when the application is created.
     */
    public static synchronized void initialize() {
        sessionId = UUID.randomUUID().toString();
    }

    /**
     * The id of the current run; one is made if initialize has not run yet.
     */
    public static synchronized String getSessionId() {
        if (sessionId == null) {
            initialize();
        }
        return sessionId;
    }

    /**
     * A random id made on first use and stored, so the same installation always sends the same id.
     */
    public static synchronized String getInstallationId(Context context) {
        if (installationId != null) {
            return installationId;
        }
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String id = preferences.getString(KEY_INSTALLATION_ID, null);
        if (id == null || id.length() == 0) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_INSTALLATION_ID, id).commit();
        }
        installationId = id;
        return installationId;
    }
}

package com.zentetix.miacore.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

/**
 * The locale the app talks to the backend in (its language goes out as "ccode" / "lang").
 */
public class LocaleUtils {

    private static LocaleUtils instance;

    public static synchronized LocaleUtils getInstance() {
        if (instance == null) {
            instance = new LocaleUtils();
        }
        return instance;
    }

    /**
     * The first locale of the context's configuration, that is the language the app is shown in;
     * the JVM default when there is no context or no configuration.
     */
    public Locale getLocale(Context context) {
        Locale locale = null;
        if (context != null && context.getResources() != null) {
            Configuration configuration = context.getResources().getConfiguration();
            if (configuration != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (!configuration.getLocales().isEmpty()) {
                        locale = configuration.getLocales().get(0);
                    }
                } else {
                    locale = configuration.locale;
                }
            }
        }
        return locale != null ? locale : Locale.getDefault();
    }

    /**
     * Makes locale the default for formatting (dates, numbers) in the whole process; null is
     * ignored.
     */
    public void setLocale(Locale locale) {
        if (locale != null) {
            Locale.setDefault(locale);
        }
    }
}

package com.zentetix.miacore.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Remembers the push messages already shown, so that one delivered twice (the push service may
 * redeliver, and both the old and the new registration may receive it) is shown once. A message is
 * known by its message id, or, without one, by its instance, collapse key, sender and sent time.
 * The last MAX_ENTRIES messages are kept.
 */
public class PushHistory {

    private static final String PREFERENCES = "mia_push_history";
    private static final String KEY_ENTRIES = "entries";
    private static final String SEPARATOR = "\n";
    private static final int MAX_ENTRIES = 100;

    private final SharedPreferences preferences;

    public PushHistory(Context context) {
        this.preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * True the first time a message is seen, and records it; false for a message already
     * recorded. notificationId is the id the message is shown under, kept with the record.
     */
    public synchronized boolean isANewNotification(Object collapseKey, String instance, int notificationId, Object from, Object sentTime, Object messageId) {
        String key = keyOf(collapseKey, instance, from, sentTime, messageId);
        List<String> entries = load();
        for (String entry : entries) {
            if (entry.substring(entry.indexOf(' ') + 1).equals(key)) {
                return false;
            }
        }
        entries.add(notificationId + " " + key);
        while (entries.size() > MAX_ENTRIES) {
            entries.remove(0);
        }
        save(entries);
        return true;
    }

    private static String keyOf(Object collapseKey, String instance, Object from, Object sentTime, Object messageId) {
        String raw;
        if (messageId != null && messageId.toString().length() > 0) {
            raw = "id:" + messageId;
        } else {
            raw = "msg:" + instance + "|" + collapseKey + "|" + from + "|" + sentTime;
        }
        // one record a line
        return raw.replace(SEPARATOR, " ");
    }

    private List<String> load() {
        String stored = preferences.getString(KEY_ENTRIES, "");
        List<String> entries = new ArrayList<>();
        if (stored.length() > 0) {
            entries.addAll(Arrays.asList(stored.split(SEPARATOR)));
        }
        return entries;
    }

    private void save(List<String> entries) {
        StringBuilder stored = new StringBuilder();
        for (String entry : entries) {
            if (stored.length() > 0) {
                stored.append(SEPARATOR);
            }
            stored.append(entry);
        }
        preferences.edit().putString(KEY_ENTRIES, stored.toString()).commit();
    }
}

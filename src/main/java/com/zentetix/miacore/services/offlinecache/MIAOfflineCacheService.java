package com.zentetix.miacore.services.offlinecache;

import android.content.Context;
import android.content.SharedPreferences;

import com.zentetix.miacore.core.SettingsModel;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps on the device a copy of the data channels the settings list under "offline_caches"
 * ({channel, url, timestamp}), so they can be shown without a connection. A channel is downloaded
 * again only when the settings give it another timestamp than the stored copy's (or there is no
 * copy); downloads run one at a time in the background.
 */
public class MIAOfflineCacheService {

    private static final String PREFERENCES = "mia_offline_caches";
    private static final String DIRECTORY = "offline_caches";
    private static final int TIMEOUT_MS = 30000;

    private final Context context;
    private final SharedPreferences timestamps;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Map<String, String> memory = new HashMap<>();

    public MIAOfflineCacheService(Context context) {
        this.context = context;
        this.timestamps = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Brings the stored copies up to date with the settings' list; null or entries without a
     * channel or url are skipped.
     */
    public void update(SettingsModel.OfflineCache[] caches) {
        if (caches == null) {
            return;
        }
        for (SettingsModel.OfflineCache cache : caches) {
            if (cache == null || isEmpty(cache.getChannel()) || isEmpty(cache.getUrl())) {
                continue;
            }
            final String channel = cache.getChannel();
            final String url = cache.getUrl();
            final String timestamp = String.valueOf(cache.getTimestamp());
            if (timestamp.equals(timestamps.getString(channel, null)) && fileOf(channel).exists()) {
                continue;
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(channel, url, timestamp);
                }
            });
        }
    }

    /**
     * The stored copy of a channel as text; null when there is none.
     */
    public synchronized String getData(String channel) {
        if (channel == null) {
            return null;
        }
        if (memory.containsKey(channel)) {
            return memory.get(channel);
        }
        File file = fileOf(channel);
        if (!file.exists()) {
            return null;
        }
        try {
            String data = Utils.inputStreamToString(new FileInputStream(file));
            memory.put(channel, data);
            return data;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Releases what is held in memory (the app is trimmed or ends); the copies on the device stay.
     */
    public synchronized void finalizeService() {
        memory.clear();
    }

    private void download(String channel, String url, String timestamp) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                Logger.onChannel(Channel.DEBUG, "# OFFLINE CACHE [" + channel + "] not updated: HTTP " + status);
                return;
            }
            String data = Utils.inputStreamToString(connection.getInputStream());
            File file = fileOf(channel);
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            synchronized (this) {
                memory.put(channel, data);
            }
            timestamps.edit().putString(channel, timestamp).apply();
            Logger.onChannel(Channel.DEBUG, "# OFFLINE CACHE [" + channel + "] updated to " + timestamp);
        } catch (IOException e) {
            Logger.onChannel(Channel.DEBUG, "# OFFLINE CACHE [" + channel + "] not updated: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private File fileOf(String channel) {
        // the channel name becomes a file name: anything but letters, digits, '-' and '_' is replaced
        return new File(new File(context.getFilesDir(), DIRECTORY), channel.replaceAll("[^A-Za-z0-9_-]", "_"));
    }

    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

}

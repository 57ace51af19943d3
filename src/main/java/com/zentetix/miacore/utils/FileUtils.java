package com.zentetix.miacore.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Reading of files shipped with the app.
 */
public class FileUtils {

    /**
     * The JSON object held by a raw resource (UTF-8); an empty object when the resource is missing
     * or is not a JSON object, so that callers can iterate its keys safely.
     */
    public static JSONObject readJSONFromRaw(Context context, int resourceId) {
        InputStream in = null;
        try {
            in = context.getResources().openRawResource(resourceId);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new JSONObject(new String(out.toByteArray(), "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONObject();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}

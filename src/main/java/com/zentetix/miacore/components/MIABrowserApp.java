/*
 * Opens a URL in whichever installed app handles it, when another component sends
 * r_open_url_string with the URL as a String. It has no UI and reports ready as soon as it is
 * created.
 */
package com.zentetix.miacore.components;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;

@Receptors(@Receptor({"r_open_url_string", "onOpenUrlString"}))
public class MIABrowserApp extends MIABaseComponent {
    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public Object onMessageReceived(String msg, String emitter, Object payload) {
        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRetainInstance(true);

        this.componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    private void onOpenUrlString(Object payload) {
        // Null and non-String payloads are ignored without any signal; the string becomes the data
        // of an ACTION_VIEW intent exactly as given.
        if (payload != null) {
            if (payload instanceof String) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(payload.toString()));
                try {
                    this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // no installed app can open this url
                }
            }
        }
    }
}

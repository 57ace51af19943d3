/*
 * Reads the target and fallback addresses once when the fragment is created and launches them with
 * a view intent when a receptor asks. Each non-empty request fires exactly one signal, after
 * trying the given address first and the fallback second. With no view, it reports ready at the
 * end of onCreate.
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
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

/**
 * Opens another app through its URL scheme. args.url is the address (e.g. "whatsapp://send");
 * r_open opens it, r_open_url opens a given address. When no app handles it, args.fallback_url
 * (e.g. the store page) is opened instead, and "not_handled" fires when there is none.
 */
@Receptors({
        @Receptor({"r_open", "onOpen"}),
        @Receptor({"r_open_url", "onOpenUrl"})
})
@Signals({
        @Signal({"opened", "onOpened"}),
        @Signal({"not_handled", "onNotHandled"})
})
public class MIAUrlScheme extends MIABaseComponent {

    private String url = "";
    private String fallbackUrl = "";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // When args is missing, optJSONObject returns null and the chained call throws; the catch
        // leaves both addresses empty, so r_open then does nothing.
        try {
            url = getComponent().optJSONObject("args").optString("url");
            fallbackUrl = getComponent().optJSONObject("args").optString("fallback_url");
        } catch (Exception e) {
            url = "";
            fallbackUrl = "";
        }
        componentIsReady();
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public Object onMessageReceived(String sender, String senderName, Object message) {
        return null;
    }

    private void onOpen(Object ignored) {
        open(url);
    }

    private void onOpenUrl(Object address) {
        if (address instanceof String)
            open((String) address);
    }

    private void open(String address) {
        if (address == null || address.length() == 0)
            return;
        if (start(address)) {
            fireSignal("onOpened", address);
        } else if (fallbackUrl != null && fallbackUrl.length() > 0 && start(fallbackUrl)) {
            fireSignal("onOpened", fallbackUrl);
        } else {
            fireSignal("onNotHandled", address);
        }
    }

    private boolean start(String address) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
            // A context that is not an activity can start an activity only with
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}

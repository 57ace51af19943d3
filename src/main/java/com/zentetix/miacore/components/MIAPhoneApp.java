package com.zentetix.miacore.components;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;

/**
 * <h1>MIAPhoneApp</h1>
 * Opens the phone dialer with a number, as MIAMailApp opens the mail app with a recipient. The
 * number comes on r_number (or args.number) and the dialer opens on r_open; r_open_number does
 * both. The user still confirms the call.
 */
@Receptors(
        {
                @Receptor({"r_number", "onNumber"}),
                @Receptor({"r_open", "onOpen"}),
                @Receptor({"r_open_number", "onOpenNumber"})
        }
)
public class MIAPhoneApp extends MIABaseComponent
{
    private String number = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        if (getComponent() != null && getComponent().optJSONObject("args") != null && getComponent().optJSONObject("args").optString("number").length() > 0)
            number = getComponent().optJSONObject("args").optString("number");
        componentIsReady();
    }

    @Override
    public Object onMessageReceived(String trigger_event, String target_uid, Object message) {
        return null;
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    private void onNumber(Object message) {
        if (message != null && (message instanceof String || message instanceof Number))
            number = message.toString();
    }

    // ACTION_DIAL needs no permission: the dialer shows the number and the user places the call.
    private void onOpen(Object message) {
        if (number == null || number.trim().length() == 0)
            return;
        Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number.replaceAll("[^0-9+*#,;]", ""), null));
        startActivity(dialIntent);
    }

    private void onOpenNumber(Object message) {
        onNumber(message);
        onOpen(null);
    }
}

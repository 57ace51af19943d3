/*
 * Opens an external mail app addressed to a stored recipient. The recipient field is set by any
 * String message given to onRecipient and keeps its value across calls. onOpenRecipient sets the
 * recipient from its message and then starts an ACTION_SENDTO intent with a mailto URI built from
 * it. The component has no UI, reports itself ready on creation and returns null for every direct
 * message.
 */
package com.zentetix.miacore.components;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;

/**
 * <h1>MIAMailApp</h1>
 * Component that help you open external mailing Application for sending message
 * You can define the recipient
 *
 * <p><blockquote>
 * <i>An extension of <code>MIABaseComponent.java</code></i>
 *
 * @see com.zentetix.miacore.components.base.MIABaseComponent.java
 */
@Receptors(
        {
                @Receptor({"r_recipient", "onRecipient"}),
                @Receptor({"r_open", "onOpen"}),
                @Receptor({"r_open_recipient", "onOpenRecipient"})
        }
)
public class MIAMailApp extends MIABaseComponent
{
    // Stays null until a String message arrives, and keeps the latest one afterwards.
    private String recipient = null; // Mail Address

    // Component lifecycle callbacks
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    @Override
    public Object onMessageReceived(String trigger_event, String target_uid, Object message) {
        return null;
    }

    @Override
    public boolean hasUI() {
        return false;
    }


    // Receptors callbacks
    private void onRecipient(Object message) {
        // A null or non-String message is ignored, so the earlier recipient stays in place.
        if(message!=null && message instanceof String)
        {
            recipient = message.toString();
        }
    }

    private void onOpen(Object message) {
        if(recipient == null)
        {
            return;
        }
    }

    private void onOpenRecipient(Object message) {
        // Only a String message leads to a mail app being opened; any other message does nothing.
        if(message!=null && message instanceof String)
        {
            onRecipient(message);
            onOpen(null);

            Intent emailintent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("mailto:" + recipient));
            startActivity(emailintent);
        }
    }
}

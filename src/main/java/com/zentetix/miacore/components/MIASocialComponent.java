/*
 * Keeps text, url and subject as fields that args set in onCreate and that later receptors
 * overwrite. r_share may overwrite them again, then builds the body with getShareText and opens
 * the chooser. Every value stays for later shares until it is replaced.
 */
package com.zentetix.miacore.components;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.utils.StringUtils;

import org.json.JSONObject;

/**
 * Shares content through the apps of the device (the system share sheet). The text, link and
 * subject come from args (text, url, subject, localized) or from r_text, r_url and r_subject;
 * r_share opens the sheet, taking an object {text, url, subject} to override them.
 */
@Receptors({
        @Receptor({"r_text", "onText"}),
        @Receptor({"r_url", "onUrl"}),
        @Receptor({"r_subject", "onSubject"}),
        @Receptor({"r_share", "onShare"})
})
@Signals({
        @Signal({"shared", "onShared"})
})
public class MIASocialComponent extends MIABaseComponent {

    private String text = "";
    private String url = "";
    private String subject = "";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        JSONObject args = getComponent() != null ? getComponent().optJSONObject("args") : null;
        if (args != null) {
            // The text and subject pass through localizeRaw, but the link does not.
            text = StringUtils.localizeRaw(getContext(), args.optString("text"));
            url = args.optString("url");
            subject = StringUtils.localizeRaw(getContext(), args.optString("subject"));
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

    private void onText(Object value) {
        // Null is ignored, so the earlier value stays; any other object is stored as its toString.
        if (value != null)
            text = value.toString();
    }

    private void onUrl(Object value) {
        if (value != null)
            url = value.toString();
    }

    private void onSubject(Object value) {
        if (value != null)
            subject = value.toString();
    }

    /**
     * The shared text is the text and the link on separate lines; nothing opens when both are
     * empty.
     */
    String getShareText() {
        String body = text != null ? text.trim() : "";
        // With text " Hi " and url "u" the body is "Hi\nu"; with no text it is just "u", because
        // only the text is trimmed.
        if (url != null && url.length() > 0)
            body = body.length() > 0 ? body + "\n" + url : url;
        return body;
    }

    private void onShare(Object data) {
        if (data instanceof JSONObject) {
            JSONObject content = (JSONObject) data;
            // Only the keys present are replaced, and the replacements stay in the fields for
            // later shares.
            if (content.has("text"))
                text = content.optString("text");
            if (content.has("url"))
                url = content.optString("url");
            if (content.has("subject"))
                subject = content.optString("subject");
        }

        String body = getShareText();
        if (body.length() == 0)
            return;

        Intent intent = new Intent(Intent.ACTION_SEND);
        // The plain text type lets any app that accepts text/plain appear in the sheet.
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, body);
        // An empty subject is neither sent nor used as the chooser title, which then gets null.
        if (subject != null && subject.length() > 0)
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        startActivity(Intent.createChooser(intent, subject != null && subject.length() > 0 ? subject : null));
        // This fires as soon as the chooser is started, before the user picks an app or cancels.
        fireSignal("onShared", body);
    }
}

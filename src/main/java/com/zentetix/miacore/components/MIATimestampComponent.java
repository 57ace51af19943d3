package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Gives the current time: as unix seconds, or as text when args.format holds a date pattern
 * (e.g. "yyyy-MM-dd HH:mm:ss"). "convert" formats a given unix time (seconds or milliseconds)
 * the same way.
 */
@Receptors({
        @Receptor({"get", "onGet"}),
        @Receptor({"convert", "onConvert"})
})
@Signals({
        @Signal({"timestamp", "onTimestamp"})
})
public class MIATimestampComponent extends MIABaseComponent {

    private String format = "";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        try {
            format = getComponent().optJSONObject("args").optString("format");
        } catch (Exception e) {
            format = "";
        }
        componentIsReady();
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public Object onMessageReceived(String sender, String senderName, Object message) {
        if (message instanceof MessageModel && ((MessageModel) message).getTrigger_event().equalsIgnoreCase("getValue"))
            return format(System.currentTimeMillis());
        return null;
    }

    String format(long millis) {
        if (format == null || format.length() == 0)
            return String.valueOf(millis / 1000L);
        try {
            return new SimpleDateFormat(format, Locale.getDefault()).format(new Date(millis));
        } catch (IllegalArgumentException e) {
            return String.valueOf(millis / 1000L);
        }
    }

    private void onGet(Object ignored) {
        fireSignal("onTimestamp", format(System.currentTimeMillis()));
    }

    private void onConvert(Object time) {
        if (time == null)
            return;
        try {
            long value = (long) Double.parseDouble(time.toString().trim());
            fireSignal("onTimestamp", format(value < 100000000000L ? value * 1000L : value));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Writes fixed greeting or farewell lines, or a given message, to the DEBUG log channel when the
 * events named in its Receptors annotation arrive. It has no UI, reports itself ready on creation,
 * is retained across activity recreation and returns null for every direct message.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

/**
 * <h1>MIALog</h1>
 * Component that help you logging on channels
 *
 * <p><blockquote>
 * <i>An extension of <code>MIABaseComponent.java</code></i>
 *
 * @see com.zentetix.miacore.components.base.MIABaseComponent.java
 */
@Receptors(
        {
                // Each dotted event name is paired with the private method of the same second name
                // below.
                @Receptor({"log.hello", "logHello"}),
                @Receptor({"log.bye", "logBye"}),
                @Receptor({"log.string", "logString"})
        }
)
public class MIALog extends MIABaseComponent
{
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

    private void logHello(Object message) {
        Logger.onChannel(Channel.DEBUG,"# MIALog : Hello! Welcome in MIALog Component !");
    }

    private void logBye(Object message) {
        Logger.onChannel(Channel.DEBUG,"# MIALog : Bye bye! See you soon !");
    }

    private void logString(Object message) {
        // The message goes through string concatenation, so a null message logs as log "null" and
        // any other object logs its toString.
        Logger.onChannel(Channel.DEBUG,"# MIALog : log \""+message+"\"");
    }
}

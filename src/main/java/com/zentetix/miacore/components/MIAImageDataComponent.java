/*
 * Converts a Bitmap received on the convertImage receptor into JPEG bytes and fires them as the
 * onData signal; it has no UI and keeps its fragment across configuration changes.
 */
package com.zentetix.miacore.components;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import java.io.ByteArrayOutputStream;

@Receptors({
        @Receptor({"r_convert", "convertImage"})
})
@Signals({
        @Signal({"s_data", "onData"})
})
public class MIAImageDataComponent extends MIABaseComponent {

    @Override
    public Object onMessageReceived(String send_uid, String trigger_event, Object message) {
        return null;
    }

    @Override
    public boolean hasUI() {
        return false;
    }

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

    private void convertImage(Object arg) {
        // Any argument that is not a Bitmap, including null, is ignored and no signal is fired.
        // Quality 100 is the highest JPEG setting, and the whole encoded image is held in memory
        // before it is fired.
        if (arg instanceof Bitmap) {
            Bitmap b = (Bitmap) arg;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            fireSignal("onData", bos.toByteArray());
        }
    }
}

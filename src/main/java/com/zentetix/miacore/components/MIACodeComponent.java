/*
 * Shows a QR code together with a unique-id label and a loyalty-status label. The vcode, uniqueid
 * and status values are read from the container's context when the view is created. Once all
 * components are ready, the component dispatches a dataRequested message to its target. A
 * dataChanged message then triggers the update: the first data row is merged with the launching
 * Intent's extras, the data is bound into the view through MIADataProvider, and the QR image and
 * labels are filled in on the UI thread.
 */
package com.zentetix.miacore.components;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidmads.library.qrgenearator.QRGEncoder;

import com.google.zxing.WriterException;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MIACodeComponent extends MIABaseComponent {

    private String vcode;
    private String uniqueid = "";
    private int status = -1;
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        view = inflater.inflate(R.layout.miaimagecodeview, container, false);

        JSONObject v = getMiaBaseContainer().getContextManager().get();
        vcode = v.optString("vcode");
        uniqueid = v.optString("uniqueid");
        // Status is parsed as a float and truncated, so "2.0" and "2.7" both give 2. A missing
        // value defaults to "0", and a non-numeric string throws NumberFormatException out of
        // onCreateView.
        status = (int) Float.parseFloat(v.optString("status", "0"));

        styleComponent(view);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        componentIsReady();
    }

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public Object onMessageReceived(String sender, String trigger_signal, Object args) {

        // Any args that are not a MessageModel are replaced by a new default MessageModel.
        MessageModel messageModel = new MessageModel();
        if (args instanceof MessageModel) {
            messageModel = (MessageModel) args;
        }

        if (messageModel.getTrigger_event().equalsIgnoreCase("dataChanged")) {

            JSONObject res = (JSONObject) messageModel.getMessage();

            JSONArray newData = new JSONArray();

            try {
                // The first data row is rebuilt from the Intent's extras, then overwritten key by
                // key with the first received row. For example, extras {a:1,b:2} and a row {b:3}
                // give {a:1,b:3}.
                JSONObject oldValues = JSONUtils.HashMapToJSONObject(Utils.getBundleValues(getActivity().getIntent()));
                JSONObject newValues = res.optJSONArray("data").optJSONObject(0);
                Iterator<String> iter = newValues.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    oldValues.put(key, newValues.opt(key));
                }
                newData.put(oldValues);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Rows from index 1 onward are appended unchanged.
            for (int i = 1; i < res.optJSONArray("data").length(); i++) {
                newData.put(res.optJSONArray("data").optJSONObject(i));
            }

            try {
                res.put("data", newData);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Binds the merged data to this component's view as position 0.
            MIADataProvider dataProvider = new MIADataProvider(getActivity(), res, res.optJSONArray("bindings"), getComponent(), getRules(), false);
            dataProvider.bindViewHolder(view, 0);

            try {

                // The view updates are posted with runOnUiThread so they run on the UI thread
                // whichever thread delivered the message.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        ImageView code = (ImageView) view.findViewById(R.id.code);
                        TextView code_value_lbl = (TextView) view.findViewById(R.id.code_value_lbl);
                        TextView status_key_lbl = (TextView) view.findViewById(R.id.status_key_lbl);
                        // These labels use the values captured in onCreateView, not the newly
                        // merged data.
                        code_value_lbl.setText(uniqueid);
                        status_key_lbl.setText(Utils.getLoyaltyLabelByStatus(getContext(), status));

                        // Encodes vcode as text in a QR bitmap with dimension 360. If encoding
                        // throws, the image view is left unchanged.
                        QRGEncoder qrgEncoder = new QRGEncoder(vcode, null, "TEXT_TYPE", 360);

                        try {
                            // Getting QR-Code as Bitmap
                            Bitmap bitmap = qrgEncoder.encodeAsBitmap();
                            // Setting Bitmap to ImageView
                            code.setImageBitmap(bitmap);
                        }
                        catch (WriterException e) {
                            e.printStackTrace();
                        }

                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return null;
    }

    @Override
    public void onComponentsReady() {

        // Does not call super. It sends a dataRequested message to the uid returned by
        // onTargetUidRequested, and onMessageReceived acts only on a dataChanged trigger.
        MessageModel message = new MessageModel(null, Boolean.toString(false), "dataRequested");
        getDispatcher().dispatchMessage(onTargetUidRequested(), message);
    }
}

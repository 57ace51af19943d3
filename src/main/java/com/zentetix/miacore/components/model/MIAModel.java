package com.zentetix.miacore.components.model;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONObject;

/**
 * Holds a data model: the one in args "model" at first, then each value set on its receptor.
 * It emits the model when asked or changed, and answers the components targeting it with it, as
 * a data source does ("dataRequested" gives them "dataChanged").
 */
@Receptors({
		@Receptor({"model.set_value", "onSetValue"}),
		@Receptor({"model.get_value", "onGetValue"})
})
@Signals({
		@Signal({"model.value", "onValue"})
})
public class MIAModel extends MIABaseComponent {

	private Object model;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		JSONObject args = getComponent() != null ? getComponent().optJSONObject("args") : null;
		if (model == null && args != null)
			model = args.opt("model");
		componentIsReady();
	}

	private void onSetValue(Object value) {
		model = value;
		fireSignal("onValue", model);
		dispatchModel();
	}

	private void onGetValue(Object ignored) {
		fireSignal("onValue", model);
	}

	private void dispatchModel() {
		if (getDispatcher() != null)
			getDispatcher().dispatchMessageToAllTargeting(onUidRequested(), new MessageModel(model, Boolean.toString(false), "dataChanged"));
	}

	@Override
	public Object onMessageReceived(String receiverUid, String receiverName, Object data) {
		if (data instanceof MessageModel) {
			String event = ((MessageModel) data).getTrigger_event();
			if (event.equalsIgnoreCase("dataRequested")) {
				dispatchModel();
				return model;
			}
			if (event.equalsIgnoreCase("getValue"))
				return model;
		}
		return null;
	}

	@Override
	public boolean hasUI() {
		return false;
	}
}

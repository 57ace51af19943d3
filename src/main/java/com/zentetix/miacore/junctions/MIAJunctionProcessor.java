package com.zentetix.miacore.junctions;

import com.zentetix.miacore.components.listeners.ComponentListener;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Links the junctions of a container description: each junction
 * {"sender": uid, "signal": signal id, "receiver": uid, "receptor": receptor id}
 * adds the receiver's receptor to the sender's signal, so that the sender's fireSignal reaches it.
 * Uids and ids match ignoring case.
 */
public class MIAJunctionProcessor {
	private static final String SENDER = "sender";
	private static final String SIGNAL = "signal";
	private static final String RECEIVER = "receiver";
	private static final String RECEPTOR = "receptor";

	public <T extends ComponentListener & Junctionable> void linkJunctions(JSONArray junctions, ArrayList<T> components) {
		process(junctions, components, true);
	}

	public <T extends ComponentListener & Junctionable> void unlinkJunctions(JSONArray junctions, ArrayList<T> components) {
		process(junctions, components, false);
	}

	/**
	 * A junction names a sender, a signal, a receiver and a receptor.
	 */
	public boolean isJunctionValid(JSONObject junction) {
		if (junction == null)
			return false;
		return junction.optString(SENDER).length() > 0
				&& junction.optString(SIGNAL).length() > 0
				&& junction.optString(RECEIVER).length() > 0
				&& junction.optString(RECEPTOR).length() > 0;
	}

	private <T extends ComponentListener & Junctionable> void process(JSONArray junctions, ArrayList<T> components, boolean link) {
		if (junctions == null || components == null)
			return;

		for (int i = 0; i < junctions.length(); ++i) {
			JSONObject junction = junctions.optJSONObject(i);
			if (!isJunctionValid(junction))
				continue;

			String signalId = junction.optString(SIGNAL);
			String receptorId = junction.optString(RECEPTOR);
			for (T sender : components) {
				if (sender == null || !junction.optString(SENDER).equalsIgnoreCase(sender.onUidRequested()))
					continue;
				Signal.Runtime signal = sender.getSignalExplById(signalId);
				if (signal == null) {
					Logger.onChannel(Channel.DEBUG, "JUNCTION: no signal " + signalId + " on " + sender.onUidRequested());
					continue;
				}

				for (T receiver : components) {
					if (receiver == null || !junction.optString(RECEIVER).equalsIgnoreCase(receiver.onUidRequested()))
						continue;
					Receptor.Runtime receptor = receiver.getReceptorExplById(receptorId);
					if (receptor == null) {
						Logger.onChannel(Channel.DEBUG, "JUNCTION: no receptor " + receptorId + " on " + receiver.onUidRequested());
						continue;
					}

					if (link) {
						if (!signal.getReceptorsRuntime().contains(receptor))
							signal.getReceptorsRuntime().add(receptor);
					} else {
						signal.getReceptorsRuntime().remove(receptor);
					}
				}
			}
		}
	}
}

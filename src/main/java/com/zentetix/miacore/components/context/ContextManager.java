package com.zentetix.miacore.components.context;

import android.content.Intent;

import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The context of a container: the values a screen was opened with (its controller context and
 * args) and those its components add. It travels between screens as the JSON string extra
 * "components_context".
 */
public class ContextManager {
	private static final String EXTRA_COMPONENTS_CONTEXT = "components_context";

	private final JSONObject context;

	public ContextManager() {
		this(null);
	}

	public ContextManager(JSONObject context) {
		this.context = context != null ? context : new JSONObject();
	}

	public JSONObject get() {
		return context;
	}

	/**
	 * Sets one value; a null value removes the key.
	 */
	public void add(String key, Object value) {
		if (key == null)
			return;
		try {
			context.put(key, value);
		} catch (JSONException ex) {
			Logger.onChannel(Channel.DEBUG, "# context: cannot add " + key + ": " + ex.getMessage());
		}
	}

	/**
	 * Copies every value of the object into the context, replacing those of the same key.
	 */
	public void addAll(JSONObject values) {
		if (values == null)
			return;
		Iterator<String> keys = values.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			add(key, values.opt(key));
		}
	}

	/**
	 * Gives the container the context its activity was opened with.
	 */
	public static void load(MIABaseContainer container) {
		if (container == null)
			return;
		Intent intent = container.getActivity() != null ? container.getActivity().getIntent() : null;
		container.setContextManager(getFromIntent(intent));
	}

	/**
	 * The context carried by the intent; empty when it carries none or it does not parse.
	 */
	public static ContextManager getFromIntent(Intent intent) {
		String extra = intent != null ? intent.getStringExtra(EXTRA_COMPONENTS_CONTEXT) : null;
		if (extra == null || extra.length() == 0)
			return new ContextManager();
		try {
			return new ContextManager(new JSONObject(extra));
		} catch (JSONException ex) {
			Logger.onChannel(Channel.DEBUG, "# context: " + EXTRA_COMPONENTS_CONTEXT + " is not a JSON object: " + ex.getMessage());
			return new ContextManager();
		}
	}
}

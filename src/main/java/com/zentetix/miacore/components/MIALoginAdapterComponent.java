package com.zentetix.miacore.components;

import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns what arrives on "adapt" into the flat object the authentication component logs in with
 * ({usr, pwd, ...}): a serialized form ({group: {field: value}}) is flattened, and args.map
 * ({"email": "usr"}) renames fields. The result leaves as "data"; anything that is not an object
 * leaves as "error".
 */
@Receptors({ @Receptor({ "adapt", "adaptOn" }) })
@Signals({ @Signal(value = { "data", "onData" }), @Signal(value = { "error", "onError" }) })
public class MIALoginAdapterComponent extends MIABaseComponent
{
	private JSONObject map = new JSONObject();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		if (getComponent() != null && getComponent().optJSONObject("args") != null && getComponent().optJSONObject("args").optJSONObject("map") != null)
			map = getComponent().optJSONObject("args").optJSONObject("map");
		componentIsReady();
	}

	@Override
	public boolean hasUI()
	{
		return false;
	}

	@Override
	public Object onMessageReceived(String sender, String sender_name, Object message)
	{
		return null;
	}

	@Override
	public void onComponentsReady()
	{

	}

	private void adaptOn(Object message)
	{
		if (!(message instanceof JSONObject))
		{
			fireSignal("onError", message);
			return;
		}

		JSONObject flat = new JSONObject();
		try
		{
			flatten((JSONObject) message, flat);
		}
		catch (JSONException e)
		{
			fireSignal("onError", message);
			return;
		}
		fireSignal("onData", flat);
	}

	private void flatten(JSONObject source, JSONObject flat) throws JSONException
	{
		Iterator<String> keys = source.keys();
		while (keys.hasNext())
		{
			String key = keys.next();
			Object value = source.opt(key);
			if (value instanceof JSONObject)
				flatten((JSONObject) value, flat);
			else
				flat.put(map.optString(key, key), value);
		}
	}
}

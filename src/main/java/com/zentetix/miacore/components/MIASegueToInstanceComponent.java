package com.zentetix.miacore.components;

import android.content.Intent;
import android.os.Bundle;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.context.ContextManager;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.utils.ActivityUtils;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The segueToInstance Component performs a segue to an instance (page) configured in its arguments.
 * It dispatches signals with the data of the next page.
 * slots:
 * setData : this slot WILL set the data used when the 'seguePerform' slot is called
 * seguePerform : this slot passes the data set by 'setData', or the raw context if none was set
 * seguePerformWithData: this slot WILL pass data for the next page
 * setInstanceId: this slot WILL set the instanceId for this component. That way, it can segue to a certain pages according to its value.
 */

@Receptors({ @Receptor({ "segue.perform_with_data", "seguePerformWithData" }), @Receptor({ "segue.perform", "seguePerform" }), @Receptor({ "segue.perform_with_event", "seguePerformWithEvent" }), @Receptor({ "segue.set_instance_id", "setInstanceId" }), @Receptor({ "r_data", "setData" }) })
@Signals({ @Signal(value = { "segue.performed", "onPerformed" }), @Signal(value = { "s_on_dismiss", "onDismiss" }) })

public class MIASegueToInstanceComponent extends MIABaseComponent
{

	// Set by setData and reused by every seguePerform until it is replaced.
	private Object data;
	private JSONObject detailData;
	// Replaced by args.transition.type when a transition object exists. A missing type leaves an
	// empty string.
	private String transition_type = "push";
	// Can be changed later by setInstanceId or by a dispatchInstance message.
	private String instance_id = "";
	// Makes onComponentsReady run its body only once.
	private boolean instantiated = false;

	public MIASegueToInstanceComponent()
	{
		detailData = new JSONObject();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRetainInstance(true);

		// A missing "args" throws inside this try, which keeps the defaults above.
		try
		{
			JSONObject component;
			component = getComponent();

			JSONObject tmpArgs = component.optJSONObject("args");
			instance_id = tmpArgs.optString("ctrl_instance_id");

			JSONObject transition = component.optJSONObject("args").optJSONObject("transition");
			if (transition != null)
				transition_type = transition.optString("type");

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		this.componentIsReady();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		JSONObject lastPaused = ActivityUtils.getLastCCPaused();

		// Acts only when the last paused page has this component's instance_id and was not closed.
		if (instance_id != null && lastPaused != null && instance_id.equalsIgnoreCase(lastPaused.optString("instance_id", "")))
		{

			if (lastPaused.optBoolean("is_closed", false))
			{
				return;
			}

			// Data stored by the dismissed page
			String dismissData = new ObjectStore(getContext()).get("dismissSegueData", String.class);

			// The stored data is parsed as an object first, then as an array. If neither parse
			// works, for example when nothing was stored, no onDismiss fires.
			try
			{
				// object
				fireSignal("onDismiss", new JSONObject(dismissData));
			}
			catch (Exception e1)
			{

				try
				{
					// array
					fireSignal("onDismiss", new JSONArray(dismissData));
				}
				catch (Exception e)
				{
					e1.printStackTrace();
					e.printStackTrace();
				}

			}
		}
	}

	@Override
	public boolean hasUI()
	{
		return false;
	}

	@Override
	public Object onMessageReceived(String sender, String sender_name, Object message)
	{

		if (message instanceof MessageModel)
		{
			MessageModel messageObj = (MessageModel) message;
			String event = messageObj.getTrigger_event();
			Object data = messageObj.getMessage();
			// Returns the Boolean result of dispatch to the sender.
			if (event.compareToIgnoreCase("dispatch_segue") == 0)
			{
				Logger.onChannel(Channel.DEBUG, "# SegueToInstance RECEIVED DISPATCH");
				return dispatch(data);
			}
			else if (event.equalsIgnoreCase("dispatchInstance"))
			{
				Object targetObj = messageObj.getMessage();

				// Only a String message changes the target instance.
				if (targetObj != null && targetObj instanceof String)
				{
					instance_id = messageObj.getMessage().toString();
				}

			}
		}

		return null;
	}

	@Override
	public void onComponentsReady()
	{
		if (instantiated)
			return;
		instantiated = true;

	}

	// The order matters. First the target intent's extras fill detailData. Then the passed data
	// merges into the intent's context. Parameters from the current page are added only where
	// still absent. Finally everything is written back to the intent. Any exception returns false.
	// One thrown while starting the fragment comes after onPerformed has already fired.
	private boolean dispatch(Object data)
	{
		boolean ok = true;
		try
		{
			// reset so we don't send outdated data
			detailData = new JSONObject();

			Intent intent = null;

			intent = NavigationFactory.getInstance().getIntentByInstance(getContext(), instance_id);

			addHashMap(Utils.getBundleValues(intent));

			// Get CM from the intent
			ContextManager cm = ContextManager.getFromIntent(intent);
			// If passed in data is a json object , add the context
			if (data != null && data instanceof JSONObject)
			{
				// Only a JSONObject or a Gson LinkedTreeMap is merged. Other data types are
				// ignored.
				cm.addAll((JSONObject) data);
			}
			else if (data != null && data instanceof LinkedTreeMap)
			{
				cm.addAll(JSONUtils.LinkedTreeMapToJSONObject((LinkedTreeMap) data));
			}

			// Re insert the cm
			Utils.copyBundleValue("components_context", cm.get().toString(), intent);
			detailData.put("components_context", cm.get().toString());

			// A key already taken from the target intent wins over the current page's value.
			addParameter(detailData, "legacy_args");
			addParameter(detailData, "lat");
			addParameter(detailData, "lng");
			addParameter(detailData, "context_args");
			addParameter(detailData, "request_type");

			JSONObject bundleData = JSONUtils.HashMapToJSONObject(Utils.getBundleValues(intent));

			try
			{
				Object tempContext = bundleData.opt("controller_args");

				// With no controller_args, tempContext is null and the legacy_args step is skipped
				// through the catch.
				JSONObject bundle_controller_args = new JSONObject(tempContext.toString());
				Object legArgs = bundle_controller_args.opt("legacy_args");
				if (legArgs != null)
				{
					if (detailData.opt("legacy_args") == null)
						detailData.put("legacy_args", legArgs);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// Remove controller_args from detailData so they don't get sent forward
			// as an argument in the next segue
			if (bundleData != null && bundleData.has("controller_args") && detailData != null && detailData.has("controller_args"))
			{
				detailData.remove("controller_args");
			}

			try
			{
				String uniqueID = detailData.optString("uniqueid");
				// gid mirrors a non-empty uniqueid.
				if (uniqueID != null && uniqueID.length() > 0 && !uniqueID.equals(""))
				{
					detailData.put("gid", uniqueID);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			Utils.copyBundleValues(JSONUtils.JSONObjectToHashMap(detailData), intent);

			Utils.copyBundleValue("isChild", true, intent);

			// Re-read from the intent so the signal payload matches exactly what is sent,
			// including isChild and components_context.
			detailData = JSONUtils.HashMapToJSONObject(Utils.getBundleValues(intent));

			// send the data by signal
			fireSignal(onPerformed, detailData);

			// Added after the signal, so transition_type is not in the payload.
			intent.putExtra("transition_type", transition_type);
			NavigationFactory.getInstance().startFragmentAfterPermissionRequests(this, intent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			ok = false;
		}
		return ok;
	}

	// local cache data
	private void setData(Object message)
	{
		data = message;
	}

	// if data is passed
	private void seguePerformWithData(Object message)
	{

		if (message == null)
		{
			message = this.getRawContext();
		}

		dispatch(message);
	}

	// if data was not passed, fallback to r_data
	private void seguePerform(Object message)
	{
		// The argument is ignored. Only data cached by setData or the raw context is sent.
		message = data;
		if (message == null)
		{
			message = this.getRawContext();
		}

		dispatch(message);
	}

	// if an event is passed
	private void seguePerformWithEvent(Object eventMessage)
	{

		if (eventMessage == null)
		{
			eventMessage = this.getRawContext();
		}

		dispatch(eventMessage);
	}

	// if we have to get the data manually
	private JSONObject getRawContext()
	{
		// Builds a new object, so the container's context is not changed. Keys are compared
		// ignoring case.
		JSONObject context = this.getMiaBaseContainer().getContextManager().get();
		JSONObject rawContext = new JSONObject();

		Iterator<String> keys = context.keys();

		while (keys.hasNext())
		{
			String key = keys.next();
			Object value = context.opt(key);

			if ((key.equalsIgnoreCase("from") || key.equalsIgnoreCase("attributeset")
					|| key.equalsIgnoreCase("junctions") || key.equalsIgnoreCase("components")
					|| key.equalsIgnoreCase("styles") || key.equalsIgnoreCase("active") || key.equalsIgnoreCase("layout_params")
					|| key.equalsIgnoreCase("instance") || key.equalsIgnoreCase("enabled")) || (key.equalsIgnoreCase("hides_tabbar_when_pushed")))
			{
				continue;
			}

			try
			{
				rawContext.put(key, value);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		return rawContext;
	}

	// in case we need to change the instance_id on the next page
	private void setInstanceId(Object message)
	{

		if (message != null)
		{
			// Any non-null value becomes its string form. For example, 12 becomes "12".
			instance_id = "" + message;
		}

	}

	private void addParameter(JSONObject json, String key)
	{
		try
		{
			// Errors, such as having no activity, are swallowed and leave json unchanged.
			Object obj = Utils.getBundleValue(getActivity().getIntent(), key);

			if (json.opt(key) == null && obj != null)
			{
				json.put(key, obj);
			}
		}
		catch (Exception e)
		{

			e.printStackTrace();
		}
	}

	// A null map is ignored. Entries overwrite existing keys in detailData.
	private void addHashMap(HashMap<String, Object> map)
	{
		if (map == null)
			return;

		String key;
		Object object;
		Iterator<Map.Entry<String, Object>> iterator = map.entrySet().iterator();

		Map.Entry<String, Object> entry;

		while (iterator.hasNext())
		{

			entry = iterator.next();
			key = entry.getKey();
			object = entry.getValue();

			try
			{
				detailData.put(key, object);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	/** Signals & Slots **/

	private static final String onPerformed = "onPerformed";

	/** End Signals & Slots **/

}

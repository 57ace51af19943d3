/*
 * Keeps the search filters for one datasource, which other components read, update or clear
 * through messages and replace through the search.begin_with_event receptor. onCreate fills the
 * parameter name, the default_filters object and the datasource uid from args, and
 * onMessageReceived and beginSearchWithEvent then share and change default_filters. Replacing the
 * filters fires the onFilter signal and then reloads the datasource found by that uid.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.JSONParser;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Basic search component to handle searches universally. This component supports the following arguments
 * 
 * <b>datasource_uid</b>: Specifies the datasource that will receive the search query
 *
 */
@Signals({
		@Signal(value = { "search.storage_did_change", "onStorageDidChange" }),
		@Signal(value = { "search.filters", "onFilter" }) })
@Receptors({ @Receptor({ "search.begin_with_event", "beginSearchWithEvent"})})
public class MIASearchComponent extends MIABaseComponent
{

	// optString gives an empty string when args lacks the key; null is left only when reading args
	// throws, as it does when args is absent.
	private String datasourceFilterParamName = null;
	// Current filters: clearFilters restores them from args, setFilter changes keys that already
	// exist, and beginSearchWithEvent replaces the whole object.
	private JSONObject default_filters;
	private String datasource_uid = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Because the fragment is retained, these fields survive a configuration change.
		setRetainInstance(true);
		
		try
		{
			JSONObject component;
			component = getComponent();
			JSONObject tmpArgs = component.optJSONObject("args");
			datasourceFilterParamName = tmpArgs.optString("datasource_filter_param_name");
		}
		catch(Exception e)
		{
			datasourceFilterParamName = null;
		}
		
		
		try
		{
			JSONObject component;
			component = getComponent();
			JSONObject tmpArgs = component.optJSONObject("args");
			// optJSONObject returns null without throwing when args has no default_filters object.
			// The empty-object fallback applies then and when reading args throws.
			default_filters = tmpArgs.optJSONObject("default_filters");
			if(default_filters == null)
				default_filters = new JSONObject();
		}
		catch(Exception e)
		{
			default_filters = new JSONObject();
		}
		
		try
		{
			JSONObject component;
			component = getComponent();
			JSONObject tmpArgs = component.optJSONObject("args");
			datasource_uid = tmpArgs.optString("datasource_uid");
		}
		catch(Exception e)
		{
			datasource_uid = null;
		}
		this.componentIsReady();
		
	}

	/**
	 * Registers this component with the dispatcher for the configured datasource.
	 */
	@Override
	public void onComponentsReady()
	{
		// Registration is skipped when the container or its dispatcher is missing.
		if(this.getMiaBaseContainer()!=null && this.getMiaBaseContainer().getDispatcher()!=null)
			this.getMiaBaseContainer().getDispatcher().registerComponent(this.onUidRequested(), this.onNameRequested(), this.datasource_uid, MIASearchComponent.this);
	}

	@Override
	public boolean hasUI()
	{
		return false;
	}


	@Override
	public Object onMessageReceived(String sender, String sender_name, Object message)
	{
		// A message of any other type becomes an empty model, so its content is ignored.
		MessageModel msg = new MessageModel();
		if (message instanceof MessageModel)
		{
			msg = ((MessageModel) message);
		}
		String trigger_event = msg.getTrigger_event();
		
		if(trigger_event.equalsIgnoreCase("getFilters"))
		{
			JSONObject filters = new JSONObject();
			
			String paramName = this.datasourceFilterParamName;
			
			String value = "";
			// The stored value is returned only when the filters hold exactly one key equal to
			// paramName, ignoring case; with paramName "q", {"q":"tea"} gives {"q":"tea"},
			// {"q":""} gives {"q":""}, and {"q":"tea","n":"1"} takes the else branch.
			if(this.default_filters.length()==1 && this.default_filters.keys().next().equalsIgnoreCase(paramName))
			{
				if((this.default_filters.optString(this.default_filters.keys().next())).length()>0)
				{
					Iterator<String> it = this.default_filters.keys();
					String firstName = "";
					while(it.hasNext())
					{
						firstName = it.next();
						break;
					}
					value = this.default_filters.optString(firstName);
				}
			}
			else
			{
				value = JSONParser.getInstance().encode("");
			}
			
			try
			{
				filters.put(paramName, value);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			return filters;
		}
		
		if(trigger_event.equalsIgnoreCase("setFilter"))
		{
			Object messageObject = msg.getMessage();
			if(messageObject!=null && messageObject instanceof JSONObject)
			{
				JSONObject argObj =(JSONObject) messageObject;
				Iterator<String> keyArg = argObj.keys();
				 while(keyArg.hasNext())
				 {
					String key = keyArg.next();
					Object val = argObj.opt(key);
					// setFilter never adds keys and skips values that are not strings; with
					// filters {"q":""}, a message {"q":"tea","x":"1"} sets q to "tea" and drops x.
					if(this.default_filters.has(key) && val!=null && val instanceof String)
					{
						String valString = val.toString();
						Logger.onChannel(Channel.DEBUG , "# Component MIASEARCHCOMPONENT RECEIVED ::: "+ key + ", "+valString);
						try
						{
							this.default_filters.put(key, valString);
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				}
				
				String msgModel  = msg.getExtra_info()!=null?msg.getExtra_info().toString():"";
				// dontRequestData is matched ignoring case, and the method returns null on either
				// path.
				if(msgModel.equalsIgnoreCase("dontRequestData"))
					return null;
				
				MessageModel message1 = new MessageModel();
				message1.setTrigger_event("dataRequested");
				message1.setExtra_info(Boolean.toString(false));
			}
		}
		else if(trigger_event.equalsIgnoreCase("clearFilters"))
		{
			try
			{
				JSONObject component;
				component = getComponent();
				JSONObject tmpArgs = component.optJSONObject("args");
				this.default_filters = tmpArgs.optJSONObject("default_filters");
				if(this.default_filters == null)
					this.default_filters = new JSONObject();
			}
			catch(Exception e)
			{
				this.default_filters = new JSONObject();
			}
			
		}
		
		
		return null;
	}
	
	private void beginSearchWithEvent(Object event_msg)
	{

		if(event_msg!=null && event_msg instanceof JSONObject)
		{
			// The check compares references rather than content, so only the very same object is
			// ignored, with no signal fired and no reload.
			if(this.default_filters!=null && this.default_filters==event_msg)
			{
				return;
			}
			try
			{
				this.default_filters = new JSONObject();
				// Only the parameter entry is kept, and the next line also stores it in the
				// container context; the event {"q":"tea","page":2} with name "q" gives
				// {"q":"tea"}, and if the event lacks the key, opt returns null and org.json's put
				// removes the key, leaving {}.
				this.default_filters.put(datasourceFilterParamName, ((JSONObject)event_msg).opt(this.datasourceFilterParamName));
				this.getMiaBaseContainer().getContextManager().add(this.datasourceFilterParamName,((JSONObject)event_msg).opt(this.datasourceFilterParamName));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			
			MIASearchComponent.this.fireSignal(MIASearchComponent.this.onFilters, this.default_filters);
			
			this.reloadDataSource();
		}	
	}
	
	private void reloadDataSource()
	{
		// When no component has this uid, nothing is reloaded.
		MIADataSource ds = (MIADataSource) this.getMiaBaseContainer().getComponentById(this.datasource_uid);
		if(ds!=null)
		{
			ds.reloadDSExternally();
		}
		
	}
	
	/** Signals & Slots **/
	
	private static final String onStorageDidChange = "onStorageDidChange";
	
	public void onStorageDidChange()
	{
		fireSignal(onStorageDidChange , null);
	}
	
	// Matches the name paired with search.filters in the class annotation.
	private static final String onFilters = "onFilter";
	
	/** End Signals & Slots **/

}

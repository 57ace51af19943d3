/*
 * Shows one record of data as a single inflated cell view inside a vertical LinearLayout.
 * onCreateView builds the layout, a JSON data model holding "data", "bindings" and "styles", and
 * an MIADataProvider over that model. Once all components are ready, it asks its target for data
 * with a "dataRequested" message. Data arriving through the apply_data receptor or a "dataChanged"
 * message is stored by transformData as the model's "data" array and then drawn by updateView.
 * updateView rebuilds the container's only child from the template named by the first binding and
 * binds position 0 alone.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.components.transformers.OptimusPrime;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Cell;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pairs the apply_data receptor name with the private applyData method below.
 */
@Receptors({
        @Receptor({"info_view.apply_data", "applyData"})
})
public class MIAInfoViewComponent extends MIABaseComponent {

	// Vertical container created in onCreateView; each updateView call clears it and adds exactly
	// one cell.
	private LinearLayout container;
	// Kept from onCreateView because updateView inflates later, outside the view-creation
	// callback.
	private LayoutInflater layoutInflater;
	// JSON model handed to dataProvider: "data" holds the records, while "bindings" and "styles"
	// come from the component args.
	private JSONObject dataModel;
	private MIADataProvider dataProvider;
	
	public MIAInfoViewComponent() {
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		componentIsReady();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		
		layoutInflater = inflater;
		
		this.container = new LinearLayout(getContext());
		this.container.setOrientation(LinearLayout.VERTICAL);
		this.container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		//Initialize the data model
		dataModel = new JSONObject();
		try {
			dataModel.put("data" , new JSONArray());
			dataModel.put("bindings", getComponent().optJSONObject("args").optJSONArray("bindings"));
			dataModel.put("styles", getComponent().optJSONObject("args").optJSONArray("styles"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		//Fake cell
		dataModel.optJSONArray("data").put( new JSONObject() );
		
		//Create the provider
		dataProvider = new MIADataProvider( getActivity(), dataModel, dataModel.optJSONArray("bindings"), getComponent(), getRules(), false);
		
		return this.container == null ? new View(getContext()) : this.container;
	}
	
	@Override
	public void onComponentsReady() {
		//Request my data to my connected ds!
		MessageModel msg = new MessageModel(null, null, "dataRequested");
		// Asks the component returned by onTargetUidRequested for its data.
		getDispatcher().dispatchMessage(onTargetUidRequested(), msg);
	}

	private void applyData(Object data) {
	
		// Only JSON objects are accepted here, so an array passed to this receptor is ignored even
		// though transformData could store one.
		if (data != null && data instanceof JSONObject) {
			transformData(data);
			updateView();
		}
	}
	
	private void updateView() {
		
		View cellView;
		// Starts empty so a failed template lookup still leaves a non-null name for toLowerCase
		// and the transform call.
		String templateModelName = "";
		
		try {
			
			container.removeAllViews();
			
			try {
				// The template name comes from the first binding only; if bindings is missing, the
				// exception is caught and the name stays empty.
				templateModelName= dataModel.optJSONArray("bindings").optJSONObject(0).optString("template");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			cellView = layoutInflater.inflate( Factory.of(Cell.class).getResource( templateModelName.toLowerCase() ), container, false);
			View viewModel = dataProvider.createViewModel(cellView, getDispatcher(), null);
			
			// Uses the provider's view model when it returns one, otherwise the raw inflated cell.
			cellView = (viewModel != null) ? viewModel : cellView;
			
		} catch (Exception e) {
			e.printStackTrace();
			// On any inflate or view-model failure, a blank view takes the cell's place, so the
			// container still gets one child.
			cellView = new View(dataProvider.getContext());
		}
		
		try {
			// Binding runs after the view model is chosen, always at position 0, that is, the
			// first entry of "data".
			dataProvider.bindViewHolder(cellView, 0);
			dataProvider.bindViewModel(0, cellView, getDispatcher(), null);
			OptimusPrime.getInstance().transform(templateModelName, cellView);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		styleComponent(cellView);
		
		container.addView(cellView);
	}
	
	// Replaces the model's "data" entry: a JSON object becomes a one-element array, e.g.
	// {"name":"A"} gives [{"name":"A"}], while a JSON array is stored as is. Any other value
	// leaves the current data in place.
	private void transformData(Object data) {
	
		if (data != null && data instanceof JSONObject) {

            JSONObject newDataObj = (JSONObject) data;

			try {
              JSONArray newDataArray = new JSONArray();
              newDataArray.put(newDataObj);
				dataModel.put("data", newDataArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (data != null && data instanceof JSONArray) {
			
			JSONArray newDataArray = (JSONArray) data;
			try {
				dataModel.put("data", newDataArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public Object onMessageReceived(String targetUid, String action, Object
			payload) {
		// This local shadows the dataModel field, which transformData still writes; a payload that
		// is not a MessageModel falls back to an empty MessageModel.
		MessageModel dataModel = new MessageModel();
		if (payload instanceof MessageModel) {
			dataModel = (MessageModel) payload;
		}
		// Only "dataChanged" triggers a redraw; unlike applyData, this path also accepts an array
		// message.
		if (dataModel.getTrigger_event().equalsIgnoreCase("dataChanged")) {
			transformData(dataModel.getMessage());
			updateView();
		}
		return null;
	}
	
	@Override
	public boolean hasUI() {
		return true;
	}
}

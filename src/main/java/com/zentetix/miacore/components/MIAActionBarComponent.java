/*
 * Builds a horizontal bar of tappable items from the component's "args.items" JSON array and
 * connects each item to runtime junctions. makeJunctionableAtRuntime registers, for each item id,
 * one outgoing signal plus receptors for the item's content, five state toggles and its icon and
 * title text. onCreateView later builds the ActionBarItem list that those receptors search by id,
 * so a receptor call that arrives before any view exists finds no item and does nothing. Each item
 * keeps its own state and JSON, and picks per-state text from keys such as "title_text_selected"
 * before styling itself. Tapping an item fires its signal with the context last delivered to its
 * content receptor.
 */
package com.zentetix.miacore.components;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.style.Styler;
import com.zentetix.miacore.utils.DataEmptiness;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miauikit.MIAUIKitViewState;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MIAActionBarComponent extends MIABaseComponent {

	private boolean enable_separators = false;
	private String icon_position = "top";
	/**
	 * Read from args in onCreateView; only the value "hide" changes behaviour, collapsing items
	 * whose delivered context is empty.
	 */
	private String on_missing_item_data = "";
	private LinearLayout root;
	/**
	 * Null until onCreateView runs, which getActionBarItemById tolerates by returning null.
	 */
	private ArrayList<ActionBarItem> items;

	/**
	 * Joins an item id and a suffix into a receptor name, e.g. id "home" gives "home:selected_on".
	 */
	private static final String separator = ":";

	@Override
	public boolean hasUI() {
		return true;
	}

	@Override
	public void makeJunctionableAtRuntime(Object context) {

		super.makeJunctionableAtRuntime(context);

		try {
			// If args or items is absent this throws inside the try, and the catch below leaves
			// the component with no per-item junctions.
			JSONArray itemsData = getComponent().optJSONObject("args").optJSONArray("items");

			for (int i = 0; i < itemsData.length(); i++) {
				final JSONObject itemJson = itemsData.optJSONObject(i);

				if (itemJson != null) {
					final String id = itemJson.optString("id");

					if (id != null) {

						// Name and key both equal the item id; the item's onClick fires it through
						// fireSignal with the stored context.
						runtimeSignals.add(new Signal.Runtime(id, id));

						/**
						 * The content of the ActionBar Item
						 **/
						runtimeReceptors.add(new Receptor.Runtime(id, id, onUidRequested(), new Receptor.Runtime.Impl() {
							@Override
							public void call(Object object) {

								// Looked up at call time rather than captured, because items are
								// created later in onCreateView and rebuilt each time the view is
								// created.
								ActionBarItem item = getActionBarItemById(id);

								if (item != null) {
									item.setContext(object);
								}
							}
						}));

						/**
						 * MIAUIKitViewState SUCCESS
						 **/
						runtimeReceptors.add(new Receptor.Runtime(id + separator + "success_on", id + separator + "success_on", onUidRequested(), new Receptor.Runtime.Impl() {
							@Override
							public void call(Object object) {

								ActionBarItem item = getActionBarItemById(id);

								if (item != null) {
									// Any non-null payload turns this state on and null resets the
									// item to NORMAL; the same pattern holds for the four
									// receptors below.
									item.setMIAUIKitState(object != null ? MIAUIKitViewState.SUCCESS : MIAUIKitViewState.NORMAL, itemJson );
								}
							}
						}));

						/**
						 * MIAUIKitViewState WARNING
						 **/
						runtimeReceptors.add(new Receptor.Runtime(id + separator + "warning_on", id + separator + "warning_on", onUidRequested(), new Receptor.Runtime.Impl() {
							@Override
							public void call(Object object) {

								ActionBarItem item = getActionBarItemById(id);

								if (item != null) {
									item.setMIAUIKitState(object != null ? MIAUIKitViewState.WARNING : MIAUIKitViewState.NORMAL, itemJson );
								}
							}
						}));

						/**
						 * MIAUIKitViewState ERROR
						 **/
						runtimeReceptors.add(new Receptor.Runtime(id + separator + "error_on", id + separator + "error_on", onUidRequested(), new Receptor.Runtime.Impl() {
							@Override
							public void call(Object object) {

								ActionBarItem item = getActionBarItemById(id);

								if (item != null) {
									item.setMIAUIKitState(object != null ? MIAUIKitViewState.ERROR : MIAUIKitViewState.NORMAL, itemJson );
								}
							}
						}));

						/**
						 * MIAUIKitViewState SELECTED
						 **/
						runtimeReceptors.add(new Receptor.Runtime(id + separator + "selected_on", id + separator + "selected_on", onUidRequested(), new Receptor.Runtime.Impl() {
							@Override
							public void call(Object object) {

								ActionBarItem item = getActionBarItemById(id);

								if (item != null) {
									item.setMIAUIKitState(object != null ? MIAUIKitViewState.SELECTED : MIAUIKitViewState.NORMAL, itemJson );
								}
							}
						}));

						/**
						 * MIAUIKitViewState DISABLED
						 **/
						runtimeReceptors.add(new Receptor.Runtime(id + separator + "disabled_on", id + separator + "disabled_on", onUidRequested(), new Receptor.Runtime.Impl() {
							@Override
							public void call(Object object) {

								ActionBarItem item = getActionBarItemById(id);

								if (item != null) {
									item.setMIAUIKitState(object != null ? MIAUIKitViewState.DISABLED : MIAUIKitViewState.NORMAL, itemJson );
								}
							}
						}));

						/**
						 * Icon data
						 **/
						runtimeReceptors.add(new Receptor.Runtime(id + separator + "icon_text", id + separator + "icon_text", onUidRequested(), new Receptor.Runtime.Impl() {
							@Override
							public void call(Object object) {

								ActionBarItem item = getActionBarItemById(id);

								if (item != null) {
									// Also written into the item JSON so later state changes,
									// which reread "icon_text", keep the new text; a
									// state-specific key such as "icon_text_selected" still takes
									// priority there.
									item.setIconText(object != null ? object.toString() : "");
									item.icon.setText(object != null ? object.toString() : "");
								}
							}
						}));

						/**
						 * Title data
						 **/
						runtimeReceptors.add(new Receptor.Runtime(id + separator + "title_text", id + separator + "title_text", onUidRequested(), new Receptor.Runtime.Impl() {
							@Override
							public void call(Object object) {

								ActionBarItem item = getActionBarItemById(id);

								if (item != null) {
									// The JSON is updated before localizing, so it keeps the new
									// text even if localize throws.
									item.setTitleText(object != null ? object.toString() : "");
									try {
										item.title.setText(StringUtils.localize( MIAActionBarComponent.this.getContext(),  object != null ? object.toString() : ""));
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}));
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		root = new LinearLayout(getContext());
		root.setTag("rootView");
		root.setOrientation(LinearLayout.HORIZONTAL);
		root.setGravity(Gravity.CENTER);
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		try {
			// optJSONObject("args") may return null, so each read sits in its own try and falls
			// back to its default on failure.
			enable_separators = getComponent().optJSONObject("args").optBoolean("enable_separators");
		} catch (Exception e) {
			enable_separators = false;
		}

		try {
			icon_position = getComponent().optJSONObject("args").optString("icon_position");
			// optString yields an empty string for a missing key, which is mapped to "top" here.
			if (icon_position == null || icon_position.equalsIgnoreCase("") ) {
				icon_position = "top";
			}
		} catch (Exception e) {
			icon_position = "top";
		}
		try {
			on_missing_item_data = getComponent().optJSONObject("args").optString("on_missing_item_data");
		} catch (Exception e) {
			on_missing_item_data = "";
		}




		// We create all the Items
		try {

			// Only object entries become items, so the item count can be lower than the array
			// length.
			items = new ArrayList<ActionBarItem>();
			JSONArray itemsData = getComponent().optJSONObject("args").optJSONArray("items");
			for (int i = 0; i < itemsData.length(); i++) {
				if (itemsData.optJSONObject(i) != null) {
					items.add(new ActionBarItem(itemsData.optJSONObject(i)));
				}
			}

		} catch (Exception e) {
			items = new ArrayList<ActionBarItem>();
		}

		// Each item has width 0 and weight 1, so with the weight sum equal to the item count every
		// item gets an equal share of the width; separators carry no weight.
		root.setWeightSum(items.size());

		for (int i = 0; i < items.size(); i++) {

			root.addView(items.get(i).getView());

			// Separators go only between items: three items give two separators.
			if (i < items.size() - 1 && enable_separators) {
				root.addView(getSeparatorView());
			}

			// Applies the initial texts and style using NORMAL-state keys.
			items.get(i).setMIAUIKitState(MIAUIKitViewState.NORMAL, items.get(i).item);
		}

		Styler.applyStyleFromState(getContext(), root, getRules(), MIAUIKitViewState.NORMAL, MIAUIKitViewState.NORMAL);

		return root;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		componentIsReady();
	}

	@Override
	public void onComponentsReady() {
		super.onComponentsReady();
	}

	@Override
	public void setMIAUIKitState(MIAUIKitViewState state, Object context) {
		super.setMIAUIKitState(state, context);
	}

	private View getSeparatorView() {
		View view = new View(getContext());

		// At least one pixel wide; a density of 2.0 gives 2 px and any density below 1 gives 1 px.
		int size = (int) Math.max(getResources().getDisplayMetrics().density, 1);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, ViewGroup.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		params.topMargin = getResources().getDimensionPixelOffset(R.dimen.default_margin);
		params.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.default_margin);
		view.setLayoutParams(params);

		return view;
	}

	@Override
	public Object onMessageReceived(String from, String command, Object context) {
		return null;
	}

	/**
	 * Owns one item's views, its JSON, its persistent state and the context that its signal
	 * carries.
	 */
	class ActionBarItem {

		View view;
		String id;
		JSONObject item;
		TextView title;
		private boolean isTouching;
		TextView icon;
		Object itemContext;
		/**
		 * Last state other than HIGHLIGHTED; touch end, cancel and click restore the item to it.
		 */
		MIAUIKitViewState state;

		ActionBarItem(final JSONObject item) {

			id = item.optString("id");
			this.item = item;
			isTouching = false;
			itemContext = null;
			state = MIAUIKitViewState.NORMAL;

			RelativeLayout rl = new RelativeLayout(MIAActionBarComponent.this.getContext());
			rl.setTag(item.optString("id"));
			// Zero width with weight 1 lets the parent's weight sum divide space evenly.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.weight = 1;
			layoutParams.gravity = Gravity.CENTER;
			rl.setLayoutParams(layoutParams);
			rl.setGravity(Gravity.CENTER);

			// View.setForeground exists only from API 23, so older devices get no ripple.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				rl.setForeground( getResources().getDrawable(R.drawable.default_ripple) );
			}

			rl.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						isTouching = true;
						// HIGHLIGHTED is shown but not stored, so the persistent state survives
						// the press.
						setMIAUIKitState(MIAUIKitViewState.HIGHLIGHTED, item);
					}
					else if (event.getAction() == MotionEvent.ACTION_MOVE) {
						// Movement keeps the current look; only up, cancel or outside restore the
						// stored state.
						if (isTouching) {
							// Do nothing, we need to touch!
							isTouching = true;
						}
					}
					else if (event.getAction() == MotionEvent.ACTION_UP)  {
						isTouching = false;
						setMIAUIKitState(state, item);
					}
					else if (event.getAction() == MotionEvent.ACTION_CANCEL )  {
						isTouching = false;
						setMIAUIKitState(state, item);
					}
					else if (event.getAction() == MotionEvent.ACTION_OUTSIDE )  {
						isTouching = false;
						setMIAUIKitState(state, item);
					}

					// Returning false leaves the event unconsumed, so the view's own click
					// handling still runs and onClick fires.
					return false;
				}
			});
			rl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					isTouching = false;
					setMIAUIKitState(state, item);
					// Sends whatever context the content receptor last delivered, or null if none
					// arrived yet.
					fireSignal(item.optString("id"), itemContext);
				}
			});

			LinearLayout linear = new LinearLayout(MIAActionBarComponent.this.getContext());
			// top and bottom stack vertically; left, right or any other value lays out
			// horizontally.
			linear.setOrientation(icon_position.equalsIgnoreCase("top") || icon_position.equalsIgnoreCase("bottom") ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
			linear.setGravity(Gravity.CENTER);
			RelativeLayout.LayoutParams layoutParamsLinear = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParamsLinear.addRule(RelativeLayout.CENTER_IN_PARENT);
			linear.setLayoutParams(layoutParamsLinear);
			linear.setPadding(0, getResources().getDimensionPixelOffset(R.dimen.default_margin), 0, getResources().getDimensionPixelOffset(R.dimen.default_margin));
			rl.addView(linear);

			title = new TextView(MIAActionBarComponent.this.getContext());
			LinearLayout.LayoutParams layoutParamsText = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParamsText.gravity = Gravity.CENTER;
			title.setLayoutParams(layoutParamsText);
			title.setGravity(Gravity.CENTER);
			title.setLines(1);
			title.setMaxLines(1);
			title.setTextColor(Color.RED);
			title.setBackgroundColor(Color.TRANSPARENT);



			try {
				title.setText(StringUtils.localize( MIAActionBarComponent.this.getContext(),  item.optString("title_text")));
			} catch (Exception e) {
				e.printStackTrace();
			}


			title.setTag("title_text");
			// Adds a small gap on the side facing the icon: icon on the left gives the title left
			// padding, icon on the right gives right padding.
			title.setPadding( icon_position.equalsIgnoreCase("left") ? getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny) : 0
							, 0
							, icon_position.equalsIgnoreCase("right") ? getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny) : 0
							, 0);
			title.setIncludeFontPadding(false);

			icon = new TextView(MIAActionBarComponent.this.getContext());
			LinearLayout.LayoutParams layoutParamsIcon = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParamsIcon.gravity = Gravity.CENTER;
			icon.setLayoutParams(layoutParamsIcon);
			icon.setGravity(Gravity.CENTER);
			icon.setLines(1);
			icon.setMaxLines(1);
			icon.setTextColor(Color.RED);
			icon.setBackgroundColor(Color.TRANSPARENT);
			icon.setText(item.optString("icon_text"));
			icon.setTag("icon_text");
			icon.setIncludeFontPadding(false);


			// Icon comes first for left or top; for right, bottom or any other value the title
			// comes first.
			linear.addView(  icon_position.equalsIgnoreCase("left") || icon_position.equalsIgnoreCase("top") ? icon : title );
			linear.addView(  icon_position.equalsIgnoreCase("left") || icon_position.equalsIgnoreCase("top") ? title : icon );

			view = rl;
		}

		public View getView() {
			return view;
		}

		public void setContext(Object context) {
			itemContext = context;



			// Empty context with "hide" collapses the item; every other case makes it visible, so
			// a later non-empty context brings a hidden item back.
			if (DataEmptiness.isEmpty(itemContext)  &&  on_missing_item_data != null && on_missing_item_data.equalsIgnoreCase("hide")) {

				view.setVisibility(View.GONE);

			} else if (DataEmptiness.isEmpty(itemContext)  &&  on_missing_item_data != null && on_missing_item_data.equalsIgnoreCase("show")) {

				view.setVisibility(View.VISIBLE);

			} else {

				view.setVisibility(View.VISIBLE);

			}


		}

		public Object getContext() {
			return itemContext;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public void setTitleText(String text) {

			try {
				item.put("title_text", text);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		public void setIconText(String text) {

			try {
				item.put("icon_text", text);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		/**
		 * Texts are always chosen from the stored state, so a press changes only the style. The
		 * last style argument is the stored state while highlighted and NORMAL otherwise.
		 */
		private void setMIAUIKitState(MIAUIKitViewState state, JSONObject item) {

			if (state != MIAUIKitViewState.HIGHLIGHTED) {
				this.state = state;
			}

			title.setText(getDataForState(item, "title_text", this.state, MIAUIKitViewState.NORMAL));
			icon.setText(getDataForState(item, "icon_text", this.state, MIAUIKitViewState.NORMAL));

			Styler.applyStyleFromState(view.getContext(), view, getRules(), state , (state == MIAUIKitViewState.HIGHLIGHTED ? this.state : MIAUIKitViewState.NORMAL ) );
		}

		/**
		 * Tries keyword_state, then keyword_defaultState, then the bare keyword, using the state's
		 * lowercased toString; e.g. SELECTED with "title_text" tries "title_text_selected",
		 * "title_text_normal", then "title_text". If localizing throws, the raw text is returned.
		 */
		private String getDataForState(JSONObject data, String keyword, MIAUIKitViewState state, MIAUIKitViewState defaultState) {

			String text;
			if (data.has(keyword + "_" + state.toString().toLowerCase())) {
				text = data.optString(keyword + "_" + state.toString().toLowerCase());
			} else if (data.has(keyword + "_" + defaultState.toString().toLowerCase())) {
				text = data.optString(keyword + "_" + defaultState.toString().toLowerCase());
			} else {
				text = data.optString(keyword);
			}

			try {
				text = StringUtils.localize( MIAActionBarComponent.this.getContext(),  text);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return text;
		}
	}

	/**
	 * Case-insensitive match on id; if ids repeat, the first item in list order wins.
	 */
	private ActionBarItem getActionBarItemById(String id) {

		if (items == null) {
			return null;
		}

		for (ActionBarItem item : items) {
			if (item != null) {
				if (item.getId() != null && item.getId().equalsIgnoreCase(id)) {
					return item;
				}
			}
		}
		return null;
	}
}

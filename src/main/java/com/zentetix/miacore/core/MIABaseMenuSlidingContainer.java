package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base class for menu sliding containers.
 * To support a menu, extend this class.
 */
public abstract class MIABaseMenuSlidingContainer {
	
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
	private Activity activity;
	private int selectedPosition = 0;
	private OnMenuListener menuListener;
	private String instanceId = "";
	
	/**
	 * Abstract method to manage creation of the view container (menu)
	 */
	public abstract View createView();
	
	/**
	 * Abstract method to handle container style<br/>
	 * Add the style in this method
	 */
	public abstract void styleView();
	
	/**
	 * Abstract method to handle style only in container
	 * Add the style in this method
	 * 
	 * @param containerView to style
	 */
	public abstract void styleContainerView(View containerView);

	/**
	 * Abstract method to handle style only in the section views
	 * Add the style in this method
	 * 
	 * @param sectionView to style
	 */
	public abstract void styleSectionView(View sectionView);

	/**
	 * Abstract method to handle style only in the item views
	 * Add the style in this method
	 * 
	 * @param itemView to style
	 * @param index of item
	 */
	public abstract void styleItemView(View itemView, int index);
	
	/**
	 * Sets the styles for login views only if it is present
	 */
	public abstract void styleLoginViews();
	
	/**
	 * Abstract method to handle when a menu open<br/>
	 * Add behavior when the menu is visible
	 */
	public abstract void onMenuVisible();

	/**
	 * Abstract method to handle when a menu close<br/>
	 * Add behavior when the menu is hide
	 */
	public abstract void onMenuClosed();
	
	/**
	 * Constructor to initialize controllers
	 * 
	 * @param controllers
	 * @param activity
	 * @param menuListener
	 * @param selectedPosition
	 */
 	public MIABaseMenuSlidingContainer(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers, Activity activity, OnMenuListener menuListener, int selectedPosition) {
		this.controllers = controllers;
		this.activity = activity;
		this.menuListener = menuListener;
		this.selectedPosition = selectedPosition;	
		// With no activity, or no "instance_id" extra, instanceId keeps its default value.
		if (activity == null)return;
		Object instanceId = Utils.getBundleValue(activity.getIntent(), "instance_id");
		if(instanceId == null) return;
		// toString accepts extras of any type, not only strings.
		this.instanceId = instanceId.toString();
	}

	/**
	 * @return the controllers
	 */
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> getControllers() {
		return controllers;
	}

	/**
	 * @param controllers the controllers to set
	 */
	public void setControllers(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers) {
		this.controllers = controllers;
	}

	/**
	 * @return the activity
	 */
	public Activity getActivity() {
		return activity;
	}

	/**
	 * @param activity the activity to set
	 */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * @return the selectedPosition
	 */
	public int getSelectedPosition() {
		return selectedPosition;
	}

	/**
	 * @param selectedPosition the selectedPosition to set
	 */
	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}
	
	public OnMenuListener getMenuListener() {
		return menuListener;
	}

	/**
	 * Compares only indexes and does no bounds check against controllers.
	 */
	public boolean isCurrentPosition(int position) {
		return position == this.selectedPosition;
	}
	
	/**
	 * Sets the current controller id
	 * @param id controller id
	 */
	public void setInstanceId(String id){
		// A null id makes isCurrentController always return false.
		instanceId = id;
	}
	
	/**
	 * To check if the selected view correspond to the current controller
	 * @param selectedView to check
	 * @return <b>true</b> if the selected item is the controller else <b>false</b>, also if something goes wrong
	 */
	public boolean isCurrentController(View selectedView) {
		boolean result = false;
		try {
			// The tag must be a HashMap whose "item" entry is a ConcurrentHashMap holding a String
			// "instance_id". Ids are compared ignoring case, and any other shape or exception
			// gives false.
			if(selectedView != null && selectedView.getTag() != null && selectedView.getTag() instanceof HashMap){
				if(((HashMap)selectedView.getTag()).get("item") != null && ((HashMap)selectedView.getTag()).get("item") instanceof ConcurrentHashMap){
					String instanceId = (String)((ConcurrentHashMap)((HashMap)selectedView.getTag()).get("item")).get("instance_id");
					if(instanceId != null && this.instanceId != null && instanceId.equalsIgnoreCase(this.instanceId)){
						result = true;
					}
				}
			}
		} catch (Exception e) {
			result = false;
		}
		return result;
	}
	
	/**
	 * The interface is package-private, so listeners must be implemented in this package.
	 */
	interface OnMenuListener{
		public void onMenuClosed();
		public void onSectionSelected(String sectionName, String itemName, int position, Intent intent);
		public void onCloseMenu();
	}
}

/*
 * Holds what every action subclass works with: the action JSON, the context, the listener and the
 * dispatcher. Both constructors end in the Context one.
 */
package com.zentetix.miacore.components.actions;

import android.app.Activity;
import android.content.Context;

import com.zentetix.miacore.components.listeners.DispatcherListener;

import org.json.JSONObject;

/**
 * An action described by JSON ({"class": ..., "args": {...}}), run from an activity or a context.
 * The listener, when given, hears how it ended.
 */
public abstract class BaseAction {

	public interface OnActionListener {
		void onActionComplete(String response);

		void onActionFail(String error);
	}

	protected JSONObject action;
	protected Activity activity;
	protected Context context;
	protected OnActionListener onActionListener;
	protected DispatcherListener dispatcherListener;

	public BaseAction(JSONObject action, Activity activity, OnActionListener onActionListener, DispatcherListener dispatcherListener) {
		// The cast makes this call resolve to the Context constructor, so the fields are set in
		// one place.
		this(action, (Context) activity, onActionListener, dispatcherListener);
	}

	public BaseAction(JSONObject action, Context context, OnActionListener onActionListener, DispatcherListener dispatcherListener) {
		this.action = action;
		this.context = context;
		// activity stays null when the action is built from a plain Context, so a subclass that
		// needs an Activity must check it.
		this.activity = context instanceof Activity ? (Activity) context : null;
		this.onActionListener = onActionListener;
		this.dispatcherListener = dispatcherListener;
	}

	/**
	 * MIAActionsManager calls this and reports any exception it throws to onActionFail.
	 */
	public abstract void execute();
}

package com.zentetix.miacore.components.models;

/**
 * The payload components send each other through the dispatcher: the message itself, extra
 * information, and the event it triggers (which the receiver uses to pick its action).
 */
public class MessageModel {
	private Object message;
	private Object extra_info;
	private String trigger_event = "";
	private String sender_component_id;
	private String sender_component_name;

	public MessageModel() {
	}

	public MessageModel(Object message, Object extra_info, String trigger_event) {
		this.message = message;
		this.extra_info = extra_info;
		setTrigger_event(trigger_event);
	}

	public Object getMessage() {
		return message;
	}

	public void setMessage(Object message) {
		this.message = message;
	}

	public Object getExtra_info() {
		return extra_info;
	}

	public void setExtra_info(Object extra_info) {
		this.extra_info = extra_info;
	}

	/**
	 * Never null: receivers compare it with equalsIgnoreCase directly.
	 */
	public String getTrigger_event() {
		return trigger_event;
	}

	public void setTrigger_event(String trigger_event) {
		this.trigger_event = trigger_event != null ? trigger_event : "";
	}

	public String getSender_component_id() {
		return sender_component_id;
	}

	public void setSender_component_id(String sender_component_id) {
		this.sender_component_id = sender_component_id;
	}

	public void setSender_component_name(String sender_component_name) {
		this.sender_component_name = sender_component_name;
	}

}

package com.zentetix.miacore.logger;

import android.util.Log;

/**
 * A destination for log lines. DEBUG writes to the system log, only when the app is debuggable.
 */
public class Channel {
	public static final Channel DEBUG = new Channel("MIA", true);

	private final String tag;
	private final boolean debugOnly;

	protected Channel(String tag, boolean debugOnly) {
		this.tag = tag;
		this.debugOnly = debugOnly;
	}

	public String getTag() {
		return tag;
	}

	public boolean isDebugOnly() {
		return debugOnly;
	}

	/**
	 * Writes one line on this channel.
	 */
	protected void write(String message) {
		Log.d(tag, message);
	}
}

package com.zentetix.miacore.logger;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Entry point of the framework's logging: each line goes to a Channel. Debug-only channels are
 * silent once initialize has found a release (not debuggable) build.
 */
public class Logger {
	private static boolean debuggable = true;

	public static void initialize(Context context) {
		if(context != null && context.getApplicationInfo() != null)
			debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static boolean isDebuggable() {
		return debuggable;
	}

	public static void onChannel(Channel channel, String message) {
		if(channel == null)
			return;
		if(channel.isDebugOnly() && !debuggable)
			return;
		channel.write(String.valueOf(message));
	}
}

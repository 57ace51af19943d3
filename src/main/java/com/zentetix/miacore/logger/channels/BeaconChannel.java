package com.zentetix.miacore.logger.channels;

import android.util.Log;

import com.zentetix.miacore.logger.Channel;

import java.util.ArrayList;

/**
 * Collects the beacon lines logged on it and hands them on together when send is called
 * (the app calls it when its UI goes to the background).
 */
public class BeaconChannel extends Channel {
	private static BeaconChannel instance;

	private final ArrayList<String> lines = new ArrayList<>();

	private BeaconChannel() {
		super("MIA-BCN", false);
	}

	public static synchronized BeaconChannel getInstance() {
		if(instance == null)
			instance = new BeaconChannel();
		return instance;
	}

	@Override
	protected void write(String message) {
		synchronized(lines) {
			lines.add(message);
		}
	}

	/**
	 * Writes the collected lines to the system log as one report, then forgets them.
	 */
	public void send() {
		ArrayList<String> report;
		synchronized(lines) {
			if(lines.isEmpty())
				return;
			report = new ArrayList<>(lines);
			lines.clear();
		}
		StringBuilder builder = new StringBuilder();
		for(String line : report)
			builder.append(line).append('\n');
		Log.i(getTag(), builder.toString());
	}
}

/*
 * Logs under the tag "OIS Android" at five levels. Each method also forwards the message to
 * send2Console with a level code from "0" for verbose to "4" for error. send2Console looks up
 * settings stored by another installed package. When the host app is debuggable and those settings
 * are active with a host:port console, it opens a TCP socket and writes one formatted line. All of
 * this runs on the calling thread on each log call.
 */
package com.peltevel.android.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.peltevel.android.model.OISmodel;

import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Simple logging class for OIS
 * */
public final class OISlog {
	/**
	 * A constant gate for every log method; set to false, it silences both Logcat and the console.
	 */
	private static final boolean debug = true; 

	public static void v (String message) {
		if (debug) {
			Log.v("OIS Android", message);
			send2Console("0", message);
		}
	}
	public static void v (String message, Throwable t) {
		if (debug) {
			Log.v("OIS Android", message, t);
			send2Console("0", message);
		} 
	}
	public static void d (String message) {
		if (debug) {
			Log.d("OIS Android", message);
			send2Console("1", message);
		}
	}
	public static void d (String message, Throwable t) {
		if (debug) {
			Log.d("OIS Android", message, t);
			send2Console("1", message);
		}
	}
	public static void i (String message) {
		if (debug) { 
			Log.i("OIS Android", message);
			send2Console("2", message);
		} 
	}
	public static void i (String message, Throwable t) {
		if (debug) {
			Log.i("OIS Android", message, t);
			send2Console("2", message);
		} 
	}
	public static void w (String message) {
		if (debug) { 
			Log.w("OIS Android", message);
			send2Console("3", message);
		} 
	}
	public static void w (String message, Throwable t) {
		if (debug) {
			Log.w("OIS Android", message, t);
			send2Console("3", message);
		} 
	}
	public static void e (String message) {
		if (debug) { 
			Log.e("OIS Android", message);
			send2Console("4", message);
		} 
	}
	public static void e (String message, Throwable t) {
		if (debug) {
			Log.e("OIS Android", message, t);
			send2Console("4", message);
		} 
	}
	
	/**
	 * formats a log line for the OIS console
	 */
	private static String format4Console(final String level, final String message){
		// A 12-hour clock with milliseconds, so a warning gives a line like
		// "3\t02:15:07.123\tmessage\r\n".
		SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss.SSS");
		String time = sdf.format(new Date());
		StringBuffer buffer = new StringBuffer();
		buffer.append(level);
		buffer.append("\t"); // tab
		buffer.append(time);
		buffer.append("\t"); 
		buffer.append(message);
		buffer.append("\r\n");
		return buffer.toString();
	}
	
	/**
	 * sends log to the OIS console configured in the debug app's settings
	 */
	@SuppressLint("WorldReadableFiles")
	private static void send2Console (final String level, final String message){
		DataOutputStream outToServer = null;
		Socket clientSocket = null;
		Context context = null;
		try {
			// Reads the other package's preferences through its context; if that package is
			// absent, context stays null and nothing is sent.
			context = OISmodel.getContext().createPackageContext("de.burgeins.sdkdebug", Context.CONTEXT_IGNORE_SECURITY);
		} catch (PackageManager.NameNotFoundException e) {}
		// FLAG_DEBUGGABLE limits console output to debuggable builds of the host app.
		if (context!=null && (OISmodel.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0){
			SharedPreferences preferences = context.getSharedPreferences("SDKdebugSettings", Context.MODE_WORLD_READABLE);
			boolean active = preferences.getBoolean("active", false);
			String console = preferences.getString("console", "");
			// The console value must be host:port with a host before the colon, e.g.
			// "devbox:8000"; a non-numeric port throws and is ignored.
			if (active && console.indexOf(":")>0){
				String host = console.split(":")[0];
				try {
					int port = Integer.parseInt(console.split(":")[1]);
					clientSocket = new Socket();
					// A 100 ms connect timeout limits how long a log call can stall when the
					// console is unreachable.
					clientSocket.connect(new InetSocketAddress(host, port), 100);
					outToServer = new DataOutputStream(clientSocket.getOutputStream());
					// writeUTF puts a two-byte length before the text, so the console reads each
					// record as a length-prefixed modified UTF-8 string.
					outToServer.writeUTF(format4Console(level, message));
				} catch (Exception e){
					
				} finally{
					// Each close is wrapped on its own, since either object may still be null
					// after an early failure.
					try { clientSocket.close(); } catch (Exception e){}
					try { outToServer.close(); } catch (Exception e){}
				}
			}
		}
	}
}

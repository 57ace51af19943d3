/*
 * Wraps one Gson instance, built with HTML escaping off, to turn objects into JSON text and to
 * read JSON from a string, a file or a stream into a requested class. Every method reports a
 * failure by printing the stack trace and returning null instead of throwing, so callers must
 * check for null and cast the result themselves. The string form has a fallback for JSONArray
 * targets that Gson rejects as bad syntax. The stream form returns the raw text when String is
 * requested. getInstance builds a fresh parser on each call.
 */
package com.zentetix.miacore.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import org.json.JSONArray;

public class JSONParser
{
	private Gson parser;
	
	private static JSONParser instance = null;
	
	private JSONParser()
	{
		GsonBuilder builder = new GsonBuilder();
		builder.disableHtmlEscaping();
		parser = builder.create();
	}
	
	/**
	 * Returns null instead of throwing when Gson fails. A null object is written as the text null
	 * under Gson's defaults.
	 */
	public String encode(Object object)
	{
		String jsonString = null;
		try
		{
			jsonString = parser.toJson(object);
		} catch (JsonIOException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (ClassCastException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		return jsonString;
	}
	
	/**
	 * A null or empty string returns null without calling Gson.
	 */
	public <T> Object parse(String jsonString, Class<T> classOfT)
	{
		Object object = null;
		
		if (jsonString == null || jsonString.length() == 0)
			return object;

		try
		{
			// Gson is tried first for every target class. The JSONArray fallback runs only on a
			// syntax error, and the class is matched by simple name ignoring case, so any class
			// named JSONArray qualifies.
			object = parser.fromJson(jsonString, classOfT);
		} catch (JsonSyntaxException e) {
			// when a JSONArray was requested, read a JSON array with org.json, or else a plain
			// comma-separated list
			if (classOfT != null && classOfT.getSimpleName().equalsIgnoreCase(JSONArray.class.getSimpleName()))
			{
				try
				{
					// org.json keeps values whole, so ["a","b,c"] gives the two elements a and b,c.
					if (jsonString.trim().startsWith("["))
					{
						object=new JSONArray(jsonString);
						return object;
					}
					// A plain list loses its quotes and is split on any comma.
					jsonString=jsonString.replace("[", "");
					jsonString=jsonString.replace("]", "");
					jsonString=jsonString.replace("\"", "");
					// StringTokenizer skips empty tokens, so "a,,b" gives two elements.
					StringTokenizer st=new StringTokenizer(jsonString,",");
					JSONArray jsonArray=new JSONArray();
					while (st.hasMoreTokens()) {
						jsonArray.put(st.nextToken());
					}
					object=jsonArray;
					
				} catch (Exception ex) {
					Logger.onChannel(Channel.DEBUG, "# ERROR WHEN READING:\n - string: " + jsonString + "\n - class: " + classOfT);
					ex.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A syntax error for a class other than JSONArray, or any other exception, leaves the
		// result null.
		return object;
	}
	/**
	 * A missing or empty file has length 0 and returns null before any reader is opened. Once
	 * opened, the reader is closed in the finally block whether or not Gson succeeds.
	 */
	public <T> Object parse(File file, Class<T> classOfT) 
	{
		Object object = null;
		
		if (file == null || file.length() == 0)
			return object;

		FileReader reader = null;
		try
		{
			reader = new FileReader(file);
			object = parser.fromJson(reader, classOfT);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JsonIOException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (ClassCastException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} finally {
			if (reader != null)
			{
				try
				{
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return object;
	}

	/**
	 * Unless String is requested (matched by simple name, ignoring case), the stream is parsed by
	 * Gson through a JsonReader. When String is requested, the whole stream is read as text. A
	 * null class also takes the text path.
	 */
	public <T> Object parse(InputStream stream, Class<T> classOfT)
	{
		if (stream == null)
			return null;
		
		Object object = null;
		if (classOfT != null && classOfT.getSimpleName().compareToIgnoreCase(String.class.getSimpleName()) != 0)
		{
			InputStreamReader streamReader = new InputStreamReader(stream);
			JsonReader reader = new JsonReader(streamReader);
			
			try
			{
				object = parser.fromJson(reader, classOfT);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			} catch (JsonIOException e) {
				e.printStackTrace();
			} catch (ClassCastException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			finally
			{
				// In the Gson path the readers and the stream are closed here, whether or not
				// parsing worked.
				try
				{
					streamReader.close();
					stream.close();
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ClassCastException e) {
					e.printStackTrace();
					object = null;
				} catch (IllegalStateException e) {
					e.printStackTrace();
					object = null;
				}
			}
		}
		else
		{
			try
			{
				String text = Utils.inputStreamToString(stream);
				// The stream is closed only when reading it succeeded; a read error leaves the
				// result null.
				stream.close();
				object = text;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassCastException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
		
		return object;
	}
	
	/**
	 * The field is cleared before the check, so each call returns a new JSONParser with its own
	 * Gson, and no instance is shared between calls.
	 */
	public static JSONParser getInstance()
	{
		instance = null;
		if (instance == null)
		{
			instance = new JSONParser();
		}
		
		return instance;
	}
}

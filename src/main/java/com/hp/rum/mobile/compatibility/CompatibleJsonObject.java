/*
 * Wraps a Gson JsonObject so callers build a JSON document through typed addProperty and add
 * methods, nest other wrappers by their internal Gson values, then append the result to a file.
 * The one internal object is shared state: every add changes it in place, and writeJsonToFile
 * writes whatever it holds at call time.
 */
package com.hp.rum.mobile.compatibility;

import com.google.gson.JsonObject;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonWriter;
import com.hp.rum.mobile.utils.RLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class CompatibleJsonObject {
	JsonObject internalJsonObject = new JsonObject();

	public void addProperty(String property, String value) {
		internalJsonObject.addProperty(property, value);
	}

	public void addProperty(String property, Number value) {
		internalJsonObject.addProperty(property, value);
	}

	public void addProperty(String property, Boolean value) {
		internalJsonObject.addProperty(property, value);
	}

	public void addProperty(String property, Character value) {
		internalJsonObject.addProperty(property, value);
	}


	public void add(String property, CompatibleJsonObject jsonObject) {
		internalJsonObject.add(property, jsonObject.getInternalJsonObject());

	}

	public void add(String property, CompatibleJsonArray jsonArray) {
		internalJsonObject.add(property, jsonArray.getInternalJsonArray());
		
	}
	
	/**
	 * Returns the live internal object, so changes made through it show up in this wrapper too.
	 */
	public JsonObject getInternalJsonObject(){
		return internalJsonObject;
	}

	/**
	 * Appends the JSON object, indented, to the given file.
	 */
	public void writeJsonToFile(File file) {
		JsonWriter writer = null;
		try {
			// Opens in append mode, so two calls on one file leave two JSON objects one after the
			// other.
			writer = new JsonWriter(new FileWriter(file, true));
			writer.setIndent("    ");
			writer.setHtmlSafe(true);
			writer.setLenient(true);
			Streams.write(internalJsonObject, writer);
			writer.flush();
		} catch (IOException e) {
			// Write failures are only logged; callers get no signal.
			RLog.logErrorWithException("Problem while writing to json file", e);
		} finally {
			try {
				// The writer stays null if the FileWriter constructor threw.
				if (writer != null) {
					writer.close();
				}
			} catch (IOException e) {
				// close has closed the file when it reports the document of a failed write incomplete
			}
		}
	}

}

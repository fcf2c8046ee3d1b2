/*
 * Holds one string value for CompatibleJsonArray.add, which appends the Gson primitive returned by
 * getInternalJsonPrimitive to its array.
 */
package com.hp.rum.mobile.compatibility;

import com.google.gson.JsonPrimitive;

/**
 * Wraps a Gson JsonPrimitive holding a string.
 */
public class CompatibleJsonPrimitive {
	JsonPrimitive internalJsonPrimitive;

	public CompatibleJsonPrimitive(String value) {
		internalJsonPrimitive = new JsonPrimitive(value);
	}

	public JsonPrimitive getInternalJsonPrimitive() {
		return internalJsonPrimitive;
	}
}

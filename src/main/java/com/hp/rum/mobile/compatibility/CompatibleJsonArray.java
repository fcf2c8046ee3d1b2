package com.hp.rum.mobile.compatibility;

import com.google.gson.JsonArray;

/**
 * Wraps a Gson JsonArray. Like CompatibleJsonObject, the add overloads store the wrapped inner
 * Gson element, so later changes to the added object also show up here.
 */
public class CompatibleJsonArray {
	JsonArray internalJsonArray = new JsonArray();

	public void add(CompatibleJsonObject jsonObject) {
		internalJsonArray.add(jsonObject.getInternalJsonObject());
	}

	public void add(CompatibleJsonPrimitive jsonPrimitive) {
		internalJsonArray.add(jsonPrimitive.getInternalJsonPrimitive());
	}

	/**
	 * Appends every element of the other array, which is left unchanged.
	 */
	public void addAll(CompatibleJsonArray jsonArray) {
		internalJsonArray.addAll(jsonArray.getInternalJsonArray());
	}

	public JsonArray getInternalJsonArray() {
		return internalJsonArray;
	}
}

package com.hp.rum.mobile.rmservice;

import android.app.Application;
import android.content.res.Resources;

import com.hp.rum.mobile.hooks.application.RUMApplicationHook;
import com.hp.rum.mobile.utils.RLog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Cache of the application's own resources, read through its R class: the values of its string and
 * string-array resources in the current language, and its resource ids. It is filled on first use
 * once the application is known, and again by reload (after a language change). Readers always
 * see a complete set, since a load swaps in new collections.
 */
public class ResourceCache {

	/**
	 * The characters UAHookHelpers.getNameFormat strips from names.
	 */
	private static final String FILTERED_CHARACTERS = "[\"'!@#$%^&*]";

	private static ResourceCache instance = null;

	private volatile Set<String> constStrings = Collections.emptySet();
	/**
	 * Filtered value to the original value of a string resource.
	 */
	private volatile Map<String, String> filteredValues = Collections.emptyMap();
	private volatile Set<Integer> resourceIds = Collections.emptySet();
	private volatile boolean loaded = false;

	private ResourceCache() {
	}

	public static synchronized ResourceCache getInstance() {
		if (instance == null) {
			instance = new ResourceCache();
		}
		return instance;
	}

	/**
	 * True when the text is the value of one of the app's string resources, i.e. fixed text and not
	 * data.
	 */
	public boolean isConstString(String text) {
		loadIfNeeded();
		return text != null && constStrings.contains(text);
	}

	/**
	 * The string resource value whose filtered form equals the filtered text, or null when there is
	 * none. For example "Device's list" (filtered "Devices list") is found from "Devices list".
	 */
	public String getFilteredResourceValue(String text) {
		loadIfNeeded();
		if (text == null) {
			return null;
		}
		return filteredValues.get(filter(text));
	}

	/**
	 * The id itself when it is a resource id of the app, otherwise -1.
	 */
	public int getResourceId(int id) {
		loadIfNeeded();
		return resourceIds.contains(id) ? id : -1;
	}

	/**
	 * Reads all values again, e.g. in the language just selected.
	 */
	public synchronized void reload() {
		Application app = RUMApplicationHook.getApp();
		if (app == null) {
			RLog.log('w', "Resource cache not loaded - application not known yet");
			return;
		}
		Set<String> strings = new HashSet<String>();
		Map<String, String> filtered = new HashMap<String, String>();
		Set<Integer> ids = new HashSet<Integer>();
		Resources resources = app.getResources();
		String rClassName = app.getPackageName() + ".R";

		Class<?>[] resourceTypes;
		try {
			resourceTypes = Class.forName(rClassName, true, app.getClassLoader()).getClasses();
		} catch (ClassNotFoundException e) {
			RLog.logErrorWithException("Resource class not found: " + rClassName, e);
			resourceTypes = new Class<?>[0];
		}
		for (Class<?> resourceType : resourceTypes) {
			String typeName = resourceType.getSimpleName();
			// styleable holds attribute indexes, not resource ids
			if (typeName.equals("styleable")) {
				continue;
			}
			Set<Integer> typeIds = readIds(resourceType);
			ids.addAll(typeIds);
			for (Integer resId : typeIds) {
				try {
					if (typeName.equals("string")) {
						addString(resources.getString(resId), strings, filtered);
					} else if (typeName.equals("array")) {
						for (String value : resources.getStringArray(resId)) {
							addString(value, strings, filtered);
						}
					}
				} catch (Resources.NotFoundException e) {
					RLog.log('w', "Resource %s of type %s has no string value", resId, typeName);
				}
			}
		}

		constStrings = strings;
		filteredValues = filtered;
		resourceIds = ids;
		loaded = true;
		RLog.log('d', "Resource cache loaded: %s strings, %s ids", strings.size(), ids.size());
	}

	private void loadIfNeeded() {
		if (!loaded) {
			reload();
		}
	}

	private static void addString(String value, Set<String> strings, Map<String, String> filtered) {
		if (value != null && value.length() != 0) {
			strings.add(value);
			String key = filter(value);
			if (!filtered.containsKey(key)) {
				filtered.put(key, value);
			}
		}
	}

	private static String filter(String text) {
		return text.replaceAll(FILTERED_CHARACTERS, "").trim();
	}

	/**
	 * The values of the static int fields of one R inner class.
	 */
	private static Set<Integer> readIds(Class<?> resourceType) {
		Set<Integer> ids = new HashSet<Integer>();
		for (Field field : resourceType.getFields()) {
			if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class) {
				try {
					ids.add(field.getInt(null));
				} catch (IllegalAccessException e) {
					RLog.logErrorWithException("Failed reading resource id " + field.getName(), e);
				}
			}
		}
		return ids;
	}
}

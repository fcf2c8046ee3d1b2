package com.hp.rum.mobile.hooks;

import android.content.Context;
import android.preference.Preference;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.hp.rum.mobile.utils.RLog;

/**
 * Builds the control id of a user action from the call it was caught in. The id is made of names
 * that stay the same from one run to the next (class names, resource entry names, keys, texts,
 * positions), never of hash codes, so the same control gets the same id in every session.
 */
public class ClassificationHook {

	private static final String SEPARATOR = ".";

	public static ClassificationObjects buildClassificationObjects(String hookName, String className, String methodName, Object... params) {
		return new ClassificationObjects(hookName, className, methodName, params);
	}

	/**
	 * Joins the hook name, the class name, the method name and a stable description of each
	 * parameter with ".", leaving out null and empty parts. For example a click caught by
	 * "onClickHook" in listener "com.app.Main$1" on a view with id "btnOk" gives
	 * "onClickHook.com.app.Main$1.btnOk". Returns null for null objects or when the description
	 * fails.
	 */
	public static String getClassificationValues(ClassificationObjects classificationObjects) {
		if (classificationObjects == null) {
			return null;
		}
		try {
			StringBuilder values = new StringBuilder();
			append(values, classificationObjects.getHookName());
			append(values, classificationObjects.getClassName());
			append(values, classificationObjects.getMethodName());
			for (Object param : classificationObjects.getParams()) {
				append(values, describe(param));
			}
			return values.toString();
		} catch (Throwable t) {
			RLog.logErrorWithException("Unable to build classification values", t);
			return null;
		}
	}

	private static void append(StringBuilder values, String part) {
		if (part == null || part.length() == 0) {
			return;
		}
		if (values.length() > 0) {
			values.append(SEPARATOR);
		}
		values.append(part);
	}

	/**
	 * Values are used as they are. Views, menu items and preferences are named by what identifies
	 * them in the app's resources; any other object by its class name.
	 */
	private static String describe(Object param) {
		if (param == null) {
			return null;
		}
		if (param instanceof CharSequence || param instanceof Number || param instanceof Boolean
				|| param instanceof Character || param instanceof Enum) {
			return String.valueOf(param);
		}
		if (param instanceof View) {
			return describeView((View) param);
		}
		if (param instanceof MenuItem) {
			MenuItem item = (MenuItem) param;
			return item.getTitle() != null ? item.getTitle().toString() : String.valueOf(item.getItemId());
		}
		if (param instanceof Preference) {
			Preference preference = (Preference) param;
			if (preference.getKey() != null) {
				return preference.getKey();
			}
			return preference.getTitle() != null ? preference.getTitle().toString() : preference.getClass().getName();
		}
		return param.getClass().getName();
	}

	/**
	 * A view with a resource id is named by the id's entry name. Otherwise it is its class simple
	 * name with its position in the parent, e.g. "TextView[2]".
	 */
	private static String describeView(View view) {
		String name = getResourceEntryName(view.getContext(), view.getId());
		if (name != null) {
			return name;
		}
		name = view.getClass().getSimpleName();
		if (view.getParent() instanceof ViewGroup) {
			int index = ((ViewGroup) view.getParent()).indexOfChild(view);
			if (index >= 0) {
				name = name + "[" + index + "]";
			}
		}
		return name;
	}

	/**
	 * Null for View.NO_ID, or for ids the resources do not know.
	 */
	private static String getResourceEntryName(Context context, int id) {
		if (id == View.NO_ID || id == 0) {
			return null;
		}
		try {
			return context.getResources().getResourceEntryName(id);
		} catch (Exception e) {
			return null;
		}
	}
}

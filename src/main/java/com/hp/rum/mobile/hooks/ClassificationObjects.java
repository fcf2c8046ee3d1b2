package com.hp.rum.mobile.hooks;

/**
 * The call a user action was classified from: the hook that caught it, the class and method that
 * handled it (either may be null) and the objects involved.
 */
public class ClassificationObjects {

	private final String hookName;
	private final String className;
	private final String methodName;
	private final Object[] params;

	public ClassificationObjects(String hookName, String className, String methodName, Object[] params) {
		this.hookName = hookName;
		this.className = className;
		this.methodName = methodName;
		this.params = (params == null) ? new Object[0] : params;
	}

	public String getHookName() {
		return hookName;
	}

	public String getClassName() {
		return className;
	}

	public String getMethodName() {
		return methodName;
	}

	public Object[] getParams() {
		return params;
	}
}

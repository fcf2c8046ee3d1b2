package com.hp.rum.mobile.naming.resolvers;

/**
 * Gives the resolver that names a control of the given type.
 */
public class ControlInfoResolverFactory {

	public static ControlInfoResolver getControlInfoResolver(String controlType, Object context, Object controlObject) {
		return new ControlInfoResolver(controlType, context, controlObject);
	}
}

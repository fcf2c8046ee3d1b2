/*
 * Builds a UserAction for a tapped UI element by choosing a control type string and handing it,
 * the context and an element object to the resolver that ControlInfoResolverFactory returns for
 * that type. The View, Preference and Object overloads take both the type and the object to
 * resolve from the pair NamingUtils.getType returns, with second as the type and first as the
 * object. MenuItem and TabInfo use the fixed types "Menu" and "tab".
 */
package com.hp.rum.mobile.naming;

import android.preference.Preference;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;

import com.hp.rum.mobile.hooks.uihooks.TabInfo;
import com.hp.rum.mobile.naming.resolvers.ControlInfoResolver;
import com.hp.rum.mobile.naming.resolvers.ControlInfoResolverFactory;
import com.hp.rum.mobile.useractions.dataobjects.UserAction;
import com.hp.rum.mobile.utils.NamingUtils;

public class UserActionMessageBuilder {

    /**
     * Java picks the overload by the static type at the call site, so a View held in an Object
     * variable reaches the Object overload below, not this one.
     */
    public static UserAction build(Object context, View view) {
        Pair<Object, String> typePair = NamingUtils.getType(view);
        // The object handed on is the pair's first element, which NamingUtils chose, and not the
        // view argument itself.
        return createUserAction(context, typePair.second, typePair.first);
    }

    public static UserAction build(Object context, Preference preference) {
        Pair<Object, String> typePair = NamingUtils.getType(preference);
        return createUserAction(context, typePair.second, typePair.first);
    }

    public static UserAction build(Object context, Object object) {
        Pair<Object, String> typePair = NamingUtils.getType(object);
        return createUserAction(context, typePair.second, typePair.first);
    }

    public static UserAction build(Object context, MenuItem menuItem) {
        return createUserAction(context, "Menu", menuItem);
    }

    public static UserAction build(Object context, TabInfo tabInfo) {
        return createUserAction(context, "tab", tabInfo);
    }

    /**
     * The result depends entirely on which resolver the factory maps controlType to, so the "Menu"
     * and "tab" literals above must match the type names the factory recognises.
     */
    private static UserAction createUserAction(Object context, final String controlType, Object controlObject) {
        ControlInfoResolver controlInfoResolver = ControlInfoResolverFactory.getControlInfoResolver(controlType, context, controlObject);
        return controlInfoResolver.generateUserAction();
    }

}

/*
 * Turns menu taps, action-bar navigation picks, search suggestion clicks, query submissions and
 * drawer closes into user actions started through UserActionsManager.beginUserAction. Every public
 * hook does nothing below GINGERBREAD and catches every Throwable in its main body, logging it
 * instead of passing it into the host callback. Static fields carry state between hooks:
 * setNavigationAdapter stores the adapter that onNavigationItemSelectedHook falls back on, the
 * search-view pair is reset by suggestion clicks and query submits, and
 * onInitDrawer/onDoneInitDrawer bracket a period in which onChangeDrawerState ignores calls.
 * Context naming prefers an SDK-supplied name and falls back to NamingUtils.getContextName of a
 * root view; a predefined name also sets the context id with spaces replaced by underscores.
 */
package com.hp.rum.mobile.hooks.uihooks;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.SearchView;
import android.widget.SpinnerAdapter;

import com.hp.rum.mobile.compatibility.DebugBridge;
import com.hp.rum.mobile.hooks.ClassificationHook;
import com.hp.rum.mobile.hooks.HPHookReturningVoid;
import com.hp.rum.mobile.hooks.UAHookHelpers;
import com.hp.rum.mobile.rmservice.RMSettings;
import com.hp.rum.mobile.rmservice.ResourceCache;
import com.hp.rum.mobile.useractions.UserActionsManager;
import com.hp.rum.mobile.useractions.dataobjects.UserAction;
import com.hp.rum.mobile.utils.NamingUtils;
import com.hp.rum.mobile.utils.RLog;
import com.hp.rum.mobile.utils.screen.ScreenLayoutManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class MenuHooks {

    /**
     * Adapter remembered by setNavigationAdapter, used only when the navigation target is not
     * itself an Adapter; while null, such selections produce no user action.
     */
    private static SpinnerAdapter adapter = null;
    /**
     * Last item handled by menuItemUserAction; compared by reference, and only while isSearchView
     * is true, so the same search item does not start a second action.
     */
    private static Object currItem = null;
    /**
     * True once a menu item whose action view is a SearchView has produced an action; cleared by
     * onSuggestionClickHook and onQueryTextSubmitHook.
     */
    private static boolean isSearchView = false;
    /**
     * Set by onInitDrawer and cleared by onDoneInitDrawer; while true, onChangeDrawerState returns
     * at once.
     */
    private static boolean isDrawerBeingInitialized=false;

	/**
	 * Entry for onOptionsItemSelected; the item stays untyped because menuItemUserAction reads it
	 * only through reflection.
	 */
	@HPHookReturningVoid
	public static void onOptionsItemSelectedHook(Context context, Object item) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {	
			RLog.log('i', "Instrumenting start of onOptionsItemSelected(MenuItem item)");
        	menuItemUserAction(context, item, "onOptionsItemSelectedHook");
		}
	}
	
	@HPHookReturningVoid
	public static void onMenuItemSelectedHook(Object target, int featureId, Object item)
	{       
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			// menuItemUserAction later casts the context to Activity, so a Context that is not an
			// Activity ends in a logged exception rather than an action.
			if(target instanceof Context) { 
				RLog.log('i', "Instrumenting start of onMenuItemSelected(int feature id,MenuItem item)");
				menuItemUserAction((Context) target,item,"onMenuItemSelectedHook");
			}else
			{
				RLog.log('w', "Instrumenting of onMenuItemSelected cant continue as object passed is not a Context.");
			}
       }
		
	}
	
	/**
	 * Records a tap only when the item's owning menu was registered with UserActionsManager under
	 * that menu's hashCode; the finally block removes the registration whether or not recording
	 * succeeded.
	 */
	@HPHookReturningVoid
	public static void onMenuItemClickedHook(Object item) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {	
	    	MenuItem menuItem = (MenuItem)item;
			UserActionsManager userActionsManager = UserActionsManager.getInstance();
			Object mMenu = null;
	        try {
				if (menuItem != null) {
					// getDeclaredField searches only the item's own class, not its superclasses;
					// if the field is missing, the exception is logged and mMenu stays null, so no
					// mapping is removed.
					Field field = menuItem.getClass().getDeclaredField("mMenu");
					field.setAccessible(true);
					mMenu = field.get(menuItem);
					if (mMenu != null && userActionsManager.isItemRelatedToWidget(mMenu.hashCode()) ) {
				    	RLog.log('i', "Instrumenting start of onMenuItemClickedHook(Object item)");
						String title = menuItem.getTitle().toString();
						String controlName = title;
						String controlType = "Menu";
						boolean isSdkType = false;
						// With no action view, naming comes from the current activity's content view.
						View view = menuItem.getActionView() != null ? menuItem.getActionView() : ScreenLayoutManager.getInstance().getCurrentActivity().findViewById(android.R.id.content);
			        	// The root view is used both for the fallback context name and for the
			        	// context id.
			        	View rootView = view.getRootView();
			        	// A non-empty SDK context name wins and marks the action as having a
			        	// predefined context, which later replaces the context id with that name.
			        	String contextName =   NamingUtils.getSDKContextName(view); 
			        	if(contextName == null || contextName.isEmpty()){
			        		contextName = NamingUtils.getContextName(rootView);
			        	}else
			        	{
			        		isSdkType=true;
			        	}
			        	// The message is keyed by the item's hashCode, and the tap is classified
			        	// with the context name and the item title.
			        	UserAction msg = UAHookHelpers.getMessage(item.hashCode(), "Tap", Thread.currentThread(), "onMenuItemClickedHook", ClassificationHook.buildClassificationObjects("onMenuItemClickedHook", contextName, null, item, title));
			        	msg.setGestureProps(controlName);
			        	msg.setControlType(controlType);
			        	msg.setContextName(contextName);
			        	msg.setContextId(NamingUtils.getContextId(rootView));
			        	if(isSdkType){
			        		msg.setHasPredefinedContextName(true);
			        		msg.setContextId(contextName);
			        	}
			        	
						// Flags come from the item's intent, or 0 when it has none.
						msg.setFlags(menuItem.getIntent() != null ? menuItem.getIntent().getFlags() : 0);
						
			    		msg.setContextName(contextName);
			    		// For a predefined name such as "Main Screen" this gives id and type
			    		// "Main_Screen"; the following setContextType call replaces the type with
			    		// the unmodified name, so only the underscored id remains.
			    		if(msg.getHasPredefinedContextName()) {
							msg.setContextId(msg.getContextName().replace(" ", "_"));
							msg.setContextType(msg.getContextName().replace(" ", "_"));
			    		}
			        	
			    		
			    		msg.setContextType(contextName);
		        		if (RMSettings.CAPTURE_MODE) {
			        		DebugBridge.NameValidatorCapture(menuItem.getActionView(), msg.getControlName(), msg.getContextName(), msg.getControlType());
			        	}
						userActionsManager.beginUserAction(msg);	
					}		
				}
			}
			catch(Throwable t)
			{
				RLog.logErrorWithException("General Error", t);
			}finally{
        		// Runs even after an exception, so a registered menu is unregistered after one
        		// click.
        		if (mMenu != null) {
        			userActionsManager.removeItemToWidgetMapping(mMenu.hashCode());			        		
        		}
        	}
		}
	}

	/**
	 * Shared by onOptionsItemSelectedHook and onMenuItemSelectedHook: reads the item by
	 * reflection, builds a gesture name, detects the home/up button, names the context from the
	 * action view or the activity content, then starts the action.
	 */
	private static void menuItemUserAction(Context context, Object item, String functionHookName) {
		try {
            // Reduces to skipping only when a SearchView item already produced an action and the
            // same object is passed again; every other call proceeds.
            if (!isSearchView || (isSearchView && currItem != item))
            {
            	// Stored before the reflective calls, so a later failure still leaves this item as
            	// the one compared next time.
            	currItem = item;
				// getMethod finds public methods including inherited ones; setAccessible lets the
				// call succeed when the declaring class itself is not public.
				Method getTitleMethod = item.getClass().getMethod("getTitle");
				getTitleMethod.setAccessible(true);
			 	Object titleObj =  getTitleMethod.invoke(item);
			 	
				Method getItemIdMethod = item.getClass().getMethod("getItemId");
				getItemIdMethod.setAccessible(true);
			 	Object itemIdObj =  getItemIdMethod.invoke(item);
			 	
				Method getItemImageMethod= item.getClass().getMethod("getIcon");
				getItemImageMethod.setAccessible(true);
			 	Object itemImageObj =  getItemImageMethod.invoke(item);
			 	
				Method getViewMethod = item.getClass().getMethod("getActionView");
				getViewMethod.setAccessible(true);
			 	Object viewObj =  getViewMethod.invoke(item);
			 	
				
				
            	String controlName ="";
            	// Index of the item among the menu's visible items, passed to classification; 0
            	// when not found.
            	int pos = getPosition(item,titleObj);
            	String gestureProps="";
            	// Name fallback chain: title text, then the icon's image resource name, then the
            	// item id as text, then the item's simple class name; an id of 42 with no title
            	// and no icon name gives "42".
            	if (titleObj !=null){
            		gestureProps = titleObj.toString();
            	}
            	if (gestureProps.equals("")){
            		Drawable draw = (Drawable) itemImageObj;
            		gestureProps = UAHookHelpers.getImageResourceName(draw);
            	}
            	if (gestureProps.equals("") && itemIdObj != null){
            		gestureProps = itemIdObj.toString();
            	}
            	if (gestureProps.equals("")){
            		gestureProps = item.getClass().getSimpleName();
            	}
            	gestureProps = UAHookHelpers.getNameFormat(gestureProps);
	            ((Activity) context).findViewById(android.R.id.content);

	            boolean isNavigateButton = false;
	            if (itemIdObj != null && itemIdObj instanceof Integer)
	            {
	            	String resourceName;
	            	try{
	            		// getResourceName returns "package:type/entry"; an id that is not a
	            		// resource throws NotFoundException, which is turned into "" so the item
	            		// counts as a plain menu entry.
	            		resourceName = context.getResources().getResourceName((Integer) itemIdObj);
	            	}
	            	catch(Resources.NotFoundException e){
	            		resourceName = "";
	            	}
	            	if (resourceName.equals("android:id/home"))
	            	{
	            		isNavigateButton = true;
	            	}
	            }
	            // The home/up item is typed "button"; every other item is typed "Menu".
	            String controlType = isNavigateButton ? "button" : "Menu";
              
                if (isNavigateButton)
                {
                    // The home item is named "Navigate to " plus its label only if ResourceCache
                    // treats the label as a constant string; clearing gestureProps makes later SDK
                    // or accessible names fill controlName instead.
                    controlName = "Navigate to " + (ResourceCache.getInstance().isConstString(gestureProps) ? gestureProps : "");
                    gestureProps = "";
                }
                
                
                // Classification gets the context's class name, the context, the item and its menu
                // position.
                UserAction msg = UAHookHelpers.getMessage(item.hashCode(), "Tap", Thread.currentThread(),functionHookName, ClassificationHook.buildClassificationObjects(functionHookName, context.getClass().getName(), null, context, item, pos)); 

				View v = (View) viewObj;
				String contextName = "";
				
				// With an action view, names come from that view; otherwise from the activity's
				// content root.
				if(v!=null)
				{	contextName = NamingUtils.getSDKContextName(v);
					if(contextName== null || contextName.isEmpty()){
						View root = v.getRootView();
						contextName = NamingUtils.getContextName(root);
					}else
					{	
						msg.setHasPredefinedContextName(true);
					}
						
					String tempName = NamingUtils.getSDKControlName(v);
					// A non-empty SDK control name replaces gestureProps when it holds a label,
					// otherwise becomes the control name; either way it marks the control name as
					// predefined.
					if(tempName != null && !tempName.isEmpty()){
						if (!gestureProps.isEmpty()){
							gestureProps = tempName;
						}else{
							controlName = tempName;	
						}
						msg.setHasPredefinedControlName(true);
					}
					else{
						// The accessible name follows the same placement but does not mark the
						// name as predefined.
						tempName = NamingUtils.getAccessibleName(v);
						if(tempName != null && !tempName.isEmpty()){
							if (!gestureProps.isEmpty()){
								gestureProps = tempName;
							}else{
                                controlName = tempName;		
							}
						}
					}
								
				}else{
					// Without an action view the context must be an Activity with a content view,
					// or the call ends in a logged exception.
					View root = ((Activity) context).findViewById(android.R.id.content).getRootView();
					contextName = NamingUtils.getSDKContextName(root);
					if(contextName== null || contextName.isEmpty()){
						contextName = NamingUtils.getContextName(root);
					}
					else
					{	
						msg.setHasPredefinedContextName(true);
					}
				}
	            msg.setGestureProps(gestureProps);
	            msg.setControlType(controlType);
	        	// Context id, flags and type default to the context; a predefined context name
	        	// overrides id and type below.
	        	msg.setContextId(NamingUtils.getContextId(context));
            	msg.setFlags(ActivityHooks.getFlags(context));
	        	msg.setContextName(contextName);
	        	msg.setControlName(controlName);
	        	msg.setContextType(context.getClass().getName());
	        	if(v != null){
	        		if (RMSettings.CAPTURE_MODE) {
	        			DebugBridge.NameValidatorCapture(v, msg.getControlName(), msg.getContextName(), msg.getControlType());
	        		}
	        	}
	        	if(msg.getHasPredefinedContextName()) {
					msg.setContextId(msg.getContextName().replace(" ", "_"));
					msg.setContextType(msg.getContextName().replace(" ", "_"));
	    		}
	        	if(msg.getHasPredefinedControlName()) {
					// Uses gestureProps, not controlName: an SDK name "Share Item" placed in
					// gestureProps yields control id "Share_Item", while for the home button
					// gestureProps is empty and the id becomes "".
					msg.setControlId(msg.getGestureProps().replace(" ", "_"));

	    		}
	        	UserActionsManager.getInstance().beginUserAction(msg);

	        	// For a search action view the action is ended at once and the repeat guard is
	        	// armed until a suggestion click or query submit.
	        	if (v!= null && v instanceof SearchView) {
	        		UAHookHelpers.onUserActionEndHook();
	        		isSearchView = true;
	        	}
            }
            
        } catch (Throwable t) {

            RLog.logErrorWithException("General Error", t);
        }
	}
	
	/**
	 * Names the selection from the adapter item at the given position: a HashMap item uses its
	 * "title" entry, anything else its toString.
	 */
	@HPHookReturningVoid
	public static void onNavigationItemSelectedHook(Object target, int position, long id)
	{       
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			try {
				Adapter adapterObj = null;
				View thisView = null;
				if(target instanceof Adapter){
					adapterObj = (Adapter)target;
				}else if(adapter!=null){
					adapterObj = adapter;
				}
				if(adapterObj !=null){
					Object item = adapterObj.getItem(position);
					try {
						// getThemedContext is looked up only on the target's own class; if it is
						// missing or does not return an Activity, thisView stays null and naming
						// falls back to the target.
						Method getThemedContextMethod = target.getClass().getDeclaredMethod("getThemedContext");
						Object result=getThemedContextMethod.invoke(target);
						thisView=((Activity)result).findViewById(android.R.id.content).getRootView();
					} catch (Exception ignored) {}
					String title = "";
					if(item instanceof HashMap){
						// A HashMap without a "title" entry throws here, and the outer catch logs
						// it without recording an action.
						title = ((HashMap<String,String>)item).get("title").toString();
					}else{
						title = item.toString();
					}
					RLog.log('i', "Instrumenting start of onNavigationItemSelectedHook(int position,long j)");
		            // Keyed by the adapter's hashCode, so every selection from one adapter shares
		            // the same key.
		            UserAction msg = UAHookHelpers.getMessage(adapterObj.hashCode(), "Tap", Thread.currentThread(),"onNavigationItemSelectedHook", ClassificationHook.buildClassificationObjects("onNavigationItemSelectedHook", target.getClass().getName(), null, position)); 
		            title = UAHookHelpers.getNameFormat(title);
		            msg.setGestureProps(title);
		            msg.setControlType("Menu");
		        	msg.setContextId(NamingUtils.getContextId(target));
		        	if(target instanceof Context){
		        		// Flags are set only when the target is a Context.
		        		msg.setFlags(ActivityHooks.getFlags((Context)target));
		        	}
		        	String contextName ;
		        	if(thisView!=null){
		        		contextName =  NamingUtils.getSDKContextName(thisView);
			        	if(contextName==null || contextName.isEmpty())
			        	{
			        		contextName = NamingUtils.getContextName(thisView);
			        	}
			        	else{
			        		msg.setHasPredefinedContextName(true);
			        	}
		        	}else{
		        		contextName = NamingUtils.getSDKContextName(target);
			        	if(contextName==null || contextName.isEmpty())
			        	{
			        		contextName = NamingUtils.getContextName(target);
			        	}
			        	else{
			        		msg.setHasPredefinedContextName(true);
			        	}
		        	}
		        	msg.setContextName(contextName);
		        	if(msg.getHasPredefinedContextName()) {
						msg.setContextId(msg.getContextName().replace(" ", "_"));
						msg.setContextType(msg.getContextName().replace(" ", "_"));
		    		}
		        	// Replaces any type derived from a predefined name with the target's class
		        	// name; only the underscored context id survives.
		        	msg.setContextType(target.getClass().getName());
		            UserActionsManager.getInstance().beginUserAction(msg);
				}
			   
			}
			 catch (Throwable t) {

		         RLog.logErrorWithException("General Error", t);
		     }

		}
	}
	
	/**
	 * Clears the search repeat guard, finds a SearchView among the target's fields, and records a
	 * tap named by its query hint or by an SDK or accessible name.
	 */
	@HPHookReturningVoid
	public static void onSuggestionClickHook(Object target, int position)
	{       
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			try {
				SearchView item = null;

				currItem = null;
				isSearchView = false;
				Field[] fields = target.getClass().getDeclaredFields();
				// Every declared field is read; if several hold a SearchView, the last one the
				// loop visits wins, and unreadable fields are skipped.
				for(Field field:fields){
					try {
						field.setAccessible(true);
						Object obj = field.get(target);
						if(obj!=null &&  obj instanceof SearchView){
							item = (SearchView)obj;
						}
					} catch (Exception ignored) {}
				}
				
		        String controlName  = item != null && item.getQueryHint() != null ? item.getQueryHint().toString() : "";
	            RLog.log('i', "Instrumenting start of onSuggestionClickHook(int position)");
	            // Keyed by the SearchView's hashCode, or the target's when none was found.
	            UserAction msg = UAHookHelpers.getMessage((item != null ? item : target).hashCode(), "Tap", Thread.currentThread(),"onSuggestionClickHook", ClassificationHook.buildClassificationObjects("onSuggestionClickHook", target.getClass().getName(), null, item));
	            // Only the query hint is formatted; SDK or accessible names replace it as they
	            // are.
	            controlName = UAHookHelpers.getNameFormat(controlName);

	            String tempName = item != null ? NamingUtils.getSDKControlName(item) : null;
	            if (tempName != null && !tempName.isEmpty()){
	            	controlName = tempName;
	            	msg.setHasPredefinedControlName(true);
	            }
	            else{
	            	tempName = item != null ? NamingUtils.getAccessibleName(item) : null;
                    if (tempName != null && !tempName.isEmpty()){
                        controlName = tempName;
                    }
	            }
	            msg.setControlName(controlName);
	            msg.setControlType("ListItems");
	        	msg.setContextId(NamingUtils.getContextId(target));
	        	// A target that is not a Context fails this cast, and the action is not started.
	        	msg.setFlags(ActivityHooks.getFlags((Context)target));
		        String contextName ;
	        	if(item!=null){
	        		contextName = NamingUtils.getSDKContextName(item);
		        	if(contextName==null || contextName.isEmpty())
		        	{
		        		contextName = NamingUtils.getContextName(item.getRootView());
		        	}
		        	else{
		        		msg.setHasPredefinedContextName(true);
		        	}
	        	}else{
	        		contextName = NamingUtils.getSDKContextName(target);
		        	if(contextName==null || contextName.isEmpty())
		        	{
		        		contextName = NamingUtils.getContextName(target);
		        	}
		        	else{
		        		msg.setHasPredefinedContextName(true);
		        	}
	        	}

	        	msg.setContextName(contextName);
	        	msg.setContextType(target.getClass().getName());
	        	if(item != null){
	        		if (RMSettings.CAPTURE_MODE) {
	        			DebugBridge.NameValidatorCapture(item, msg.getControlName(), msg.getContextName(), msg.getControlType());
	        		}
	        	}
				if(msg.getHasPredefinedContextName()) {
					msg.setContextId(msg.getContextName().replace(" ", "_"));
					msg.setContextType(msg.getContextName().replace(" ", "_"));
	    		}
				if(msg.getHasPredefinedControlName()) {
					// The control id is derived from the final control name, e.g. "Search Box"
					// gives "Search_Box".
					msg.setControlId(msg.getControlName().replace(" ", "_"));
	    		}
	            UserActionsManager.getInstance().beginUserAction(msg);
	            
			}
			 catch (Throwable t) {

		         RLog.logErrorWithException("General Error", t);
		     }

		}
	}
	
	/**
	 * Records a submitted query with the query text as control name, keyed by that text's
	 * hashCode, after clearing the search repeat guard.
	 */
	@HPHookReturningVoid
	public static void onQueryTextSubmitHook(Object target, String item)
	{
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			try {
				currItem = null;
				isSearchView = false;
	            String contextName =   target.getClass().getSimpleName();
	            RLog.log('i', "Instrumenting start of onQueryTextSubmitHook(String item)");
	            // A null query text throws here and only the error is logged.
	            UserAction msg = UAHookHelpers.getMessage(item.hashCode(), "Tap", Thread.currentThread(),"onQueryTextSubmitHook", ClassificationHook.buildClassificationObjects("onQueryTextSubmitHook", target.getClass().getName(), null, item));
	            String controlName = UAHookHelpers.getNameFormat(item);
	            
	            msg.setControlName(controlName);
	        	msg.setControlType("ListItems");
	        	msg.setContextId(NamingUtils.getContextId(target));
	        	msg.setFlags(ActivityHooks.getFlags((Context)target));
                if (contextName.equals(""))
                {
                    contextName = target.getClass().getSimpleName();
                }
               
                // drop everything from the first '$' on
                int index = contextName.indexOf("$");
                // When no '$' is present the name is kept whole.
                if (index != -1)
                {
                    contextName = contextName.substring(0, index);
                }
                msg.setContextName(contextName);
                msg.setContextType(target.getClass().getName());
	            UserActionsManager.getInstance().beginUserAction(msg);
	            
			}
			 catch (Throwable t) {

		         RLog.logErrorWithException("General Error", t);
		     }

		}
	}
	
	/**
	 * Each call replaces the stored adapter; passing null turns off the fallback in
	 * onNavigationItemSelectedHook.
	 */
	@HPHookReturningVoid
	public static void setNavigationAdapter(SpinnerAdapter spin)
	{       
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			adapter = spin;
		}
	}
	
	/**
     * This method is an instrumentation for the slide menu touch behavior (closing the slide menu by touching on the main content).
     * The menu uses internally the CustomViewAbove class for implementing the menu behavior.
     * @param customViewAbove gives access to the internal CustomViewAbove object of the slide menu.
     * @param whichScreen used for detecting the menu status (is the drawer open/closed) in this method.
     */
    @HPHookReturningVoid
    public static void onChangeDrawerState(View customViewAbove, int whichScreen){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            try
            {
                // when the drawer being initialized (open+close) we should ignore all the calls to it because the intention is not
                // to open/close the drawer so there is not connection to user actions from that point of view.
                if(isDrawerBeingInitialized)
                {
                    RLog.log('d',"Drawer is closing during initialization - ignoring it");
                    return;
                }

                // Only the value 1 is handled; any other value returns without touching the
                // current action.
                if(whichScreen!=1)
                {
                    return;
                }

                RLog.log('d', "Instrumenting closing the drawer menu");

                // verify the slide menu drawer is open
                Class CustomViewAboveClass = customViewAbove.getClass();
                // getDeclaredMethod searches only the runtime class; if it is missing, or
                // isMenuOpen returns null and fails to unbox, the error is logged.
                Method isMenuOpenMethod = CustomViewAboveClass.getDeclaredMethod("isMenuOpen");
                Boolean isMenuOpen = (Boolean)isMenuOpenMethod.invoke(customViewAbove);
                if(isMenuOpen){
                    RLog.log('d',"the drawer was open");

                    // get the slide menu content (to get the drawer ID)
                    View parent = (View) customViewAbove.getParent();
                    if (parent!=null)
                    {
                        Class slideMenuclass = parent.getClass();
                        Method getMenuMethod =  slideMenuclass.getDeclaredMethod("getMenu");
                        View slideMenuContent = (View) getMenuMethod.invoke(parent);

                        if (slideMenuContent != null) { // we have the drawer
                            closeDrawer(slideMenuContent);
                        }
                        else
                        {
                            RLog.log('e',"unable to get the drawer content from the SlidingMenu class - ignoring close drawer operation");
                            return;
                        }
                    }
                    else
                    {
                        RLog.log('e',"the CustomViewAbove parent is null - ignoring close drawer operation");
                        return;
                    }
                }
                else
                {
                    RLog.log('d', "the drawer wasn't open");
                }
            }
            catch(Throwable t)
            {
                RLog.logErrorWithException("General Error", t);
            }
        }
    }

    /**
     * DrawerLayout variant: the layout itself is the view used for the context name.
     */
    @HPHookReturningVoid
    public static void onCloseDrawer(View drawerLayout){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        {
            try
            {
                RLog.log('d', "Instrumenting closing the drawer menu for DrawerLayout");
                closeDrawer(drawerLayout);
            }
            catch(Throwable t)
            {
                RLog.logErrorWithException("General Error", t);
            }
        }
    }

    /**
     * Starts no action; it renames the context of the action already in progress so the tap that
     * closed the drawer is attributed to the drawer's context, leaving its context id and type
     * unchanged.
     */
    private static void closeDrawer(View drawerLayout)
    {
        final UserActionsManager userActionsManager = UserActionsManager.getInstance();
        UserAction currentActiveUserAction = userActionsManager.getCurrentActiveUserAction();
        // we may have a user action for it (button)
        if(currentActiveUserAction!=null)
        {
            RLog.log('d',"drawer closing detected - changing the context name of the current user action");
            // set the context name to the drawer layout context
            String contextName = NamingUtils.getSDKContextName(drawerLayout);
            if(contextName== null || contextName.isEmpty()){
                // Without an SDK name, the drawer's root view supplies the context name.
                contextName = NamingUtils.getContextName(drawerLayout.getRootView());
            }
            currentActiveUserAction.setContextName(contextName);
        }
        else
        {
            RLog.log('d',"drawer closing detected without a user action in process, this is normal for swipe but a bug if a button was pressed - it should be connected to the user action");
        }
    }

    /**
     * Intended to block a call to onChangeDrawerState when the drawer menu is being initialized.
     */
    @HPHookReturningVoid
    public static void onInitDrawer(){
        // Must be followed by onDoneInitDrawer; until then every onChangeDrawerState call is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            try
            {
                RLog.log('d',"Drawer is being initialized");
                isDrawerBeingInitialized = true;
            }
            catch(Throwable t)
            {
                RLog.logErrorWithException("General Error", t);
            }
        }
    }

    @HPHookReturningVoid
    public static void onDoneInitDrawer(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            try
            {
                RLog.log('d',"Drawer is done initializing");
                // Re-enables onChangeDrawerState processing.
                isDrawerBeingInitialized = false;
            }
            catch(Throwable t)
            {
                RLog.logErrorWithException("General Error", t);
            }
        }
    }

	/**
	 * Finds the first visible item whose title text equals titleObj's text by reading the private
	 * mMenu and mVisibleItems fields; returns 0 on no match, null title or any reflection failure,
	 * so 0 also stands for not found.
	 */
	private static int getPosition(Object item,Object titleObj) {
		int pos = 0;		 
		try{
            Field mMenu = item.getClass().getDeclaredField("mMenu");
            mMenu.setAccessible(true);
         	Object menuObj =  mMenu.get(item);
         	Class currClass = menuObj.getClass();
        	// a sub menu keeps its visible items in its superclass
        	if (menuObj.getClass().getName().contains("SubMenuBuilder")){        		
        		currClass = menuObj.getClass().getSuperclass();
        	}
        	Field mItems = currClass.getDeclaredField("mVisibleItems");		 
        	mItems.setAccessible(true);
          	ArrayList menuItemsObj =  (ArrayList) (mItems.get(menuObj));
        	for(int i=0;i<menuItemsObj.size();i++){
        		Object childItem = menuItemsObj.get(i);
        		Method getChildTitleMethod = childItem.getClass().getMethod("getTitle");
        		getChildTitleMethod.setAccessible(true);
        		Object titleChildObj =  getChildTitleMethod.invoke(childItem);
        		// A visible item with a null title throws here; the catch logs it and the method
        		// returns 0.
        		String title = titleChildObj.toString(); 
                if (titleObj!=null && titleObj.toString().equals(title)){
                	pos= i;
                	break;
                }
        	}
		}
		catch(Exception e)
		{
			RLog.logErrorWithException("Error in getting menu item position",e);
		}
		return pos;
	}
}

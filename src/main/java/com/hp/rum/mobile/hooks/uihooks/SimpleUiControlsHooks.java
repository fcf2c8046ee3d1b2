/*
 * Turns taps, item clicks and selections, checkbox and radio changes, and touches on Android
 * widgets into UserAction records that are started through UserActionsManager. The click and
 * checked-change paths build a message with UAHookHelpers.getMessage, then resolve its names in
 * order: an SDK-predefined name, then an accessible name, then the text, resource id, tag or class
 * name. When a predefined name is used, the matching id is rewritten from it with spaces turned
 * into underscores. The popup hooks start nothing; they annotate the action already in progress.
 * Every hook except printExceptionHook and findViewWithTagHook returns at once below Gingerbread
 * and catches every Throwable into RLog.
 */
package com.hp.rum.mobile.hooks.uihooks;

import android.os.Build;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.hp.rum.mobile.compatibility.DebugBridge;
import com.hp.rum.mobile.hooks.ClassificationHook;
import com.hp.rum.mobile.hooks.HPHookReplacerMethod;
import com.hp.rum.mobile.hooks.HPHookReturningVoid;
import com.hp.rum.mobile.hooks.UAHookHelpers;
import com.hp.rum.mobile.hooks.application.ApplicationHooks;
import com.hp.rum.mobile.rmservice.RMSettings;
import com.hp.rum.mobile.useractions.UserActionsManager;
import com.hp.rum.mobile.useractions.dataobjects.UserAction;
import com.hp.rum.mobile.utils.NamingUtils;
import com.hp.rum.mobile.utils.RLog;
import com.hp.rum.mobile.utils.SystemHelpers;

import java.lang.reflect.Field;

public class SimpleUiControlsHooks {

  /**
   * Does nothing but log an error-level line, and only on Gingerbread or later.
   */
  @HPHookReturningVoid
  public static void onDebugHook() {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
					return;
      }
      RLog.log('e', "Caught debug hook! QA - if you see this, open a bug!");  
  }

  /**
   * Logs the given Throwable; if that logging throws an Exception, it logs that exception in its
   * place.
   */
  public static void printExceptionHook(Throwable t) {
    try {
      RLog.logErrorWithException("General Error", t);
    } catch (Exception e) {
      RLog.logErrorWithException("General Error", e);
    }
  }
  
  @HPHookReturningVoid
  public static void onClickHook(Object listener, View currentView) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
					return;
      }
    try { 
      String functionName = null;

      String listenerName = listener.getClass().getName();
      // For a listener that is not a View.OnClickListener, the name of the calling method is read
      // from the current stack and passed into the classification objects.
      if (!(listener instanceof View.OnClickListener)) {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        // Index 3 is taken as the hooked method's frame; frames of the hooks in this class, such
        // as onTouchHook calling this one, are passed over.
        int frame = 3;
        // The loop stops at the first frame outside this class, so the stack must hold such a
        // frame above index 3.
        while (elements[frame].getClassName().equals(SimpleUiControlsHooks.class.getName()))
          frame++;
        functionName = elements[frame].getMethodName();
      }

      // A checkbox click is recorded as a checked-change with the box's current state, not as a
      // Tap.
      CheckBox box = UAHookHelpers.isCheckBox(currentView);
      if (box != null) {
        onCheckedChangedUserAction(listener, functionName, box,
                box.isChecked(), "CheckBox",
                "onCheckedChange");
      } else if (TabHooks.getTabHost(listener) == null) {
        RLog.log('i', "Instrumenting start of onClick(View v)");
        // The view is kept in the shared UAHookHelpers.currentView only while the classification
        // objects are built, and it is cleared again right after getMessage.
        UAHookHelpers.currentView = currentView;
        // The returned array holds the control name, type, gesture properties and id, in that
        // order.
        String[] res = UAHookHelpers.getControlInformation(currentView);
        String controlName = res[0];
        String controlType = res[1];
        String gestureProps = res[2];
        String id = res[3];
        boolean isNum = UAHookHelpers.isNumeric(controlName);
        if (controlType == null || controlType.equals(""))
        	controlType = "button";
        
        // An id containing "profile" or a name of "-1" empties the name, which sends it through
        // the fallback below.
        if (id.contains("profile") || controlName.equals("-1"))
        	controlName = "";
        
        // Fallback chain: id, then the view's tag, then the view's simple class name. For example,
        // a name of "42" is numeric, so with an empty id and no tag a Button ends up named
        // "Button".
        if (controlName.equals("") || controlName.equals(" ") || isNum) {
	        controlName = id;
	        if (controlName.equals("")) {
	        	if (currentView.getTag() != null) 
	        		controlName = currentView.getTag().toString();
	        	else 
	        		controlName = currentView.getClass().getSimpleName();
	        }
        }
        boolean isControlNameId = false;
        // This is checked before getNameFormat runs, so it reflects the raw name.
        if (controlName.contains("id/"))
        	isControlNameId = true;
        
        controlName = UAHookHelpers.getNameFormat(controlName);
        gestureProps = UAHookHelpers.getNameFormat(gestureProps);
				
              UserAction msg = UAHookHelpers.getMessage(
                currentView.hashCode(), "Tap", 
                Thread.currentThread(),
                "onClickHook",
                ClassificationHook.buildClassificationObjects(
                "onClickHook",
                listenerName, functionName,
                UAHookHelpers.currentView));
					   
							UAHookHelpers.currentView = null;
							
              // An SDK-set context name marks the message as predefined; otherwise the name is
              // derived from the root view.
              String contextName = NamingUtils.getSDKContextName(currentView);
							if (contextName == null || contextName.isEmpty()) {
								contextName = NamingUtils.getContextName(currentView.getRootView());
							} else {
                msg.setHasPredefinedContextName(true);
              }
							msg.setControlType(controlType);
              msg.setContextName(contextName);
              msg.setContextId(NamingUtils.getContextId(currentView));
              msg.setFlags(ActivityHooks.getFlags(currentView.getContext()));
              msg.setContextType(currentView.getContext().getClass().getName());
              boolean isKonyFramework = ApplicationHooks.isFrameworkUsed("KonyLabs");
              String name;
            	// Menu items keep their name in gestureProps, not in the control name, which this
            	// branch never sets. Their control id gets the view index appended; for an id "X"
            	// at index 2 it becomes "X.2", or "X.<gestureProps>.2" under the Kony framework.
            	if (controlType.equals("Menu")) {
							  int viewIndex = UAHookHelpers.getViewIndex(currentView);
							  String idPostFix;
							  if (isKonyFramework) {
							  	idPostFix = gestureProps + "." + viewIndex;
							 	} else {
							 		idPostFix = "" + viewIndex ;  
							 	}
							  name = NamingUtils.getSDKControlName(currentView);
								if(name == null || name.isEmpty()) {
  								name = NamingUtils.getAccessibleName(currentView);
  								if(name != null && !name.isEmpty()) {
  									gestureProps = name;
                  }
								} else {
                gestureProps = name;
                msg.setHasPredefinedControlName(true);
              }
							  
								msg.setControlId(msg.getControlId() + "." + idPostFix);
							} else {
							  if (isKonyFramework) {
							  	 msg.setControlId(msg.getControlId() + "." + controlName + "." + contextName);
							  } else {
							  	  // For example, a control named "ListView" with the listener
							  	  // "com.app.MainActivity$1" becomes "ListView (MainActivity1)".
							  	  if (controlName.toLowerCase().equals("listview") || controlName.toLowerCase().contains("scrollview")) {
							  	  	 String[] listenerNames = listenerName.split("\\.");
							  	  	 if (listenerNames.length > 1) {
							 	  	  	 controlName = controlName + " (" + listenerNames[listenerNames.length -1].replace("$", "") + ")";							  	  	
							 	  	  } 
							  	  }
							  }
							  name = NamingUtils.getSDKControlName(currentView);
								if(name == null || name.isEmpty()) {
  								name = NamingUtils.getAccessibleName(currentView);
  								if(name != null && !name.isEmpty()) {
  									controlName = name;
  									isControlNameId = false;
                  }
								} else {
                  controlName = name;
                  msg.setHasPredefinedControlName(true);
                  isControlNameId = false;
                }
							  
							  // A name that still looks like a resource id gets the full listener
							  // class name appended. An SDK or accessible name clears this flag
							  // first.
							  if (isControlNameId) {
							  	controlName = controlName + " (" + listenerName +")";
							  }
							  
							  msg.setControlName(controlName);
							}
              msg.setGestureProps(gestureProps);
              if(RMSettings.CAPTURE_MODE) {
                DebugBridge.NameValidatorCapture(currentView,msg.getControlName(),msg.getContextName(),msg.getControlType());
              }
              
              // A predefined context name overrides both the context id and the context type.
              if (msg.getHasPredefinedContextName()){
                msg.setContextId(msg.getContextName().replace(" ", "_"));
                msg.setContextType(msg.getContextName().replace(" ", "_"));
              }
              if (msg.getHasPredefinedControlName()) {
                // name here is the SDK name from whichever branch ran; it is set whenever the
                // predefined-control flag is.
                msg.setControlId(name.replace(" ", "_"));
              }
        	UserActionsManager.getInstance().beginUserAction(msg);
      } 
    } catch (Throwable e) {
      RLog.logErrorWithException("General Error", e);
    }


  }
      
  @HPHookReturningVoid
  public static void onPopUpMenuWidgetClickHook(PopupMenu menu) {
	  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			return;
	  }
	  try {
		  RLog.log('i', "Instrumenting start of showAsDropDownHook");
		  if (menu != null) {
			  Menu popupMenuItems = menu.getMenu();
			  Field field = PopupMenu.class.getDeclaredField ("mContext");
			  field.setAccessible(true);
			  Object popupContext = field.get(menu);
			  String contextName = popupContext.getClass().getSimpleName();
			  
			  if(UserActionsManager.getInstance().isUserActionInProcess())
			  { 
				  UserActionsManager.getInstance().getCurrentActiveUserAction().setControlType("Menu");
		      	
				  if (popupMenuItems != null) {
					  UserActionsManager.getInstance().addItemsToWidgetMap(popupMenuItems.hashCode(), contextName);				  
				  }
			  }
	  
		  }
          } catch (Throwable e) {
            RLog.logErrorWithException("General Error", e);
          }	 
  }

  @HPHookReturningVoid
  public static void onPopUpWindowWidgetClickHook(PopupWindow window) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
        return;
    }
    try {
      RLog.log('i', "Instrumenting start of showAsDropDownHook");
      if (window != null) {
        View contentView = window.getContentView();
        UserActionsManager userActionsManager = UserActionsManager.getInstance();
        if(userActionsManager.isUserActionInProcess())
        {
          userActionsManager.getCurrentActiveUserAction().setControlType("DropDownList");

          if (contentView != null) {
            userActionsManager.addItemsToWidgetMap(contentView.hashCode(), contentView.getContext().getClass().getSimpleName());
          }
        }
      }
    } catch (Throwable e) {
      RLog.logErrorWithException("General Error", e);
    }

  }

  @HPHookReturningVoid
  public static void onItemClickStartHook(Object listener, AdapterView<?> parent, View view, int position) {
	  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			return;
	  }

	  try {
		String HOOK_TAG = SystemHelpers.getLogTag() + ".onItemClickHook";	
      RLog.log('i', "Instrumenting start of onItemClick(AdapterView<?> parent, View view, int pos,long id) ");
      // The parent's OnItemSelectedListener, when present, replaces the given listener for
      // classification; the row id is always passed as 0.
      UAHookHelpers.adapterViewUserAction(parent != null && parent instanceof AdapterView && parent.getOnItemSelectedListener() != null ? parent.getOnItemSelectedListener() : listener, parent, view, position, 0L, HOOK_TAG, "onItemClickStartHook");	
	  } catch (Throwable e) {
        RLog.logErrorWithException("General Error", e);
      }

  }
 
  @HPHookReturningVoid
  public static void onItemSelectedStartHook(Object listener, ViewGroup group, View view, int position) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
					return;
        }

		// A selection at position 0 is never recorded.
		if (position != 0) {
	        try {
	          RLog.log('i', "Instrumenting start of onItemSelected(AdapterView<?> parent, View view, int pos," +
	              "long id)");
		      // When the group is not an AdapterView, the passed listener is used.
		      UAHookHelpers.adapterViewUserAction(group instanceof AdapterView ? ((AdapterView) group).getOnItemSelectedListener():listener,
	                  group, view, position, 0L,
	                  SystemHelpers.getLogTag(), "onItemSelectedStartHook");
	        } catch (Throwable e) {
	          RLog.logErrorWithException("General Error", e);
	        }
		}

  }

  @HPHookReturningVoid
  public static void onRadioGroupCheckedChangedHook(Object listener, RadioGroup group, int checkedId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
					return;
        }

	    try {
	    	// Changes in a group that is not shown produce no action.
	    	if (!group.isShown())
	    		return;
	    	
	    	RLog.log('i', "Instrumenting start of onCheckedChanged(RadioGroup group, int index)");
	    	RadioButton button = null;
		    // Takes the first checked child that is a RadioButton; other child types are passed
		    // over.
		    for (int childIndex = 0; childIndex < group.getChildCount(); childIndex++) {
		    	View child = group.getChildAt(childIndex);
		    	RadioButton childRadioB = child instanceof RadioButton ? (RadioButton)child : null;
		    	if (childRadioB != null && childRadioB.isChecked()) {
		    		button = childRadioB;
		    		break;
		    	}
		    }
		      // If no child RadioButton is checked, button stays null and this call throws; the
		      // catch below logs it and no action begins.
		      onCheckedChangedUserAction(listener, null, button, button.isChecked(),
	                "RadioButton",
	                "onRadioGroupCheckedChangedHook");
	    } catch (Throwable e) {
	      RLog.logErrorWithException("General Error", e);
	    }

  }
  
  @HPHookReturningVoid
  public static void onCheckedChangedHook(Object listener, CompoundButton button, boolean isChecked) {
	  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			return;
	  }
	  try {
		 RLog.log('i', "Instrumenting start of onCheckedChanged(CompoundButton buttonView, boolean isChecked)");
		  // The state is read back from the button rather than taken from isChecked, and the type
		  // is "CheckBox" for any CompoundButton.
		  onCheckedChangedUserAction(listener, null ,button, button.isChecked(), "CheckBox","onCheckedChangedHook");
	  } catch (Throwable e) {
		  RLog.logErrorWithException("General Error", e);
	  }
	  
  }
 
  @HPHookReturningVoid
  private static void onCheckedChangedUserAction(Object listener, String functionName,Button button, boolean checked, String controlType, String gestureType) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
					return;
        }	 
    try {
    	UserAction msg = UAHookHelpers.getMessage(button.hashCode(), "Tap",
    			Thread.currentThread(), gestureType,
    			ClassificationHook.buildClassificationObjects(gestureType,listener.getClass().getName(),
    			null,button, checked));
    	
	    String controlName = button.getText().toString();
		String name = NamingUtils.getSDKControlName(button);
		if(name == null || name.isEmpty()) {
  		name = NamingUtils.getAccessibleName(button);
  		if(name != null && !name.isEmpty()) {
  			controlName = name;
  		}
		} else {
      controlName = name;
      msg.setHasPredefinedControlName(true);
    }
	    
	    //Empty control name -> use id
	    if (controlName.equals("")) {
	    	// Negative ids, such as View.NO_ID, skip the resource lookup; a failing lookup is
	    	// logged and leaves the name empty.
	    	if (button.getId() >= 0) {
	      		try {
	      			controlName = button.getContext().getResources().getResourceEntryName(button.getId());
	      		} catch (Exception e) {
	      			RLog.logErrorWithException("Error get id of control!", e);
	      		}
	    	} 
	    	if (controlName.equals("")) {
	    		controlName = button.getClass().getSimpleName();
	    	}
	    }
    	msg.setControlName(controlName);
    	msg.setControlType(controlType);
    	
    	// Only checkboxes carry their state, as "ON" or "OFF" in gestureProps; radio buttons get
    	// none.
    	if (controlType.equals("CheckBox")) {
            String checkedString = "OFF";
            if (checked) {
              checkedString = "ON";
            }
            msg.setGestureProps(checkedString);
    	}

        msg.setContextId(NamingUtils.getContextId(button));
        msg.setFlags(ActivityHooks.getFlags(button.getContext()));
        
        String contextName = NamingUtils.getSDKContextName(button);
        if(contextName == null || contextName.isEmpty()) {
          contextName = NamingUtils.getContextName(button.getRootView());
        } else {
          msg.setHasPredefinedContextName(true);
        }
        msg.setContextName(contextName);
        msg.setContextType(button.getContext().getClass().getName());
	    if(RMSettings.CAPTURE_MODE){
	      DebugBridge.NameValidatorCapture(button,msg.getControlName(),msg.getContextName(),msg.getControlType());
	    }
		if (msg.getHasPredefinedContextName()){
  			msg.setContextId(msg.getContextName().replace(" ", "_"));
  			msg.setContextType(msg.getContextName().replace(" ", "_"));
		}
		if (msg.getHasPredefinedControlName()) {
  			// The control name equals the SDK name here, because the predefined flag is set only
  			// in that branch.
  			msg.setControlId(msg.getControlName().replace(" ", "_"));
		}
    	UserActionsManager.getInstance().beginUserAction(msg);  		
	}catch (Throwable e) {
        RLog.logErrorWithException("General Error", e);
      }
  }
  
  @HPHookReturningVoid
  public static void onTouchHook(Object listener, View view, MotionEvent event) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
					return;
        }	  
	  try {		   
		   // Only a finger-down on an EditText is forwarded, as a click; onClickHook then skips
		   // this class's stack frames when naming the method.
		   if (view instanceof EditText) {
			   if (event.getAction() == MotionEvent.ACTION_DOWN) {
				   onClickHook(listener, view);
			   }
		   }
	  } catch(Throwable e ) {
		 RLog.logErrorWithException("General Error", e);
	  }
  }
  
   // Tags with a predefined key prefix register a control or context name instead of performing a lookup
   @HPHookReplacerMethod
   public static View findViewWithTagHook(View view, Object tag) {
	   boolean hasPredefinedTag = false;
	   if (tag != null && tag instanceof String) {
		   if (((String)tag).startsWith("hpControlNameKey")) {
			   // The substring skips the key plus one separator character; for example,
			   // "hpControlNameKey:Login" registers "Login" under the view's hashCode.
			   String controlName = ((String)tag).substring("hpControlNameKey".length() + 1, ((String)tag).length());
			   NamingUtils.addToControlNameMap(view.hashCode(), controlName);
         hasPredefinedTag = true;
		   }	
		   if (((String)tag).startsWith("hpContextPerControlNameKey")) {
			   String contextName = ((String)tag).substring("hpContextPerControlNameKey".length() + 1, ((String)tag).length());
			   NamingUtils.addToContextPerControlNameMap(view.hashCode(), contextName);
         hasPredefinedTag = true;
		   }
	   }
	   
	   // A tag that registered a name performs no lookup and yields null; any other tag gets the
	   // normal findViewWithTag result.
	   if (!hasPredefinedTag) {
	   	return view.findViewWithTag(tag);
	   } else {
	   	return null;
	   }
   }

}

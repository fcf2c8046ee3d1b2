/*
 * Merges a newly detected user action into the current one by copying selected control and context
 * fields. Which fields are copied depends on the pair of original invoking hook names of the two
 * actions. Each rule is a separate test on both names. The listed pairs are all distinct, so at
 * most one rule applies, and any other pair leaves the current action unchanged.
 */
package com.hp.rum.mobile.useractions;

import com.hp.rum.mobile.useractions.dataobjects.UserAction;
import com.hp.rum.mobile.utils.RLog;

public class UserActionMerger
	{
		// merge a UA into the current one
	    public void merge(UserAction currentUserAction, UserAction newUserAction)
	    {
	        RLog.log('d',"Merging UA: %s with UA:%s", currentUserAction.toShortString(), newUserAction.toShortString());
	        
	        // equals is called on the current action's hook name, so a null name there throws
	        // NullPointerException, while a null name on the new action just fails the test.
	        if (currentUserAction.getOriginalInvokingFunctionName().equals("onItemClickStartHook") &&
	            newUserAction.getOriginalInvokingFunctionName().equals("onFocusChangeHook")             
	            )
	        {
	        	//The updated UA takes the control information from the new UA
	        	currentUserAction.setControlName(newUserAction.getControlName());
	        	currentUserAction.setControlId(newUserAction.getControlId());
	        }
			
	        // When two getViewAdapterHook actions follow each other, the later one's control name
	        // and id replace the earlier ones, and the context stays as it was.
	        if (currentUserAction.getOriginalInvokingFunctionName().equals("getViewAdapterHook") 
	            && newUserAction.getOriginalInvokingFunctionName().equals("getViewAdapterHook") )
	        {
	            currentUserAction.setControlName(newUserAction.getControlName());
	            currentUserAction.setControlId(newUserAction.getControlId());
	        }
	        
	        if (currentUserAction.getOriginalInvokingFunctionName().equals("getChildStaticTransformationHook") 
	            && newUserAction.getOriginalInvokingFunctionName().equals("getChildStaticTransformationHook") )
	        {
	            currentUserAction.setControlName(newUserAction.getControlName());
	            currentUserAction.setControlId(newUserAction.getControlId());
	        }
	
	        // For a pair of navigation item hooks the context type is copied as well, not only the
	        // control.
	        if (currentUserAction.getOriginalInvokingFunctionName().equals("onNavigationItemSelectedHook") 
	            && newUserAction.getOriginalInvokingFunctionName().equals("onNavigationItemSelectedHook") )
	        {
	            currentUserAction.setControlName(newUserAction.getControlName());
	            currentUserAction.setContextType(newUserAction.getContextType());
	            currentUserAction.setControlId(newUserAction.getControlId());            
	        }
	        
	        if (currentUserAction.getOriginalInvokingFunctionName().equals("onMenuItemSelectedHook")
	        		&& newUserAction.getOriginalInvokingFunctionName().equals("onOptionsItemSelectedHook"))
	        {
	        	//take the control name and id from onOptionsItemSelectedHook
	        	currentUserAction.setControlName(newUserAction.getControlName());
	            currentUserAction.setControlId(newUserAction.getControlId());
	        }
	        
	        // For two menu item hooks only the context name changes; the control name and id of
	        // the current action are kept.
	        if (currentUserAction.getOriginalInvokingFunctionName().equals("onMenuItemSelectedHook") 
	            && newUserAction.getOriginalInvokingFunctionName().equals("onMenuItemSelectedHook") )
	        {
	        	//the context name of the new user action is preferred
	            currentUserAction.setContextName(newUserAction.getContextName());
	        }
	        
	        // This is the reverse order of the pair above, and only the control name is taken; the
	        // control id stays that of the options item action.
	        if (currentUserAction.getOriginalInvokingFunctionName().equals("onOptionsItemSelectedHook") 
		            && newUserAction.getOriginalInvokingFunctionName().equals("onMenuItemSelectedHook") )
		    {
	        	//the control name of the new user action is preferred
	        	currentUserAction.setControlName(newUserAction.getControlName());
		    }
	
	        // For two tab hooks all five fields are copied, so the current action takes over both
	        // the new tab's control and its context.
	        if (currentUserAction.getOriginalInvokingFunctionName().equals("onTabSelectedHook") 
	            && newUserAction.getOriginalInvokingFunctionName().equals("onTabSelectedHook") )
	        {
	        	currentUserAction.setControlName(newUserAction.getControlName());
	        	currentUserAction.setContextName(newUserAction.getContextName());
	        	currentUserAction.setContextId(newUserAction.getContextId());
	        	currentUserAction.setContextType(newUserAction.getContextType());
	        	currentUserAction.setControlId(newUserAction.getControlId());
	        }        
	    }

	
	}

/*
 * Records user actions for dialog clicks and dialog shows. getDialogUserAction builds a UserAction
 * from a clicked dialog, taking the control name and type from the pressed button, the chosen list
 * item or the focused view, and taking the context name from the same view or from the dialog
 * itself. Names predefined through the SDK override derived ones and also set the ids.
 * onDialogClickHook feeds clicks into that path, while showDialogHook stamps an end time on the
 * current action and interrupts it. Every Throwable is caught and logged, so none reaches the
 * hooked code.
 */
package com.hp.rum.mobile.hooks.uihooks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.hp.rum.mobile.compatibility.DebugBridge;
import com.hp.rum.mobile.hooks.ClassificationHook;
import com.hp.rum.mobile.hooks.HPHookReturningVoid;
import com.hp.rum.mobile.hooks.UAHookHelpers;
import com.hp.rum.mobile.rmservice.RMSettings;
import com.hp.rum.mobile.useractions.UserActionsManager;
import com.hp.rum.mobile.useractions.dataobjects.UserAction;
import com.hp.rum.mobile.utils.NamingUtils;
import com.hp.rum.mobile.utils.RLog;

import java.lang.reflect.Method;

/**
 * Holds only static methods and keeps no state between calls.
 */
public class DialogHooks {

	/**
	 * called when alert dialog is called.
	 * @param listener the dialog listener.
	 * @param dialog the current dialog shown.
	 * @param which the which parameter.
	 * @param functionHookName - the function name.
	 */
    public static void getDialogUserAction(Object listener, DialogInterface dialog, int which, String functionHookName) {

        try {
            // Set to false only when a plain Dialog has no focused view or the dialog is not a
            // Dialog at all; then the dialog object itself names the control.
            boolean isNewUserAction = true;
            // Starts empty so that the check before building the message falls back to
            // dialog-level naming when no view supplied a context name.
            String contextName = "";
            String controlName = "";
            // The message is keyed by the dialog's hashCode with action type "Tap", and is
            // classified from the hook name, the listener class, the listener, the dialog and
            // which.
            UserAction msg = UAHookHelpers.getMessage(dialog.hashCode(), "Tap", Thread.currentThread(), functionHookName, ClassificationHook.buildClassificationObjects(functionHookName, listener.getClass().getName(), null, listener, dialog, which));

            if (dialog instanceof AlertDialog) {
                AlertDialog d = (AlertDialog) dialog;
                // getButton returns a button only for the button constants; a list click passes an
                // item index such as 0, which matches no button, so b is null and the list branch
                // runs.
                Button b = d.getButton(which);

                if (b != null) {
                    // Name order is the button text, then the resource entry name when the id is
                    // nonnegative, then the class simple name; a button labelled "OK" gives "OK".
                    if (!b.getText().toString().equals("")) {
						controlName = b.getText().toString();
					} else {
						if (b.getId() >= 0) {
							controlName = d.getContext().getResources().getResourceEntryName(b.getId());
						} else {
							controlName = b.getClass().getSimpleName();
						}
					}
                    msg.setControlType("button");
                    // context id and control id should be taken from predefined name
                    contextName = NamingUtils.getSDKContextName(b);
                    if (contextName != null && !contextName.isEmpty()) {
						msg.setHasPredefinedContextName(true);
					} else {
						contextName = NamingUtils.getContextName(b.getRootView());
					}

                    // A control name predefined through the SDK wins and is flagged; an accessible
                    // name comes next; if both are empty, the name found above is kept.
                    String newControlName = NamingUtils.getSDKControlName(b);
                    if (newControlName != null && !newControlName.isEmpty()) {
                        controlName = newControlName;
                        msg.setHasPredefinedControlName(true);
                    } else {
                        newControlName = NamingUtils.getAccessibleName(b);
                        if (newControlName != null && !newControlName.isEmpty()) {
							controlName = newControlName;
						}
                    }

               } else {
                    //the dialog is a list of items
                    ListView listView = d.getListView();

                    if (listView != null) {
                        // context id and control id should be taken from predefined name
                        contextName = NamingUtils.getSDKContextName(listView);
                        if (contextName != null && !contextName.isEmpty()) {
							msg.setHasPredefinedContextName(true);
						} else {
							contextName = NamingUtils.getContextName(listView.getRootView());
						}

                        ListAdapter adapter = listView.getAdapter();
                        // Here which is the item index into the adapter; if getAdapter returns
                        // null, the exception reaches the outer catch and no action is begun.
                        Object selectedItem = adapter.getItem(which);

                        if (selectedItem instanceof String) {
                            controlName = selectedItem.toString();
                            msg.setControlType("ListItems");
                        } else {
                            if (selectedItem != null) {
                                Method nameMethod;
                                Object nameIfExists;

                                try {
                                    // Items that are not strings are named through a public
                                    // getName method found by reflection; if the item has none,
                                    // the list view names the control.
                                    nameMethod = selectedItem.getClass().getMethod("getName");
                                    if (nameMethod != null) {
                                        nameIfExists = nameMethod.invoke(selectedItem);
                                        // When getName returns null, the list view's string form
                                        // is used, but the control type is still the item's class.
                                        controlName = nameIfExists != null ? nameIfExists.toString() : listView.toString();
                                        msg.setControlType(selectedItem.getClass().getSimpleName());
                                    }
                                } catch (NoSuchMethodException nsme) {
                                    // Other reflection failures, such as an exception inside
                                    // getName, are not caught here; they reach the outer catch and
                                    // no action is begun.
                                    controlName = listView.toString();
                                    msg.setControlType(listView.getClass().getName());
                                }

                            } else {
                                controlName = listView.toString();
                                msg.setControlType(listView.getClass().getName());
                            }
                        }

                        String newControlName = NamingUtils.getSDKControlName(listView);
                        if (newControlName != null && !newControlName.isEmpty()) {
                            controlName = newControlName;
                            msg.setHasPredefinedControlName(true);
                        } else {
                            newControlName = NamingUtils.getAccessibleName(listView);
                            if (newControlName != null && !newControlName.isEmpty()) {
								controlName = newControlName;
							}
                        }
                    }
                }
            } else if ((dialog instanceof Dialog)) {
            	Dialog d = (Dialog) dialog;
                // A non-alert Dialog has no button or list to inspect, so the view holding focus
                // names the control.
                View dialogView = d.getCurrentFocus();
                if (dialogView != null) {
                    controlName = dialogView.toString();
                    String newControlName = NamingUtils.getSDKControlName(dialogView);
                    if (newControlName != null && !newControlName.isEmpty()) {
                        controlName = newControlName;
                        msg.setHasPredefinedControlName(true);
                    } else {
                        newControlName = NamingUtils.getAccessibleName(dialogView);
                        if (newControlName != null && !newControlName.isEmpty()) {
							controlName = newControlName;
						}
                    }
                    msg.setControlType(dialogView.getClass().getName());
                } else {
                    isNewUserAction = false;
                }
            } else {
                isNewUserAction = false;
            }

            if (!isNewUserAction) {
                // Overwrites any partial name, so the dialog's string form and simple class name
                // describe the control.
                controlName = dialog.toString();
                msg.setControlType(dialog.getClass().getSimpleName());
            }

            // Runs for every path that left the context empty, including all plain Dialogs,
            // because only the alert branches set a context name.
            if (contextName.isEmpty()) {
                // context id and control id should be taken from predefined name
                contextName = NamingUtils.getSDKContextName(dialog);
                if (contextName != null && !contextName.isEmpty()) {
					msg.setHasPredefinedContextName(true);
				} else {
					contextName = NamingUtils.getContextName(dialog);
				}
            }

            msg.setControlName(controlName);
            // By default the context id and type are both the listener's class name; a predefined
            // context name replaces them below.
            msg.setContextId(listener.getClass().getName());
            msg.setContextName(contextName);
            msg.setContextType(listener.getClass().getName());

            if (RMSettings.CAPTURE_MODE) {
                // Only a Dialog can report a focused view, so any other DialogInterface passes
                // null.
                DebugBridge.NameValidatorCapture(dialog instanceof Dialog ? ((Dialog) dialog).getCurrentFocus() : null, msg.getControlName(), msg.getContextName(), msg.getControlType());
            }

            if (msg.getHasPredefinedContextName()) {
                // Spaces become underscores, so "Main Screen" gives "Main_Screen" as both the id
                // and the type.
                msg.setContextId(msg.getContextName().replace(" ", "_"));
                msg.setContextType(msg.getContextName().replace(" ", "_"));
            }
            if (msg.getHasPredefinedControlName()) {
				// A control id is set only for predefined names; otherwise it is left as the
				// message already had it.
				msg.setControlId(msg.getControlName().replace(" ", "_"));
			}

            // Called last so that the manager receives every field already set.
            UserActionsManager.getInstance().beginUserAction(msg);

        } catch (Throwable e) {
            RLog.logErrorWithException("General Error", e);
        }
    }

	@HPHookReturningVoid
	public static void onDialogClickHook(Object listener, DialogInterface dialog, int which) {
        // instrument this method only in case API >= 9
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
            try {
                RLog.log('i', "Instrumenting start of onDialogClickHook(DialogInterface dialog, int which)");
                // The fixed hook name is used both for classification and for the message.
                getDialogUserAction(listener, dialog, which, "onDialogClickHook");
            } catch (Throwable e) {
                RLog.logErrorWithException("General Error", e);
            }
        }
    }


    /**
     * called when alert dialog is showed.
     */
    @HPHookReturningVoid
	public static void showDialogHook() {
        // instrument this method only in case API >= 9
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
            try {

                RLog.log('i', "Instrumenting show dialog");

                // The end time is stamped before the interrupt, so the active action ends at the
                // moment the dialog is shown.
                UserActionsManager.getInstance().updateCurrentActiveUserActionEndTime(System.currentTimeMillis());
                UserActionsManager.getInstance().interruptCurrentUserAction();

            } catch (Throwable e) {
                RLog.logErrorWithException("General Error", e);
            }
        }
    }

}

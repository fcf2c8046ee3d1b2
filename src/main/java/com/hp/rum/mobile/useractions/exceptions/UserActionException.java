package com.hp.rum.mobile.useractions.exceptions;

/**
 * Checked failure of user action bookkeeping.
 */
public class UserActionException extends Exception {
}

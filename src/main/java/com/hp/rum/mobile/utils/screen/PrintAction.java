/*
 * Builds an indented, XML-like dump of a view tree from traversal callbacks. A started callback
 * writes an opening or self-closing tag, and a finished callback writes the closing tag for a
 * group that has children. Every line is logged and appended to one buffer that getResult returns.
 * For example, a LinearLayout holding one TextView, reached at indents 0 and 1, yields the group's
 * open tag, a tab-indented self-closing TextView tag, and then the group's closing tag.
 */
package com.hp.rum.mobile.utils.screen;

import android.view.View;
import android.view.ViewGroup;

import com.hp.rum.mobile.utils.RLog;

import java.lang.reflect.Method;

public class PrintAction   implements OnEncounteredViewElementAction{

	private StringBuilder result = new StringBuilder();;
	@Override
	public ActionResult onStartedElementHandling(android.view.View view, int anIndentationValue) {
		// Leaves and empty groups close themselves at once, so their finished callback writes
		// nothing.
		CloseTagType aCloseTagType = CloseTagType.Immediate;
		if (view instanceof ViewGroup){
			if (((ViewGroup)view).getChildCount() != 0){
				aCloseTagType = CloseTagType.None;
			}
		}
		addViewToStringTree(result, view, anIndentationValue, aCloseTagType);
		return ActionResult.continueIterration;
	}

	@Override
	public ActionResult onFinishedElementHandling(android.view.View view, int anIndentationValue) {
		if (view instanceof ViewGroup){
			if (((ViewGroup)view).getChildCount() != 0) {
				addViewToStringTree(result, view, anIndentationValue, CloseTagType.Differed);
			}
		}
		return ActionResult.continueIterration;
	}

	@Override
	public ActionResult onFinishedIteratingThroughScreen() {
		return ActionResult.continueIterration;
	}

    private void addViewToStringTree(StringBuilder sb, View view, int anIndentationValue, CloseTagType closeTagType){
		String aViewString = viewToString(view, closeTagType);
		RLog.log('d', aViewString);
		// Indentation is one tab per level, so the depth passed in by the traversal decides the
		// nesting shown.
		for (int i =0; i < anIndentationValue; i++){
			sb.append("\t");
		}
		sb.append(aViewString);
		sb.append("\n");
	}

	private static String viewToString(View view, CloseTagType closeTagType){
		StringBuilder sb = new StringBuilder();
		if (closeTagType == CloseTagType.Differed){
			sb.append("</");
			sb.append(view.getClass().getName());
			sb.append(">");
			return sb.toString();
		}

		sb.append("<");
		sb.append(view.getClass().getName());
		sb.append(" ");

		sb.append("width='");
		sb.append(view.getWidth());
		sb.append("'");

		sb.append(" height='");
		sb.append(view.getHeight());
		sb.append("'");

		try{
			// Text is read by reflection only for classes in android.widget packages. If getText
			// is missing, fails or returns a non-String value, the exception is swallowed and the
			// text attribute is left out.
			if (view.getClass().getPackage().getName().contains("android.widget")){
				Method m = view.getClass().getMethod("getText");
				String aValue = (String)m.invoke(view);

				sb.append(" text='");
				sb.append(aValue);
				sb.append("'");
			}
		}catch (Exception e){

		}

		sb.append(" id='");
		// The id is the hash code, the same key ScreenLayoutManager stores views under, so an id
		// read from this dump can be passed to its performClick or performTap.
		sb.append(view.hashCode());
		sb.append("'");
		switch(closeTagType){
			case None:
				sb.append(">");
				break;
			case Immediate:
				sb.append("/>");
				break;
			/// note : differed is appended earlier.
			case Differed:

				break;
			default:
				break;
		}
		return sb.toString();
	}

	public enum CloseTagType{
		None,
		Immediate,
		Differed
	}




	public String getResult(){
		return result.toString();
	}








}

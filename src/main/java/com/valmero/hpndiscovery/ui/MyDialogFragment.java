package com.valmero.hpndiscovery.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import com.hp.rum.mobile.hooks.UAHookHelpers;
import com.hp.rum.mobile.hooks.threading.FragmentHooks;
import com.hp.rum.mobile.hooks.uihooks.DialogHooks;
import com.hp.rum.mobile.hooks.uihooks.ViewHooks;

/**
 * Message dialog. Type 1 is a notice with only an OK button; any other type also has a Cancel
 * button. OK reaches the host activity's MyDialogListener (Splash accepts the data-collection
 * notice there); Cancel, or closing the dialog with back, reaches its negative answer.
 */
public class MyDialogFragment extends DialogFragment {

	public interface MyDialogListener {
		void onDialogPositiveClick(DialogFragment dialog);

		void onDialogNegativeClick(DialogFragment dialog);
	}

	/**
	 * The host activity, when it implements the listener. It is taken on attach, so a dialog
	 * recreated with its activity answers the new activity.
	 */
	private MyDialogListener mListener;

	public MyDialogFragment() {
		FragmentHooks.onFragmentStartHook(this);
	}

	/**
	 * Creates the dialog. Title and message are kept in the arguments so they survive
	 * recreation; an empty title shows no title bar.
	 * 
	 * @param ctx
	 *            the caller's context; the listener is the activity the dialog attaches to
	 * @param title
	 * @param message
	 * @param type
	 *            1 for a notice with only OK, anything else for OK and Cancel
	 */
	public static MyDialogFragment newInstance(Context ctx, String title, String message, int type) {
		MyDialogFragment frag = new MyDialogFragment();
		FragmentHooks.onFragmentStartHook(frag);
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		args.putInt("type", type);
		ViewHooks.setUIUpdateFlag();
		frag.setArguments(args);
		ViewHooks.setUIUpdateTime();
		return frag;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof MyDialogListener) {
			mListener = (MyDialogListener) activity;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		FragmentHooks.onFragmentProcessHook(this);
		super.onCreate(savedInstanceState);
		FragmentHooks.onFragmentEndHook(this);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String title = getArguments().getString("title");
		String message = getArguments().getString("message");
		int type = getArguments().getInt("type");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setMessage(message);
		if (!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				DialogHooks.onDialogClickHook(this, dialog, whichButton);
				if (mListener != null) {
					mListener.onDialogPositiveClick(MyDialogFragment.this);
				}
				UAHookHelpers.onUserActionEndHook();
			}
		});
		if (type != 1) {
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					DialogHooks.onDialogClickHook(this, dialog, whichButton);
					if (mListener != null) {
						mListener.onDialogNegativeClick(MyDialogFragment.this);
					}
					UAHookHelpers.onUserActionEndHook();
				}
			});
		}
		return builder.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (mListener != null) {
			mListener.onDialogNegativeClick(this);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		FragmentHooks.onFragmentProcessHook(this);
		super.onActivityCreated(savedInstanceState);
		FragmentHooks.onFragmentEndHook(this);
	}

	@Override
	public void onResume() {
		FragmentHooks.onFragmentProcessHook(this);
		super.onResume();
		FragmentHooks.onFragmentResumeEndHook(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}
}

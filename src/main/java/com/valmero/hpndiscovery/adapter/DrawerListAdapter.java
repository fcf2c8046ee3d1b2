/*
 * Builds navigation drawer rows. Each string becomes a row with its text and an icon chosen by
 * position from drawable. Only the row at position 1 shows a settings icon, and clicks on that
 * icon go to the onclick listener given to the constructor. getView wraps HP_WRAP_getView in hook
 * calls.
 */
package com.valmero.hpndiscovery.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.hpndiscovery.R;
import com.hp.rum.mobile.hooks.UAHookHelpers;
import com.hp.rum.mobile.hooks.threading.AdapterHooks;
import com.hp.rum.mobile.hooks.uihooks.SimpleUiControlsHooks;
import com.hp.rum.mobile.hooks.uihooks.ViewHooks;

public class DrawerListAdapter extends ArrayAdapter<String> {
	Context context;
	onclick listener;

	public static class ViewHolder {
		TextView txtName;
		ImageView imgItem;
		ImageView imgSettings;
	}

	public DrawerListAdapter(Context context, int resourceId,
			String[] simpleColumns, onclick listener) {
		super(context, resourceId, simpleColumns);
		this.context = context;
		this.listener = listener;
	}

	/**
	 * Icons indexed by row position. The six entries mean the item array may hold at most six
	 * strings, or drawable[position] throws.
	 */
	int[] drawable = { R.drawable.home, R.drawable.device_disc,
			R.drawable.locatedevice, R.drawable.settings, R.drawable.help,
			R.drawable.info };

	/**
	 * Receives the clicked settings icon view.
	 */
	public static interface onclick {
		public void onClick(View v);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AdapterHooks.onBeginGetViewHook(this);
		View row = HP_WRAP_getView(position, convertView, parent);
		ViewHooks.setUIUpdateTime();
		AdapterHooks.onEndGetViewHook(this, position, convertView, parent);
		return row;
	}

	private View HP_WRAP_getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		String rowItem = getItem(position);

		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			convertView = mInflater
					.inflate(R.layout.drawerrow, parent, false);
			holder = new ViewHolder();
			holder.txtName = (TextView) convertView.findViewById(R.id.txtItems);
			holder.imgItem = (ImageView) convertView.findViewById(R.id.imgItem);
			holder.imgSettings = (ImageView) convertView
					.findViewById(R.id.imgSetting);

			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		// Visibility is set on both branches because a recycled row may still carry the setting
		// from its last position.
		if (position == 1) {
			ViewHooks.setUIUpdateFlag();
			holder.imgSettings.setVisibility(View.VISIBLE);
		} else {
			ViewHooks.setUIUpdateFlag();
			holder.imgSettings.setVisibility(View.GONE);
		}
		ViewHooks.setUIUpdateFlag();
		holder.txtName.setText(rowItem);
		holder.imgItem.setImageResource(drawable[position]);
		// A new click listener is attached on every bind. When no listener was given, clicks still
		// run the hooks but do nothing else.
		holder.imgSettings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SimpleUiControlsHooks.onClickHook(this, v);
				if (listener != null) {
					listener.onClick(v);
				}
				UAHookHelpers.onUserActionEndHook();
			}
		});
		return convertView;
	}
}

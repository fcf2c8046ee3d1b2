/*
 * Renders each HostInfo as a row with two text views: txtSort shows the value of the field chosen
 * by pos, and txtDisplay lists the other fields named in display, joined by commas. getView wraps
 * HP_WRAP_getView in hook calls. HP_WRAP_getView must call getSortValue before getValue.
 * getSortValue leaves its result in the field sort, that text is read back into sortdata, and
 * getValue uses sortdata to leave out a value already shown. The fields holder, sort and sortdata
 * are shared by every row and are overwritten on each bind.
 */
package com.valmero.hpndiscovery.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.hp.hpndiscovery.R;
import com.hp.rum.mobile.hooks.threading.AdapterHooks;
import com.hp.rum.mobile.hooks.uihooks.ViewHooks;
import com.valmero.hpndiscovery.dao.HostInfo;

import java.util.ArrayList;
import java.util.Collections;

public class DeviceListAdapter extends ArrayAdapter<HostInfo> {
	private Context context = null;
	private ViewHolder holder = null;
	/**
	 * Field codes held as strings, "0" to "7", that choose the detail fields. getValue sorts this
	 * list in place on every bind.
	 */
	private ArrayList<String> display = null;
	/**
	 * Code of the field shown in txtSort. A value outside 0 to 7 matches no case, so the row keeps
	 * the previous row's sort text.
	 */
	private Integer pos;
	/**
	 * Label of a field that is never put in the detail line, such as "IP Address". An empty label
	 * excludes no field.
	 */
	private String excludedLabel;
	private String sort = "";
	private String sortdata;

	public static class ViewHolder {
		TextView txtDisplay;
		TextView txtSort;
	}

	public DeviceListAdapter(Context context, int textViewResourceId,
			ArrayList<HostInfo> objects, ArrayList<String> display,
			Integer pos, String excludedLabel) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.display = display;
		this.pos = pos;
		this.excludedLabel = excludedLabel;
	}

	/**
	 * Only changes pos. Rows take the new field when they are next drawn.
	 */
	public void changeSort(int pos) {
		this.pos = pos;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		AdapterHooks.onBeginGetViewHook(this);
		View row = HP_WRAP_getView(position, view, parent);
		ViewHooks.setUIUpdateTime();
		AdapterHooks.onEndGetViewHook(this, position, view, parent);
		return row;
	}

	private View HP_WRAP_getView(int position, View view, ViewGroup parent) {

		HostInfo rowItem = getItem(position);

		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A recycled row already carries its ViewHolder in its tag, so the row is only inflated
		// and looked up once.
		if (view == null) {

			view = mInflater.inflate(R.layout.devicerow, parent, false);
			holder = new ViewHolder();

			holder.txtSort = (TextView) view.findViewById(R.id.txtSort);
			holder.txtDisplay = (TextView) view.findViewById(R.id.txtDisplay);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// The return value is ignored; the result is read from the field sort.
		getSortValue(rowItem);
		ViewHooks.setUIUpdateFlag();
		holder.txtSort.setText(sort);

		// Any detail value equal to this text is dropped. For example, with pos 1 and an empty
		// MAC, the sort text falls back to the IP, so the IP is left out of the detail line even
		// when display contains "0".
		sortdata = holder.txtSort.getText().toString();
		CharSequence value = getValue(rowItem);
		ViewHooks.setUIUpdateFlag();
		holder.txtDisplay.setText(value);

		return view;
	}

	private CharSequence getValue(HostInfo rowItem) {
		// The codes are single digits, so string order matches numeric order and fields appear in
		// code order. parseInt throws on an entry that is not a number.
		Collections.sort(display);
		ArrayList<String> values = new ArrayList<String>();

		for (int i = 0; i < display.size(); i++) {
			switch (Integer.parseInt(display.get(i))) {
			case 0:
				if (rowItem.getIp() != null && !rowItem.getIp().equals("")
						&& !sortdata.equals(rowItem.getIp())
						&& !excludedLabel.equals("IP Address")) {
					if (excludedLabel.equals("")) {
						values.add(rowItem.getIp());
					} else {
						values.add(rowItem.getIp());
					}
				}
				break;
			case 1:
				if (rowItem.getMac() != null && !rowItem.getMac().equals("")
						&& !sortdata.equals(rowItem.getMac())
						&& !excludedLabel.equals("MAC Address")) {
					if (excludedLabel.equals("")) {
						values.add(rowItem.getMac());
					} else {
						values.add(rowItem.getMac());
					}
				}
				break;
			case 2:
				if (rowItem.getUpTime() != null
						&& !rowItem.getUpTime().equals("")
						&& !sortdata.equals(rowItem.getUpTime())
						&& !excludedLabel.equals("Uptime")) {
					if (excludedLabel.equals("")) {
						values.add(rowItem.getUpTime());
					} else {
						values.add(rowItem.getUpTime());
					}
				}
				break;
			case 3:
				if (rowItem.getName() != null && !rowItem.getName().equals("")
						&& !sortdata.equals(rowItem.getName())
						&& !excludedLabel.equals("Name")) {
					if (excludedLabel.equals("")) {
						values.add(rowItem.getName());
					} else {
						values.add(rowItem.getName());
					}
				}
				break;
			case 4:
				if (rowItem.getContact() != null
						&& !rowItem.getContact().equals("")
						&& !sortdata.equals(rowItem.getContact())
						&& !excludedLabel.equals("Contact")) {
					if (excludedLabel.equals("")) {
						values.add(rowItem.getContact());
					} else {
						values.add(rowItem.getContact());
					}
				}
				break;
			case 5:
				if (rowItem.getLocation() != null
						&& !rowItem.getLocation().equals("")
						&& !sortdata.equals(rowItem.getLocation())
						&& !excludedLabel.equals("Location")) {

					if (excludedLabel.equals("")) {
						values.add(rowItem.getLocation());
					} else {
						values.add(rowItem.getLocation());
					}

				}
				break;
			case 6:
				if (rowItem.getDesc() != null && !rowItem.getDesc().equals("")
						&& !sortdata.equals(rowItem.getDesc())
						&& !excludedLabel.equals("Description")) {
					if (excludedLabel.equals("")) {
						values.add(rowItem.getDesc());
					} else {
						values.add(rowItem.getDesc());
					}
				}
				break;
			case 7:
				// A discovery count of 0 counts as absent. The number is compared and shown as its
				// decimal string.
				if (rowItem.getTimeDiscover() != 0
						&& !sortdata.equals(rowItem.getTimeDiscover() + "")
						&& !excludedLabel.equals("Times Discovered")) {
					if (excludedLabel.equals("")) {
						values.add(rowItem.getTimeDiscover() + "");
					} else {
						values.add(rowItem.getTimeDiscover() + "");
					}
				}
				break;
			}
		}

		String detail = "";
		// Joins the values with ", " and no trailing separator. If no field qualifies, the result
		// is an empty string.
		for (int i = 0; i < values.size(); i++) {
			if (i != 0) {
				detail += ", ";
			}
			detail += values.get(i);
		}
		return detail;
	}

	private CharSequence getSortValue(HostInfo rowItem) {
		switch (pos) {
		case 0:
			if (rowItem.getIp() == null || rowItem.getIp().equals("")) {
				sort = "0.0.0.0";
			} else {
				sort = rowItem.getIp();
			}
			break;
		case 1:
			if (rowItem.getMac() == null || rowItem.getMac().equals("")) {
				sort = rowItem.getIp();
			} else {
				sort = rowItem.getMac();
			}
			break;
		case 2:
			if (rowItem.getUpTime() == null || rowItem.getUpTime().equals("")) {
				sort = rowItem.getIp();
			} else {
				sort = rowItem.getUpTime();
			}
			break;
		case 3:
			if (rowItem.getName() == null || rowItem.getName().equals("")) {
				sort = rowItem.getIp();
			} else {
				sort = rowItem.getName();
			}
			break;
		case 4:
			if (rowItem.getContact() == null
					|| rowItem.getContact().equals("")) {
				sort = rowItem.getIp();
			} else {
				sort = rowItem.getContact();
			}
			break;
		case 5:
			if (rowItem.getLocation() == null
					|| rowItem.getLocation().equals("")) {
				sort = rowItem.getIp();
			} else {
				sort = rowItem.getLocation();
			}
			break;
		case 6:
			if (rowItem.getDesc() == null || rowItem.getDesc().equals("")) {
				sort = rowItem.getIp();
			} else {
				sort = rowItem.getDesc();
			}
			break;
		case 7:
			// Counts of zero or below fall back to the IP.
			if (rowItem.getTimeDiscover() <= 0) {
				sort = rowItem.getIp();
			} else {
				sort = rowItem.getTimeDiscover() + "";
			}
			break;
		}
		return sort;
	}

}

/*
 * Shows the hosts passed in through the fragment arguments as a list, filtered to the HPN subset
 * or to all hosts, narrowed by a delayed text search, and sorted and laid out by choices made in a
 * right-hand drawer. listInfo holds every host and hpnInfo the hosts whose getIsHpn is true.
 * setAdapter and the posted search task both refill the one searchInfo list shown by the adapter,
 * then order it with sortData. Drawer edits live in numbers, sortPos and the img_arrow tag until
 * Done writes them to AppPreferences and numSaved; closing the drawer reloads the stored values.
 * onActivityCreated relies on the views that setupView found during onCreateView.
 */
package com.valmero.hpndiscovery.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hp.hpndiscovery.R;
import com.valmero.hpndiscovery.MainActivity;
import com.valmero.hpndiscovery.adapter.DeviceListAdapter;
import com.valmero.hpndiscovery.dao.HostInfo;
import com.valmero.hpndiscovery.ui.CustomTextView;
import com.valmero.hpndiscovery.ui.MyDialogFragment;
import com.valmero.hpndiscovery.util.AppPreferences;
import com.valmero.hpndiscovery.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Handles every click in the screen and drawer through one onClick, and row taps through
 * onItemClick.
 */
public class DeviceListFragment extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * The activity received in onAttach, used for resources, assets, preferences and the adapter;
	 * onPrepareOptionsMenu also casts it to MainActivity.
	 */
	private Context ctx;
	private EditText edtSearch;
	private ImageView imgClose, imgSearch;
	/**
	 * Runs searchTask on the main thread after a delay, so the search can touch views directly.
	 */
	private Handler handler;
	/**
	 * The last search posted; AutoSearch and the empty-text branch remove it first, so at most one
	 * posted search from this field is pending.
	 */
	private Runnable searchTask;
	private CheckedTextView chkHpn, chkAll;
	private ListView list;

	private RelativeLayout relHelp, relRefine;
	private CustomTextView txtResult, txtSort, txtFilter;

	/**
	 * searchInfo is the list the adapter shows and is cleared and refilled in place; listInfo and
	 * hpnInfo are filled once in onCreate.
	 */
	private ArrayList<HostInfo> listInfo, searchInfo, hpnInfo;
	private DeviceListAdapter adapter;
	/**
	 * Taken from the "POS" argument and passed on to onSectionAttached and to DeviceInfoFragment.
	 */
	private int pos = 0;

	private DrawerLayout drawerLayout;
	private TextView txt_done, txt_Sort;
	private CustomTextView txtDisplay;
	private CheckedTextView chk_display_ip, chk_display_mac,
			chk_display_uptime, chk_display_name, chk_display_contact,
			chk_display_loc, chk_display_desc, chk_display_series;

	private RelativeLayout relsort, reldisplay, relip, relmac, reluptime,
			relname, relcontact, relloc, reldesc, relseries;
	private LinearLayout linsort, lindisplay;
	private ImageView img_display_field, img_sort, img_arrow;
	/**
	 * True while this fragment's drawer is open; onPrepareOptionsMenu uses it to hide the help
	 * button, and it is written to the saved state.
	 */
	private Boolean isOpen = false;
	/**
	 * Index 0 to 7 of the sort field chosen in the drawer, set only inside setChecked; it indexes
	 * filterItems and the imgArr, txtArr and chkArr arrays.
	 */
	private int sortPos;
	/**
	 * Field labels indexed by the same 0 to 7 field numbers that numbers, numSaved and sortPos
	 * hold.
	 */
	String[] filterItems;
	/**
	 * Recorded in onItemClick and read in onActivityCreated when there is no saved state, so
	 * coming back from the detail screen keeps the All choice.
	 */
	private Boolean isHpn = true;
	/**
	 * Display-field check views; position i stands for field i, matching the string tags "0" to
	 * "7" used in numbers.
	 */
	int[] chkArr = new int[] { R.id.chk_display_ip, R.id.chk_display_mac,
			R.id.chk_display_uptime, R.id.chk_display_name,
			R.id.chk_display_contact, R.id.chk_display_location,
			R.id.chk_display_description, R.id.chk_display_series };

	/**
	 * Sort-field label views, in the same field order as chkArr.
	 */
	int[] txtArr = new int[] { R.id.txt_sort_ip, R.id.txt_sort_mac,
			R.id.txt_sort_uptime, R.id.txt_sort_name, R.id.txt_sort_contact,
			R.id.txt_sort_loc, R.id.txt_sort_desc, R.id.txt_sort_series };

	/**
	 * Per-field arrow images showing the direction of the chosen sort field.
	 */
	int[] imgArr = new int[] { R.id.ip_arrow, R.id.mac_arrow,
			R.id.uptime_arrow, R.id.name_arrow, R.id.contact_arrow,
			R.id.loc_arrow, R.id.desc_arrow, R.id.series_arrow };

	/**
	 * Field indexes as strings, 1 to 4 of them: numbers holds the drawer's unsaved edits, numSaved
	 * the committed list given to the adapter and refilled in place rather than replaced.
	 */
	private ArrayList<String> numbers, numSaved;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		ctx = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Expects arguments holding an int "POS" and an ArrayList<HostInfo> under "DAO"; the cast
		// is unchecked.
		pos = getArguments().getInt("POS");
		listInfo = (ArrayList<HostInfo>) getArguments().getSerializable("DAO");
		searchInfo = new ArrayList<HostInfo>();
		hpnInfo = new ArrayList<HostInfo>();
		// The HPN subset is built once here; with retained instance it is not rebuilt when the
		// view is recreated.
		for (HostInfo in : listInfo) {
			if (in.getIsHpn())
				hpnInfo.add(in);
		}
		filterItems = ctx.getResources().getStringArray(R.array.filter_item);
		// Created in onCreate so it is bound to the main thread's looper.
		handler = new Handler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.device_list, container, false);
		// setRetainInstance keeps fields such as listInfo, adapter and isHpn across configuration
		// changes, and onCreate is not run again then.
		setHasOptionsMenu(true);
		setRetainInstance(true);
		((MainActivity) getActivity()).onSectionAttached("Devices", false, pos);
		// Finds every view and hooks up listeners; onActivityCreated then restores their state.
		setupView(rootView);
		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Records which drawer section is expanded, the HPN or All choice and whether the drawer
		// is open.
		if (lindisplay.getVisibility() == View.VISIBLE)
			outState.putBoolean("DISPLAYEXPAND", true);
		else
			outState.putBoolean("DISPLAYEXPAND", false);

		if (linsort.getVisibility() == View.VISIBLE)
			outState.putBoolean("SORTEXPAND", true);
		else
			outState.putBoolean("SORTEXPAND", false);

		outState.putBoolean("ISHPN", chkHpn.isChecked());
		outState.putBoolean("ISOPEN", isOpen);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// With saved state, the filter and the expanded sections come from the bundle; otherwise
		// only isHpn is applied, and both sections stay collapsed as setupView left them.
		if (savedInstanceState != null) {
			if (savedInstanceState.getBoolean("ISHPN")) {
				chkHpn.setChecked(true);
				chkAll.setChecked(false);
			} else {
				chkHpn.setChecked(false);
				chkAll.setChecked(true);
			}

			if (!savedInstanceState.getBoolean("SORTEXPAND")) {
				linsort.setVisibility(View.GONE);
				img_sort.setImageResource(R.drawable.add_btn);
			} else {
				linsort.setVisibility(View.VISIBLE);
				img_sort.setImageResource(R.drawable.minus_btn);
			}

			if (!savedInstanceState.getBoolean("DISPLAYEXPAND")) {
				lindisplay.setVisibility(View.GONE);
				img_display_field.setImageResource(R.drawable.add_btn);
			} else {
				lindisplay.setVisibility(View.VISIBLE);
				img_display_field.setImageResource(R.drawable.minus_btn);
			}
		} else {
			if (!isHpn) {
				chkHpn.setChecked(false);
				chkAll.setChecked(true);
			}
		}

		// Views are looked up through the activity, so the inflated layout must already be
		// attached, which holds by onActivityCreated.
		for (int i = 0; i < txtArr.length; i++) {
			CheckedTextView item = (CheckedTextView) getActivity().findViewById(
					txtArr[i]);
			final Typeface typeface = Typeface.createFromAsset(
					ctx.getAssets(), "fonts/hp.ttf");
			item.setTypeface(typeface);
		}

		for (int i = 0; i < chkArr.length; i++) {
			CheckedTextView item = (CheckedTextView) getActivity().findViewById(
					chkArr[i]);
			final Typeface typeface = Typeface.createFromAsset(
					ctx.getAssets(), "fonts/hp.ttf");
			item.setTypeface(typeface);
		}
		// The stored display fields are a comma-joined list of indexes; for example "3,0,1" gives
		// ["3","0","1"] in both numbers and numSaved.
		List<String> number = Arrays.asList(TextUtils.split(
				AppPreferences.getSortSelected(ctx), ","));
		// Capacity 4 matches the limit of four displayed fields enforced in onClick.
		numbers = new ArrayList<String>(4);
		numSaved = new ArrayList<String>(4);
		for (String s : number) {
			numbers.add(s);
			numSaved.add(s);
		}

		int sort = AppPreferences.getSort(ctx);
		Integer sortOrder = AppPreferences.getSortOrder(ctx);
		// Must come before setChecked(numbers), which unboxes the img_arrow tag that this call
		// sets; isScreen false leaves numbers untouched.
		setChecked(sort, sortOrder, false);
		// Ticks the display checks and fills txtDisplay; it also makes numbers' first entry the
		// sort field shown in the drawer, so sortPos follows the first displayed field.
		setChecked(numbers);
		// Needs sortPos and numSaved, both set above.
		setValue();
		// The view is new, and so is the adapter: it takes this activity and the numSaved list above.
		adapter = null;
		// With adapter cleared, setAdapter builds a fresh DeviceListAdapter and attaches it to the
		// new ListView.
		setAdapter();
	}

	private void setupView(View view) {
		// The action bar's custom view belongs to the activity; here the help icon is shown and
		// the setting and app icons are hidden.
		View actionView = getActivity().getActionBar().getCustomView();

		relHelp = (RelativeLayout) actionView.findViewById(R.id.relRight);
		ImageView imgHelp = (ImageView) actionView.findViewById(R.id.imgHelp);
		imgHelp.setVisibility(View.VISIBLE);
		ImageView imgSetting = (ImageView) actionView
				.findViewById(R.id.imgSetting);
		imgSetting.setVisibility(View.GONE);
		ImageView imgIcon = (ImageView) actionView.findViewById(R.id.imgIcon);
		imgIcon.setVisibility(View.GONE);

		drawerLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout);
		// The listener keeps isOpen and the help button in step with the drawer and resets unsaved
		// drawer edits on close.
		drawerLayout.setDrawerListener(myDrawerListener);
		txt_done = (TextView) view.findViewById(R.id.txt_done);
		txt_Sort = (TextView) view.findViewById(R.id.txt_Sort);
		txtDisplay = (CustomTextView) view.findViewById(R.id.txt_display_ip);
		chk_display_ip = (CheckedTextView) view
				.findViewById(R.id.chk_display_ip);
		chk_display_mac = (CheckedTextView) view
				.findViewById(R.id.chk_display_mac);
		chk_display_uptime = (CheckedTextView) view
				.findViewById(R.id.chk_display_uptime);
		chk_display_name = (CheckedTextView) view
				.findViewById(R.id.chk_display_name);
		chk_display_contact = (CheckedTextView) view
				.findViewById(R.id.chk_display_contact);
		chk_display_loc = (CheckedTextView) view
				.findViewById(R.id.chk_display_location);
		chk_display_desc = (CheckedTextView) view
				.findViewById(R.id.chk_display_description);
		chk_display_series = (CheckedTextView) view
				.findViewById(R.id.chk_display_series);
		img_display_field = (ImageView) view
				.findViewById(R.id.img_display_field);
		img_sort = (ImageView) view.findViewById(R.id.img_sort);
		img_arrow = (ImageView) view.findViewById(R.id.img_arrow);

		relsort = (RelativeLayout) view.findViewById(R.id.rel_sort);
		reldisplay = (RelativeLayout) view.findViewById(R.id.rel_display);
		relip = (RelativeLayout) view.findViewById(R.id.rel_ip);
		relmac = (RelativeLayout) view.findViewById(R.id.rel_mac);
		reluptime = (RelativeLayout) view.findViewById(R.id.rel_uptime);
		relname = (RelativeLayout) view.findViewById(R.id.rel_name);
		relcontact = (RelativeLayout) view.findViewById(R.id.rel_contact);
		relloc = (RelativeLayout) view.findViewById(R.id.rel_loc);
		reldesc = (RelativeLayout) view.findViewById(R.id.rel_desc);
		relseries = (RelativeLayout) view.findViewById(R.id.rel_series);

		// Both drawer sections start collapsed; onActivityCreated may expand one from saved state.
		linsort = (LinearLayout) view.findViewById(R.id.lin_sort);
		linsort.setVisibility(View.GONE);
		lindisplay = (LinearLayout) view.findViewById(R.id.lin_display);
		lindisplay.setVisibility(View.GONE);

		chkHpn = (CheckedTextView) view.findViewById(R.id.txtHpn);
		chkAll = (CheckedTextView) view.findViewById(R.id.txtAll);
		txtResult = (CustomTextView) view.findViewById(R.id.txtResult);
		txtSort = (CustomTextView) view.findViewById(R.id.txtSort);
		txtFilter = (CustomTextView) view.findViewById(R.id.txtFilter);
		relRefine = (RelativeLayout) view.findViewById(R.id.relRefine);
		imgClose = (ImageView) view.findViewById(R.id.imgClose);
		imgSearch = (ImageView) view.findViewById(R.id.imgSearch);
		edtSearch = (EditText) view.findViewById(R.id.edtSearch);
		list = (ListView) view.findViewById(R.id.list);

		final Typeface typeface = Typeface.createFromAsset(ctx.getAssets(),
				"fonts/hp.ttf");
		chkHpn.setTypeface(typeface);
		chkAll.setTypeface(typeface);
		edtSearch.setTypeface(typeface);
		// The close icon stays hidden until a search with text has run.
		imgClose.setVisibility(View.GONE);
		// The keyboard search action hides the keyboard and reschedules the search 500 ms later
		// instead of running it at once.
		edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					hideKeyboard(v);
					AutoSearch(500);
					handled = true;
				}
				return handled;
			}
		});
		edtSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each change with text restarts the 500 ms delay, so the search runs once typing
				// pauses; clearing the text cancels the pending search and shows the full list
				// again.
				if (edtSearch.getText().length() > 0) {
					AutoSearch(500);
				} else {
					imgClose.setVisibility(View.GONE);
					imgSearch.setVisibility(View.VISIBLE);
					setAdapter();
					if (searchTask != null) {
						handler.removeCallbacks(searchTask);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		relHelp.setOnClickListener(this);
		chkHpn.setOnClickListener(this);
		chkAll.setOnClickListener(this);
		list.setOnItemClickListener(this);
		txt_done.setOnClickListener(this);
		reldisplay.setOnClickListener(this);
		relsort.setOnClickListener(this);
		relip.setOnClickListener(this);
		relmac.setOnClickListener(this);
		reluptime.setOnClickListener(this);
		relname.setOnClickListener(this);
		relcontact.setOnClickListener(this);
		relloc.setOnClickListener(this);
		reldesc.setOnClickListener(this);
		relseries.setOnClickListener(this);
		imgClose.setOnClickListener(this);
		relRefine.setOnClickListener(this);
		chk_display_ip.setOnClickListener(this);
		chk_display_mac.setOnClickListener(this);
		chk_display_uptime.setOnClickListener(this);
		chk_display_name.setOnClickListener(this);
		chk_display_contact.setOnClickListener(this);
		chk_display_loc.setOnClickListener(this);
		chk_display_desc.setOnClickListener(this);
		chk_display_series.setOnClickListener(this);
	}

	/**
	 * Cancels any pending search and posts a new one after time_check milliseconds; onClick passes
	 * 1 to refresh almost at once when the filter changes.
	 */
	private void AutoSearch(long time_check) {

		if (searchTask != null) {
			handler.removeCallbacks(searchTask);
		}
		searchTask = new Runnable() {
			@Override
			public void run() {
				// The text is checked again when the task runs because it may have been cleared
				// during the delay.
				if (edtSearch.getText().length() > 0) {
					String search = edtSearch.getText().toString().trim()
							.toLowerCase(Locale.getDefault());
					imgClose.setVisibility(View.VISIBLE);
					imgSearch.setVisibility(View.GONE);
					// Cleared in place because the adapter shows this same list.
					searchInfo.clear();

					// The HPN choice searches hpnInfo, otherwise listInfo; both loops apply the
					// same matching.
					if (chkHpn.isChecked()) {
						for (int i = 0; i < hpnInfo.size(); i++) {
							HostInfo inf = hpnInfo.get(i);
							if ((inf.getName() != null)
									&& inf.getName()
											.toLowerCase(Locale.getDefault())
											.contains(search)) {
								searchInfo.add(inf);
							} else if ((inf.getDesc() != null)
									&& inf.getDesc()
											.toLowerCase(Locale.getDefault())
											.contains(search)) {
								searchInfo.add(inf);
							} else if ((inf.getContact() != null)
									&& inf.getContact()
											.toLowerCase(Locale.getDefault())
											.contains(search)) {
								searchInfo.add(inf);
							} else if ((inf.getUpTime() != null)
									&& inf.getUpTime()
											.toLowerCase(Locale.getDefault())
											.contains(search)) {
								searchInfo.add(inf);
							} else if ((inf.getIp() != null)
									&& inf.getIp()
											.toLowerCase(Locale.getDefault())
											.contains(search)) {
								searchInfo.add(inf);
							} else if ((inf.getMac() != null)
									&& inf.getMac()
											.toLowerCase(Locale.getDefault())
											.contains(search)) {
								searchInfo.add(inf);
							} else if ((inf.getLocation() != null)
									&& inf.getLocation()
											.toLowerCase(Locale.getDefault())
											.contains(search)) {
								searchInfo.add(inf);
							} else if (inf.getTimeDiscover() != 0) {
								// Only reached when no text field matched and getTimeDiscover is
								// non-zero: the text must parse as an int equal to it, so "3" adds
								// a host whose value is 3, while non-numeric text throws and is
								// ignored.
								try {
									int val = Integer.parseInt(search);
									if (val == inf.getTimeDiscover())
										searchInfo.add(inf);
								} catch (Exception e) {
								}
							}
						}
					} else {
						for (int i = 0; i < listInfo.size(); i++) {
							HostInfo inf = listInfo.get(i);
							if ((inf.getName() != null)
									&& inf.getName()
											.toLowerCase(Locale.getDefault())
											.contains(search)) {
								searchInfo.add(inf);
							} else if ((inf.getDesc() != null)
									&& inf.getDesc()
											.toLowerCase(Locale.getDefault())
											.contains(search)) {
								searchInfo.add(inf);
							} else if ((inf.getContact() != null)
									&& inf.getContact()
											.toLowerCase(Locale.getDefault())
											.contains(search)) {
								searchInfo.add(inf);
							} else if ((inf.getUpTime() != null)
									&& inf.getUpTime()
											.toLowerCase(Locale.getDefault())
											.contains(search)) {
								searchInfo.add(inf);
							} else if ((inf.getIp() != null)
									&& inf.getIp()
											.toLowerCase(Locale.getDefault())
											.contains(search)) {
								searchInfo.add(inf);
							} else if ((inf.getMac() != null)
									&& inf.getMac()
											.toLowerCase(Locale.getDefault())
											.contains(search)) {
								searchInfo.add(inf);
							} else if ((inf.getLocation() != null)
									&& inf.getLocation()
											.toLowerCase(Locale.getDefault())
											.contains(search)) {
								searchInfo.add(inf);
							} else if (inf.getTimeDiscover() != 0) {
								try {
									int val = Integer.parseInt(search);
									if (val == inf.getTimeDiscover())
										searchInfo.add(inf);
								} catch (Exception e) {
								}
							}
						}
					}
					// Builds the adapter if none exists yet; if one exists but the list has none,
					// attaches it.
					if (adapter == null) {
						sortData(AppPreferences.getSort(ctx), searchInfo);
						adapter = new DeviceListAdapter(ctx, R.layout.devicerow,
								searchInfo, numSaved,
								AppPreferences.getSort(ctx), "");
					} else {
						if (list.getAdapter() == null) {
							list.setAdapter(adapter);
						}
					}
					// Results are ordered by the stored sort field before the adapter is told the
					// data changed.
					sortData(AppPreferences.getSort(ctx), searchInfo);
					adapter.notifyDataSetChanged();
					// The total counts every host even under the HPN filter; with 20 hosts and 3
					// matches the text reads "Discovered 20 devices, 3 match the search".
					txtResult.setText("Discovered " + listInfo.size()
							+ " devices, " + searchInfo.size()
							+ " match the search");
				} else {
					imgClose.setVisibility(View.GONE);
					imgSearch.setVisibility(View.VISIBLE);
				}
			}
		};
		handler.postDelayed(searchTask, time_check);
	}

	/**
	 * Shows the sort field's label and the committed display fields' labels joined with ", ";
	 * numSaved ["3","0"] gives filterItems[3] + ", " + filterItems[0].
	 */
	private void setValue() {
		txtSort.setText(filterItems[sortPos]);
		String order = "";
		for (int i = 0; i < numSaved.size(); i++) {
			if (i != 0)
				order += ", ";
			// A non-numeric entry in numSaved would throw NumberFormatException here.
			order += filterItems[Integer.parseInt(numSaved.get(i))];
		}
		txtFilter.setText(order);
	}

	/**
	 * Refills searchInfo with the whole current subset, sorts it, then either creates the adapter
	 * once or passes it the new sort field through changeSort.
	 */
	private void setAdapter() {
		searchInfo.clear();
		if (chkHpn.isChecked()) {
			searchInfo.addAll(hpnInfo);
			sortData(AppPreferences.getSort(ctx), searchInfo);
			if (adapter == null) {
				adapter = new DeviceListAdapter(ctx, R.layout.devicerow,
						searchInfo, numSaved, AppPreferences.getSort(ctx), "");
			} else {
				adapter.changeSort(AppPreferences.getSort(ctx));
			}
		} else {
			searchInfo.addAll(listInfo);
			sortData(AppPreferences.getSort(ctx), searchInfo);
			if (adapter == null) {
				adapter = new DeviceListAdapter(ctx, R.layout.devicerow,
						searchInfo, numSaved, AppPreferences.getSort(ctx), "");
			} else {
				adapter.changeSort(AppPreferences.getSort(ctx));
			}
		}
		// The adapter is attached only once, since later calls change searchInfo in place.
		if (list.getAdapter() == null) {
			list.setAdapter(adapter);
		}
		adapter.notifyDataSetChanged();
		// With no search text every host in the subset counts as a match.
		txtResult.setText("Discovered " + listInfo.size() + " devices, "
				+ searchInfo.size() + " match the search");
	}

	/**
	 * sort is a field index 0 to 7; any other value leaves the list in its current order.
	 */
	private void sortData(int sort, ArrayList<HostInfo> infoSort) {
		switch (sort) {
		case 0:
			Collections.sort(infoSort, new Comparator<HostInfo>() {
				public int compare(HostInfo s1, HostInfo s2) {
					// Each comparison reads the stored order: 0 sorts ascending, any other value
					// descending.
					if (AppPreferences.getSortOrder(ctx) == 0)
						return Long.signum(AppUtils.getUnsignedLongFromIp(s1.getIp()) - AppUtils
								.getUnsignedLongFromIp(s2.getIp()));
					else
						return Long.signum(AppUtils.getUnsignedLongFromIp(s2.getIp()) - AppUtils
								.getUnsignedLongFromIp(s1.getIp()));
				}
			});
			break;
		case 1:
			Collections.sort(infoSort, new Comparator<HostInfo>() {
				public int compare(HostInfo s1, HostInfo s2) {
					// A null field counts as "", so hosts without it come first when ascending and
					// last when descending.
					String mac1 = s1.getMac() == null ? "" : s1.getMac();
					String mac2 = s2.getMac() == null ? "" : s2.getMac();
					if (AppPreferences.getSortOrder(ctx) == 0)
						return mac1.compareToIgnoreCase(mac2);
					else
						return mac2.compareToIgnoreCase(mac1);
				}
			});
			break;
		case 2:
			Collections.sort(infoSort, new Comparator<HostInfo>() {
				public int compare(HostInfo s1, HostInfo s2) {
					// Uptime is compared as text, so "10" sorts before "9".
					String uptime1 = s1.getUpTime() == null ? "" : s1
							.getUpTime();
					String uptime2 = s2.getUpTime() == null ? "" : s2
							.getUpTime();
					if (AppPreferences.getSortOrder(ctx) == 0)
						return uptime1.compareToIgnoreCase(uptime2);
					else
						return uptime2.compareToIgnoreCase(uptime1);
				}
			});
			break;
		case 3:
			Collections.sort(infoSort, new Comparator<HostInfo>() {
				public int compare(HostInfo s1, HostInfo s2) {
					String name1 = s1.getName() == null ? "" : s1.getName();
					String name2 = s2.getName() == null ? "" : s2.getName();
					if (AppPreferences.getSortOrder(ctx) == 0)
						return name1.compareToIgnoreCase(name2);
					else
						return name2.compareToIgnoreCase(name1);
				}
			});
			break;
		case 4:
			Collections.sort(infoSort, new Comparator<HostInfo>() {
				public int compare(HostInfo s1, HostInfo s2) {
					String contact1 = s1.getContact() == null ? "" : s1
							.getContact();
					String contact2 = s2.getContact() == null ? "" : s2
							.getContact();
					if (AppPreferences.getSortOrder(ctx) == 0)
						return contact1.compareToIgnoreCase(contact2);
					else
						return contact2.compareToIgnoreCase(contact1);
				}
			});
			break;
		case 5:
			Collections.sort(infoSort, new Comparator<HostInfo>() {
				public int compare(HostInfo s1, HostInfo s2) {
					String loc1 = s1.getLocation() == null ? "" : s1
							.getLocation();
					String loc2 = s2.getLocation() == null ? "" : s2
							.getLocation();
					if (AppPreferences.getSortOrder(ctx) == 0)
						return loc1.compareToIgnoreCase(loc2);
					else
						return loc2.compareToIgnoreCase(loc1);
				}
			});
			break;
		case 6:
			Collections.sort(infoSort, new Comparator<HostInfo>() {
				public int compare(HostInfo s1, HostInfo s2) {
					String desc1 = s1.getDesc() == null ? "" : s1.getDesc();
					String desc2 = s2.getDesc() == null ? "" : s2.getDesc();
					if (AppPreferences.getSortOrder(ctx) == 0)
						return desc1.compareToIgnoreCase(desc2);
					else
						return desc2.compareToIgnoreCase(desc1);
				}
			});
			break;
		case 7:
			Collections.sort(infoSort, new Comparator<HostInfo>() {
				public int compare(HostInfo s1, HostInfo s2) {
					// The series field compares the int from getTimeDiscover rather than a string.
					int series1 = s1.getTimeDiscover();
					int series2 = s2.getTimeDiscover();
					if (AppPreferences.getSortOrder(ctx) == 0)
						return series1 - series2;
					else
						return series2 - series1;
				}
			});
			break;
		}

	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Help is hidden while either MainActivity's drawer or this fragment's drawer is open;
		// relHelp is null until setupView has run.
		if ((((MainActivity) ctx).isOpen()) || (isOpen)) {
			if (relHelp != null)
				relHelp.setVisibility(View.GONE);
		} else {
			if (relHelp != null)
				relHelp.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// Help opens HelpFragment with "POS" 4 and "ITEM" 1 and adds it to the back stack, so Back
		// returns here.
		if (v.equals(relHelp)) {
			Bundle args = new Bundle();
			args.putInt("POS", 4);
			args.putInt("ITEM", 1);
			Fragment fragment = new HelpFragment();
			fragment.setArguments(args);
			getFragmentManager()
					.beginTransaction()
					.replace(R.id.container, fragment, "Help")
					.addToBackStack("Help").commit();
		} else if (v.equals(chkHpn)) {
			// HPN and All act as a pair: choosing one unchecks the other.
			chkHpn.setChecked(true);
			chkAll.setChecked(false);
			// With no search text the full subset is shown; otherwise the search reruns after 1 ms
			// against the newly chosen subset.
			if (edtSearch.getText().length() <= 0) {
				setAdapter();
			} else {
				AutoSearch(1);
			}
		} else if (v.equals(chkAll)) {
			chkHpn.setChecked(false);
			chkAll.setChecked(true);
			if (edtSearch.getText().length() <= 0) {
				setAdapter();
			} else {
				AutoSearch(1);
			}
		} else if (v.equals(imgClose)) {
			// Emptying the text makes the TextWatcher cancel any pending search and restore the
			// full list.
			edtSearch.setText("");
		} else if (v.equals(relRefine)) {
			// The keyboard is hidden before the drawer slides in from the end edge.
			hideKeyboard(v);
			if (drawerLayout != null) {
				drawerLayout.openDrawer(Gravity.END);
			}
		} else if (v.equals(txt_done)) {
			// Done commits the drawer: preferences are written first because setAdapter and
			// sortData read the sort field and order back from AppPreferences.
			AppPreferences.setSort(ctx, sortPos);
			AppPreferences.setSortOrder(ctx, (Integer) img_arrow.getTag());
			AppPreferences.setSortSelected(ctx, TextUtils.join(",", numbers));
			// numSaved is refilled in place so the list object passed to the adapter stays the one
			// in use.
			numSaved.clear();
			numSaved.addAll(numbers);
			setValue();
			setAdapter();
			if (drawerLayout != null) {
				drawerLayout.closeDrawer(Gravity.END);
			}
			// Both sections collapse so the drawer opens collapsed next time.
			lindisplay.setVisibility(View.GONE);
			img_display_field.setImageResource(R.drawable.add_btn);
			linsort.setVisibility(View.GONE);
			img_sort.setImageResource(R.drawable.add_btn);
		} else if (v.equals(reldisplay)) {
			// The sections behave as an accordion: toggling one always collapses the other.
			if (lindisplay.getVisibility() == View.VISIBLE) {
				lindisplay.setVisibility(View.GONE);
				img_display_field.setImageResource(R.drawable.add_btn);
			} else {
				lindisplay.setVisibility(View.VISIBLE);
				img_display_field.setImageResource(R.drawable.minus_btn);
			}
			linsort.setVisibility(View.GONE);
			img_sort.setImageResource(R.drawable.add_btn);
		} else if (v.equals(relsort)) {
			if (linsort.getVisibility() == View.VISIBLE) {
				linsort.setVisibility(View.GONE);
				img_sort.setImageResource(R.drawable.add_btn);
			} else {
				linsort.setVisibility(View.VISIBLE);
				img_sort.setImageResource(R.drawable.minus_btn);
			}
			lindisplay.setVisibility(View.GONE);
			img_display_field.setImageResource(R.drawable.add_btn);
		} else if (v.equals(relip) || v.equals(relmac) || v.equals(reluptime)
				|| v.equals(relname) || v.equals(relcontact) || v.equals(relloc)
				|| v.equals(reldesc) || v.equals(relseries)) {
			// Selecting the current sort field again flips the sort order
			if (sortPos == Integer.parseInt((String) v.getTag())) {
				// The rows' tags are the strings "0" to "7"; a new field keeps the current
				// direction from the img_arrow tag and, with isScreen true, moves to the front of
				// the display fields.
				setCheckedArrow(sortPos);
			} else {
				setChecked(Integer.parseInt((String) v.getTag()),
						(Integer) img_arrow.getTag(), true);
			}
		} else if (v.equals(chk_display_ip) || v.equals(chk_display_mac)
				|| v.equals(chk_display_uptime) || v.equals(chk_display_contact)
				|| v.equals(chk_display_name) || v.equals(chk_display_loc)
				|| v.equals(chk_display_desc) || v.equals(chk_display_series)) {
			// A checked field is being removed and an unchecked one added, keeping numbers between
			// 1 and 4 entries; each refusal shows a dialog and leaves the check as it was.
			if (((CheckedTextView) v).isChecked()) {
				if (numbers.size() == 1) {
					DialogFragment newFragment = MyDialogFragment
							.newInstance(ctx,
									"",
									"This field cannot be removed from the display.",
									1);
					newFragment.show(getFragmentManager(), "dialog");
				} else {
					((CheckedTextView) v).toggle();
					// The cast to String selects remove(Object), removing the matching tag rather
					// than an index.
					numbers.remove((String) v.getTag());
					setChecked(numbers);
				}
			} else {
				// At 4 entries the new field is refused rather than replacing one.
				if (numbers.size() == 4) {
					DialogFragment newFragment = MyDialogFragment.newInstance(
							ctx, "", "Only 4 fields can be displayed.", 1);
					newFragment.show(getFragmentManager(), "dialog");
				} else {
					((CheckedTextView) v).toggle();
					numbers.add((String) v.getTag());
					setChecked(numbers);
				}
			}
		}
	}

	/**
	 * Marks field check as the sort field in the drawer and every other field as not chosen, and
	 * shows order as the arrow direction; a null order would fail when unboxed.
	 */
	private void setChecked(int check, Integer order, Boolean isScreen) {
		// This local array of sort check images hides the field chkArr of display checks within
		// this method.
		int[] chkArr = new int[] { R.id.chk_sort_ip, R.id.chk_sort_mac,
				R.id.chk_sort_uptime, R.id.chk_sort_name, R.id.chk_sort_contact,
				R.id.chk_sort_location, R.id.chk_sort_description,
				R.id.chk_sort_series };
		for (int i = 0; i < imgArr.length; i++) {
			if (check == i) {
				sortPos = i;
				ImageView imgCheck = (ImageView) getActivity().findViewById(
						imgArr[i]);
				imgCheck.setVisibility(View.VISIBLE);
				CheckedTextView txtCheck = (CheckedTextView) getActivity()
						.findViewById(txtArr[i]);
				txtCheck.setChecked(true);
				ImageView imgCheckSort = (ImageView) getActivity()
						.findViewById(chkArr[i]);
				imgCheckSort.setImageResource(R.drawable.check);
				txt_Sort.setText(filterItems[i]);

				// Order 0 is ascending in sortData and is shown as a down arrow; any other value
				// shows an up arrow.
				if (order == 0) {
					img_arrow.setImageResource(R.drawable.down_arrow);
					((ImageView) getActivity().findViewById(imgArr[i]))
							.setImageResource(R.drawable.down_arrow);
				} else {
					((ImageView) getActivity().findViewById(imgArr[i]))
							.setImageResource(R.drawable.up_arrow);
					img_arrow.setImageResource(R.drawable.up_arrow);
				}
				// The tag carries the order for Done, setCheckedArrow and the next
				// setChecked(numbers) call.
				img_arrow.setTag(order);
				if (isScreen) {
					// The sort field moves to the front of the displayed fields
					if (numbers.contains(Integer.toString(sortPos))) {
						// When the field is already displayed it only changes position, so the
						// count stays the same.
						numbers.remove(Integer.toString(sortPos));
						numbers.add(0, Integer.toString(sortPos));
						setChecked(numbers);
					} else {
						// A new field is inserted first and the last one dropped when that makes
						// five: ["0","1","2","3"] with field 5 becomes ["5","0","1","2"].
						numbers.add(0, Integer.toString(sortPos));
						int size = numbers.size();
						// The nested setChecked(numbers) calls this method with isScreen false, so
						// the recursion stops after one level.
						if (size > 4) {
							numbers.remove(size - 1);
						}
						setChecked(numbers);
					}
				}
			} else {
				CheckedTextView txtCheck = (CheckedTextView) getActivity()
						.findViewById(txtArr[i]);
				txtCheck.setChecked(false);
				ImageView imgCheckSort = (ImageView) getActivity()
						.findViewById(chkArr[i]);
				imgCheckSort.setImageResource(R.drawable.uncheck);
				ImageView imgCheck = (ImageView) getActivity().findViewById(
						imgArr[i]);
				imgCheck.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Flips the shown direction of the chosen field and the img_arrow tag between 0 and 1; a null
	 * tag is treated like 1 and becomes 0, and nothing is stored until Done.
	 */
	private void setCheckedArrow(int check) {
		for (int i = 0; i < imgArr.length; i++) {
			if (check == i) {
				if (img_arrow.getTag() != null
						&& ((Integer) img_arrow.getTag()) == 0) {
					((ImageView) getActivity().findViewById(imgArr[i]))
							.setImageResource(R.drawable.up_arrow);
					img_arrow.setImageResource(R.drawable.up_arrow);
					img_arrow.setTag(1);
				} else {
					((ImageView) getActivity().findViewById(imgArr[i]))
							.setImageResource(R.drawable.down_arrow);
					img_arrow.setImageResource(R.drawable.down_arrow);
					img_arrow.setTag(0);
				}
			}
		}
	}

	/**
	 * Requires a non-empty list of index strings; get(0) throws on an empty one.
	 */
	private void setChecked(ArrayList<String> number) {

		int firstNum = Integer.parseInt(number.get(0));
		// The first displayed field becomes the sort field, keeping the direction in the img_arrow
		// tag.
		setChecked(firstNum, (Integer) img_arrow.getTag(), false);
		StringBuilder display = new StringBuilder();
		// Each display check is ticked exactly when its index is in the list.
		for (int i = 0; i < chkArr.length; i++) {
			CheckedTextView txtCheckSort = (CheckedTextView) getActivity()
					.findViewById(chkArr[i]);
			if (number.contains(Integer.toString(i))) {
				txtCheckSort.setChecked(true);
			} else {
				txtCheckSort.setChecked(false);
			}
		}
		// Labels are listed one per line in list order, the first without a leading newline.
		for (int i = 0; i < number.size(); i++) {
			int value = Integer.parseInt(number.get(i));
			if (((i != 0) && (i != number.size())))
				display.append("\n" + filterItems[value]);
			else
				display.append(filterItems[value]);
		}
		txtDisplay.setText(display.toString());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// isHpn is recorded before leaving so onActivityCreated can restore the All choice on
		// return.
		hideKeyboard(view);
		isHpn = chkHpn.isChecked();
		// The position indexes the adapter's current list, which is the filtered and sorted
		// searchInfo.
		HostInfo info = adapter.getItem(position);
		Bundle args = new Bundle();
		args.putInt("POS", pos);
		args.putSerializable("DAO", info);

		Fragment fragment = new DeviceInfoFragment();
		fragment.setArguments(args);
		getFragmentManager()
				.beginTransaction()
				.replace(R.id.container, fragment, "Device info")
				.addToBackStack(getTag()).commit();

	}

	/**
	 * Keeps the help button and isOpen in step with the drawer and discards unsaved drawer edits
	 * when it closes.
	 */
	DrawerLayout.DrawerListener myDrawerListener = new DrawerLayout.DrawerListener() {
		public void onDrawerClosed(View view) {
			relHelp.setVisibility(View.VISIBLE);
			isOpen = false;
			// Reloads the stored sort before setChecked(numSaved), which reads the arrow tag this
			// call sets.
			setChecked(AppPreferences.getSort(ctx),
					AppPreferences.getSortOrder(ctx), false);
			List<String> number = Arrays.asList(TextUtils.split(
					AppPreferences.getSortSelected(ctx), ","));
			// Both lists are reset from preferences, so edits made without Done are lost; after
			// Done this reloads the values just saved.
			numbers.clear();
			numSaved.clear();
			for (String s : number) {
				numbers.add(s);
				numSaved.add(s);
			}
			setChecked(numSaved);
			setValue();
			lindisplay.setVisibility(View.GONE);
			img_display_field.setImageResource(R.drawable.add_btn);
			linsort.setVisibility(View.GONE);
			img_sort.setImageResource(R.drawable.add_btn);

		}

		// Hides help while the drawer is open; onPrepareOptionsMenu also checks isOpen.
		public void onDrawerOpened(View view) {
			relHelp.setVisibility(View.GONE);
			isOpen = true;
		}

		public void onDrawerSlide(View view, float slideOffset) {
		}

		public void onDrawerStateChanged(int state) {
		}
	};

	/**
	 * Uses the window token of the view that was tapped to close the soft keyboard.
	 */
	private void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) ctx
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
}

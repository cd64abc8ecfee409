/*
 * Lists the printer rooms passed in the fragment arguments as an animated expandable list, one
 * group per room with exactly one child. The group row shows the room number and path length. The
 * child lists printer details and has a button that opens a map route from the current position,
 * also taken from the arguments, to that room. Group taps toggle expansion with animation, and
 * page swiping is off from onCreateView until onDestroy.
 */
package pl.sybebex.floorplans.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import pl.sybebex.floorplans.FloorplansApp;
import pl.sybebex.floorplans.R;
import pl.sybebex.floorplans.network.NetworkIntentService;
import pl.sybebex.floorplans.network.dao.model.FindPrintersItem;
import pl.sybebex.floorplans.ui.activity.MapsActivity;
import pl.sybebex.floorplans.ui.activity.SwipeActivity;
import pl.sybebex.floorplans.ui.util.AnimatedExpandableListView;

public class ImHerePrintersFragment extends BaseRootFragment {

	private SearchPrintAdapter adapter;
	private FindPrintersItem[] findPrintersItems;
	@SuppressWarnings("unused")
	private static final String TAG = ImHerePrintersFragment.class.getSimpleName();
	private AnimatedExpandableListView listView;
	/**
	 * Starts empty, then is overwritten from the arguments, which may leave it null; the route
	 * button checks for that.
	 */
	private String currentPosition = "";

	public ImHerePrintersFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.fragmentTitle = R.string.jestem_tu_main_print_rooms;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_im_here_empl_results_list, container, false);
		adapter = new SearchPrintAdapter(getActivity());
		Bundle bundle = this.getArguments();
		currentPosition = bundle.getString(ImHereFragment.CURRENT_POSITION);
		// Restored arguments hold a plain Parcelable[], so each element is cast; a search that
		// found no list shows an empty one.
		Parcelable[] parcelables = bundle.getParcelableArray(NetworkIntentService.EXTRA_SEARCH_RESULT_PRINT);
		findPrintersItems = new FindPrintersItem[parcelables == null ? 0 : parcelables.length];
		for (int i = 0; i < findPrintersItems.length; i++) {
			findPrintersItems[i] = (FindPrintersItem) parcelables[i];
		}
		adapter.setData(findPrintersItems);
		listView = (AnimatedExpandableListView) view.findViewById(R.id.listView);
		listView.setAdapter(adapter);
		// Returning true stops the list's own expand handling, so only the animated toggle runs.
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				if (listView.isGroupExpanded(groupPosition)) {
					listView.collapseGroupWithAnimation(groupPosition);
				} else {
					listView.expandGroupWithAnimation(groupPosition);
				}
				return true;
			}
		});
		((SwipeActivity) getActivity()).getPager().setPagingEnabled(false);
		return view;
	}

	/**
	 * Each group and its single child show the same item, so getGroup and getChild both index
	 * items by group position only.
	 */
	private class SearchPrintAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

		private LayoutInflater inflater;
		/**
		 * Set by setData before the adapter is attached to the list; getGroupCount reads its
		 * length.
		 */
		private FindPrintersItem[] items;

		public SearchPrintAdapter(Context context) {

			inflater = LayoutInflater.from(context);
		}

		public void setData(FindPrintersItem[] items) {
			this.items = items;
		}

		@Override
		public FindPrintersItem getChild(int groupPosition, int childPosition) {

			return items[groupPosition];
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

			ChildHolder viewHolder;
			final FindPrintersItem printer = getChild(groupPosition, childPosition);
			if (convertView == null) {
				viewHolder = new ChildHolder();
				convertView = inflater.inflate(R.layout.expanded_list_item_search_print, parent, false);
				viewHolder.printers = (TextView) convertView.findViewById(R.id.textView);
				viewHolder.showRouteIcon = (Button) convertView.findViewById(R.id.btnShowRoute);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ChildHolder) convertView.getTag();
			}

			// A line is appended only for a flag that is set or a count above zero. For counts,
			// the newline is passed inside the format argument, so it follows the number wherever
			// the string resource places it, and the last count line gets none.
			String printersTextFinal = "";

			if (printer.getSecret()) {
				printersTextFinal += getString(R.string.room_limited_access) + "\n";
			}
			if (printer.getBlackPrinters() > 0) {
				printersTextFinal += getString(R.string.printers_black, printer.getBlackPrinters() + "\n");
			}
			if (printer.getCompanyPaper() > 0) {
				printersTextFinal += getString(R.string.printers_company) + "\n";
			}
			if (printer.getColorPrinters() > 0) {
				printersTextFinal += getString(R.string.printers_color, printer.getColorPrinters() + "\n");
			}
			if (printer.getA3Printers() > 0) {
				printersTextFinal += getString(R.string.printers_a3, printer.getA3Printers() + "\n");
			}
			if (printer.getA34Printers() > 0) {
				printersTextFinal += getString(R.string.printers_a34, printer.getA34Printers());
			}
			viewHolder.printers.setText(printersTextFinal);

			// A new listener is set on each bind, so a recycled row routes to the printer now
			// bound to it.
			viewHolder.showRouteIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if ((currentPosition != null) && (printer.getRoomNumber() != null)) {
						MapsActivity.showMapsRoute(getActivity(), currentPosition, printer.getRoomNumber());
					}
				}
			});

			return convertView;
		}

		@Override
		public int getRealChildrenCount(int groupPosition) {
			// Each group has one child, the details panel.
			return 1;
		}

		@Override
		public FindPrintersItem getGroup(int groupPosition) {

			return items[groupPosition];
		}

		@Override
		public int getGroupCount() {

			return items.length;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * Ids are positions, so they stay stable only while items is not replaced.
		 */
		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			final FindPrintersItem item = getGroup(groupPosition);
			GroupHolder holder;

			if (convertView == null) {
				holder = new GroupHolder();
				convertView = inflater.inflate(R.layout.expanded_group_item_search_empl, parent, false);
				holder.displayName = (TextView) convertView.findViewById(R.id.textTitle);
				convertView.setTag(holder);
			} else {
				holder = (GroupHolder) convertView.getTag();
			}

			// A room R with path length 3 reads "R (3min)".
			holder.displayName.setText(item.getRoomNumber() + " (" + item.getPathLength() + "min)");

			// The icon switches between minus and plus to match the expanded state.
			if (isExpanded)
				holder.displayName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_minus, 0, 0, 0);
			else
				holder.displayName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_plus, 0, 0, 0);

			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Child rows are not selectable; only the route button inside them reacts.
			return false;
		}
	}

	/**
	 * Kept in the row's tag so recycled rows skip findViewById.
	 */
	private static class ChildHolder {
		TextView printers;
		Button showRouteIcon;
	}

	private static class GroupHolder {
		TextView displayName;
	}

	/**
	 * Turns swiping back on, pairing with the switch-off in onCreateView.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		((SwipeActivity) getActivity()).getPager().setPagingEnabled(true);
	}

	@Override
	public void onStart() {
		super.onStart();
		((FloorplansApp) getActivity().getApplication()).sendGoogleAnalyticsScreen(getString(R.string.ga_im_here_printrooms_details));
	}
}

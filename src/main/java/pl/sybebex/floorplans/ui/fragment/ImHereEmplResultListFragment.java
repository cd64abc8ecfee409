/*
 * Shows an employee search result as an expandable list in which each employee's name is a group
 * header and expanding it reveals one detail row with title, office, phones, availability and
 * out-of-office text. onCreateView reads the result array and a current-position string from the
 * fragment arguments, hands the array to the inner adapter, and turns off paging of the hosting
 * SwipeActivity's pager until onDestroy turns it back on. Detail-row controls call back into
 * makeCall, sendEmail and sendSms, or start a map route from the stored position to the employee's
 * office. A local broadcast receiver is registered before each route request, so a map error swaps
 * in an error screen.
 */
package pl.sybebex.floorplans.ui.fragment;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import pl.sybebex.floorplans.Log;
import pl.sybebex.floorplans.R;
import pl.sybebex.floorplans.network.NetworkIntentService;
import pl.sybebex.floorplans.network.dao.model.FindEmployeesItem;
import pl.sybebex.floorplans.ui.activity.MapsActivity;
import pl.sybebex.floorplans.ui.activity.SwipeActivity;
import pl.sybebex.floorplans.ui.util.AnimatedExpandableListView;
import pl.sybebex.floorplans.utils.UIUtils;

/**
 * Fragment displaying a Employees search result in expandable list.
 */
public class ImHereEmplResultListFragment extends BaseRootFragment {

	private static final String TAG = ImHereEmplResultListFragment.class
			.getSimpleName();

	private AnimatedExpandableListView listView;

	private SearchEmplAdapter adapter;

	/**
	 * Starting point passed to the map route; it comes from the arguments in onCreateView and is
	 * null if that extra is absent.
	 */
	private String mCurrentPos = null;

	/**
	 * One receiver object per fragment; the route button registers it, and it is unregistered when
	 * it receives a broadcast and again in onDestroy.
	 */
	private BroadcastReceiver mBroadcastMap = new ImHereFragmentReceiverForMap();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(
				R.layout.fragment_im_here_empl_results_list, container, false);

		Bundle bundle = getArguments();
		// The arguments must exist and hold the result array, otherwise this line or
		// allParcelables.length throws a NullPointerException.
		Parcelable[] allParcelables = bundle
				.getParcelableArray(NetworkIntentService.EXTRA_SEARCH_RESULT_EMPL);

		// A Parcelable[] cannot be cast to FindEmployeesItem[] as a whole, so each element is cast
		// one by one; an element of another type throws a ClassCastException.
		FindEmployeesItem[] searchResultArray = new FindEmployeesItem[allParcelables.length];
		for (int i = 0; i < allParcelables.length; i++) {
			searchResultArray[i] = (FindEmployeesItem) allParcelables[i];
		}

		mCurrentPos = bundle
				.getString(NetworkIntentService.EXTRA_SEARCH_RESULT_POS);

		Log.d(TAG, "onCreateView  " + searchResultArray);

		adapter = new SearchEmplAdapter(getActivity());
		adapter.setData(searchResultArray);

		listView = (AnimatedExpandableListView) view
				.findViewById(R.id.listView);
		listView.setAdapter(adapter);

		// Returning true consumes the click, so the list does not also toggle the group itself
		// without animation.
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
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

	/** Dials provided phone number */
	public void makeCall(String phoneNumber, boolean showForm) {

		// With showForm true, ACTION_DIAL opens the dialer with the number filled in; false uses
		// ACTION_CALL, which places the call directly. Both callers in this file pass true.
		Intent intent = null;
		if (showForm) {
			intent = new Intent(Intent.ACTION_DIAL);
		} else {
			intent = new Intent(Intent.ACTION_CALL);
		}
		// For example "123456" becomes the URI "tel:123456".
		intent.setData(Uri.parse("tel:" + phoneNumber));
		// As for email, a device with no phone app gets a toast instead of a crash.
		try {
			getActivity().startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			UIUtils.showToast(getActivity(),
					"There are no phone apps installed.");
		}
	}

	/** Sends email to provided email address */
	public void sendEmail(String email) {

		final Intent i = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type narrows the chooser to apps that handle email messages;
		// EXTRA_EMAIL expects a String array, so the single address is wrapped in one.
		i.setType("message/rfc822");

		i.putExtra(Intent.EXTRA_EMAIL, new String[] { email });

		try {
			getActivity().startActivity(
					Intent.createChooser(i, "Send mail..."));
		} catch (ActivityNotFoundException ex) {
			UIUtils.showToast(getActivity(),
					"There are no email clients installed.");
		}
	}

	/** Sends SMS to provided number */
	public void sendSms(String phoneNumber) {

		try {
			// ACTION_SENDTO with an "smsto:" URI opens a messaging app already addressed to the
			// number.
			getActivity().startActivity(
					new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"
							+ phoneNumber)));
		} catch (ActivityNotFoundException ex) {
			UIUtils.showToast(getActivity(),
					"There are no messaging apps installed.");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		((SwipeActivity) getActivity()).getPager().setPagingEnabled(true);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				mBroadcastMap);
	}

	/**
	 * Supplies one group per employee, and each group has exactly one child that shows the same
	 * employee's details.
	 */
	private class SearchEmplAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

		private LayoutInflater inflater;

		private FindEmployeesItem[] items;

		private Context ctx;
		/**
		 * Starts at -1, so the first setAnimation call with a position of 0 or more picks the
		 * slide-to-top animation.
		 */
		private int lastPosition = -1; // animation
		
		/** Adapter class for expandable list view of employee search result */
		public SearchEmplAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			ctx = context;
		}

		public void setData(FindEmployeesItem[] items) {
			this.items = items;
		}

		@Override
		public FindEmployeesItem getChild(int groupPosition, int childPosition) {
			// childPosition is ignored because every group's single child is the group's own item.
			return items[groupPosition];
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// With one child per group, this is always 0.
			return childPosition;
		}

		@Override
		public View getRealChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			final FindEmployeesItem user = getChild(groupPosition, childPosition);
			ChildHolder viewHolder;
			// Rows are recycled: a new row caches its views in a holder stored as the tag, and a
			// reused row gets that holder back. Every field is therefore rebound on each call,
			// which is why the helpers set VISIBLE as well as hiding.
			if (convertView == null) {
				viewHolder = new ChildHolder();

				convertView = inflater.inflate(
						R.layout.expanded_list_item_search_empl, parent, false);
				viewHolder.title = (TextView) convertView
						.findViewById(R.id.textViewTitle);
				viewHolder.office = (TextView) convertView
						.findViewById(R.id.textViewOffice);
				viewHolder.deskPhone = (TextView) convertView
						.findViewById(R.id.textViewPhoneDesk);
				viewHolder.mobilePhone = (TextView) convertView
						.findViewById(R.id.textViewPhoneMobile);
				viewHolder.availabilityStatus = (TextView) convertView
						.findViewById(R.id.textViewAvailability);
				viewHolder.oofMessage = (TextView) convertView
						.findViewById(R.id.textViewOof);

				viewHolder.showRouteIcon = (Button) convertView.findViewById(R.id.btnShowRoute);
				viewHolder.email = (Button) convertView.findViewById(R.id.btnEmail);
				viewHolder.sms = (Button) convertView.findViewById(R.id.btnSms);
						
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ChildHolder) convertView.getTag();
			}

			setTextViewOrHide(viewHolder.title, user.getTitle());

			setTextViewOrHide(viewHolder.office, R.string.lab_emplResult_office,
					user.getOffice());
			
			// The route button is shown only for a non-empty office that
			// ImHereFragment.roomOrParkingExist accepts; hidden buttons use INVISIBLE, so they
			// keep their place in the layout, while empty text views use GONE and collapse.
			if (hideViewIfEmptyOrRoomNotExistText(viewHolder.showRouteIcon, user.getOffice())) {
				viewHolder.showRouteIcon.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Registering just before the route starts lets an error reported by the
						// map show up as this screen's error view.
						IntentFilter localIntentFilter = new IntentFilter(SwipeActivity.ACTION_MAP_ERROR);
						LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
								mBroadcastMap, localIntentFilter);

						MapsActivity.showMapsRoute(getActivity(), mCurrentPos, user.getOffice()); 
					}
				});
			}
			
			 // Tapping the desk or mobile number opens the dialer rather than calling at once.
			 if (setTextViewOrHide(viewHolder.deskPhone, user.getDeskPhone())) {
				viewHolder.deskPhone.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						makeCall(user.getDeskPhone(), true);
					}
				});
			 }
			
			if (setTextViewOrHide(viewHolder.mobilePhone, user.getMobilePhone())) { 
				viewHolder.mobilePhone.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						makeCall(user.getMobilePhone(), true);
					}
				});
			}

			// The SMS button depends on the mobile number, so an employee with only a desk phone
			// gets no SMS button.
			if (hideViewIfEmptyText(viewHolder.sms, user.getMobilePhone())) {
				viewHolder.sms.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						sendSms(user.getMobilePhone());
					}				
				});
			}
			
			if (hideViewIfEmptyText(viewHolder.email, user.getEmail())) {
				viewHolder.email.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						sendEmail(user.getEmail());
					}				
				});
			}
			
			setTextViewOrHide(viewHolder.availabilityStatus,
					R.string.lab_emplResult_status,
					user.getAvailabilityStatus());

			setTextViewOrHide(viewHolder.oofMessage, user.getOofMessage());
            
			return convertView;
		}
		
		/** Helper method for animation */
		private void setAnimation(View viewToAnimate, int position) {
			Log.d(TAG, String.format("setAnimation position: %s lastPosition: %s", position, lastPosition));
		        
	        // Chooses a direction from the scroll order: with lastPosition 2, position 5 slides to
	        // top and position 1 slides to bottom. lastPosition is then updated for the next call.
	        int anim_def = R.anim.slide_in_item_to_bottom;
		    if (position > lastPosition) {
		    	anim_def = R.anim.slide_in_item_to_top;
		    }
		    
	        Animation animation = AnimationUtils.loadAnimation(ctx, anim_def);
	        viewToAnimate.startAnimation(animation);
		    lastPosition = position;
		}
		
		/** Helper method which returns true if text was set on text view */
		private boolean setTextViewOrHide(TextView textView, int idString, String txt) {
			// TextUtils.isEmpty is true for both null and "", so a missing field hides the view.
			if (TextUtils.isEmpty(txt)) {
				textView.setVisibility(View.GONE);
				return false;
			} else {
				textView.setVisibility(View.VISIBLE);
				// The value is put into the format arguments of the given string resource.
				textView.setText(ctx.getString(idString, txt));
				return true;
			}
		}
		
		/** Helper method which returns true if text was set on text view */
		private boolean setTextViewOrHide(TextView textView, String txt) {
			if (TextUtils.isEmpty(txt)) {
				textView.setVisibility(View.GONE);
				return false;
			} else {
				textView.setVisibility(View.VISIBLE);
				textView.setText(txt);
				return true;
			}
		}
		
		/** Helper method which returns true if text was set on view */
		private boolean hideViewIfEmptyOrRoomNotExistText(View view, String txt) {
			// The empty check runs first, so roomOrParkingExist is never called with null or "".
			if (!TextUtils.isEmpty(txt) && ImHereFragment.roomOrParkingExist(txt, getActivity())) {
				view.setVisibility(View.VISIBLE);
				return true;
			} else {
				view.setVisibility(View.INVISIBLE);
				return false;
			}
		}
		
		/** Helper method which returns true if text was set on view */
		private boolean hideViewIfEmptyText(View view, String txt) {
			if (TextUtils.isEmpty(txt)) {
				view.setVisibility(View.INVISIBLE);
				return false;
			} else {
				view.setVisibility(View.VISIBLE);
				return true;
			}
		}

		@Override
		public int getRealChildrenCount(int groupPosition) {
			// Exactly one detail row per employee.
			return 1;
		}

		@Override
		public FindEmployeesItem getGroup(int groupPosition) {
			return items[groupPosition];
		}

		@Override
		public int getGroupCount() {
			// items must have been set through setData before the list queries the adapter;
			// onCreateView does that before setAdapter.
			return items.length;
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Positions serve as stable ids because the array is not changed after setData in this
			// file.
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			final FindEmployeesItem item = getGroup(groupPosition);
			GroupHolder holder;
			if (convertView == null) {
				holder = new GroupHolder();

				convertView = inflater.inflate(
						R.layout.expanded_group_item_search_empl, parent, false);
				holder.displayName = (TextView) convertView
						.findViewById(R.id.textTitle);
				holder.container = convertView.findViewById(R.id.layout_container);
				
				convertView.setTag(holder);
			} else {
				holder = (GroupHolder) convertView.getTag();
			}
			holder.displayName.setText(item.getDisplayName());

			// Both branches are needed because a recycled header may still carry the other icon.
			if (isExpanded) {
				holder.displayName.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.btn_minus, 0, 0, 0);
			} else {
				holder.displayName.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.btn_plus, 0, 0, 0);
			}
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int arg0, int arg1) {
			// The detail row itself is not selectable; all actions go through its buttons and
			// phone-number text views.
			return false;
		}

	}

	/**
	 * Caches the views of one group header row.
	 */
	private static class GroupHolder {
		TextView displayName;		
		View container;
	}

	/**
	 * Caches the nine views of a detail row so findViewById runs only once per inflated row.
	 */
	private static class ChildHolder {
		TextView title;
		TextView office;
		TextView deskPhone;
		TextView mobilePhone;
		TextView availabilityStatus;
		TextView oofMessage;
		
		Button showRouteIcon;
		Button email;
		Button sms;
	}

	/**
	 * Handles one map error broadcast: it shows an error screen in the im-here root frame, using
	 * the title and message extras, and then unregisters itself.
	 */
	public class ImHereFragmentReceiverForMap extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.d(TAG, String.format("onReceive action: %s", action));

			if (SwipeActivity.ACTION_MAP_ERROR.equals(action)) {
				String title = intent.getStringExtra(MapsActivity.MAP_EXTRA_TITLE);
				String msg = intent.getStringExtra(MapsActivity.MAP_EXTRA_MSG);
				showErrorScreen(R.id.root_frame_im_here, title, msg);
			}
			// Runs for any action received, so one registration covers one route attempt; the next
			// button tap registers it again.
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
					mBroadcastMap);
		}
	}
	
}

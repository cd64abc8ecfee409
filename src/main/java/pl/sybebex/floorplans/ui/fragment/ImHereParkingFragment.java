/*
 * Shows the parking screen for the user's current position: the user picks one of three parking
 * levels and types a space number, and a map route to that space opens if the space is in the
 * locally stored parking list. The current position comes from the fragment arguments. The user's
 * car space comes from the cached user-info response, and both are read again when a user-info
 * broadcast arrives. A receiver registered in onResume and unregistered in onPause refreshes the
 * car view or reloads the parking list as network results come in. Page swiping is turned off
 * while the view exists and turned back on in onDestroy.
 */
package pl.sybebex.floorplans.ui.fragment;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SearchView.OnQueryTextListener;
import android.support.v7.widget.SearchView.SearchAutoComplete;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import pl.sybebex.floorplans.FloorplansApp;
import pl.sybebex.floorplans.R;
import pl.sybebex.floorplans.network.NetworkIntentService;
import pl.sybebex.floorplans.network.SessionUtils;
import pl.sybebex.floorplans.network.dao.CustomErrorHandler;
import pl.sybebex.floorplans.network.dao.model.RoomsItem;
import pl.sybebex.floorplans.network.dao.model.UserInfoResponse;
import pl.sybebex.floorplans.network.dao.model.UserItem;
import pl.sybebex.floorplans.ui.activity.BaseActionBarActivity;
import pl.sybebex.floorplans.ui.activity.MapsActivity;
import pl.sybebex.floorplans.ui.activity.SwipeActivity;
import pl.sybebex.floorplans.utils.LocalStorage;
import pl.sybebex.floorplans.utils.UIUtils;

public class ImHereParkingFragment extends BaseRootFragment implements OnClickListener {

	private final static String TAG = ImHereParkingFragment.class.getSimpleName();

	private View myRoom;
	private View myCar;
	private View goToLayout;
	private View level_minus_1_view;
	private View level_minus_2_view;
	private View level_minus_3_view;
	private TextView level_minus_1_text;
	private TextView level_minus_2_text;
	private TextView level_minus_3_text;
	private SearchView search;

	private View myParkingView;
	private TextView textViewParking;
	/**
	 * Position handed in through the arguments; every route either starts or ends here, and all
	 * three route actions do nothing while it is null.
	 */
	private String currentPosition;
	/**
	 * Car space from the cached user info. "-1" means the user has no space, and the route actions
	 * overwrite this field with each "-" turned into "B0".
	 */
	private String myCarPosition;
	/**
	 * Level code set by the tapped level card and joined to the typed number with a dot. It stays
	 * null until a card is tapped, which is also when the search box first appears.
	 */
	private String parkingPrefix;
	private String myRoomPosition;
	/**
	 * Parking spaces from local storage, matched by exact number in roomExist; reloaded after each
	 * successful rooms-and-parking download.
	 */
	private RoomsItem[] parkingSpaces;
	/**
	 * Created once in the constructor, so the same instance is registered in onResume and
	 * unregistered in onPause and onDestroy.
	 */
	private BroadcastReceiver mBroadcast;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.fragmentTitle = R.string.jestem_tu_main_parking;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Swiping between pages stays off while this screen exists; onDestroy turns it back on.
		View view = inflater.inflate(R.layout.fragment_im_here_parking, container, false);
		((SwipeActivity) getActivity()).getPager().setPagingEnabled(false);
		((BaseActionBarActivity) getActivity()).setActionBarTitle(getActivity().getString(R.string.jestem_tu_main_parking), false);
		textViewParking = (TextView) view.findViewById(R.id.textViewParking);
		myParkingView = view.findViewById(R.id.myParking);

		level_minus_1_view = view.findViewById(R.id.level_minus_1);
		level_minus_2_view = view.findViewById(R.id.level_minus_2);
		level_minus_3_view = view.findViewById(R.id.level_minus_3);
		level_minus_1_text = (TextView) view.findViewById(R.id.level_minus_1_text);
		level_minus_2_text = (TextView) view.findViewById(R.id.level_minus_2_text);
		level_minus_3_text = (TextView) view.findViewById(R.id.level_minus_3_text);

		myCar = view.findViewById(R.id.myCar);
		myRoom = view.findViewById(R.id.myRoom);
		goToLayout = view.findViewById(R.id.goToLayout);
		level_minus_1_view.setOnClickListener(this);
		level_minus_2_view.setOnClickListener(this);
		level_minus_3_view.setOnClickListener(this);
		myCar.setOnClickListener(this);
		myRoom.setOnClickListener(this);

		// Must come after goToLayout is found, since setPositions may hide it when the user has no
		// car space.
		setPositions();
		loadSearchView(view);


		// Kept hidden until a level card is tapped, so no search can run before parkingPrefix is
		// set.
		search.setVisibility(View.GONE);
		setMyParkingView();
		updateParkingSpacesData();
		return view;
	}

	void updateParkingSpacesData() {
		Log.d("jdoe", "updateParkingSpacesDate");
		// Replaces the whole array; if it comes back null, every search ends on the not-exists
		// error screen because roomExist returns false.
		parkingSpaces = LocalStorage.getParkingData(getActivity());
	}

	/**
	 * Highlights the tapped level card (1 to 3) and stores its code as parkingPrefix. Any other
	 * value clears the prefix and resets all card backgrounds but leaves the text colours as they
	 * were. In every case the search box is made visible.
	 */
	void setLevelsBackground(int level) {
		if (level == 1) {
			parkingPrefix = getString(R.string.level_minus_1_code);
			level_minus_1_text.setTextColor(getResources().getColor(R.color.white));
			level_minus_2_text.setTextColor(getResources().getColor(R.color.black));
			level_minus_3_text.setTextColor(getResources().getColor(R.color.black));
			level_minus_1_view.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.card_myroom_bg));
			level_minus_2_view.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.card_bg));
			level_minus_3_view.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.card_bg));
		} else if (level == 2) {
			parkingPrefix = getString(R.string.level_minus_2_code);
			level_minus_2_text.setTextColor(getResources().getColor(R.color.white));
			level_minus_1_text.setTextColor(getResources().getColor(R.color.black));
			level_minus_3_text.setTextColor(getResources().getColor(R.color.black));
			level_minus_2_view.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.card_myroom_bg));
			level_minus_1_view.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.card_bg));
			level_minus_3_view.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.card_bg));
		} else if (level == 3) {
			parkingPrefix = getString(R.string.level_minus_3_code);
			level_minus_3_text.setTextColor(getResources().getColor(R.color.white));
			level_minus_1_text.setTextColor(getResources().getColor(R.color.black));
			level_minus_2_text.setTextColor(getResources().getColor(R.color.black));
			level_minus_3_view.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.card_myroom_bg));
			level_minus_1_view.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.card_bg));
			level_minus_2_view.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.card_bg));
		} else {
			parkingPrefix = "";
			level_minus_3_view.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.card_bg));
			level_minus_1_view.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.card_bg));
			level_minus_2_view.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.card_bg));
		}
		search.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		// Level cards only change the prefix, while the car and room buttons start a route at
		// once.
		switch (v.getId()) {
		case R.id.level_minus_1:
			setLevelsBackground(1);
			break;
		case R.id.level_minus_2:
			setLevelsBackground(2);
			break;
		case R.id.level_minus_3:
			setLevelsBackground(3);
			break;
		case R.id.myCar:
			goToMyCar();
			break;
		case R.id.myRoom:
			goToMyRoom();
			break;
		default:
			break;
		}

	}

	void setMyParkingView() {

		// A position of "-1" hides the car views. A null position, seen when no user is cached,
		// leaves both views as the layout set them.
		if (myCarPosition != null && !myCarPosition.equals("-1")) {
			myParkingView.setVisibility(View.VISIBLE);
			textViewParking.setText(myCarPosition);
			goToLayout.setVisibility(View.VISIBLE);
		} else {
			if ((myCarPosition != null)) {
				myParkingView.setVisibility(View.GONE);
				goToLayout.setVisibility(View.GONE);
			}
		}
	}

	private void goToMyRoom() {
		Log.d("jdoe", "goToMyRoom ");
		if ((myCarPosition != null) && (currentPosition != null)) {
			Log.d("jdoe", "goToMyRoom " + myCarPosition + "||" + currentPosition);
			// Compares against the converted car space, so a current position equal to it shows an
			// error instead of a route; for example "x-y" becomes "xB0y" before the comparison.
			if (currentPosition.equals(myCarPosition.replace("-", "B0"))) {
				showErrorScreen(R.id.root_frame_im_here, getString(R.string.error_title_rooms_same), getString(R.string.error_info_rooms_same));
			} else {
				// The converted form is stored back into the field, so later route calls start
				// from it.
				myCarPosition = myCarPosition.replace("-", "B0");
				// Routes from the car space to the current position, the reverse direction of
				// goToMyCar.
				MapsActivity.showMapsRoute(getActivity(), myCarPosition, currentPosition);
			}

		}
	}

	/**
	 * Linear scan for an exact string match of a space number; returns false when the list was
	 * never loaded.
	 */
	public boolean roomExist(String roomNumber) {
		boolean result = false;
		Log.d(TAG, "roomExist " + roomNumber);
		if (parkingSpaces != null) {
			for (int i = 0; i < parkingSpaces.length; i++) {
				if (parkingSpaces[i].getNumber().equals(roomNumber)) {
					result = true;
					break;
				}
			}
		} else {
			Log.d(TAG, "roomExist parking null");
		}
		return result;
	}

	private void goToMyCar() {
		Log.d("jdoe", "goToMyCar ");
		// No route is drawn for the "-1" no-space value or when either end is unknown.
		if ((currentPosition != null) && (myCarPosition != null) && (!myCarPosition.equals("-1"))) {
			Log.d("jdoe", "goToMyCar " + currentPosition + "||" + myCarPosition);
			myCarPosition = myCarPosition.replace("-", "B0");
			MapsActivity.showMapsRoute(getActivity(), currentPosition, myCarPosition);
		}

	}

	private void setPositions() {
		Log.d("jdoe", "setPositions");
		// getArguments() is used without a null check, so the fragment must be created with an
		// arguments bundle.
		currentPosition = getArguments().getString(ImHereFragment.CURRENT_POSITION);
		Log.d("jdoe", "currentPosition " + currentPosition);
		// Nothing is set from the user while no user-info response is cached; the OK broadcast
		// calls this method again once one arrives.
		UserItem user = getContentFromCache();
		if (user != null) {
			myCarPosition = user.getParking();
			Log.d("jdoe", "myCarPosition " + myCarPosition);
			if (myCarPosition.equals("-1"))
				goToLayout.setVisibility(View.GONE);
			myRoomPosition = user.getOffice();
			Log.d("jdoe", "myRoomPosition " + myRoomPosition);
		} else {
			Log.d("jdoe", "user " + (user));
		}

	}

	/**
	 * Reads the user-info response that the app stores under the ACTION_USER_INFO key and keeps
	 * the app as mCacheInterface. Returns null when the app or the cached response is missing.
	 */
	private UserItem getContentFromCache() {
		FloorplansApp app = getFloorplansApp();

		if (app != null) {
			mCacheInterface = app;
			UserInfoResponse resp = (UserInfoResponse) mCacheInterface.getItem(NetworkIntentService.ACTION_USER_INFO);
			if (resp != null) {
				return resp.getUser();
			} else {
				Log.d(TAG, "getContentFromCache resp is null");
			}
		} else {
			Log.d(TAG, "getContentFromCache app is null");
		}
		return null;
	}

	/**
	 * Points the SearchView at the activity's searchable configuration and keeps it expanded
	 * without the built-in submit button. It then adds its own arrow button and restyles the inner
	 * text, icons and plate.
	 */
	private void loadSearchView(View view) {
		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		search = (SearchView) view.findViewById(R.id.search);
		search.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
		search.setIconifiedByDefault(false);
		search.setSubmitButtonEnabled(false);
		search.setOnQueryTextListener(new OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				Log.d(TAG, "onQueryTextSubmit" + query);
				runSearch(query);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String query) {
				// Returning false leaves text changes to the SearchView's default handling, so
				// typing alone never starts a search.
				return false;
			}
		});
		// Depends on the SearchView's first child being a LinearLayout; the arrow button is
		// appended as the last item of that row.
		LinearLayout searchLinearLayout = (LinearLayout) search.getChildAt(0);
		Button okButton = new Button(getActivity());

		// One dimension sets both width and height, so the button is square.
		int pickWidth = (int) getActivity().getResources().getDimension(R.dimen.rooms_arrow_icon_size);
		LayoutParams layoutParams = new LinearLayout.LayoutParams(pickWidth, pickWidth);
		layoutParams.gravity = Gravity.CENTER;
		layoutParams.rightMargin = (int) getActivity().getResources().getDimension(R.dimen.nhq_default_margin);
		layoutParams.bottomMargin = (int) getActivity().getResources().getDimension(R.dimen.nhq_default_margin);
		layoutParams.topMargin = (int) getActivity().getResources().getDimension(R.dimen.nhq_default_margin);

		okButton.setLayoutParams(layoutParams);
		okButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_right_arrow));

		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads the query from the box itself, so it reaches runSearch the same way a
				// keyboard submit does.
				runSearch(search.getQuery().toString());
			}
		});
		searchLinearLayout.addView(okButton);

		// These ids belong to the support SearchView's own layout, so these lookups depend on it.
		SearchAutoComplete searchText = (SearchAutoComplete) view.findViewById(R.id.search_src_text);
		searchText.setTextColor(getActivity().getResources().getColor(R.color.black));
		searchText.setHintTextColor(getActivity().getResources().getColor(R.color.white));
		ImageView search_close_btn = (ImageView) view.findViewById(R.id.search_close_btn);
		search_close_btn.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_action_cancel));
		ImageView search_mag_icon = (ImageView) view.findViewById(R.id.search_mag_icon);
		search_mag_icon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_action_search));
		Log.d(TAG, "loadSearchView " + search_mag_icon.getLayoutParams().getClass());
		View search_plate = view.findViewById(R.id.search_plate);
		search_plate.setBackgroundResource(R.color.transparent);
	}

	/**
	 * Builds the target as prefix, dot, query: prefix P and query 12 give P.12. With a non-empty
	 * box and a known current position, a target found in parkingSpaces opens the route, and any
	 * other target shows the not-exists screen naming it; both paths clear the box.
	 */
	private void runSearch(String query) {
		UIUtils.hideSoftInput(search, getActivity());
		String finalTargetPosition = parkingPrefix + "." + query;

		Log.d("jdoe", "search.getQuery() " + search.getQuery().toString());
		Log.d("jdoe", "search.getQuery().length() " + search.getQuery().length());

		// The length check reads the box rather than the query argument.
		if ((search.getQuery().length() != 0) && (currentPosition != null) && (query != null)) {
			Log.d("jdoe", "currentPosition != null && targetPosition != null");
			if (roomExist(finalTargetPosition)) {
				Log.d("jdoe", "roomExist(finalTargetPosition)");
				MapsActivity.showMapsRoute(getActivity(), currentPosition, finalTargetPosition);
				search.setQuery("", false);
			} else {
				Log.d("jdoe", "else");
				showErrorScreen(R.id.root_frame_im_here, getString(R.string.error_title_parking_not_exist, finalTargetPosition), getString(R.string.error_info_rooms_not_exist));
				search.setQuery("", false);
			}

		}

	}

	public ImHereParkingFragment() {
		this.mBroadcast = new ImHereParkingFragmentReceiver();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Listens for both OK and ERROR results of the user-info and rooms-and-parking actions;
		// each action name is the action constant plus a suffix.
		IntentFilter localIntentFilter = new IntentFilter(NetworkIntentService.ACTION_USER_INFO + NetworkIntentService.ACTION_SUFFIX_OK);
		localIntentFilter.addAction(NetworkIntentService.ACTION_USER_INFO + NetworkIntentService.ACTION_SUFFIX_ERROR);
		localIntentFilter.addAction(NetworkIntentService.ACTION_GET_ROOMS_AND_PARKING + NetworkIntentService.ACTION_SUFFIX_OK);
		localIntentFilter.addAction(NetworkIntentService.ACTION_GET_ROOMS_AND_PARKING + NetworkIntentService.ACTION_SUFFIX_ERROR);

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.mBroadcast, localIntentFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		(android.support.v4.content.LocalBroadcastManager.getInstance(getActivity())).unregisterReceiver(this.mBroadcast);
		((SwipeActivity) getActivity()).getPager().setPagingEnabled(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Closes the keyboard when the screen is left.
		UIUtils.hideSoftInput(search, getActivity());
		(android.support.v4.content.LocalBroadcastManager.getInstance(getActivity())).unregisterReceiver(this.mBroadcast);
	}

	/**
	 * An unauthorized error code sends the user to login whatever the action. Otherwise each OK or
	 * ERROR result hides the progress bar and then refreshes the matching state or shows the
	 * error.
	 */
	public class ImHereParkingFragmentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String errMsg = intent.getStringExtra(NetworkIntentService.EXTRA_ERR_MSG);
			// Defaults to 0 when the extra is absent.
			int errCode = intent.getIntExtra(NetworkIntentService.EXTRA_ERR_CODE, 0);

			Log.d(TAG, String.format("onReceive action: %s errMsg: %s  errCode: %s", action, errMsg, errCode));
			if (CustomErrorHandler.ERROR_HTTP_UNAUTHORIZED == errCode)
				SessionUtils.callLoginActivity(getActivity(), errMsg);
			else if ((NetworkIntentService.ACTION_USER_INFO + NetworkIntentService.ACTION_SUFFIX_OK).equals(action)) {
				showOrHideProgressBar(false);
				setPositions();
				setMyParkingView();
			} else if ((NetworkIntentService.ACTION_USER_INFO + NetworkIntentService.ACTION_SUFFIX_ERROR).equals(action)) {
				showOrHideProgressBar(false);
			} else if ((NetworkIntentService.ACTION_GET_ROOMS_AND_PARKING + NetworkIntentService.ACTION_SUFFIX_OK).equals(action)) {
				showOrHideProgressBar(false);
				// Records the local download time, which getRoomsAndParking later compares with
				// server timestamps.
				LocalStorage.writeLongSharedPreferences(getActivity(), ImHereFragment.prefRoomsStamp, System.currentTimeMillis());
				updateParkingSpacesData();
			} else if ((NetworkIntentService.ACTION_GET_ROOMS_AND_PARKING + NetworkIntentService.ACTION_SUFFIX_ERROR).equals(action)) {
				showOrHideProgressBar(false);
				showDialogInfo(errMsg, getString(R.string.btn_ok), null, "no_rooms_and_parking");
			}
		}
	}

	/**
	 * Fetches rooms and parking only when the server timestamp is newer than the stored one:
	 * server 2000 against stored 1500 dispatches a fetch, while 1500 against 1500 does not. A null
	 * or non-numeric timestamp stays at -1.
	 */
	public void getRoomsAndParking(String timestamp) {
		Long serverTimestamp = -1L;
		try {
			serverTimestamp = Long.valueOf(timestamp);
		} catch (NumberFormatException e) {
		}
		if ((serverTimestamp) > LocalStorage.getLongSharedPreferences(getActivity(), ImHereFragment.prefRoomsStamp)) {
			NetworkIntentService.commandDispatcher(getActivity(), NetworkIntentService.ACTION_GET_ROOMS_AND_PARKING, null);
		}
	}

	/**
	 * Reports this screen to Google Analytics each time the fragment starts.
	 */
	@Override
	public void onStart() {
		super.onStart();
		((FloorplansApp) getActivity().getApplication()).sendGoogleAnalyticsScreen(getString(R.string.ga_im_here_parking));
	}

}

/*
 * Shows the signed-in user's name, current room, free parking count and own parking place, and
 * opens room, parking, print room, exit, map and camera views relative to the current position.
 * User data is read from the app cache of the user-info response; when that cache is empty,
 * NetworkIntentService is asked for it and the answer comes back as a local broadcast. mBroadcast
 * handles results from the service between onResume and onPause. mBroadcastScanner is registered
 * only while a QR scan is pending. mCurrentPosition is set from the office, a stored changed
 * position or an applied scan code, and every navigation action passes it on. While parking is
 * shown, free-space counts are refreshed by a repeating delayed post.
 */
package pl.sybebex.floorplans.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;

import pl.sybebex.floorplans.FloorplansApp;
import pl.sybebex.floorplans.Log;
import pl.sybebex.floorplans.PhoneUtils;
import pl.sybebex.floorplans.R;
import pl.sybebex.floorplans.network.NetworkIntentService;
import pl.sybebex.floorplans.network.SessionUtils;
import pl.sybebex.floorplans.network.dao.CustomErrorHandler;
import pl.sybebex.floorplans.network.dao.model.FindEmployeesItem;
import pl.sybebex.floorplans.network.dao.model.RoomsItem;
import pl.sybebex.floorplans.network.dao.model.UserInfoResponse;
import pl.sybebex.floorplans.network.dao.model.UserItem;
import pl.sybebex.floorplans.ui.activity.BaseActionBarActivity;
import pl.sybebex.floorplans.ui.activity.MapsActivity;
import pl.sybebex.floorplans.ui.activity.SwipeActivity;
import pl.sybebex.floorplans.utils.LocalStorage;
import pl.sybebex.floorplans.utils.UIUtils;

/**
 * Serves as the click listener for every tile and button in the layout; onClick dispatches on the
 * view id.
 */
public class ImHereFragment extends BaseRootFragment implements View.OnClickListener{

	private static final String TAG = ImHereFragment.class.getSimpleName();

	View mRoomsTileView;
	View mParkingTileView;
	View mPrintRoomTileView;
	View mExitTileView;
	
	Button mChangeRoom;
	Button mRoomRevert;
	Button mScan;
	Button mMapa;
	
	/**
	 * Position the user picked by list or QR scan, read from LocalStorage; when it is empty the
	 * office from the user data is used instead.
	 */
	private String mChangedPosition;
	/**
	 * Passed to every child fragment and map view; while it is null or empty the four tiles do
	 * nothing on click.
	 */
	private String mCurrentPosition;
	/**
	 * Last free-space count, set by setCurrentParking; once non-empty, fetchData reuses it and
	 * this pair instead of the cached user values.
	 */
	private String mCurrentParkingFreespace;
	private String mCurrentUserParking;
	
	
	Button mButtonParkingSpace;
	Button mButtonUserParking;
	ImageButton mCamera;
	
	TextView mTextViewName;
	TextView mTextViewRoom;
	
	/**
	 * Delay in milliseconds, as handed to postDelayed, between automatic parking refreshes; at 0
	 * no refresh is scheduled, and a value that fails to parse keeps the previous one.
	 */
	private Long mParkingRefreshInterval = 0l;
	/** The one pending automatic parking refresh; pausing drops it and resuming posts it again. */
	private final Handler mParkingRefreshHandler = new Handler();
	/**
	 * Runs the automatic, non-manual refresh; its getFreePark result schedules the next run
	 * through setCurrentParking.
	 */
	private final Runnable mParkingRefresh = new Runnable() {
		@Override
		public void run() {
			refreshParkingFreeSpaces(false);
		}
	};
	
	EditText mSearchEmplView;
	
	private UserItem user;
	
	/**
	 * Mirrors the stored show-parking flag; setCurrentParking schedules refreshes only while it is
	 * true.
	 */
	boolean isParkingVis;
	private boolean isCameraVis;
	
	String mSearchEmpl;
	
	/**
	 * Argument keys read by the child fragments started below.
	 */
	static final String CAMERAS_LIST = "cameras_list";
	static final String CAMERAS_LIST_INTERVAL = "camera_interval";
	static final String CURRENT_POSITION = "currentPosition";
	
	/**
	 * Preference key for the time of the last successful rooms and parking download, compared with
	 * the server stamp in getRoomsAndParking.
	 */
	static final String prefRoomsStamp =  "roomsUpdate";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragmentTitle = R.string.im_here_fragment_title;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_im_heree, container, false);
		
		mSearchEmplView = (EditText) rootView.findViewById(R.id.search);
		mSearchEmplView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// Searches on the layout's own action id, on IME_NULL (sent for a hardware enter
				// key) or on Done; any other action is left to the default handling by returning
				// false.
				if (id == R.id.searchEmpl || id == EditorInfo.IME_NULL || id == EditorInfo.IME_ACTION_DONE) {
					try {
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
					} catch (Exception e) {
						// hiding the keyboard is optional
					}
					attemptSearch();
					return true;
				}
				return false;
			}
		});
		
		
		mRoomsTileView = rootView.findViewById(R.id.tileRooms);
		mParkingTileView = rootView.findViewById(R.id.tileParking);
		mPrintRoomTileView = rootView.findViewById(R.id.tilePrintroom);
		mExitTileView = rootView.findViewById(R.id.tileExit);
		
		mRoomsTileView.setOnClickListener(this);
		mParkingTileView.setOnClickListener(this);
		mPrintRoomTileView.setOnClickListener(this);
		mExitTileView.setOnClickListener(this);
	
		mChangeRoom = (Button) rootView.findViewById(R.id.imageButtonChange);
		mRoomRevert = (Button) rootView.findViewById(R.id.imageButtonRevert);
		mScan = (Button) rootView.findViewById(R.id.imageButtonScan);
		mMapa = (Button) rootView.findViewById(R.id.imageButtonMap);
		
		mChangeRoom.setOnClickListener(this);
		mRoomRevert.setOnClickListener(this);
		mScan.setOnClickListener(this);
		mMapa.setOnClickListener(this);
	
		mButtonParkingSpace = (Button) rootView.findViewById(R.id.textViewParkingSpace);
		mTextViewName = (TextView) rootView.findViewById(R.id.textViewName);
		mTextViewRoom = (TextView) rootView.findViewById(R.id.textViewRoom);
		mButtonUserParking = (Button) rootView.findViewById(R.id.textViewUserParking);
		mButtonUserParking.setOnClickListener(this);
		mButtonParkingSpace.setOnClickListener(this);
		
		mCamera = (ImageButton) rootView.findViewById(R.id.imageButtonCamera);
		
		mCamera.setOnClickListener(this);
		// Stays disabled until fetchData receives a non-null user.
		mCamera.setEnabled(false);
		
		// showParking writes the flag back to storage and applies the visibility.
		isParkingVis = LocalStorage.getShowParking(getActivity());
		showParking(isParkingVis);
		showCamera();

		
		// Texts stay blank until onResume fills them from the cache or a network answer.
		mTextViewRoom.setText("");
		mButtonUserParking.setText("");
		mButtonParkingSpace.setText("");
		
		return rootView;
	}
	
	
	/**
	 * Returns true when numberToTest equals the number of any stored room or parking place. Both
	 * stored lists must be non-null, otherwise the result is false without checking either.
	 * Example: with rooms ["101"] and parking ["P1"], "P1" fails the first loop and matches in the
	 * second.
	 */
	public static boolean roomOrParkingExist(String numberToTest, Context c){
		RoomsItem[] rooms = LocalStorage.getRoomsData(c);
		RoomsItem[] parks = LocalStorage.getParkingData(c);
		boolean checkResult = false;
		if (rooms != null && parks != null){
			for (int i = 0; i < rooms.length; i++) {
				if (rooms[i].getNumber().equals(numberToTest)){
					checkResult = true;
					break;
				}
			}
			for (int i = 0; i < parks.length; i++) {
				if (parks[i].getNumber().equals(numberToTest)){
					checkResult = true;
					break;
				}
			}
		}
		return checkResult;
	}
	
	/**
	 * Po uzyskaniu odpowiedzi z userInfo sprawdz czy mamy pobrac nowe listy miejsc
	 * @param roomsStamp
	 */
	public void getRoomsAndParking(String roomsStamp){
		// Starts at -1 so a null or unparsable stamp (both throw NumberFormatException in
		// Long.valueOf) is not treated as newer than a real stored value.
		Long roomsStampLong = -1l;
		try {
			roomsStampLong = Long.valueOf(roomsStamp);
		} catch (NumberFormatException e) {
			// nic tu nie robimy
		}
		
		// Downloads the lists only when the server stamp is greater than the stored one. Example:
		// stamp "1500" against stored 1000 starts ACTION_GET_ROOMS_AND_PARKING, while "900" does
		// nothing. On success the receiver stores the device time as the new stamp.
		if (roomsStampLong > LocalStorage.getLongSharedPreferences(getActivity(), prefRoomsStamp)){
			
			NetworkIntentService.commandDispatcher(getActivity(), NetworkIntentService.ACTION_GET_ROOMS_AND_PARKING, null);
			
		}
	}
	
	public void fetchData(UserItem userResp) {
		Log.d(TAG, "fetchData ");
		
		// The camera is disabled first and enabled again only for a non-null user, so a null call
		// leaves it unusable.
		mCamera.setEnabled(false);
		
		mChangedPosition = LocalStorage.getChangedPosition(getActivity());

		if (userResp != null) {
			mCamera.setEnabled(true);
			mTextViewName.setText(userResp.getName());
			
			// With no changed position the office is shown; if the office is null too, a
			// placeholder text is shown and mCurrentPosition becomes null, which blocks the tiles.
			if (TextUtils.isEmpty(mChangedPosition)) {
				if (userResp.getOffice() != null) {
					mTextViewRoom.setText(getString(R.string.my_room_prefix, userResp.getOffice()));
				}
				else {
					mTextViewRoom.setText(getString(R.string.my_room_empty));
				}
				mCurrentPosition = userResp.getOffice();
				mChangeRoom.setVisibility(View.VISIBLE);
				mRoomRevert.setVisibility(View.GONE);
				
			} else {
				mTextViewRoom.setText(getString(R.string.my_changed_room_prefix, mChangedPosition));
				mCurrentPosition = mChangedPosition;	
				mChangeRoom.setVisibility(View.GONE);
				mRoomRevert.setVisibility(View.VISIBLE);
			}
			
			try {
				mParkingRefreshInterval = Long.parseLong(userResp.getParkUpdateInterval());
			} catch (NumberFormatException e) {
				// nic
			}
			
			// Passing true makes setCurrentParking replace any pending refresh, so each fetchData
			// restarts the timer with the interval just parsed.
			if (TextUtils.isEmpty(mCurrentParkingFreespace)){
				setCurrentParking(userResp.getFreePark(), userResp.getParking(), true);
			} else {
				setCurrentParking(mCurrentParkingFreespace, mCurrentUserParking, true);
			}
		} else {
			Log.d(TAG, "fillData user item is null");
		}
	}
	
	/**
	 * The result arrives in ImHereFragmentReceiver as user-info OK or ERROR, and both branches
	 * hide the progress bar again.
	 */
	private void tryToRefreshData() {
		Log.d(TAG, "tryToRefreshData ");
		showOrHideProgressBar(true);
		NetworkIntentService.commandDispatcher(getActivity(), NetworkIntentService.ACTION_USER_INFO, null);
	}

	
	/**
	 * The flag tells the service whether the user tapped the count (true) or the timer fired
	 * (false); both arrive as getFreePark OK or ERROR.
	 */
	private void refreshParkingFreeSpaces(boolean manualRefresh) {
		Log.d(TAG, "refreshParkingFreeSpaces " + manualRefresh);
		showOrHideProgressBar(true);
		Bundle extras = new Bundle();
		extras.putBoolean(NetworkIntentService.EXTRA_REFRESH_PARK_METHOD, manualRefresh);
		NetworkIntentService.commandDispatcher(getActivity(), NetworkIntentService.ACTION_GET_FREE_PARK, extras);
	}

	@Override
	public void fetchData() {
	
		super.fetchData();
		UserItem userCache = getContentFromCache();
		if (userCache != null) {
			fetchData(userCache);
		} else {
			Log.d(TAG, "fetchData null UserInfoResponse");
			tryToRefreshData();
		}
	}
	
	
	@Override
	public void onResume() {
		Log.d(TAG, "onResume ");
		super.onResume();
		// Listens for the OK and ERROR variants of four service actions. Registration lasts only
		// from here to onPause, so results that arrive while paused are not delivered to this
		// fragment.
		IntentFilter broadcastIntentFilter = new IntentFilter(NetworkIntentService.ACTION_USER_INFO + NetworkIntentService.ACTION_SUFFIX_OK);
		broadcastIntentFilter.addAction(NetworkIntentService.ACTION_USER_INFO + NetworkIntentService.ACTION_SUFFIX_ERROR);
		broadcastIntentFilter.addAction(NetworkIntentService.ACTION_GET_FREE_PARK + NetworkIntentService.ACTION_SUFFIX_OK);
		broadcastIntentFilter.addAction(NetworkIntentService.ACTION_GET_FREE_PARK + NetworkIntentService.ACTION_SUFFIX_ERROR);
		broadcastIntentFilter.addAction(NetworkIntentService.ACTION_SEARCH_EMPL + NetworkIntentService.ACTION_SUFFIX_OK);
		broadcastIntentFilter.addAction(NetworkIntentService.ACTION_SEARCH_EMPL + NetworkIntentService.ACTION_SUFFIX_ERROR);
		broadcastIntentFilter.addAction(NetworkIntentService.ACTION_GET_ROOMS_AND_PARKING + NetworkIntentService.ACTION_SUFFIX_OK);
		broadcastIntentFilter.addAction(NetworkIntentService.ACTION_GET_ROOMS_AND_PARKING + NetworkIntentService.ACTION_SUFFIX_ERROR);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcast, broadcastIntentFilter);

		// Re-reading the cache on each resume lets fetchData post the parking refresh again after
		// onPause removed it.
		user = getContentFromCache();
		
		if (user != null) {
			Log.d(TAG, "onResume fetch data");
			fetchData(user);
		} else {
			Log.d(TAG, "onResume try to refresh");
			tryToRefreshData();
			mCamera.setEnabled(false);
		}
	}

	/**
	 * Looks up the UserInfoResponse cached under the ACTION_USER_INFO key and returns its user. It
	 * also sets mCacheInterface, and returns null when either the app or the cached response is
	 * missing.
	 */
	private UserItem getContentFromCache() {
		Log.d(TAG, "getContentFromCache ");
		FloorplansApp app = getFloorplansApp();
		if (app != null) {
			mCacheInterface = app;
			UserInfoResponse userResp = (UserInfoResponse) mCacheInterface.getItem(NetworkIntentService.ACTION_USER_INFO);
			if (userResp != null) {
				return userResp.getUser();
				
			} else {
				Log.d(TAG, "getContentFromCache resp is null");
			}
		} else {
			Log.d(TAG, "getContentFromCache app is null");
		}

		return null;
	}

	@Override
	public void onPause() {
		Log.d(TAG, "onPause ");
		super.onPause();
		UIUtils.hideSoftInput(mSearchEmplView, getActivity());
		// The progress bar is hidden here because results that arrive after the unregister below
		// no longer reach the receiver that would hide it.
		showOrHideProgressBar(false);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcast);
		// onResume posts it again through fetchData.
		mParkingRefreshHandler.removeCallbacks(mParkingRefresh);
	}

	@Override
	public void onStart() {
		Log.d(TAG, "onStart ");
		((FloorplansApp) getActivity().getApplication()).sendGoogleAnalyticsScreen(getString(R.string.ga_im_here));
		super.onStart();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy ");
		super.onDestroy();
		// The scanner receiver is registered only by scanQR and unregisters itself after one
		// broadcast; this call covers a scan still pending when the fragment is destroyed.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastScanner);
	}
	
	
	/**
	 * Empty input or input shorter than three characters sets an error on the field and focuses
	 * it. Example: "ab" is rejected and "abc" is sent. Without a network a toast is shown;
	 * otherwise the search is dispatched, and the result arrives as searchEmpl OK or ERROR.
	 */
	private void attemptSearch() {
		mSearchEmplView.setError(null);
		mSearchEmpl = mSearchEmplView.getText().toString();
		boolean cancel = false;
		View focusView = null;

		if (TextUtils.isEmpty(mSearchEmpl)) {
			mSearchEmplView.setError(getString(R.string.error_field_required));
			focusView = mSearchEmplView;
			cancel = true;
		} else if (mSearchEmpl.length() < 3) {
			mSearchEmplView.setError(getString(R.string.error_search_too_short));
			focusView = mSearchEmplView;
			cancel = true;
		}

		if (cancel) {
			focusView.requestFocus();
		} else {
			if (!PhoneUtils.isNetworkAvail(getActivity())) {
				UIUtils.showToast(getActivity(), UIUtils.getErrorMessageByErrCode(getActivity(), CustomErrorHandler.ERROR_NO_NETWORK_AVAIL));
			} else {
				Bundle extras = new Bundle();
				extras.putString(NetworkIntentService.EXTRA_SEARCH_QUERY, mSearchEmpl);
				startNetworkAction(NetworkIntentService.ACTION_SEARCH_EMPL, extras, true);
				showOrHideProgressBar(true);
			}
		}
	}

	
	/**
	 * Stores the choice and updates the flag; a refresh is only scheduled by a later
	 * setCurrentParking call.
	 */
	private void showParking(boolean showParking) {
		mButtonParkingSpace.setVisibility(showParking ? View.VISIBLE : View.GONE);
		LocalStorage.storeShowParking(getActivity(), showParking);
		isParkingVis = showParking;
	}
	
	/**
	 * Reads the show-camera setting from LocalStorage.
	 */
	private void showCamera() {
		isCameraVis = LocalStorage.getShowCamera(getActivity());
		mCamera.setVisibility(isCameraVis ? View.VISIBLE : View.GONE);
	}

	private void startNetworkAction(String action, Bundle extras, boolean shouldParkingRefresh) {
		
		Log.d(TAG, "startNetworkAction ");
		NetworkIntentService.commandDispatcher(getActivity(), action, extras);
	}
	
	/**
	 * The scan result goes to the host activity through startActivityForResult, so this fragment
	 * learns the code only from an ACTION_SCAN_OK local broadcast. That is why the receiver is
	 * registered before the capture screen starts.
	 */
	public void scanQR() {
		IntentFilter broadcastIntentFilter = new IntentFilter(SwipeActivity.ACTION_SCAN_OK);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastScanner, broadcastIntentFilter);
		Intent scanQR = new Intent(getActivity(), CaptureActivity.class);
		getActivity().startActivityForResult(scanQR, SwipeActivity.QR_RESULT_CODE);
	}
	
	/**
	 * Replaces the content of root_frame_im_here and adds the change to the back stack, then
	 * raises the host's inception level. The host must be a BaseActionBarActivity or the cast
	 * fails.
	 */
	void startNewFragment (Fragment fragment){
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.open_next_start, R.anim.close_next_start, R.anim.open_next_back, R.anim.close_next_back);
		transaction.replace(R.id.root_frame_im_here, fragment);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.addToBackStack(null);
		transaction.commit();
		((BaseActionBarActivity) getActivity()).addInceptionLevel();
	}
	
	
	/**
	 * Called with true from the rooms tile and false from the change-room button; the flag goes to
	 * the list fragment as its rooms type.
	 */
	public void showRooms(boolean isImHereView) {

		Fragment fragment = new ImHereRoomsListFragment();
		Bundle args = new Bundle();
		args.putBoolean(ImHereRoomsListFragment.EXTRA_ROOMS_TYPE, isImHereView);
		args.putString(CURRENT_POSITION, mCurrentPosition);
		
		fragment.setArguments(args);

		startNewFragment(fragment);
	}

	public void showPrintRooms() {
		Fragment fragment = new ImHerePrintroomFragment();
		Bundle args = new Bundle();
		args.putString(CURRENT_POSITION, mCurrentPosition);
		fragment.setArguments(args);
		startNewFragment(fragment);
	}

	public void showParkingSpaces() {
		Fragment fragment = new ImHereParkingFragment();
		Bundle args = new Bundle();
		args.putString(CURRENT_POSITION, mCurrentPosition);
		fragment.setArguments(args);
		startNewFragment(fragment);
	}
	
	/**
	 * Reads the cached user, so it needs user to be non-null; onClick checks this before calling.
	 */
	public void showCamerasView() {
		Fragment fragment = new CamerasViewFragment();
		Bundle args = new Bundle();
		args.putParcelableArrayList(CAMERAS_LIST, user.getCameraList());
		args.putLong(CAMERAS_LIST_INTERVAL, user.getCameraUpdateInterval());
		fragment.setArguments(args);
		startNewFragment(fragment);
	}
	
	
	
	/**
	 * True for any non-empty position.
	 */
	private boolean checkIfCurrentPosIsSet (){
		if (!TextUtils.isEmpty(mCurrentPosition)) {
			return true;
		}
		else{
			return false;
		}		
	}
	
	
	@Override
	public void onClick(View v) {
		// The four tiles need a current position; scan, revert, change, map, parking and camera
		// act without that check.
		switch (v.getId()) {
		case R.id.tileRooms:
			if (checkIfCurrentPosIsSet())
				showRooms(true);
			break;
		case R.id.tileParking:
			if (checkIfCurrentPosIsSet())
				showParkingSpaces();
			break;
		case R.id.tilePrintroom:
			if (checkIfCurrentPosIsSet()){
				showPrintRooms();
			}
			break;
		case R.id.tileExit:
			if (checkIfCurrentPosIsSet())
				MapsActivity.showMapsExit(getActivity(), mCurrentPosition);
			break;
		case R.id.imageButtonScan:
			scanQR();
			break;
		case R.id.imageButtonRevert:
			// Storing an empty changed position makes fetchData fall back to the office again.
			changePosition("");
			mChangeRoom.setVisibility(View.VISIBLE);
			mRoomRevert.setVisibility(View.GONE);
			break;
		case R.id.imageButtonChange:
			showRooms(false);
			break;
		case R.id.imageButtonMap:
			MapsActivity.showMapsPosition(getActivity(), mCurrentPosition);
			break;
		case R.id.textViewUserParking:
			if (!TextUtils.isEmpty(mCurrentUserParking)){
				// parking place ids on the map use "B0" in place of "-"
				MapsActivity.showMapsPosition(getActivity(), mCurrentUserParking.replace ("-", "B0"));
			}
			break;
		case R.id.textViewParkingSpace:
				// Tapping the count asks for a manual refresh.
				refreshParkingFreeSpaces(true);
			break;
		case R.id.imageButtonCamera:
			if (user != null) {
				showCamerasView();
			} else {
				mCamera.setEnabled(false);
			}
			break;
		}
	}
	
	
	/**
	 * Saves the position, then rebuilds the views from the cache, or requests user info when the
	 * cache is empty.
	 */
	private void changePosition (String newPosition){
		LocalStorage.storeChangedPosition(getActivity(), newPosition);
		fetchData();
	}

	
	/**
	 * A parking value of "-1" is shown as blank text. A myPlace that is empty or "-1" hides the
	 * own-place button, and mCurrentUserParking is then not overwritten.
	 */
	private void setCurrentParking(String parking, String myPlace, boolean scheduleRefresh){
		mCurrentParkingFreespace = parking;
		if ("-1".equals(parking)){
			mButtonParkingSpace.setText("");
		} else {
			mButtonParkingSpace.setText(parking);
		}
		
		if (!TextUtils.isEmpty(myPlace) && !"-1".equals(myPlace)){
			mCurrentUserParking = myPlace;
			mButtonUserParking.setText(getString(R.string.my_parking_prefix, myPlace));
			mButtonUserParking.setVisibility(View.VISIBLE);
		}
		else{
			mButtonUserParking.setVisibility(View.GONE);
		}
		
		
		
		Log.d(TAG, "setCurrentParking " + mParkingRefreshInterval  + " sched:"+scheduleRefresh);
		// A call with scheduleRefresh replaces the pending refresh with one after the interval,
		// when parking is shown and the interval is positive. A getFreePark_OK result calls back
		// into this method, so the refresh keeps repeating for as long as the interval stays
		// positive, one at a time.
		if (scheduleRefresh) {
			mParkingRefreshHandler.removeCallbacks(mParkingRefresh);
			if (isParkingVis && mParkingRefreshInterval > 0l) {
				mParkingRefreshHandler.postDelayed(mParkingRefresh, mParkingRefreshInterval);
			}
		}
	}

	/**
	 * A code is applied only when it matches a stored room or parking number. It is then saved as
	 * the changed position, so later fetchData calls keep it; otherwise an error screen is shown
	 * in the fragment's frame.
	 */
	public void checkIfQrCodeExistsAndApply (String qrCode) {
		if (roomOrParkingExist(qrCode, getActivity())) {
			LocalStorage.storeChangedPosition(getActivity(), qrCode);
			mTextViewRoom.setText(getString(R.string.my_changed_room_prefix, qrCode));
			mCurrentPosition = qrCode;
			mChangeRoom.setVisibility(View.GONE);
			mRoomRevert.setVisibility(View.VISIBLE);
		} else {
			showErrorScreen(R.id.root_frame_im_here, getString(R.string.error_title_rooms_not_exist, qrCode), getString(R.string.error_info_rooms_not_exist));
		}
	}
	
	/**
	 * An unauthorized error code sends the user to login, whatever the action. Every other
	 * recognised action hides the progress bar before handling its result.
	 */
	public class ImHereFragmentReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String actionIntent = intent.getAction();
			String errMsg = intent.getStringExtra(NetworkIntentService.EXTRA_ERR_MSG);
			int errCode = intent.getIntExtra(NetworkIntentService.EXTRA_ERR_CODE, 0);

			Log.d(TAG, String.format("onReceive action: %s errMsg: %s  errCode: %s", actionIntent, errMsg, errCode));
			if (CustomErrorHandler.ERROR_HTTP_UNAUTHORIZED == errCode) {
				SessionUtils.callLoginActivity(getActivity(), errMsg);
			} else {
				if ((NetworkIntentService.ACTION_USER_INFO + NetworkIntentService.ACTION_SUFFIX_OK).equals(actionIntent)) {
					showOrHideProgressBar(false);
					user = getContentFromCache();
					if (user != null) {
						// Sets parking from the fresh user data without scheduling; the fetchData
						// call that follows passes true and starts the timer.
						setCurrentParking(user.getFreePark(), user.getParking(), false);
					}
					
					fetchData(user);
					
					if (user != null) {
						// Starts a rooms and parking download when the server stamp is newer than
						// the stored one.
						getRoomsAndParking(user.getRoomUpdate());
					}

				} else if ((NetworkIntentService.ACTION_USER_INFO + NetworkIntentService.ACTION_SUFFIX_ERROR).equals(actionIntent)) {

					showOrHideProgressBar(false);

				}  else if ((NetworkIntentService.ACTION_SEARCH_EMPL + NetworkIntentService.ACTION_SUFFIX_OK).equals(actionIntent)) {
					showOrHideProgressBar(false);
					// The array can be null, and it is passed on unchanged to the result list.
					FindEmployeesItem[] results = (FindEmployeesItem[]) intent.getParcelableArrayExtra(NetworkIntentService.EXTRA_SEARCH_RESULT_EMPL);
					
					showSearchResult(results);

				} else if ((NetworkIntentService.ACTION_GET_FREE_PARK + NetworkIntentService.ACTION_SUFFIX_OK).equals(actionIntent)) {
					showOrHideProgressBar(false);
					String parking = intent.getStringExtra(NetworkIntentService.EXTRA_REFRESH_PARK_RESULT);
					String userLocation = intent.getStringExtra(NetworkIntentService.EXTRA_REFRESH_PARK_PLACE_RESULT);
					setCurrentParking(parking, userLocation, true);

				} else if ((NetworkIntentService.ACTION_SEARCH_EMPL + NetworkIntentService.ACTION_SUFFIX_ERROR).equals(actionIntent)) {
					showOrHideProgressBar(false);
					showSearchResultError(errCode, errMsg);
				} 
				else if ((NetworkIntentService.ACTION_GET_ROOMS_AND_PARKING + NetworkIntentService.ACTION_SUFFIX_OK).equals(actionIntent)) {
					showOrHideProgressBar(false);
					// Stores the device time in milliseconds as the stamp that later server stamps
					// are compared with.
					LocalStorage.writeLongSharedPreferences(getActivity(), prefRoomsStamp, System.currentTimeMillis());
				}
				else if ((NetworkIntentService.ACTION_GET_ROOMS_AND_PARKING + NetworkIntentService.ACTION_SUFFIX_ERROR).equals(actionIntent)) {
					showOrHideProgressBar(false);
				}
				else if ((NetworkIntentService.ACTION_GET_FREE_PARK + NetworkIntentService.ACTION_SUFFIX_ERROR).equals(actionIntent)) {
					showOrHideProgressBar(false);
				}
			}
		}
	}

	/**
	 * One-shot receiver: it unregisters itself after any broadcast, whether or not a code was
	 * applied.
	 */
	public class ImHereFragmentReceiverForScan extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String actionIntent = intent.getAction();

			Log.d(TAG, String.format("onReceive action: %s", actionIntent));
			if (SwipeActivity.ACTION_SCAN_OK.equals(actionIntent)) {
				String number = intent.getStringExtra(SwipeActivity.EXTRA_SCAN_CODE);
				checkIfQrCodeExistsAndApply(number);
				
			}
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastScanner);
		}
	}


	
	/**
	 * Each receiver is created once so the same instance can be passed to both register and
	 * unregister.
	 */
	private BroadcastReceiver mBroadcast = new ImHereFragmentReceiver();
	private BroadcastReceiver mBroadcastScanner = new ImHereFragmentReceiverForScan();

	/**
	 * Shows the error message from the service in a dialog and clears the query.
	 */
	public void showSearchResultError(int errCode, String errMsg) {
		Log.d(TAG, String.format("showSearchResultError errCode: %s errMsg: %s", errCode, errMsg));

		showDialogInfo(errMsg, getString(R.string.btn_ok), null, "no_employess");
		mSearchEmplView.setText("");

	}

	/**
	 * Opens the employee result list with the results and the current position, using the same
	 * transaction steps as startNewFragment, and clears the search field.
	 */
	public void showSearchResult(FindEmployeesItem[] result) {
		if (result != null) {
			Log.d(TAG, "TODO showSearchResult " + result.length);
		} else {
			Log.d(TAG, "TODO showSearchResult null");
		}
		
		mSearchEmplView.setText("");
		
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.open_next_start, R.anim.close_next_start, R.anim.open_next_back, R.anim.close_next_back);
		Fragment fragment = new ImHereEmplResultListFragment();
		Bundle args = new Bundle();
		args.putParcelableArray(NetworkIntentService.EXTRA_SEARCH_RESULT_EMPL, result);
		
		args.putString(NetworkIntentService.EXTRA_SEARCH_RESULT_POS, mCurrentPosition);
		fragment.setArguments(args);
		transaction.replace(R.id.root_frame_im_here, fragment);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.addToBackStack(null);
		transaction.commit();
		getBaseActionBarActivity().addInceptionLevel();
		
		// Reports the search screen together with the query that produced it.
		if (mSearchEmpl != null) {
			((FloorplansApp) getActivity().getApplication()).sendGoogleAnalyticsScreen(getString(R.string.ga_im_here_search, mSearchEmpl));
		}

	}


}

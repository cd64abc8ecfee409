/*
 * Shows four printer-category buttons and searches for printers of the tapped category near the
 * position passed in the fragment arguments. A tap sends a print-search command to
 * NetworkIntentService and shows a progress bar. The answer comes back as a local broadcast,
 * caught by a receiver that is registered only between onResume and onPause. A successful answer
 * opens a printer list fragment, an error shows a dialog, and a 401 code goes to login. The host
 * activity must be both a SwipeActivity and a BaseActionBarActivity, and its swipe paging stays
 * off from onCreateView until onDestroy.
 */
package pl.sybebex.floorplans.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pl.sybebex.floorplans.FloorplansApp;
import pl.sybebex.floorplans.Log;
import pl.sybebex.floorplans.R;
import pl.sybebex.floorplans.network.NetworkIntentService;
import pl.sybebex.floorplans.network.SessionUtils;
import pl.sybebex.floorplans.network.dao.CustomErrorHandler;
import pl.sybebex.floorplans.network.dao.model.FindPrintersItem;
import pl.sybebex.floorplans.ui.activity.BaseActionBarActivity;
import pl.sybebex.floorplans.ui.activity.SwipeActivity;

public class ImHerePrintroomFragment extends BaseRootFragment implements
		View.OnClickListener {
	private static final String TAG = ImHerePrintroomFragment.class
			.getSimpleName();

	private View any_printers;
	private View firm_printers;
	private View color_printers;
	private View a3_printers;

	/**
	 * One receiver instance is kept for the fragment's lifetime, so each unregister call is given
	 * the same object that onResume registered.
	 */
	private BroadcastReceiver mBroadcast = new ImHerePrintroomFragmentReceiver();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// fragmentTitle is inherited from BaseRootFragment and is set before the view is created.
		fragmentTitle = R.string.jestem_tu_main_print_rooms;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_printroom, container,
				false);
		((SwipeActivity) this.getActivity()).getPager().setPagingEnabled(false);
		((BaseActionBarActivity) getActivity())
				.setActionBarTitle(
						getActivity().getString(
								R.string.jestem_tu_main_print_rooms), false);

		any_printers = view.findViewById(R.id.any_printers);
		firm_printers = view.findViewById(R.id.firm_printers);
		color_printers = view.findViewById(R.id.color_printers);
		a3_printers = view.findViewById(R.id.a3_printers);

		any_printers.setOnClickListener(this);
		firm_printers.setOnClickListener(this);
		color_printers.setOnClickListener(this);
		a3_printers.setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View v) {
		// Each of the four buttons sends its own fixed query string, and clicks from any other
		// view are ignored.
		switch (v.getId()) {
		case R.id.any_printers:
			startSearch("101");
			break;
		case R.id.firm_printers:
			startSearch("102");
			break;
		case R.id.color_printers:
			startSearch("103");
			break;
		case R.id.a3_printers:
			startSearch("104");
			break;

		default:
			break;
		}

	}

	/**
	 * getArguments() must contain CURRENT_POSITION, because it becomes the search origin. The
	 * progress bar stays visible until the receiver gets an OK or ERROR broadcast for this action.
	 */
	void startSearch(String type) {
		Bundle b = new Bundle();
		b.putString(NetworkIntentService.EXTRA_SEARCH_FROM,
				getArguments().getString(ImHereFragment.CURRENT_POSITION));
		b.putString(NetworkIntentService.EXTRA_SEARCH_QUERY, type);
		startNetworkAction(NetworkIntentService.ACTION_SEARCH_PRINT, b, true);
		showOrHideProgressBar(true);
	}

	private void startNetworkAction(String action, Bundle data,
			boolean showProgress) {
		Log.d(TAG, "startNetworkAction ");
		// The service reports back by broadcasting the same action string with ACTION_SUFFIX_OK or
		// ACTION_SUFFIX_ERROR appended, and the filter in onResume matches those strings.
		NetworkIntentService.commandDispatcher(getActivity(), action, data);
	}

	void startNewFragment(Fragment fragment) {
		FragmentTransaction trans = getActivity().getSupportFragmentManager()
				.beginTransaction();
		trans.setCustomAnimations(R.anim.open_next_start,
				R.anim.close_next_start, R.anim.open_next_back,
				R.anim.close_next_back);
		// The list fragment replaces the contents of root_frame_im_here and goes on the back
		// stack, so Back returns to these category buttons.
		trans.replace(R.id.root_frame_im_here, fragment);
		trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		trans.addToBackStack(null);
		// After the commit, addInceptionLevel lets the activity track how many fragments deep the
		// user has gone.
		trans.commit();
		((BaseActionBarActivity) getActivity()).addInceptionLevel();
	}

	@Override
	public void onDestroy() {
		// Paging is turned back on here, undoing the setPagingEnabled(false) call in onCreateView.
		super.onDestroy();
		((SwipeActivity) this.getActivity()).getPager().setPagingEnabled(true);
		LocalBroadcastManager.getInstance(getActivity())
				.unregisterReceiver(mBroadcast);

	}

	@Override
	public void onPause() {
		Log.d(TAG, "onPause ");
		super.onPause();
		// The receiver is unregistered below, so an answer that arrives while paused is never
		// received; hiding the progress bar here keeps it from staying on screen.
		showOrHideProgressBar(false);
		LocalBroadcastManager.getInstance(getActivity())
				.unregisterReceiver(mBroadcast);
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume ");
		super.onResume();
		// The filter matches four actions: user info and print search, each with an OK and an
		// ERROR suffix.
		IntentFilter localIntentFilter = new IntentFilter(
				NetworkIntentService.ACTION_USER_INFO + NetworkIntentService.ACTION_SUFFIX_OK);
		localIntentFilter.addAction(NetworkIntentService.ACTION_USER_INFO + NetworkIntentService.ACTION_SUFFIX_ERROR);
		localIntentFilter.addAction(NetworkIntentService.ACTION_SEARCH_PRINT + NetworkIntentService.ACTION_SUFFIX_OK);
		localIntentFilter.addAction(NetworkIntentService.ACTION_SEARCH_PRINT + NetworkIntentService.ACTION_SUFFIX_ERROR);

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mBroadcast, localIntentFilter);

	}

	/**
	 * result may be null, and it is passed on unchanged together with the same CURRENT_POSITION,
	 * so the list fragment gets the search origin too.
	 */
	public void showSearchResult(FindPrintersItem[] result) {
		if (result != null) {
			Log.d(TAG, "TODO showSearchResult " + result.length);
		} else {
			Log.d(TAG, "TODO showSearchResult null");
		}

		ImHerePrintersFragment fragmentPrinters = new ImHerePrintersFragment();

		Bundle b = new Bundle();
		b.putString(ImHereFragment.CURRENT_POSITION, getArguments().getString(ImHereFragment.CURRENT_POSITION));
		b.putParcelableArray(NetworkIntentService.EXTRA_SEARCH_RESULT_PRINT, result);
		fragmentPrinters.setArguments(b);
		startNewFragment(fragmentPrinters);

	}

	public void showSearchResultError(int errCode, String errMsg) {
		Log.d(TAG, String.format("showSearchResultError errCode: %s errMsg: %s", errCode,
				errMsg));
		showDialogInfo(errMsg, getString(R.string.btn_ok), null, "no_employess");
	}

	/**
	 * Being an inner class lets the receiver call the fragment's methods and getActivity()
	 * directly.
	 */
	public class ImHerePrintroomFragmentReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String errMsg = intent
					.getStringExtra(NetworkIntentService.EXTRA_ERR_MSG);
			// The code defaults to 0 when the extra is missing, so OK broadcasts without a code
			// skip the 401 branch.
			int errCode = intent.getIntExtra(
					NetworkIntentService.EXTRA_ERR_CODE, 0);
			Log.d(TAG, String.format(
					"onReceive action: %s errMsg: %s  errCode: %s", action,
					errMsg, errCode));

			// 401: session expired, go back to login
			if (CustomErrorHandler.ERROR_HTTP_UNAUTHORIZED == errCode) {
				// The 401 check runs before any action is matched, so an unauthorized code from
				// any of the four actions sends the user to login.
				SessionUtils.callLoginActivity(getActivity(), errMsg);
			} else if ((NetworkIntentService.ACTION_USER_INFO + NetworkIntentService.ACTION_SUFFIX_OK).equals(action)) {
				showOrHideProgressBar(false);
			} else if ((NetworkIntentService.ACTION_USER_INFO + NetworkIntentService.ACTION_SUFFIX_ERROR).equals(action)) {
				showOrHideProgressBar(false);
			} else if ((NetworkIntentService.ACTION_SEARCH_PRINT + NetworkIntentService.ACTION_SUFFIX_OK).equals(action)) {
				showOrHideProgressBar(false);

				// getParcelableArrayExtra returns null when the extra is absent, and
				// showSearchResult accepts null.
				FindPrintersItem[] result = (FindPrintersItem[]) intent
						.getParcelableArrayExtra(NetworkIntentService.EXTRA_SEARCH_RESULT_PRINT);
				showSearchResult(result);

			} else if ((NetworkIntentService.ACTION_SEARCH_PRINT + NetworkIntentService.ACTION_SUFFIX_ERROR).equals(action)) {
				showOrHideProgressBar(false);
				showSearchResultError(errCode, errMsg);
			}
		}

	}
	/**
	 * The analytics screen is reported on every start, so the application object must be a
	 * FloorplansApp.
	 */
	@Override
	public void onStart() {
		super.onStart();
		((FloorplansApp) getActivity().getApplication()).sendGoogleAnalyticsScreen(getString(R.string.ga_im_here_printrooms));
	}
}

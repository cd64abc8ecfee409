/*
 * Shows the list of projects held in the application cache in a RecyclerView, and switches between
 * that list and an empty-state text. onCreateView builds the adapter from cached content and
 * checks it once with fetching allowed. An empty list then starts a projects request through
 * NetworkIntentService with the progress bar shown. The outcome comes back as a local broadcast,
 * which the inner receiver handles by reloading the adapter from cache or by showing the empty
 * view. The receiver is registered only between onResume and onPause, and an unauthorized error
 * code sends the user to the login screen instead.
 */
package pl.sybebex.floorplans.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import pl.sybebex.floorplans.FloorplansApp;
import pl.sybebex.floorplans.Log;
import pl.sybebex.floorplans.PhoneUtils;
import pl.sybebex.floorplans.R;
import pl.sybebex.floorplans.network.GcmIntentService;
import pl.sybebex.floorplans.network.NetworkIntentService;
import pl.sybebex.floorplans.network.SessionUtils;
import pl.sybebex.floorplans.network.dao.CustomErrorHandler;
import pl.sybebex.floorplans.network.dao.model.Project;
import pl.sybebex.floorplans.network.dao.model.ProjectsResponse;
import pl.sybebex.floorplans.ui.activity.SwipeActivity;
import pl.sybebex.floorplans.ui.animation.ActivitySwitcher;
import pl.sybebex.floorplans.ui.animation.AnimationFactory;
import pl.sybebex.floorplans.ui.util.AdapterProjectsList;
import pl.sybebex.floorplans.ui.util.IndexListAdapter;

public class AmbassadorialPanelFragment extends BaseRootFragment {

	private static final String TAG = AmbassadorialPanelFragment.class.getSimpleName();
	private RecyclerView mRecyclerView;
	private AdapterProjectsList mAdapter;
	private TextView mEmptyView;
	/**
	 * One receiver per fragment instance. It is registered in onResume and unregistered in
	 * onPause.
	 */
	private BroadcastReceiver mBroadcast = new AmbassadorialPanelFragmentReceiver();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragmentTitle = R.string.ambassadorial_panel_fragment_title;
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_ambassadorial_panel, container, false);
		// The views must be looked up before getContentFromCache runs, because a cached response
		// with no projects hides mRecyclerView and shows mEmptyView.
		mRecyclerView = (RecyclerView) view.findViewById(R.id.list);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		mRecyclerView.setItemAnimator(new DefaultItemAnimator());
		mEmptyView = (TextView) view.findViewById(R.id.EmptyView);
		mAdapter = new AdapterProjectsList(getContentFromCache(), R.layout.row_card_index_item, getBaseActionBarActivity(), false,
				IndexListAdapter.ListType.PROJECTS_LIST);

		// Passing false means that when a data change leaves the list empty, the empty view is
		// shown rather than another fetch being started, so repeated empty results cannot trigger
		// request after request.
		mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			public void onChanged() {
				super.onChanged();
				checkAdapterIsEmpty(false);
			}
		});

		mRecyclerView.setAdapter(mAdapter);

		// Only this first check may fetch: an empty cache at view creation starts a network
		// request instead of showing the empty view straight away.
		checkAdapterIsEmpty(true);

		return view;
	}

	/**
	 * Asks for the projects for this platform and OS version; the progress bar stays visible until
	 * the receiver hides it on the OK or ERROR broadcast.
	 */
	private void tryToRefreshData() {

		Bundle bundle = new Bundle();
		bundle.putString(NetworkIntentService.EXTRA_PROJECTS_SYSTEM, "Android");
		bundle.putString(NetworkIntentService.EXTRA_PROJECTS_SDK, PhoneUtils.getSystemVersion());
		startNetworkAction(NetworkIntentService.ACTION_GET_PROJECTS, bundle, true);
	}

	/**
	 * Three outcomes: an empty list with tryToRefresh fetches, an empty list without it shows the
	 * empty text, and any items hide the empty text and make the list visible again.
	 */
	private void checkAdapterIsEmpty(boolean tryToRefresh) {
		Log.d(TAG, "checkAdapterIsEmpty try to refresh" + tryToRefresh);

		if (mAdapter.getItemCount() == 0) {
			if (tryToRefresh) {
				tryToRefreshData();
			} else {
				mEmptyView.setVisibility(View.VISIBLE);
			}
		} else {
			mEmptyView.setVisibility(View.GONE);
			// An empty cache or a failed fetch may have hidden the list.
			mRecyclerView.setVisibility(View.VISIBLE);
		}
	}

	private void startNetworkAction(String action, Bundle extras, boolean showProgress) {
		Log.d(TAG, "startNetworkAction ");
		showOrHideProgressBar(showProgress);
		NetworkIntentService.commandDispatcher(getActivity(), action, extras);
	}

	/**
	 * Falls back to an empty list when the app, the cached response or its projects are missing.
	 * Only a cached response whose project list is null or empty changes visibility. The cached
	 * item stored under ACTION_GET_PROJECTS is cast to ProjectsResponse. The method also stores
	 * the app as mCacheInterface.
	 */
	private ArrayList<Project> getContentFromCache() {
		ArrayList<Project> items = new ArrayList<Project>();
		FloorplansApp app = getFloorplansApp();

		if (app != null) {
			mCacheInterface = app;
			ProjectsResponse resp = (ProjectsResponse) mCacheInterface.getItem(NetworkIntentService.ACTION_GET_PROJECTS);

			if (resp != null) {

				if (resp.getProjects() != null && resp.getProjects().size() > 0) {
					items = resp.getProjects();
				} else {
					mRecyclerView.setVisibility(View.GONE);
					mEmptyView.setVisibility(View.VISIBLE);
				}
			} else {
				Log.d(TAG, "getContentFromCache resp is null");
			}

		} else {
			Log.d(TAG, "getContentFromCache app is null");
		}
		return items;
	}

	private void updateDataInAdapter() {
		// A broadcast can arrive before onCreateView has built the adapter; in that case nothing
		// is reloaded.
		if (mAdapter != null) {
			Log.d(TAG, "updateDataInAdapter ");
			mAdapter.updateData(getContentFromCache());
		} else {
			Log.d(TAG, "updateDataInAdapter is null");
		}
	}

	public class AmbassadorialPanelFragmentReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String errMsg = intent.getStringExtra(NetworkIntentService.EXTRA_ERR_MSG);
			// A missing error code reads as 0.
			int errCode = intent.getIntExtra(NetworkIntentService.EXTRA_ERR_CODE, 0);
			Log.d(TAG, String.format("onReceive action: %s errMsg: %s  errCode: %s", action, errMsg, errCode));

			// The unauthorized check comes before any action matching, so it applies to every
			// received action.
			if (CustomErrorHandler.ERROR_HTTP_UNAUTHORIZED == errCode) {
				SessionUtils.callLoginActivity(getActivity(), errMsg);
			} else {

				// The action names are the base action plus a suffix, and they must match the
				// strings added to the filter in onResume.
				if ((NetworkIntentService.ACTION_GET_PROJECTS + NetworkIntentService.ACTION_SUFFIX_OK).equals(action)) {
					showOrHideProgressBar(false);
					updateDataInAdapter();
				} else if ((NetworkIntentService.ACTION_GET_PROJECTS + NetworkIntentService.ACTION_SUFFIX_ERROR).equals(action)) {
					showOrHideProgressBar(false);
					// After a failed fetch the list stays hidden until checkAdapterIsEmpty later
					// finds items and shows it again.
					mRecyclerView.setVisibility(View.GONE);
					mEmptyView.setVisibility(View.VISIBLE);
				} else if (SwipeActivity.ACTION_END_PROJECT.equals(action)) {
					// A review notification: open that project's rating pane.
					mAdapter.callProjectReview(intent.getStringExtra(GcmIntentService.EXTRA_NOTIF_PRJ_ID));
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so the receiver never stays registered while
		// the fragment is paused.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcast);
	}

	@Override
	public void onDestroy() {
		// When this fragment is destroyed, paging is turned back on in the hosting SwipeActivity's
		// pager.
		super.onDestroy();
		((SwipeActivity) getActivity()).getPager().setPagingEnabled(true);
	}

	@Override
	public void onResume() {
		// register Broadcast receiver.
		IntentFilter localIntentFilter = new IntentFilter(NetworkIntentService.ACTION_GET_PROJECTS + NetworkIntentService.ACTION_SUFFIX_OK);
		// The filter covers exactly the three actions the receiver handles.
		localIntentFilter.addAction(NetworkIntentService.ACTION_GET_PROJECTS + NetworkIntentService.ACTION_SUFFIX_ERROR);
		localIntentFilter.addAction(SwipeActivity.ACTION_END_PROJECT);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcast, localIntentFilter);
		// animation flip in
		try {
			// A missing view or activity throws NullPointerException here; it is swallowed so the
			// fragment still resumes, just without the flip animation.
			ActivitySwitcher.animationFlipYIn(getView(), AnimationFactory.FlipDirection.LEFT_RIGHT, getActivity().getWindowManager());
		} catch (NullPointerException ne) {
			// ignored when the view or activity is not available
		}
		super.onResume();
	}

	@Override
	public void onStart() {
		Log.d(TAG, "onStart ");
		((FloorplansApp) getActivity().getApplication()).sendGoogleAnalyticsScreen(getString(R.string.ga_ambassadorial));
		super.onStart();
	}

}

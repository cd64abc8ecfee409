/*
 * Shows benefits as cards in a RecyclerView, filled either from a list handed over in the
 * arguments or, for a category id, from the application cache. When the cache gives nothing, it
 * asks NetworkIntentService to fetch that category. It then waits for a local broadcast whose
 * action is the benefits-by-id action plus an OK or error suffix. The receiver is registered only
 * between onResume and onPause. On OK the list is reloaded from the cache; on error the empty view
 * and a dialog are shown, and an unauthorized code sends the user to login. Pager swiping is off
 * from view creation until onDestroy.
 */
package pl.sybebex.floorplans.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.sybebex.floorplans.FloorplansApp;
import pl.sybebex.floorplans.Log;
import pl.sybebex.floorplans.R;
import pl.sybebex.floorplans.network.NetworkIntentService;
import pl.sybebex.floorplans.network.SessionUtils;
import pl.sybebex.floorplans.network.dao.CustomErrorHandler;
import pl.sybebex.floorplans.network.dao.model.BenefitItem;
import pl.sybebex.floorplans.network.dao.model.BenefitResponse;
import pl.sybebex.floorplans.ui.activity.SwipeActivity;
import pl.sybebex.floorplans.ui.animation.ActivitySwitcher;
import pl.sybebex.floorplans.ui.animation.AnimationFactory;
import pl.sybebex.floorplans.ui.util.CardItemBase;
import pl.sybebex.floorplans.ui.util.IndexListAdapter;

public class BenefitListByCategoryIdFragment extends BaseRootFragment {
	
	private static final String TAG = BenefitListByCategoryIdFragment.class.getSimpleName();
	/**
	 * Set only in the cache branch of onCreateView; it forms part of the cache key and is also the
	 * id sent with the fetch request.
	 */
	private int mCategoryId;
	private RecyclerView mRecyclerView;
	private IndexListAdapter mAdapter;
	/**
	 * Created once with the fragment and reused, so the same instance is registered in onResume
	 * and unregistered in onPause.
	 */
	private BroadcastReceiver mBroadcast = new BenefitListByCategoryIdFragmentReceiver();
	/**
	 * Made visible only when the adapter is empty and no fetch is being started; hidden whenever
	 * items exist.
	 */
	private TextView mEmptyView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_benefit_details, container, false);
 		mRecyclerView = (RecyclerView) view.findViewById(R.id.list);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		mRecyclerView.setItemAnimator(new DefaultItemAnimator());
		mEmptyView = (TextView)view.findViewById(R.id.EmptyView);
		
		Bundle args = getArguments();
		
		// When this list is present it is shown as given, and neither a cache read, a fetch nor an
		// adapter observer is set up.
		ArrayList<BenefitItem> listBenefits = args.getParcelableArrayList(NetworkIntentService.EXTRA_ARRAY_LIST_BENEFITS);

		if (listBenefits != null) {
			ArrayList<CardItemBase> items = new ArrayList<CardItemBase>();
			Log.d(TAG, "getBenefits" + listBenefits.size());
			for (BenefitItem benefit : listBenefits) {
				Log.d(TAG, "getCategories item " + benefit);
				CardItemBase item = new CardItemBase(benefit);
				items.add(item);
			}

			mAdapter = new IndexListAdapter(items, R.layout.row_card_index_item, getBaseActionBarActivity(), IndexListAdapter.ListType.BENEFIT_LIST);
			// The query string comes straight from the arguments and is null if that extra was not
			// put.
			mAdapter.setQueryStringToSpan(args.getString(NetworkIntentService.EXTRA_SEARCH_QUERY));
			mRecyclerView.setAdapter(mAdapter);
			// False means an empty passed-in list shows the empty view instead of starting a
			// fetch.
			checkAdapterIsEmpty(false);
		} else {
			
			// Falls back to category 1 when the arguments carry no id.
			mCategoryId = args.getInt(NetworkIntentService.EXTRA_BENEFITS_CAT_ID, 1);
			mAdapter = new IndexListAdapter(getContentFromCache(), R.layout.row_card_index_item, getBaseActionBarActivity(), IndexListAdapter.ListType.BENEFIT_LIST);
			mRecyclerView.setAdapter(mAdapter);
			// Re-checks emptiness whenever the adapter reports onChanged. It passes false so that
			// a still-empty result shows the empty view rather than asking for another fetch.
			mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
				@Override
				public void onChanged() {
					super.onChanged();
					checkAdapterIsEmpty(false);
				}
			});
			// True means an empty cache starts a fetch; the empty view is left as the layout set
			// it until a broadcast arrives.
			checkAdapterIsEmpty(true);
		}

		((SwipeActivity) getActivity()).getPager().setPagingEnabled(false);
		return view;
	}

	@Override
	public void onResume() {
		// The flip-in runs on every resume, and item animations are turned back on only when it
		// ends; tryToRefreshData turns them off.
		ActivitySwitcher.animationFlipYIn(getView(), AnimationFactory.FlipDirection.LEFT_RIGHT, getBaseActionBarActivity().getWindowManager(), new ActivitySwitcher.AnimationFinishedListener() {
			@Override
			public void onAnimationFinished() {
				mAdapter.setItemAnimationEnabled(true);
			}
		});
		
		super.onResume();
		// One filter covers both outcomes of the benefits-by-id request, so a single receiver
		// handles success and failure.
		IntentFilter intentFilter = new IntentFilter(NetworkIntentService.ACTION_BENEFITS_ID + NetworkIntentService.ACTION_SUFFIX_OK); 
		intentFilter.addAction(NetworkIntentService.ACTION_BENEFITS_ID + NetworkIntentService.ACTION_SUFFIX_ERROR);		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcast, intentFilter);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Hides the progress bar because, once unregistered, the receiver can no longer hide it
		// when the request ends.
		showOrHideProgressBar(false);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcast);
	}

	@Override
	public void onStart() {
		Log.d(TAG, "onStart ");
		super.onStart();
		((ActionBarActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		((SwipeActivity) getActivity()).getPager().setPagingEnabled(true);
	}

	/**
	 * 
	 * @param tryToRefresh TRUE - przy pustej liście zlecić pobranie danych
	 * @return TRUE - zainicjowano pobieranie danych (NetworkIntentService)
	 */
	private boolean checkAdapterIsEmpty(boolean tryToRefresh) {
		Log.d(TAG, "checkAdapterIsEmpty " + tryToRefresh);
		boolean init = false;
		// Three cases: empty with tryToRefresh starts a fetch and returns true without touching
		// the empty view; empty without it shows the empty view; non-empty hides it and returns
		// false.
		if (mAdapter.getItemCount() == 0) {
			if (tryToRefresh) {
				tryToRefreshData();
				init = true;
			} else {
				mEmptyView.setVisibility(View.VISIBLE);
			}
		} else {
			mEmptyView.setVisibility(View.GONE);
		}
		return init;
	}

	private List<CardItemBase> getContentFromCache() {
		// Always returns a list, empty when the application, the cached response or its benefit
		// list is null, so the adapter never receives null.
		List<CardItemBase> items = new ArrayList<CardItemBase>();
        FloorplansApp app = getFloorplansApp();
		if (app != null) {
			// mCacheInterface is an inherited field, assigned here before each lookup.
			mCacheInterface = app;
			// The key is the action name followed by the category id, e.g. id 5 appends "5". The
			// stored item must be a BenefitResponse or the cast throws.
			BenefitResponse resp  = (BenefitResponse) mCacheInterface.getItem(NetworkIntentService.ACTION_BENEFITS_ID + mCategoryId);
			if (resp != null) {
				ArrayList<BenefitItem> listBenefits = resp.getBenefits();
				if (listBenefits != null) {
					Log.d(TAG, "getBenefits" + listBenefits.size());
					for (BenefitItem benefit : listBenefits) {
						Log.d(TAG, "getCategories item " + benefit);
						CardItemBase item = new CardItemBase(benefit);
						items.add(item);
					}
				}
			} else {
				Log.d(TAG, "getContentFromCache resp is null");
			}
		} else {
			Log.d(TAG, "getContentFromCache app is null");
		}
		return items;
	}

	private void tryToRefreshData() {
		// Turned off while data is loading; updateDataInAdapter turns it back on after its flip
		// animation ends.
		mAdapter.setItemAnimationEnabled(false);
		Log.d(TAG, "tryToRefreshData ");
		showOrHideProgressBar(true);
		Bundle args = new Bundle();
		// The id goes out under the same extra key onCreateView read it from.
		args.putInt(NetworkIntentService.EXTRA_BENEFITS_CAT_ID, mCategoryId);
		NetworkIntentService.commandDispatcher(getActivity(), NetworkIntentService.ACTION_BENEFITS_ID, args);
	}

	private void updateDataInAdapter() {
		if (mAdapter != null) {
			Log.d(TAG, "updateDataInAdapter ");
			// Reads the refreshed data from the cache rather than from the broadcast intent.
			mAdapter.updateData(getContentFromCache());
			ActivitySwitcher.animationFlipYIn(getView(), AnimationFactory.FlipDirection.LEFT_RIGHT, getBaseActionBarActivity().getWindowManager(), new ActivitySwitcher.AnimationFinishedListener() {
				@Override
				public void onAnimationFinished() {
					mAdapter.setItemAnimationEnabled(true);
				}
			});
		} else {
			Log.d(TAG, "updateDataInAdapter is null");
		}
	}
	
	public class BenefitListByCategoryIdFragmentReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String errMsg = intent.getStringExtra(NetworkIntentService.EXTRA_ERR_MSG);
			int errCode = intent.getIntExtra(NetworkIntentService.EXTRA_ERR_CODE, 0);
			Log.d(TAG, String.format("onReceive action: %s errMsg: %s  errCode: %s", action, errMsg, errCode));
			// An unauthorized error code wins over the action: the user is sent to login whether
			// the action is OK or error.
			if (CustomErrorHandler.ERROR_HTTP_UNAUTHORIZED == errCode)
				SessionUtils.callLoginActivity(getActivity(), errMsg);
			else {
				if ((NetworkIntentService.ACTION_BENEFITS_ID + NetworkIntentService.ACTION_SUFFIX_OK).equals(action)) {
					updateDataInAdapter();
					showOrHideProgressBar(false);
				} else if ((NetworkIntentService.ACTION_BENEFITS_ID + NetworkIntentService.ACTION_SUFFIX_ERROR).equals(action)) {
					showOrHideProgressBar(false);
					// False here means a failed fetch shows the empty view only when nothing is
					// listed; items already shown stay.
					checkAdapterIsEmpty(false);
					showDialogInfo(errMsg, getString(R.string.btn_ok), null, "no_benefit_ID");
				}
			}
		}
	}
}

/*
 * Shows news search results handed over in the fragment arguments and appends more pages as the
 * user scrolls to the end. The first page comes from the arguments. Reaching the last item sends
 * ACTION_SEARCH_NEWS with start index nextPage * DEFAULT_OFFSET, and a success broadcast appends
 * the items and moves nextPage on. moreData blocks a second request while one is pending and stays
 * false once an empty page returns. Swiping in the host pager is turned off when the view is
 * created and back on in onDestroy.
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

import pl.sybebex.floorplans.FloorplansApp;
import pl.sybebex.floorplans.FloorplansConstant;
import pl.sybebex.floorplans.Log;
import pl.sybebex.floorplans.R;
import pl.sybebex.floorplans.network.NetworkIntentService;
import pl.sybebex.floorplans.network.SessionUtils;
import pl.sybebex.floorplans.network.dao.CustomErrorHandler;
import pl.sybebex.floorplans.network.dao.model.NewsListItem;
import pl.sybebex.floorplans.ui.activity.SwipeActivity;
import pl.sybebex.floorplans.ui.util.AdapterNewsListItemList;

public class HereAndNowNewsResultListFragment extends BaseRootFragment {

    private static final String TAG = HereAndNowNewsResultListFragment.class.getSimpleName();

    private TextView mEmptyView;

    private ArrayList<NewsListItem> news; // initial data

    private String mSearchQuery;

    private AdapterNewsListItemList mAdapter;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;

    private int nextPage = 1; // 0 = initial data, 1 first extra,....

    private BroadcastReceiver mBroadcast = new HereAndNowNewsResultListFragmentReceiver();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_benefit_details, container, false);

        fragmentTitle = R.string.here_and_now_fragment_title;

        mRecyclerView = (RecyclerView) view.findViewById(R.id.list);

        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        mEmptyView = (TextView) view.findViewById(R.id.EmptyView);

        Bundle bundle = getArguments();
        // Without a list in the arguments no adapter is created, the empty label shows and no
        // scroll listener is bound.
        news = bundle.getParcelableArrayList(NetworkIntentService.EXTRA_ARRAY_LIST_NEWS);
        if (news != null) {
            mAdapter = new AdapterNewsListItemList(news, R.layout.row_card_index_item, getBaseActionBarActivity(), false);
            mSearchQuery = bundle.getString(NetworkIntentService.EXTRA_SEARCH_QUERY);
            // The adapter gets the search query as well as the items.
            mAdapter.setQueryStringToSpan(mSearchQuery);
            mRecyclerView.setAdapter(mAdapter);
            checkAdapterIsEmpty();
            bindOnScrollListener();

        } else {
            mEmptyView.setVisibility(View.VISIBLE);
        }
        ((SwipeActivity) getActivity()).getPager().setPagingEnabled(false);
        return view;
    }

    /**
     * Appends one page to the adapter and moves nextPage on, so after pages 1 and 2 have loaded
     * the next request is for page 3.
     */
    private void consumeApiDataRecycler(ArrayList<NewsListItem> newsNew) {
        mAdapter.addData(newsNew);
        mAdapter.notifyDataSetChanged();
        nextPage++;
    }

    /**
     * Cleared before each page request and set again from the success broadcast, false after an
     * empty page.
     */
    private boolean moreData = true;

    private void bindOnScrollListener(){
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                int totalItemCount = mLinearLayoutManager.getItemCount();
                int lastVisibleItem = mLinearLayoutManager.findLastVisibleItemPosition();
                // Loads when the scroll state changes with the last item visible and more than one
                // item present; with 20 items, position 19 being visible starts a load.
                if (totalItemCount > 1 && lastVisibleItem >= totalItemCount - 1) {
                    // end of list reached - load the next page unless a download is pending
                    if(moreData) {
                        moreData = false;
                        downloadData(nextPage);
                    }else{
                        Log.d(TAG,"onScroll all data downloaded");
                    }
                }
            }
        });
    }

    private void startNetworkAction(String action, Bundle extras, boolean showProgress) {
        Log.d(TAG, "startNetworkAction ");
        showOrHideProgressBar(true);
        NetworkIntentService.commandDispatcher(getActivity(), action, extras);
    }

    private void makeApiCall(int page) {
        Bundle bundle = new Bundle();
        bundle.putString(NetworkIntentService.EXTRA_SEARCH_QUERY, mSearchQuery);
        bundle.putInt(NetworkIntentService.EXTRA_SEARCH_START_INDEX, page);
        startNetworkAction(NetworkIntentService.ACTION_SEARCH_NEWS, bundle, true);
    }

    protected void downloadData(int apiID) {
        // Turns the page number into a start index; page 2 becomes 2 * DEFAULT_OFFSET.
        int internalIndex = apiID * FloorplansConstant.DEFAULT_OFFSET;
        showOrHideProgressBar(true);
        makeApiCall( internalIndex);
    }

    private void checkAdapterIsEmpty() {
        Log.d(TAG, "checkAdapterIsEmpty ");
        if (mAdapter.getItemCount() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart ");
        super.onStart();
        // The analytics screen name includes the query, so it is sent only when a query is known.
        if (mSearchQuery != null) {
            ((FloorplansApp) getActivity().getApplication()).sendGoogleAnalyticsScreen(getString(R.string.ga_here_and_now_search, mSearchQuery));
        }
        ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onResume() {

        super.onResume();
        getBaseActionBarActivity().setActionBarTitle(getString(R.string.jestem_tu_title_wyniki),false);
        // Only search success and error are handled here, matching the requests made by
        // makeApiCall.
        IntentFilter localIntentFilter = new IntentFilter(NetworkIntentService.ACTION_SEARCH_NEWS + NetworkIntentService.ACTION_SUFFIX_OK);
        localIntentFilter.addAction(NetworkIntentService.ACTION_SEARCH_NEWS + NetworkIntentService.ACTION_SUFFIX_ERROR);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcast, localIntentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcast);
    }

    @Override
    public void onDestroy() {
        // Swiping in the host SwipeActivity pager, turned off in onCreateView, is turned back on
        // here.
        super.onDestroy();
        ((SwipeActivity) getActivity()).getPager().setPagingEnabled(true);
    }

    public class HereAndNowNewsResultListFragmentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String errMsg = intent.getStringExtra(NetworkIntentService.EXTRA_ERR_MSG);
            int errCode = intent.getIntExtra(NetworkIntentService.EXTRA_ERR_CODE, 0);
            Log.d(TAG, String.format("onReceive action: %s errMsg: %s  errCode: %s", action, errMsg, errCode));
            if (CustomErrorHandler.ERROR_HTTP_UNAUTHORIZED == errCode) {
                SessionUtils.callLoginActivity(getActivity(), errMsg);
            } else if ((NetworkIntentService.ACTION_SEARCH_NEWS + NetworkIntentService.ACTION_SUFFIX_OK).equals(action)) {
                Log.d(TAG, "ACTION_SEARCH_NEWS_OK");
                showOrHideProgressBar(false);
                ArrayList<NewsListItem> data = intent.getParcelableArrayListExtra(NetworkIntentService.EXTRA_ARRAY_LIST_NEWS);
                // When the list extra is missing, moreData stays false and no further pages are
                // requested.
                if (data != null) {
                    // allow the next page to be requested, unless this page was empty
                    moreData = !data.isEmpty();
                    consumeApiDataRecycler(data);
                }
            } else if ((NetworkIntentService.ACTION_SEARCH_NEWS + NetworkIntentService.ACTION_SUFFIX_ERROR).equals(action)) {
                showOrHideProgressBar(false);
                // A failed page request shows a dialog with the error message.
                showDialogInfo(errMsg, getString(R.string.btn_ok), null, "no_search_news");
            }
        }
    }

}

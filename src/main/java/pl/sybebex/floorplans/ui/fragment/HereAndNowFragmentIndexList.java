/*
 * Shows the Here and Now news list with two toggle tabs, filled from the application cache and
 * refreshed through the network intent service, plus a search box that opens a results screen.
 * Creating the view selects tab 1, fills the adapter from the cache and asks the server for fresh
 * data. Each tab switch reloads from the cache and asks the server only when that tab's cached
 * list is empty. Answers arrive as local broadcasts, which are received only between onResume and
 * onPause. A list success re-reads the cache, while a search success replaces this fragment in the
 * host frame with HereAndNowNewsResultListFragment. The static tabID drives the request extra, the
 * cache key and the tab buttons, so it must be set before any of them is used.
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
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;

import pl.sybebex.floorplans.FloorplansApp;
import pl.sybebex.floorplans.Log;
import pl.sybebex.floorplans.PhoneUtils;
import pl.sybebex.floorplans.R;
import pl.sybebex.floorplans.network.NetworkIntentService;
import pl.sybebex.floorplans.network.SessionUtils;
import pl.sybebex.floorplans.network.dao.CustomErrorHandler;
import pl.sybebex.floorplans.network.dao.model.NewsListItem;
import pl.sybebex.floorplans.network.dao.model.NewsListItemsResponse;
import pl.sybebex.floorplans.ui.util.AdapterNewsListItemList;
import pl.sybebex.floorplans.utils.UIUtils;

public class HereAndNowFragmentIndexList extends BaseRootFragment {

    private static final String TAG = HereAndNowFragmentIndexList.class.getSimpleName();

    /**
     * Shown when the list has no items or loading failed; tapping it retries the download for the
     * current tab.
     */
    private TextView mEmptyView;

    /**
     * Static, so every instance shares one value; onCreateView resets it to 1 each time the view
     * is built.
     */
    private static int tabID = 1; // 1=messages, 2=events

    /**
     * Behave as a radio pair: each click checks its own button and unchecks the other.
     */
    private ToggleButton messagesButton, eventsButton;

    // for search
    private boolean isSearchMode;
    /**
     * Visible only in search mode; onResume restores its visibility from isSearchMode, because the
     * retained fragment keeps that flag when the view is rebuilt.
     */
    private EditText mSearchView;
    /**
     * Captured when a search is attempted and passed, with the results, to the results screen.
     */
    private String mSearchQuery;

    protected AdapterNewsListItemList mAdapter;

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts sent while paused do not
     * reach this fragment.
     */
    private BroadcastReceiver mBroadcast = new HereAndNowFragmentIndexListReceiver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentTitle = R.string.here_and_now_fragment_title;
        setHasOptionsMenu(true);
        // Keeps this instance, and with it isSearchMode and mSearchQuery, across configuration
        // changes while the view is recreated.
        setRetainInstance(true);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_here_and_now_index, container, false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.list);

        messagesButton = (ToggleButton) view.findViewById(R.id.messages);
        eventsButton = (ToggleButton) view.findViewById(R.id.events);
        bindButtons();

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // set default tab
        tabID = 1;
        // tabID has just been reset to 1, so the buttons are set to match; any tab chosen before
        // the view was rebuilt is dropped.
        messagesButton.setChecked(true);
        eventsButton.setChecked(false);

        // Starts with whatever the cache holds for tab 1, possibly an empty list, so something can
        // show before the server answers.
        mAdapter = new AdapterNewsListItemList(getContentFromCache(), R.layout.row_card_index_item, getBaseActionBarActivity(), false);

        mEmptyView = (TextView) view.findViewById(R.id.EmptyView);
        mEmptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryToRefreshData();
            }
        });

        mSearchView = (EditText) view.findViewById(R.id.searchViewNews);
        mSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Searches on the layout's own action id, on IME_NULL (sent for a hardware Enter
                // key) or on Done; returning false lets any other action get default handling.
                if (id == R.id.searchBenefits || id == EditorInfo.IME_NULL || id == EditorInfo.IME_ACTION_DONE) {
                    attemptSearch();
                    return true;
                }
                return false;
            }
        });

        // After a full data change the empty label is only shown or hidden, passing false so an
        // empty answer does not start another request.
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                checkAdapterIsEmpty(false);
            }
        });
        mRecyclerView.setAdapter(mAdapter);
        // Asks the server for the current tab on every view creation, even when the cache already
        // had items.
        tryToRefreshData();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isSearchMode) {
            mSearchView.setVisibility(View.VISIBLE);
        } else {
            mSearchView.setVisibility(View.GONE);
        }
        // Covers success and error for both the list request and the search request, all handled
        // by the same receiver.
        IntentFilter localIntentFilter = new IntentFilter(NetworkIntentService.ACTION_NEWS2 + NetworkIntentService.ACTION_SUFFIX_OK);
        localIntentFilter.addAction(NetworkIntentService.ACTION_NEWS2 + NetworkIntentService.ACTION_SUFFIX_ERROR);
        localIntentFilter.addAction(NetworkIntentService.ACTION_SEARCH_NEWS + NetworkIntentService.ACTION_SUFFIX_OK);
        localIntentFilter.addAction(NetworkIntentService.ACTION_SEARCH_NEWS + NetworkIntentService.ACTION_SUFFIX_ERROR);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcast, localIntentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard before the fragment goes out of view.
        UIUtils.hideSoftInput(mSearchView, getActivity());
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcast);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UIUtils.hideSoftInput(mSearchView, getActivity());
    }

    private void tryToRefreshData() {
        // The progress bar stays until the receiver gets a success or error broadcast for the list
        // action.
        showOrHideProgressBar(true);
        Bundle bundle = new Bundle();
        // tabID is sent as the news id, so the request matches the selected tab.
        bundle.putInt(NetworkIntentService.EXTRA_NEWS_ID, tabID);
        NetworkIntentService.commandDispatcher(getActivity(), NetworkIntentService.ACTION_NEWS2, bundle);
    }

    private void bindButtons(){
        messagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messagesButton.setChecked(true);
                eventsButton.setChecked(false);
                // only change on diff
                if (tabID == 2) {
                    tabID = 1;
                    // Reloads the adapter for the newly chosen tab from the cache, then requests
                    // the server only if that left no items.
                    updateDataInAdapter();
                    checkAdapterIsEmpty(true);
                }
            }
        });

        eventsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                eventsButton.setChecked(true);
                messagesButton.setChecked(false);
                // only change on diff
                if (tabID == 1) {
                    tabID = 2;
                    updateDataInAdapter();
                    checkAdapterIsEmpty(true);
                }
            }
        });

    }

    /**
     * With items, hides the empty label; with none, either requests the server again (tab switch)
     * or shows the label (after a data change). For example, switching to tab 2 with nothing
     * cached calls tryToRefreshData, and the later data change comes back here with false.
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
        }
    }

    private void updateDataInAdapter() {

        // Guards calls made before onCreateView has created the adapter.
        if (mAdapter != null) {
            Log.d(TAG, "updateDataInAdapter " );
            mAdapter.updateData(getContentFromCache());
        } else {
            Log.d(TAG, "updateDataInAdapter is null");
        }

    }

    /**
     * Looks up the cached response under the list action, an underscore, tabID and the suffix
     * "_0_0", so tab 2 uses ACTION_NEWS2 + "_2_0_0". Returns a new empty list when the app, the
     * response or its news list is null, so callers never get null.
     */
    private ArrayList<NewsListItem> getContentFromCache() {

        ArrayList<NewsListItem> lst = new ArrayList<NewsListItem>();
        FloorplansApp app = getFloorplansApp();
        if (app != null) {
            // Stores the app as the cache interface field before reading from it.
            mCacheInterface = app;
            NewsListItemsResponse resp = (NewsListItemsResponse) mCacheInterface.getItem(NetworkIntentService.ACTION_NEWS2 + "_" + tabID + "_0_0");
            if (resp != null) {
                if (resp.getNews() != null) {
                    lst = resp.getNews();
                }
            } else {
                Log.d(TAG, "getContentFromCache resp is null");
            }
        } else {
            Log.d(TAG, "getContentFromCache app is null");
        }
        return lst;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        Log.d(TAG, "onOptionsItemSelected " + item.getItemId());
        switch (item.getItemId()) {
            case R.id.action_search_news:
                // Toggles search mode, then invalidates the menu so onPrepareOptionsMenu swaps the
                // search icon.
                showSearch(!isSearchMode);
                getBaseActionBarActivity().supportInvalidateOptionsMenu();
                break;
            default:
                // Any other item is left to the parent, and its result is returned.
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

    /**
     * Only logs while the search view is null, as before onCreateView. Otherwise records the mode;
     * entering clears the old text, slides the box in and focuses it, and leaving hides it with a
     * slide animation.
     */
    protected void showSearch(boolean search) {
        Log.d(TAG, "showSearch " + search);
        if (mSearchView != null) {
            isSearchMode = search;
            if (search) {
                mSearchView.setText("");
                mSearchView.setVisibility(View.VISIBLE);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_top);
                mSearchView.setAnimation(anim);
                anim.start();
                mSearchView.requestFocus();
            } else {
                mSearchView.setVisibility(View.GONE);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_top);
                mSearchView.setAnimation(anim);
                anim.start();
            }
        } else {
            Log.w(TAG, "showSearch is null at:" + search);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Log.d(TAG, "onPrepareOptionsMenu " + isSearchMode);
        try {
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getItemId() == R.id.action_search_news) {
                    Log.d(TAG, "onPrepareOptionsMenu set checked");
                    menu.getItem(i).setIcon(isSearchMode ? R.drawable.ic_ab_szukaj_press : R.drawable.ic_ab_szukaj);
                }
            }
        }catch(NullPointerException e){
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Attempts to send a search request to server.
     */
    private void attemptSearch() {

        // Reset errors.
        mSearchView.setError(null);

        // Store the query at the time of the search attempt.
        mSearchQuery = mSearchView.getText().toString();

        // An empty query or one under three characters, such as "ab", gets a field error and focus
        // instead of a search; a valid query is still not sent when there is no network, and a
        // toast explains why.
        boolean cancel = false;
        View focusView = null;
        if (TextUtils.isEmpty(mSearchQuery)) {
            mSearchView.setError(getString(R.string.error_field_required));
            focusView = mSearchView;
            cancel = true;
        } else if (mSearchQuery.length() < 3) {
            mSearchView.setError(getString(R.string.error_search_too_short));
            focusView = mSearchView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt the search and focus the
            // field with an error.
            focusView.requestFocus();
        } else if (!PhoneUtils.isNetworkAvail(getActivity())) {
            UIUtils.showToast(getActivity(), UIUtils.getErrorMessageByErrCode(getActivity(), CustomErrorHandler.ERROR_NO_NETWORK_AVAIL));
        } else {

            // Hides the keyboard before sending, so the results screen opens without it.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);

            Bundle bundle = new Bundle();
            bundle.putString(NetworkIntentService.EXTRA_SEARCH_QUERY, mSearchQuery);
            // Start index 0 requests the first page; the results screen asks for later pages with
            // multiples of the default offset.
            bundle.putInt(NetworkIntentService.EXTRA_SEARCH_START_INDEX, 0);
            startNetworkAction(NetworkIntentService.ACTION_SEARCH_NEWS, bundle, true);
        }
    }

    /**
     * Shows the progress bar and hands the action with its extras to the network service.
     */
    private void startNetworkAction(String action, Bundle extras, boolean showProgress) {
        Log.d(TAG, "startNetworkAction ");
        showOrHideProgressBar(true);
        NetworkIntentService.commandDispatcher(getActivity(), action, extras);
    }

    /**
     * Swaps this fragment for the results list inside root_frame_here_and_now, passing the results
     * and the query as arguments. Adding the transaction to the back stack lets Back return here,
     * and the action bar title changes to the results title.
     */
    public void showSearchResult(ArrayList<NewsListItem> data) {

        // open the search results screen

        FragmentTransaction ft = getBaseActionBarActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.open_next_start, R.anim.close_next_start, R.anim.open_next_back,
                        R.anim.close_next_back);

        Fragment fragment = new HereAndNowNewsResultListFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(NetworkIntentService.EXTRA_ARRAY_LIST_NEWS, data);
        bundle.putString(NetworkIntentService.EXTRA_SEARCH_QUERY, mSearchQuery);
        fragment.setArguments(bundle);
        ft.replace(R.id.root_frame_here_and_now, fragment);

        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);
        ft.commit();
        getBaseActionBarActivity().addInceptionLevel();
        getBaseActionBarActivity().setActionBarTitle(getString(R.string.jestem_tu_title_wyniki),false);
    }

    @Override
    public void onStart() {
        // Reports this screen to Google Analytics each time the fragment starts.
        super.onStart();
        ((FloorplansApp) getActivity().getApplication()).sendGoogleAnalyticsScreen(getString(R.string.ga_here_and_now));
    }

    public class HereAndNowFragmentIndexListReceiver extends BroadcastReceiver {
        /**
         * Passed to showErrorToastInSwipe as this list's position in the host.
         */
        private static final int TAB_POSITION_IN_HOST = 1;

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String errMsg = intent.getStringExtra(NetworkIntentService.EXTRA_ERR_MSG);
            int errCode = intent.getIntExtra(NetworkIntentService.EXTRA_ERR_CODE, 0);
            Log.d(TAG, String.format("onReceive action: %s errMsg: %s  errCode: %s", action, errMsg, errCode));
            // Unauthorized is checked first, for any of the four actions, and sends the user to
            // login; errCode is 0 when the extra is missing.
            if (CustomErrorHandler.ERROR_HTTP_UNAUTHORIZED == errCode) {
                SessionUtils.callLoginActivity(getActivity(), errMsg);
            } else if ((NetworkIntentService.ACTION_NEWS2 + NetworkIntentService.ACTION_SUFFIX_OK).equals(action)) {
                Log.d(TAG, "ACTION_NEWS2_OK");
                showOrHideProgressBar(false);
                // Re-reads the cache rather than taking data from the intent.
                updateDataInAdapter();
            } else if ((NetworkIntentService.ACTION_NEWS2 + NetworkIntentService.ACTION_SUFFIX_ERROR).equals(action)) {
                Log.d(TAG, "ACTION_NEWS2_ERROR");
                showOrHideProgressBar(false);
                showErrorToastInSwipe(errMsg, TAB_POSITION_IN_HOST);
                // Showing the label lets the user tap it to retry.
                mEmptyView.setVisibility(View.VISIBLE);
            } else if ((NetworkIntentService.ACTION_SEARCH_NEWS + NetworkIntentService.ACTION_SUFFIX_OK).equals(action)) {
                Log.d(TAG, "ACTION_SEARCH_NEWS_OK");
                showOrHideProgressBar(false);
                ArrayList<NewsListItem> data = intent.getParcelableArrayListExtra(NetworkIntentService.EXTRA_ARRAY_LIST_NEWS);
                // A null list means no results extra came back; any list, even an empty one, opens
                // the results screen.
                if (data != null) {
                    showSearchResult(data);
                } else {
                    UIUtils.showToast(getActivity(), R.string.error_search_post_no_result );
                }
            } else if ((NetworkIntentService.ACTION_SEARCH_NEWS + NetworkIntentService.ACTION_SUFFIX_ERROR).equals(action)) {
                showOrHideProgressBar(false);
                // A failed search shows a dialog with the error message.
                showDialogInfo(errMsg, getString(R.string.btn_ok), null, "no_search_news");
            }
        }
    }

}

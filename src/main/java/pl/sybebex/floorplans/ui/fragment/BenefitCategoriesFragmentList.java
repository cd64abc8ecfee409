/*
 * Shows the benefit categories held in the application cache as a list of cards, with a search
 * field above it that can be shown or hidden. When the view is built and the cache is empty, it
 * asks NetworkIntentService to fetch the categories. The answer comes back as a local broadcast,
 * which the inner receiver handles only between onResume and onPause. A category result reloads
 * the adapter from the cache. A search result replaces this fragment with
 * BenefitListByCategoryIdFragment, which carries the results. Search mode is kept in isSearchMode:
 * the options menu sets it, and it is read when the view is built and when the menu icon is
 * redrawn.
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
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.sybebex.floorplans.FloorplansApp;
import pl.sybebex.floorplans.Log;
import pl.sybebex.floorplans.PhoneUtils;
import pl.sybebex.floorplans.R;
import pl.sybebex.floorplans.network.NetworkIntentService;
import pl.sybebex.floorplans.network.SessionUtils;
import pl.sybebex.floorplans.network.dao.CustomErrorHandler;
import pl.sybebex.floorplans.network.dao.model.BenefitCategoriesResponseV2;
import pl.sybebex.floorplans.network.dao.model.BenefitCategoryItemV2;
import pl.sybebex.floorplans.network.dao.model.BenefitItem;
import pl.sybebex.floorplans.ui.activity.BaseActionBarActivity;
import pl.sybebex.floorplans.ui.animation.ActivitySwitcher;
import pl.sybebex.floorplans.ui.animation.AnimationFactory;
import pl.sybebex.floorplans.ui.util.CardBenefitCategoryAdapter;
import pl.sybebex.floorplans.utils.UIUtils;

public class BenefitCategoriesFragmentList extends BaseRootFragment {
    private static final String TAG = BenefitCategoriesFragmentList.class.getSimpleName();

    /**
     * Created once with the fragment and reused by every register and unregister pair in onResume
     * and onPause.
     */
    private BroadcastReceiver mBroadcast = new BenefitCategoriesFragmentListReceiver();

    private CardBenefitCategoryAdapter mAdapter;
    private TextView mEmptyView;

    /**
     * Outlives the view. onCreateView reads it to set the field's first visibility, and
     * onPrepareOptionsMenu reads it to choose the search icon.
     */
    private boolean isSearchMode;
    /*
     * The Search Query.
     */
    private String mSearchQuery;

    private EditText mSearchView;

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentTitle = R.string.benefit_offer_fragment_title;
        // Without this flag, onPrepareOptionsMenu and onOptionsItemSelected would not be called
        // for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_benefit_categories, container, false);

        mSearchView = ((EditText) view.findViewById(R.id.searchViewBenefits));
        mSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction( TextView textView, int id, KeyEvent keyEvent) {
                boolean handled = false;
                // The search key, Done, or IME_NULL (sent for a hardware Enter) runs the search
                // and closes the keyboard. Any other action returns false and is left to the
                // default handling.
                if (id == R.id.searchBenefits || id == EditorInfo.IME_NULL || id == EditorInfo.IME_ACTION_DONE) {
                    BenefitCategoriesFragmentList.this.attemptSearch();
                    UIUtils.hideSoftInput(mSearchView, getActivity());
                    handled = true;
                }
                return handled;
            }
        });

        // Sets the field's visibility from isSearchMode without animation, so a rebuilt view
        // matches the saved search state.
        if (isSearchMode) {
            mSearchView.setVisibility(View.VISIBLE);
        } else {
            mSearchView.setVisibility(View.GONE);
        }

        // setup list view
        mRecyclerView = (RecyclerView) view.findViewById(R.id.list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter starts with whatever the cache holds now, which may be an empty list. Later
        // network results replace this content through updateDataInAdapter.
        mAdapter = new CardBenefitCategoryAdapter(getContentFromCache(), R.layout.row_card_benefit_category, (BaseActionBarActivity) getActivity(),
                view);

        mEmptyView = (TextView) view.findViewById(R.id.EmptyView);


        // On each full data change the empty view is checked again with tryToRefresh false. An
        // empty result therefore shows the empty view and does not start another fetch.
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                checkAdapterIsEmpty(false);
            }

        });

        mRecyclerView.setAdapter(mAdapter);

        // load data from the network if the cache is empty
        checkAdapterIsEmpty(true);
        return view;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {

        // The flip-in runs on every resume. Item animations are turned on only in the finish
        // callback, after the whole view has turned in.
        ActivitySwitcher.animationFlipYIn(getView(), AnimationFactory.FlipDirection.LEFT_RIGHT, getBaseActionBarActivity()
                .getWindowManager(), new ActivitySwitcher.AnimationFinishedListener() {
            @Override
            public void onAnimationFinished() {
                mAdapter.setItemAnimationEnabled(true);
            }
        });

        super.onResume();
        /*
         * Setup BroadcastReceiver
         */
        IntentFilter intentFilter = new IntentFilter(NetworkIntentService.ACTION_BENEFIT_CATEGORY2 + NetworkIntentService.ACTION_SUFFIX_ERROR);
        intentFilter.addAction(NetworkIntentService.ACTION_BENEFIT_CATEGORY2 + NetworkIntentService.ACTION_SUFFIX_OK);
        intentFilter.addAction(NetworkIntentService.ACTION_SEARCH_BENEFIT + NetworkIntentService.ACTION_SUFFIX_OK);
        intentFilter.addAction(NetworkIntentService.ACTION_SEARCH_BENEFIT + NetworkIntentService.ACTION_SUFFIX_ERROR);
        // Listens for both the OK and the error broadcasts of the category fetch and of the
        // benefit search. Registering here and unregistering in onPause means a broadcast sent
        // while the fragment is paused never reaches it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcast, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcast);
        // The keyboard is closed on every pause, whether or not search mode is on.
        UIUtils.hideSoftInput(mSearchView, getActivity());
    }

    /**
     * As an inner class it calls the fragment's UI methods directly. It is registered only while
     * the fragment is resumed, so getActivity() is attached when it runs.
     */
    public class BenefitCategoriesFragmentListReceiver extends BroadcastReceiver {

        @Override
        /**
         * Receive messages from NetworkIntentService
         */
        public void onReceive( Context context, Intent response) {
            String action = response.getAction();
            String errMsg = response.getStringExtra(NetworkIntentService.EXTRA_ERR_MSG);
            // If the error code extra is missing, the code defaults to 0.
            int errCode = response.getIntExtra(NetworkIntentService.EXTRA_ERR_CODE, 0);

            Log.d(TAG, String.format("onReceive action: %s errMsg: %s  errCode: %s", action, errMsg, errCode));

            // The unauthorized check runs before any action is matched. An unauthorized code on
            // any received action sends the user to the login screen and skips everything else,
            // including hiding the progress bar.
            if (CustomErrorHandler.ERROR_HTTP_UNAUTHORIZED == errCode) {
                SessionUtils.callLoginActivity(getActivity(), errMsg);

                return;
            } else if (NetworkIntentService.ACTION_ERROR.equals(action)) {
                // generic network errors are ignored here
            } else if ((NetworkIntentService.ACTION_BENEFIT_CATEGORY2 + NetworkIntentService.ACTION_SUFFIX_OK).equals(action)) {
                Log.d(TAG, "ACTION_BENEFIT_CATEGORY2_OK");
                showOrHideProgressBar(false);
                // The new categories are read back from the application cache, not from the
                // intent. This step only works if the cache already holds the fresh response.
                updateDataInAdapter();
            } else if ((NetworkIntentService.ACTION_BENEFIT_CATEGORY2 + NetworkIntentService.ACTION_SUFFIX_ERROR).equals(action)) {
                showOrHideProgressBar(false);
                // With nothing to show, the empty view says so.
                checkAdapterIsEmpty(false);
            } else if ((NetworkIntentService.ACTION_SEARCH_BENEFIT + NetworkIntentService.ACTION_SUFFIX_OK).equals(action)) {
                showOrHideProgressBar(false);

                ArrayList<BenefitItem> container = response.getParcelableArrayListExtra(NetworkIntentService.EXTRA_ARRAY_LIST_BENEFITS);

                // If a search success carries no results extra, only the progress bar is hidden
                // and the screen stays as it was.
                if (container != null) {
                    BenefitCategoriesFragmentList.this.showSearchResult(container);
                }
            } else if ((NetworkIntentService.ACTION_SEARCH_BENEFIT + NetworkIntentService.ACTION_SUFFIX_ERROR).equals(action)) {
                showOrHideProgressBar(false);
                // The service's error message is shown in a dialog with a single OK button.
                BenefitCategoriesFragmentList.this.showDialogInfo(errMsg, getString(R.string.btn_ok), null, "no_benefit");
            }
        }
    }

    /**
     * Returns the categories of the cached category response. If the application object or the
     * cached response is missing, it returns a new empty list instead. It also sets
     * mCacheInterface to the application as a side effect.
     */
    private List<BenefitCategoryItemV2> getContentFromCache() {

        ArrayList<BenefitCategoryItemV2> tabs1 = new ArrayList<BenefitCategoryItemV2>();

        FloorplansApp app = getFloorplansApp();
        if (app != null) {
            mCacheInterface = app;
            BenefitCategoriesResponseV2 resp = (BenefitCategoriesResponseV2) mCacheInterface.getItem(NetworkIntentService.ACTION_BENEFIT_CATEGORY2);
            if (resp != null) {
                tabs1 = resp.getCategoriesObj();
            } else {
                Log.d(TAG, "getContentFromCache resp is null");

            }
        } else {
            Log.d(TAG, "getContentFromCache app is null");
        }
        return tabs1;
    }

    /*
    * Start Service by commandDispatcher
    */
    private void tryToRefreshData() {
        Log.d(TAG, "tryToRefreshData ");
        showOrHideProgressBar(true);
        // The progress bar stays visible until the receiver hides it on a category OK or error
        // broadcast.
        NetworkIntentService.commandDispatcher(getActivity(), NetworkIntentService.ACTION_BENEFIT_CATEGORY2, null);
    }

    /**
     * Returns true only when the adapter is empty and a fetch has been started. With tryToRefresh
     * true, the empty view is left as it is while the fetch runs. With tryToRefresh false, an
     * empty adapter shows the empty view. A non-empty adapter always hides it.
     */
    private boolean checkAdapterIsEmpty(boolean tryToRefresh) {
        boolean refreshModeOn = false;
        if (mAdapter.getItemCount() == 0) {
            if (tryToRefresh) {
                tryToRefreshData();
                refreshModeOn = true;
            } else {
                mEmptyView.setVisibility(View.VISIBLE);
            }
        } else {
            mEmptyView.setVisibility(View.GONE);
        }
        return refreshModeOn;
    }

    private void updateDataInAdapter() {
        // Guards against a broadcast arriving before onCreateView has built the adapter.
        if (mAdapter != null) {
            Log.d(TAG, "updateDataInAdapter ");
            mAdapter.updateData(getContentFromCache());
        } else {
            Log.d(TAG, "updateDataInAdapter is null");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected " + item.getItemId());
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_search_benefts:
                showSearch(!isSearchMode);
                // Search mode is toggled first. Invalidating the menu afterwards makes
                // onPrepareOptionsMenu redraw the search icon for the new state.
                getBaseActionBarActivity().supportInvalidateOptionsMenu();
                result = true;

                break;
            default: {
                result = super.onOptionsItemSelected(item);
            }
            break;
        }
        return result;
    }

    /**
     * @param showOrHideSearch
     */
    protected void showSearch( boolean showOrHideSearch) {
        Log.d(TAG, "showSearch " + showOrHideSearch);
        if (mSearchView != null) {
            isSearchMode = showOrHideSearch;

            // Removes any animation still attached from an earlier toggle before a new one is set.
            mSearchView.clearAnimation();
            if (!mSearchView.isShown()) {
                Log.d(TAG, "showSearch start showing");
                mSearchView.setText("");
                mSearchView.setVisibility(View.VISIBLE);
                Animation animSlideOut = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_top);
                mSearchView.setAnimation(animSlideOut);

                animSlideOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart( Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat( Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd( Animation animation) {
                        // Request focus once the animation is complete.
                        mSearchView.requestFocus();
                    }
                });
                animSlideOut.start();
            } else {
                Log.d(TAG, "showSearch start hiding");
                Animation animSlideOut = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_top);
                mSearchView.setAnimation(animSlideOut);

                animSlideOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart( Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat( Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd( Animation animation) {
                        // Visibility changes only after the animation, so the field stays visible
                        // while it slides away.
                        mSearchView.setVisibility(View.GONE);
                        mSearchView.invalidate();
                    }
                });
                animSlideOut.start();

            }

        } else {
            Log.w(TAG, "showSearch is null at:" + showOrHideSearch);
        }
    }

    @Override
    /**
     * Use onPrepareOptionsMenu to dynamically change optionsmenu layout
     */
    public void onPrepareOptionsMenu(Menu menu) {
        Log.d(TAG, "onPrepareOptionsMenu " + isSearchMode);
        try {
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getItemId() == R.id.action_search_benefts) {
                    Log.d(TAG, "onPrepareOptionsMenu set checked");
                    if (isSearchMode) {
                        menu.getItem(i).setIcon(R.drawable.ic_ab_szukaj_press);
                    } else {
                        menu.getItem(i).setIcon(R.drawable.ic_ab_szukaj);
                    }
                }
            }
        } catch (NullPointerException nullPointerException) {
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Validates the search query entered by the user and, if there are no
     * errors, starts the benefit search.
     */
    private boolean attemptSearch() {

        // Reset errors.
        mSearchView.setError(null);

        // Store values at the time of the search attempt.
        mSearchQuery = mSearchView.getText().toString();

        // Returns true only when a search request was sent. An empty or too-short query puts an
        // error on the field and focuses it. For example, "ab" has length 2 and fails the minimum
        // of 3, while "abc" passes.
        View focusView = null;
        boolean cancel = false;

        // Check if the user entered one.
        if (TextUtils.isEmpty(mSearchQuery)) {
            mSearchView.setError(getString(R.string.error_field_required));
            focusView = mSearchView;
            cancel = true;
        }
        // Check for a valid search (if the user entered something)
        else if (mSearchQuery.length() < 3) {
            mSearchView.setError(getString(R.string.error_search_too_short));
            focusView = mSearchView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt the search and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and retrieve the data in the background.
            if (!PhoneUtils.isNetworkAvail(getActivity())) {
                // With no network the user sees a toast and no request is sent. mSearchQuery still
                // holds the rejected text.
                UIUtils.showToast(getActivity(), UIUtils.getErrorMessageByErrCode(getActivity(), CustomErrorHandler.ERROR_NO_NETWORK_AVAIL));
                return false;
            }

            Bundle params = new Bundle();
            params.putString(NetworkIntentService.EXTRA_SEARCH_QUERY, mSearchQuery);
            // The result comes back as an ACTION_SEARCH_BENEFIT OK or error broadcast, which the
            // receiver handles only while the fragment is resumed.
            startNetworkAction(NetworkIntentService.ACTION_SEARCH_BENEFIT, params, true);

            return true;
        }
        return false;
    }

    /*
     * Start the given network action
     */
    private void startNetworkAction( String action, Bundle params, boolean showProgressBar) {
        Log.d(TAG, "startNetworkAction ");
        showOrHideProgressBar(true);
        NetworkIntentService.commandDispatcher(getActivity(), action, params);
    }

    /**
     * Flips the current view out. Only after that animation finishes does it replace the root
     * frame with the results fragment. mSearchQuery is read inside the callback, so it carries
     * whatever attemptSearch stored last.
     */
    public void showSearchResult( final ArrayList<BenefitItem> container) {

        ActivitySwitcher.animationFlipYOut(getView(), AnimationFactory.FlipDirection.LEFT_RIGHT, getBaseActionBarActivity()
                .getWindowManager(), new ActivitySwitcher.AnimationFinishedListener() {
            @Override
            public void onAnimationFinished() {

                // The transaction uses the activity's fragment manager, so root_frame must be a
                // container in the activity's layout.
                FragmentTransaction trans = BenefitCategoriesFragmentList.this.getBaseActionBarActivity().getSupportFragmentManager()
                        .beginTransaction();

                Fragment mFragment = new BenefitListByCategoryIdFragment();

                Bundle args = new Bundle();

                args.putParcelableArrayList(NetworkIntentService.EXTRA_ARRAY_LIST_BENEFITS, container);
                args.putString(NetworkIntentService.EXTRA_SEARCH_QUERY, mSearchQuery);
                mFragment.setArguments(args);
                trans.replace(R.id.root_frame, mFragment);
                trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                /*
                 * Store transaction on stack
                 */
                trans.addToBackStack(null);
                // The transaction is committed before the inception level, the action bar title
                // and the analytics screen are updated. Because it is on the back stack, Back
                // returns to this list.
                trans.commit();

                /*
                 * increase inceptionLevel
                 */
                BenefitCategoriesFragmentList.this.getBaseActionBarActivity().addInceptionLevel();
                /*
                 * Set ActionBar correctly
                 */
                BenefitCategoriesFragmentList.this.getBaseActionBarActivity().setActionBarTitle(
                        BenefitCategoriesFragmentList.this.getString(R.string.jestem_tu_title_wyniki), false);

                ((FloorplansApp) BenefitCategoriesFragmentList.this.getActivity().getApplication())
                        .sendGoogleAnalyticsScreen(BenefitCategoriesFragmentList.this.getString(
                                R.string.ga_benefits_search, mSearchQuery));
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
        ((FloorplansApp) getActivity().getApplication()).sendGoogleAnalyticsScreen(getString(R.string.ga_benefits));
    }

}

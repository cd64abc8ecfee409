/*
 * Shows a full-screen pager of detail pages for one of three list kinds, picked by the type extra
 * of the launching intent, which also carries the list and the starting position. onCreate builds
 * the matching adapter, sets the page count and the background, then restores the page after
 * recreation. onSaveInstanceState writes the page count and current page under the keys onCreate
 * reads back. Each onResume re-reads the launch intent, and a notification action there sends a
 * delayed local broadcast carrying a project id. Back presses, including the toolbar home button,
 * go to a registered listener when one is set.
 */
package pl.sybebex.floorplans.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;

import de.inovex.android.widgets.ViewPager3D;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import pl.sybebex.floorplans.FloorplansConstant;
import pl.sybebex.floorplans.Log;
import pl.sybebex.floorplans.R;
import pl.sybebex.floorplans.intf.OnBackPressedListener;
import pl.sybebex.floorplans.network.GcmIntentService;
import pl.sybebex.floorplans.network.NetworkIntentService;
import pl.sybebex.floorplans.network.dao.model.NewsDetailsItemDescriptor;
import pl.sybebex.floorplans.network.dao.model.Project;
import pl.sybebex.floorplans.ui.util.CardItemBase;
import pl.sybebex.floorplans.ui.util.CardItemBaseFragmentAdapter;
import pl.sybebex.floorplans.ui.util.IndexListAdapter;
import pl.sybebex.floorplans.ui.util.NewsDetailsItemFragmentAdapter;
import pl.sybebex.floorplans.ui.util.ProjectsDetailsItemAdapter;
import pl.sybebex.floorplans.utils.LocalStorage;

public class DetailedFullScreenActivity extends BaseActionBarActivity {

    /**
     * Action of the local broadcast that handleIntent sends after a notification intent; the
     * broadcast carries the GcmIntentService project-id extra.
     */
    public static final String ACTION_END_PROJECT = "action.end.project";

    private ViewPager3D pager;
    /**
     * Starts at 1 and is replaced by the list size when the type matches one of the three
     * branches. It is overwritten from saved state only after set_max_pages has already used it,
     * so the restored value only affects what is saved next.
     */
    private int num_pages = 1;
    private String mTitle;
    /**
     * Holds weak references so the list does not keep fragments alive. Entries are never removed,
     * so cleared references stay in the list and are skipped when it is read.
     */
    List<WeakReference<Fragment>> fragList = new ArrayList<WeakReference<Fragment>>();
    IndexListAdapter.ListType mCurrentType;
    /**
     * When non-null, this fully replaces the default back behaviour in onBackPressed.
     */
    protected OnBackPressedListener onBackPressedListener;


    public static final String EXTRA_TITLE = "pl.sybebex.floorplans.adapter.title";
    public static final String EXTRA_LIST = "pl.sybebex.floorplans.adapter.list";
    public static final String EXTRA_LIST_NEWS = "pl.sybebex.floorplans.adapter.listNews";
    public static final String EXTRA_LIST_PROJECTS = "pl.sybebex.floorplans.adapter.listProjects";
    public static final String EXTRA_LIST_CURRENT_POSS = "pl.sybebex.floorplans.adapter.position";
    public static final String EXTRA_TYPE = "pl.sybebex.floorplans.adapter.type";
    public static final String EXTRA_SHOW_REVIEW = "pl.sybebex.floorplans.adapter.show_review";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_benefit_fullscreen);
        Intent intent = getIntent();


        pager = (ViewPager3D) findViewById(R.id.awesomepager);


        // Falls back to position 1 when the extra is absent.
        int curPage = intent.getIntExtra(EXTRA_LIST_CURRENT_POSS, 1);
        mTitle = intent.getStringExtra(EXTRA_TITLE);
        // The extra must exactly match a constant name: a missing extra makes valueOf throw
        // NullPointerException, and an unknown name throws IllegalArgumentException.
        mCurrentType = IndexListAdapter.ListType.valueOf(intent.getStringExtra(EXTRA_TYPE));


        // Each branch reads its list from its own extra key; a missing list would fail at size().
        if (mCurrentType.equals(IndexListAdapter.ListType.BENEFIT_LIST)) {
            ArrayList<CardItemBase> cardItems = intent.getParcelableArrayListExtra(EXTRA_LIST);

            num_pages = cardItems.size();


            // The benefit and news adapters also receive the search-query extra, while the
            // projects adapter does not.
            CardItemBaseFragmentAdapter mAdapter = new CardItemBaseFragmentAdapter(getSupportFragmentManager(), this,
                    cardItems, mTitle, mCurrentType, intent.getStringExtra(NetworkIntentService.EXTRA_SEARCH_QUERY));

            pager.setAdapter(mAdapter);

        } else if (mCurrentType.equals(IndexListAdapter.ListType.NEWS_EVENT)) {
            ArrayList<NewsDetailsItemDescriptor> newsItems = intent.getParcelableArrayListExtra(EXTRA_LIST_NEWS);

            num_pages = newsItems.size();

            NewsDetailsItemFragmentAdapter mAdapter = new NewsDetailsItemFragmentAdapter(getSupportFragmentManager(), this,
                    newsItems, mTitle, mCurrentType, intent.getStringExtra(NetworkIntentService.EXTRA_SEARCH_QUERY));

            pager.setAdapter(mAdapter);


        } else if (mCurrentType.equals(IndexListAdapter.ListType.PROJECTS_LIST)) {
            ArrayList<Project> projects = intent.getParcelableArrayListExtra(EXTRA_LIST_PROJECTS);

            num_pages = projects.size();


            ProjectsDetailsItemAdapter mAdapter = new ProjectsDetailsItemAdapter(getSupportFragmentManager(), this,
                    projects, mTitle, mCurrentType);


            pager.setAdapter(mAdapter);

        }


        // For a type outside the three branches, no adapter is set and the page count stays 1.
        pager.set_max_pages(num_pages);
        // Keeps one page on each side of the current one attached.
        pager.setOffscreenPageLimit(1);

        pager.setCurrentItem(curPage);


        // Absolute path of the background file in the app's private files directory.
        String pathName = getFilesDir() + "/" + FloorplansConstant.BACKGROUND_NEW_FILE;

        // The stored background is tried only when the "bgurl" preference is non-empty. If
        // setBackgroundUri returns false, or nothing is stored, the bundled asset is used.
        if (!TextUtils.isEmpty(LocalStorage.getStringSharedPreferences(this, "bgurl"))) {
            if (pager.setBackgroundUri(pathName)) {
                // setBackground ok
            } else {
                pager.setBackgroundAsset(FloorplansConstant.BACKGROUND_ASSET);
            }
        } else {
            pager.setBackgroundAsset(FloorplansConstant.BACKGROUND_ASSET);
        }


        // After recreation, the saved page overrides the position from the intent and is set
        // without animation.
        if (savedInstanceState != null) {

            num_pages = savedInstanceState.getInt("num_pages_2");
            pager.setCurrentItem(savedInstanceState.getInt("current_page_2"), false);

        }

        Log.d(TAG, "onCreate " + mTitle);


        // The toolbar is optional in the layout; when present it becomes the action bar with a
        // logo and a back arrow.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setLogo(R.drawable.actionbar_logo_tmobile_t_new);
            showBackActionBarFeature(getSupportActionBar(), true);

        }


        setActionBarTitle(mTitle, true);


        // mProgressBar is not declared in this class.
        mProgressBar = (SmoothProgressBar) findViewById(R.id.gradientProgressBar);


    }

    public void setOnBackPressedListener(OnBackPressedListener onBackPressedListener) {
        this.onBackPressedListener = onBackPressedListener;
    }


    /**
     * super is not called when a listener is set, so the activity does not finish unless the
     * listener makes it finish.
     */
    @Override
    public void onBackPressed() {
        if (onBackPressedListener != null)
            onBackPressedListener.doBack();
        else super.onBackPressed();
    }

    public ViewPager3D getPager() {
        return pager;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Uses the original launch intent on every resume, which is why handleIntent clears the
        // action after handling it.
        handleIntent(this.getIntent());
    }


    @Override
    public void onAttachFragment(Fragment fragment) {
        Log.d(TAG, "lifecycle onAttachFragment " + fragment.getId());
        // Every attached fragment is recorded, including ones that are later detached.
        fragList.add(new WeakReference<Fragment>(fragment));
    }


    /**
     * Returns strong references to the fragments not yet collected and logs each one's id.
     */
    public List<Fragment> getActiveFragments() {
        ArrayList<Fragment> ret = new ArrayList<Fragment>();
        for (WeakReference<Fragment> ref : fragList) {
            Fragment f = ref.get();
            if (f != null) {
                Log.d(TAG, "lifecycle getActiveFragments " + f.getId());
                ret.add(f);
            }
        }
        return ret;
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "lifecycle onDestroy ");
        super.onDestroy();
        // The returned list is discarded, so this call only produces the log lines.
        getActiveFragments();

    }

    private void handleIntent(Intent intent) {

        Log.d(TAG, "handleIntent ");

        if (intent != null) {
            if (intent.getExtras() != null) {
                Log.i(TAG, "handleIntent: " + intent.getExtras().toString());
            }


            Log.d(TAG, "handleIntent action: " + intent.getAction());
            Log.d(TAG, "handleIntent dataString: " + intent.getDataString());
            Log.d(TAG, "handleIntent data: " + intent.getData());
            Log.d(TAG, "handleIntent categories: " + intent.getCategories());
            Log.d(TAG, "handleIntent type: " + intent.getType());

            Log.d(TAG, "handleIntent flags: " + intent.getFlags());
            String intentAction = intent.getAction();
            // Calling equals on the constant means a null action simply fails the check.
            if (GcmIntentService.ACTION_SHOW_NOTIFICATION.equals(intentAction)) {
                String notifPrjId = intent.getStringExtra(GcmIntentService.EXTRA_NOTIF_PRJ_ID);
                // handleIntent runs on every onResume with the same launch intent. The action is
                // cleared so that later resumes find none and the notification is handled once.
                intent.setAction(null);

                // If the notification carried no project id, the broadcast carries null under the
                // same key.
                final Intent callbackIntent = new Intent(ACTION_END_PROJECT);
                callbackIntent.putExtra(GcmIntentService.EXTRA_NOTIF_PRJ_ID, notifPrjId);

                // Posted on the pager so it runs on the UI thread after a 3000 ms delay.
                pager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LocalBroadcastManager.getInstance(DetailedFullScreenActivity.this).sendBroadcast(callbackIntent);
                    }
                }, 3000);

            }
        }


    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish() so the back animations replace the default exit transition.
        overridePendingTransition(R.anim.open_next_back, R.anim.close_next_back);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("num_pages_2", num_pages);
        // Looks the pager up again by id, shadowing the field.
        ViewPager3D pager = (ViewPager3D) findViewById(R.id.awesomepager);
        outState.putInt("current_page_2", pager.getCurrentItem());
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returns true only for the home item; every other item returns false and is left
        // unhandled here.
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:

                onBackPressed();
                result = true;
                break;
            default:
        }
        return result;
    }

}

/*
 * Pages through news detail descriptors, one full-screen HereAndNowDetailedFullScreenFragment per
 * position, every page sharing one title and indicator icon. Each fragment is built by its factory
 * from the descriptor and the search text, then given a bundle with the descriptor, the list type
 * name and the search text. destroyItem only adds a log line to the base behaviour.
 */
package pl.sybebex.floorplans.ui.util;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;

import pl.sybebex.floorplans.Log;
import pl.sybebex.floorplans.R;
import pl.sybebex.floorplans.network.NetworkIntentService;
import pl.sybebex.floorplans.network.dao.model.NewsDetailsItemDescriptor;
import pl.sybebex.floorplans.ui.activity.DetailedFullScreenActivity;
import pl.sybebex.floorplans.ui.fragment.HereAndNowDetailedFullScreenFragment;

public class NewsDetailsItemFragmentAdapter extends FragmentStatePagerAdapter
        implements IconPagerAdapter {
    private static final String TAG = NewsDetailsItemFragmentAdapter.class.getSimpleName();
    /**
     * Held by reference; getCount and getItem read it directly, so the pager must be notified
     * after the list changes.
     */
    private ArrayList<NewsDetailsItemDescriptor> arraylist;
    private String mTitle;
    IndexListAdapter.ListType mCurrentType;
    private String mTextToSpan;


    public NewsDetailsItemFragmentAdapter(FragmentManager fm, Context context, ArrayList<NewsDetailsItemDescriptor> arraylist,
                                          String title, IndexListAdapter.ListType currentType,
                                          String textToSpan) {
        super(fm);
        this.arraylist = arraylist;
        this.mTitle = title;
        this.mCurrentType = currentType;
        this.mTextToSpan = textToSpan;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Log.d(TAG, "lifecycle destroyItem " + position);
        super.destroyItem(container, position, object);
    }


    @Override

    public Fragment getItem(int i) {
        // setArguments below replaces any bundle newInstance attached, so every key the fragment
        // reads has to be written into args here as well.
        Fragment fragment = HereAndNowDetailedFullScreenFragment.newInstance(arraylist.get(i), mTextToSpan);
        Bundle args = new Bundle();
        args.putParcelable(HereAndNowDetailedFullScreenFragment.EXTRA_NEWSDETAILSITEM, arraylist.get(i));
        // mCurrentType must not be null, since name() is called on it for every page.
        args.putString(DetailedFullScreenActivity.EXTRA_TYPE, mCurrentType.name());
        args.putString(NetworkIntentService.EXTRA_SEARCH_QUERY, mTextToSpan);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return arraylist.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitle;
    }

    @Override
    public int getIconResId(int index) {
        return R.drawable.page_indicator;
    }

}

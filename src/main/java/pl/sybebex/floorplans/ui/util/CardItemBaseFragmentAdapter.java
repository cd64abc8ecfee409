/*
 * Pages through a list of cards, showing one full-screen benefit detail fragment per position.
 * Each fragment gets its card, the list type name and the search text through its arguments
 * bundle. Every page reports the same title and the same indicator icon.
 */
package pl.sybebex.floorplans.ui.util;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;

import pl.sybebex.floorplans.R;
import pl.sybebex.floorplans.network.NetworkIntentService;
import pl.sybebex.floorplans.ui.activity.DetailedFullScreenActivity;
import pl.sybebex.floorplans.ui.fragment.BenefitDetailedFullScreenFragment;

public class CardItemBaseFragmentAdapter extends FragmentStatePagerAdapter
        implements IconPagerAdapter {
    /**
     * Held by reference; getCount and getItem read it directly, so the pager must be notified
     * after the list changes.
     */
    private ArrayList<CardItemBase> arraylist;
    private String mTitle;
    IndexListAdapter.ListType mCurrentType;
    private String mTextToSpan;


    public CardItemBaseFragmentAdapter(FragmentManager fm, Context context, ArrayList<CardItemBase> arraylist,
                                       String title, IndexListAdapter.ListType currentType,
                                       String textToSpan) {
        super(fm);
        this.arraylist = arraylist;
        this.mTitle = title;
        this.mCurrentType = currentType;
        this.mTextToSpan = textToSpan;

    }

    /**
     * Builds a new fragment on each call. Per-page data travels only in the arguments, which the
     * state adapter keeps when it restores pages. mCurrentType must not be null, since name() is
     * called on it.
     */
    @Override
    public Fragment getItem(int i) {
        Fragment fragment = new BenefitDetailedFullScreenFragment();
        Bundle args = new Bundle();
        args.putParcelable(BenefitDetailedFullScreenFragment.EXTRA_CARDITEMBASE, arraylist.get(i));
        args.putString(DetailedFullScreenActivity.EXTRA_TYPE, mCurrentType.name());
        // The search text is stored under the network service's query key, the same key
        // IndexListAdapter puts into its Intent.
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

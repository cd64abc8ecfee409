/*
 * Pages through projects, one full-screen AmbassadorialPanelDetailedFullScreenFragment per
 * position, every page showing the same title and indicator icon. Each fragment is built by its
 * factory from the project, then given a bundle with the project and the list type name; no search
 * text is passed.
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
import pl.sybebex.floorplans.network.dao.model.Project;
import pl.sybebex.floorplans.ui.activity.DetailedFullScreenActivity;
import pl.sybebex.floorplans.ui.fragment.AmbassadorialPanelDetailedFullScreenFragment;

public class ProjectsDetailsItemAdapter extends FragmentStatePagerAdapter
        implements IconPagerAdapter {
    private ArrayList<Project> arraylist;
    private String mTitle;
    private IndexListAdapter.ListType mCurrentType;


    public ProjectsDetailsItemAdapter(FragmentManager fm, Context context, ArrayList<Project> arraylist,
                                      String title, IndexListAdapter.ListType currentType) {
        super(fm);
        mCurrentType = currentType;
        this.arraylist = arraylist;
        this.mTitle = title;
    }

    @Override

    public Fragment getItem(int i) {
        // The bundle set below replaces any arguments newInstance attached, so the project key is
        // written here as well. A position past the list's end throws IndexOutOfBoundsException
        // from get.
        Fragment fragment = AmbassadorialPanelDetailedFullScreenFragment.newInstance(arraylist.get(i));
        Bundle args = new Bundle();
        args.putParcelable(AmbassadorialPanelDetailedFullScreenFragment.EXTRA_PROJECT, arraylist.get(i));
        // mCurrentType must not be null, since name() is called on it for every page.
        args.putString(DetailedFullScreenActivity.EXTRA_TYPE, mCurrentType.name());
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

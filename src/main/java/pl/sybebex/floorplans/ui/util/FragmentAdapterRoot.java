/*
 * Backs the top-level pager with BenefitRootFragment, HereAndNowRootFragment, ImHereRootFragment
 * and, optionally, AmbassadorialPanelRootFragment. The constructor builds the titles array from
 * string resources, and that array's length sets the page count. getItem maps each position to a
 * new root fragment in the same order as the titles. clearAll strips every fragment held by the
 * fragment manager.
 */
package pl.sybebex.floorplans.ui.util;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.viewpagerindicator.IconPagerAdapter;

import java.util.List;

import pl.sybebex.floorplans.Log;
import pl.sybebex.floorplans.R;
import pl.sybebex.floorplans.ui.fragment.AmbassadorialPanelRootFragment;
import pl.sybebex.floorplans.ui.fragment.BenefitRootFragment;
import pl.sybebex.floorplans.ui.fragment.HereAndNowRootFragment;
import pl.sybebex.floorplans.ui.fragment.ImHereRootFragment;

public class FragmentAdapterRoot extends FragmentStatePagerAdapter
        implements IconPagerAdapter {

    private String[] mTitles;
    private static final String TAG = FragmentAdapterRoot.class.getSimpleName();

    /**
     * Kept so clearAll can list and remove the manager's fragments.
     */
    private FragmentManager fragMan;

    public FragmentAdapterRoot(FragmentManager fm, Context context, boolean showAmbassador) {
        super(fm);
        this.fragMan = fm;
        // getCount follows the title count, so the page at position 3 is reachable only when
        // showAmbassador is true.
        if(showAmbassador) {
            mTitles = new String[]{context.getString(R.string.benefit_offer_fragment_title),
                    context.getString(R.string.here_and_now_fragment_title),
                    context.getString(R.string.im_here_fragment_title),
                    context.getString(R.string.ambassadorial_panel_fragment_title)
            };
        }else {
            mTitles = new String[]{context.getString(R.string.benefit_offer_fragment_title),
                    context.getString(R.string.here_and_now_fragment_title),
                    context.getString(R.string.im_here_fragment_title)
            };
        }

    }

    /**
     * Uses one transaction and one commit per fragment, and getFragments may return null, hence
     * the check. Commits run asynchronously, so the fragments are gone only once the manager
     * executes its pending transactions.
     */
    public void clearAll(){
        List<Fragment> al = fragMan.getFragments();
        if(al !=null ) {
            Log.d(TAG, "clearAll size" + al.size());
            for (Fragment frag :al ) {
                fragMan.beginTransaction().remove(frag).commit();
            }
        }
    }
    @Override
    public Fragment getItem(int position) {
        Log.d(TAG, "getItem position" + position);
        Fragment fragment = null;
        switch (position){
            case 0:
                fragment = new BenefitRootFragment();
                break;
            case 1:
                fragment = new HereAndNowRootFragment();
                break;
            case 2:
                fragment = new ImHereRootFragment();
                break;
            case 3:
                fragment = new AmbassadorialPanelRootFragment();
                break;
        }
        return fragment;
    }

      @Override
      public int getCount() {
        return mTitles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Indexes the array directly, so the position must be below getCount.
        return mTitles[position];
    }

    @Override
    public int getIconResId(int index) {
        return R.drawable.page_indicator;
    }
}

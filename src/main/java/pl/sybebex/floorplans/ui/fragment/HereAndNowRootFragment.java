/*
 * Hosts the Here and Now section as a container whose frame first gets
 * HereAndNowFragmentIndexList; that list later swaps its search results into the same frame.
 */
package pl.sybebex.floorplans.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pl.sybebex.floorplans.R;

public class HereAndNowRootFragment extends BaseRootFragment {
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentTitle = R.string.here_and_now_fragment_title;
    }
	
	private static final String TAG = HereAndNowRootFragment.class.getSimpleName();

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.fragment_here_and_now_root, container, false);

		// Uses the manager this fragment belongs to in order to put the list into the frame of the
		// inflated root layout.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.root_frame_here_and_now, new HereAndNowFragmentIndexList());
        ft.commit();
        
        return view;
	}

    @Override
    public void onResume() {
        super.onResume();
    }

}

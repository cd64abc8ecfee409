/*
 * Acts as the container for the benefit offer tab: it sets its title resource and, on each view
 * creation, puts a BenefitCategoriesFragmentList into root_frame, so the category list is the
 * first screen shown inside it.
 */
package pl.sybebex.floorplans.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pl.sybebex.floorplans.R;

public class BenefitRootFragment extends BaseRootFragment {
	private static final String TAG = BenefitRootFragment.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragmentTitle = R.string.benefit_offer_fragment_title;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_benefit_root, container, false);
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
 		// Because this runs in every onCreateView, recreating the view puts a fresh category list
 		// back into the frame.
 		transaction.replace(R.id.root_frame, new BenefitCategoriesFragmentList());
		transaction.commit();
 		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}

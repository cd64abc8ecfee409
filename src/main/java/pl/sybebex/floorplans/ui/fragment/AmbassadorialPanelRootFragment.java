/*
 * Acts as a container that places AmbassadorialPanelFragment inside its own frame. Each
 * onCreateView commits a transaction that replaces the frame's content with a new inner fragment,
 * so the list is rebuilt from cache every time. The title is set after super.onCreate so it
 * overrides the base default.
 */
package pl.sybebex.floorplans.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pl.sybebex.floorplans.R;

public class AmbassadorialPanelRootFragment extends BaseRootFragment {

	private static final String TAG = AmbassadorialPanelRootFragment.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragmentTitle = R.string.ambassadorial_panel_fragment_title;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_ambassadorial_panel_root, container, false);
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.root_frame_ambassadorial_panel, new AmbassadorialPanelFragment());
		transaction.commit();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}

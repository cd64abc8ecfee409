package pl.sybebex.floorplans.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pl.sybebex.floorplans.R;

public class ImHereRootFragment extends BaseRootFragment {
	
	private static final String TAG = ImHereRootFragment.class.getSimpleName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragmentTitle = R.string.im_here_fragment_title;
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_im_here_root, container, false);
        FragmentManager childFm = getFragmentManager();
        FragmentTransaction fragmentTransaction = childFm.beginTransaction();
        Fragment myFragment = new ImHereFragment();
        // replace removes whatever the frame currently holds before adding the new fragment.
        fragmentTransaction.replace(R.id.root_frame_im_here, myFragment);
        fragmentTransaction.commit();
        return view;
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
}

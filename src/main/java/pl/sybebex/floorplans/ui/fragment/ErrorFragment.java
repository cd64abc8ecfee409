/*
 * Shows an error title and message read from the arguments under the two EXTRA keys. For either
 * one that is absent, the layout's own text stays. Pager swiping is off from view creation until
 * onDestroy.
 */
package pl.sybebex.floorplans.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pl.sybebex.floorplans.R;
import pl.sybebex.floorplans.ui.activity.SwipeActivity;

public class ErrorFragment extends BaseRootFragment {

	private static final String TAG = ErrorFragment.class.getSimpleName();
	
	private TextView errorTitle;
	private TextView errorInfo;
	
	/**
	 * Callers put the title and message into the fragment's arguments under these keys.
	 */
	public static final String EXTRA_ERROR_FRAGMENT_TITLE = "pl.sybebex.floorplans.ui.fragment.ErrorFragment.errorTitle";
	public static final String EXTRA_ERROR_FRAGMENT_INFO = "pl.sybebex.floorplans.ui.fragment.ErrorFragment.errorInfo";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragmentTitle = R.string.rooms_fragment_title;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_error, container, false);
		((SwipeActivity) getActivity()).getPager().setPagingEnabled(false);
		
		// Arguments must be set before the view is created; without them this dereference throws.
		Bundle args = getArguments();
		String errTitle = args.getString(EXTRA_ERROR_FRAGMENT_TITLE);
		String errInfo = args.getString(EXTRA_ERROR_FRAGMENT_INFO);
		
		errorTitle = (TextView)view.findViewById(R.id.errorTitle);
		errorInfo = (TextView)view.findViewById(R.id.errorInfo);
		
		// A null value leaves the layout's default text in place rather than clearing it.
		if (errTitle != null) {
			errorTitle.setText(errTitle);
		}
		if (errInfo != null) {
			errorInfo.setText(errInfo);
		}
		
		return view;
	}

	

	@Override
	public void onDestroy() {
		super.onDestroy();
		((SwipeActivity) getActivity()).getPager().setPagingEnabled(true);
	}
}

/*
 * Shows the contact screen: it sets the title resource and the action bar title, turns email
 * addresses in two text views into links coloured dt_magenta, and reports the screen to Google
 * Analytics through the application in onStart. Pager swiping is turned off when the view is
 * created and back on in onDestroy, so the host must be a SwipeActivity.
 */
package pl.sybebex.floorplans.ui.fragment;

import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pl.sybebex.floorplans.FloorplansApp;
import pl.sybebex.floorplans.R;
import pl.sybebex.floorplans.ui.activity.BaseActionBarActivity;
import pl.sybebex.floorplans.ui.activity.SwipeActivity;

public class ContactFragment extends BaseRootFragment {

	private static final String TAG = ContactFragment.class.getSimpleName();
	private TextView title;
	private TextView text1;
	private TextView text2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragmentTitle = R.string.title_contact;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_contact, container, false);
		((SwipeActivity) getActivity()).getPager().setPagingEnabled(false);
		((BaseActionBarActivity)getActivity()).setActionBarTitle(getActivity().getString(R.string.title_contact), false);
		title = (TextView)view.findViewById(R.id.contactTitle);
		text1 = (TextView)view.findViewById(R.id.text1);
		text2 = (TextView)view.findViewById(R.id.text2);
		// Linkify scans the text the layout already holds, so only addresses in that text become
		// links.
		Linkify.addLinks(text1, Linkify.EMAIL_ADDRESSES);
		// Link colour is set separately because Linkify only marks the spans.
		text1.setLinkTextColor(getResources().getColor(R.color.dt_magenta));
		Linkify.addLinks(text2, Linkify.EMAIL_ADDRESSES);
		text2.setLinkTextColor(getResources().getColor(R.color.dt_magenta));
			
		
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		((SwipeActivity) getActivity()).getPager().setPagingEnabled(true);
	}

	@Override
	public void onStart() {
		super.onStart();
		((FloorplansApp) getActivity().getApplication()).sendGoogleAnalyticsScreen(getString(R.string.ga_contact));	}
}

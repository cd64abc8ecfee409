/*
 * Serves as the base for tab fragments. It logs lifecycle callbacks, and when a resumed fragment
 * becomes visible to the user it calls fetchData and sets the action-bar title from fragmentTitle,
 * unless title changes are disabled. Its helpers resolve the host as BaseActionBarActivity,
 * SwipeActivity or FloorplansApp and return null on a mismatch. Others show an error screen on the
 * back stack, dialogs, or toasts limited to the currently selected swipe tab. Subclasses assign
 * fragmentTitle after calling super.onCreate, because the base onCreate writes a default.
 */
package pl.sybebex.floorplans.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;

import pl.sybebex.floorplans.FloorplansApp;
import pl.sybebex.floorplans.Log;
import pl.sybebex.floorplans.R;
import pl.sybebex.floorplans.intf.CacheInterface;
import pl.sybebex.floorplans.ui.activity.BaseActionBarActivity;
import pl.sybebex.floorplans.ui.activity.SwipeActivity;
import pl.sybebex.floorplans.ui.fragment.dialogs.NoticeDialogFragment;
import pl.sybebex.floorplans.utils.UIUtils;

public class BaseRootFragment extends Fragment {
	private static final String TAG = BaseRootFragment.class.getSimpleName();
	protected RecyclerView mRecyclerView;
	/**
	 * Subclasses assign this themselves; AmbassadorialPanelFragment sets it to the application
	 * while reading its cache.
	 */
	protected CacheInterface mCacheInterface;
	protected int fragmentTitle;
	/**
	 * True only while fetchData runs from setUserVisibleHint, so an override can tell that it was
	 * triggered by the fragment becoming visible.
	 */
	private boolean isViewShown;
	protected boolean disableChangeTitle = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "lifecycle onCreate " + this.getClass().getSimpleName());
		super.onCreate(savedInstanceState);
		// Default title; a subclass that assigns fragmentTitle after calling super.onCreate
		// replaces it.
		fragmentTitle = R.string.here_and_now_fragment_title;
	}

	@Override
	public void onStart() {
		Log.d(TAG, "lifecycle onStart " + this.getClass().getSimpleName());
		super.onStart();
	}

	@Override
	public void onResume() {
		Log.d(TAG, "lifecycle onResume " + this.getClass().getSimpleName());
		super.onResume();
	}

	@Override
	public void onPause() {
		Log.d(TAG, "lifecycle onPause " + this.getClass().getSimpleName());
		super.onPause();
	}

	@Override
	public void onStop() {
		Log.d(TAG, "lifecycle onStop " + this.getClass().getSimpleName());
		super.onStop();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		Log.d(TAG, "lifecycle setUserVisibleHint " + this.getClass().getSimpleName() + " isResumed: " + isResumed() + " vis: " + isVisibleToUser);

		// A hint that arrives while the fragment is not resumed does nothing, so no fetch and no
		// title change happen for it.
		if (isVisibleToUser && isResumed()) {
			isViewShown = true;
			fetchData();

			if (!disableChangeTitle && getBaseActionBarActivity() != null) {
				getBaseActionBarActivity().setActionBarTitle(getString(fragmentTitle), true);
			}

			isViewShown = false;
		}
	}

	public void showOrHideProgressBar(boolean show) {
		BaseActionBarActivity act = getBaseActionBarActivity();
		if (act != null) {
			act.showOrHideProgressBar(show);
		}
	}

	/**
	 * Hook called when the fragment becomes visible; this default only logs, and subclasses
	 * override it to load data.
	 */
	public void fetchData() {
		Log.d(TAG, "lifecycle fetchData " + this.getClass().getSimpleName() + " isViewShown: " + isViewShown);
	}

	protected BaseActionBarActivity getBaseActionBarActivity() {
		// Returns null when the fragment is detached or the host is another activity type, so
		// callers must check for null.
		return (getActivity() instanceof BaseActionBarActivity) ? ((BaseActionBarActivity) getActivity()) : null;
	}

	protected SwipeActivity getSwipeActivity() {
		return (getActivity() instanceof SwipeActivity) ? ((SwipeActivity) getActivity()) : null;
	}

	protected FloorplansApp getFloorplansApp() {
		BaseActionBarActivity act = getBaseActionBarActivity();
		// Returns null unless the host is a BaseActionBarActivity whose application is a
		// FloorplansApp.
		return (act != null && act.getApplication() instanceof FloorplansApp) ? ((FloorplansApp) act.getApplication()) : null;
	}

	/**
	 * Replaces the given frame with an ErrorFragment carrying the title and info as arguments. It
	 * adds the change to the back stack so Back returns to the previous content, and it raises the
	 * host activity's inception level.
	 */
	protected void showErrorScreen(int frameID, String title, String info) {
		FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.open_next_start, R.anim.close_next_start, R.anim.open_next_back, R.anim.close_next_back);
		ErrorFragment fragment = new ErrorFragment();
		// arguments
		Bundle bundle = new Bundle();
		bundle.putString(ErrorFragment.EXTRA_ERROR_FRAGMENT_TITLE, title);
		bundle.putString(ErrorFragment.EXTRA_ERROR_FRAGMENT_INFO, info);
		fragment.setArguments(bundle);

		trans.replace(frameID, fragment);
		trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		trans.addToBackStack(null);
		trans.commit();
		((BaseActionBarActivity) getActivity()).addInceptionLevel();
	}

	/**
	 * Show dialog info with given parameters.
	 */
	public void showDialogInfo(String msg, String pos, String neg, String tag) {
		NoticeDialogFragment newFragment = NoticeDialogFragment.newInstance(msg, pos, neg);
		newFragment.show(getActivity().getSupportFragmentManager(), tag);
	}

	/**
	 * Show dialog info when current selected tab it the swipe activity is equal
	 * to tabPosition.
	 */
	public void showDialogInfoInSwipe(String msg, String pos, String neg, String tag, int tabPosition) {
		// Outside a SwipeActivity this is null, so no dialog is shown and only the log line is
		// written.
		SwipeActivity swipe = getSwipeActivity();
		if (swipe != null && swipe.getCurrentPageSelected() == tabPosition) {
			NoticeDialogFragment newFragment = NoticeDialogFragment.newInstance(msg, pos, neg);
			newFragment.show(getActivity().getSupportFragmentManager(), tag);
		} else {
			Log.d(TAG, "showDialogInfoInSwipe tab is not visible");
		}
	}

	/**
	 * Show error toast when current selected tab it the swipe activity is equal
	 * to tabPosition.
	 */
	public void showErrorToastInSwipe(String msg, int tabPosition) {
		// As with dialogs, nothing is shown unless the host is a SwipeActivity whose selected page
		// equals tabPosition.
		SwipeActivity swipe = getSwipeActivity();
		if (swipe != null && swipe.getCurrentPageSelected() == tabPosition) {
			UIUtils.showToast(getActivity(), msg);
		} else {
			Log.d(TAG, "showErrorToastInSwipe tab is not visible");
		}
	}

	public boolean isDisableChangeTitle() {
		return disableChangeTitle;
	}

	public void setDisableChangeTitle(boolean disableChangeTitle) {
		this.disableChangeTitle = disableChangeTitle;
	}

}

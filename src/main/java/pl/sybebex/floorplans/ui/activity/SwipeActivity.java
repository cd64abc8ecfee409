/*
 * Hosts the app's main screen: a 3D view pager of top-level pages with an icon indicator and a
 * toolbar. It picks the first page from the launch action, the saved instance state or a stored
 * start page. Each resume registers a local broadcast receiver and handles the push-consent
 * question or registration. It then stores notification extras from the intent in handleIntent,
 * acts on them in checkPendingActions and asks NetworkIntentService for the unread count. That
 * count reaches the receiver, which updates msgCnt and the mailbox badge. Settings, contact and
 * messages fragments open inside the current page's container, and each one raises the inception
 * level that controls which menus are inflated.
 */
package pl.sybebex.floorplans.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.viewpagerindicator.IconPageIndicator;

import de.inovex.android.widgets.ViewPager3D;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.IOException;

import pl.sybebex.floorplans.FloorplansApp;
import pl.sybebex.floorplans.FloorplansConstant;
import pl.sybebex.floorplans.Log;
import pl.sybebex.floorplans.R;
import pl.sybebex.floorplans.network.GcmIntentService;
import pl.sybebex.floorplans.network.NetworkIntentService;
import pl.sybebex.floorplans.network.SessionUtils;
import pl.sybebex.floorplans.network.dao.CustomErrorHandler;
import pl.sybebex.floorplans.ui.fragment.ContactFragment;
import pl.sybebex.floorplans.ui.fragment.MessagesFragment;
import pl.sybebex.floorplans.ui.fragment.SettingsFragment;
import pl.sybebex.floorplans.ui.samsungbadger.Badge;
import pl.sybebex.floorplans.ui.util.FragmentAdapterRoot;
import pl.sybebex.floorplans.ui.widget.BadgeView;
import pl.sybebex.floorplans.ui.widget.MessageBadgeActionItem;
import pl.sybebex.floorplans.utils.LocalStorage;
import pl.sybebex.floorplans.utils.UIUtils;

/**
 * Implements the mailbox badge click callback so that the toolbar action view can open the
 * messages fragment on the current page.
 */
public class SwipeActivity extends BaseActionBarActivity implements
		MessageBadgeActionItem.ClickActionListener {

	/**
	 * Local broadcast action that checkPendingActions sends after an end-project notification,
	 * carrying the project id under GcmIntentService.EXTRA_NOTIF_PRJ_ID.
	 */
	public static final String ACTION_END_PROJECT = "action.end.project";

	public static final String SOUND_AGREEMENT = "SOUND_AGREEMENT";

	/**
	 * Used both as a preference key and as a dialog tag. The preference is read with a default of
	 * true, so the consent question shows on each resume until one of the dialog buttons writes
	 * false.
	 */
	public static final String GCM_QUESTION_STARTUP = "GCM_QUESTION";

	/**
	 * Preference key holding the consent answer. onResume reads it only after the question has
	 * been answered, and registers for push only when it is true.
	 */
	public static final String GCM_AGREEMENT = "GCM_AGREEMENT";

	/**
	 * Action under which a map error result is sent on as a local broadcast, with the map title
	 * and message extras copied across.
	 */
	public static final String ACTION_MAP_ERROR = "Map/Error";

	/**
	 * Index of the visible page, from 0 to 3. The settings, contact and messages handlers use it
	 * to choose a container id, and onCreateOptionsMenu uses it to choose a search menu. It is set
	 * by the page listener, the intent routing in onCreate, saved state and end-project
	 * notifications.
	 */
	protected int mCurrentPageSelected;
	
	private static final String TAG = SwipeActivity.class.getSimpleName();

	public static final String EXTRA_MESSAGE = "message";

	public static final String PROPERTY_REG_ID = "registration_id";

	/**
	 * Request code that onActivityResult matches to treat a result as a scan. The scanned text is
	 * read from the SCAN_RESULT extra.
	 */
	public static int QR_RESULT_CODE = 69;
	public static final String ACTION_SCAN_OK = "Scan/Ok";
	public static final String EXTRA_SCAN_CODE = "extra.scan_code";

	/**
	 * storeRegistrationId writes this timestamp next to the registration id, and getRegistrationId
	 * compares it with FloorplansConstant.PUSH_UPDATE_INTERVAL.
	 */
	private static final String PROPERTY_REGISTER_TIME = "regTs";

	/**
	 * Version code stored with the registration id. getRegistrationId discards the id when the
	 * current version code differs.
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";

	/**
	 * Unread message count from the last successful ACTION_MESSAGES_CNT broadcast. The no-argument
	 * onMessageCounterUpdate reads it.
	 */
	public int msgCnt;

	private ViewPager3D pager;
	private FragmentAdapterRoot mAdapter;
	private MessageBadgeActionItem mMessageBadgeActionItem;
	/**
	 * Extras of a notification intent, kept from handleIntent until checkPendingActions acts on
	 * them. Null means nothing is pending.
	 */
	private Bundle pendingAction;

	/**
	 * Created once. onResume registers it and onPause unregisters it, so it only receives
	 * broadcasts while the activity is resumed.
	 */
	private BroadcastReceiver mBroadcast = new SwipeActivityReceiver();
	/**
	 * Written into the saved state under "num_pages" and read back when the activity is recreated.
	 */
	private int num_pages = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_swipe);
		pager = (ViewPager3D) findViewById(R.id.awesomepager);

		// Absolute path of the downloaded background inside the app's files directory.
		String pathName = getFilesDir() + "/" + FloorplansConstant.BACKGROUND_NEW_FILE;

		// The downloaded file is tried only when a "bgurl" preference is non-empty. If it is
		// empty, or setBackgroundUri returns false, the bundled asset is used.
		if (!TextUtils.isEmpty(LocalStorage.getStringSharedPreferences(this,
				"bgurl"))) {
			if (!pager.setBackgroundUri(pathName)) {
				pager.setBackgroundAsset(FloorplansConstant.BACKGROUND_ASSET);
			}
		} else {
			pager.setBackgroundAsset(FloorplansConstant.BACKGROUND_ASSET);
		}

		pager.set_max_pages(num_pages);
		// checkIfAmbassadorShow always returns true, so the adapter is always built with that
		// option on.
		mAdapter = new FragmentAdapterRoot(getSupportFragmentManager(), this,
				checkIfAmbassadorShow());
		pager.setAdapter(mAdapter);

		// Application context, kept for getRegistrationId in registerGCM and for the fallback
		// GoogleCloudMessaging lookup in the background task.
		context = getApplicationContext();

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// Layouts without a toolbar skip logo and title setup, and the inherited action bar is
		// left as it is.
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setLogo(R.drawable.actionbar_logo_tmobile_t_new);
			getSupportActionBar().setDisplayUseLogoEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		}

		mIndicator = (IconPageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(pager);

		// Because the indicator was attached to the pager above, it forwards page events to this
		// listener.
		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				Log.d(TAG, "onPageSelected " + position);

				mCurrentPageSelected = position;

				// Invalidating the menu makes onCreateOptionsMenu run again, so the search menu
				// that belongs to the new page is inflated.
				supportInvalidateOptionsMenu();

				// Hides any soft keyboard left open by the page that was just left.
				UIUtils.hideSoftInput(SwipeActivity.this);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				Log.d(TAG, String
						.format("onPageScrolled position: %s positionOffset: %s positionOffsetPixels: %s",
								position, positionOffset,
								positionOffsetPixels));
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				Log.d(TAG, "onPageScrollStateChanged state " + state);
			}
		});

		final Intent intent = getIntent();
		// A recreated screen keeps its saved page; the launch intent only chooses the first one.
		if (null != intent && null == savedInstanceState) {
			// The two shortcut actions open a fixed page without animation: page 1 for one
			// shortcut and page 3 for the other. Any other action falls through to the stored
			// start page.
			if (LoginActivity.ACTION_SHORTCUT_TUITERAZ.equals(intent
					.getAction())) {
				// show here and now
				mCurrentPageSelected = 1;
				pager.setCurrentItem(mCurrentPageSelected, false);
				setActionBarTitle(
						mAdapter.getPageTitle(mCurrentPageSelected).toString(),
						true);
			} else if (LoginActivity.ACTION_SHORTCUT_AMBASADOR
					.equals(intent.getAction())) {
				mCurrentPageSelected = 3;
				pager.setCurrentItem(mCurrentPageSelected, false);
				setActionBarTitle(mAdapter.getPageTitle(
						mCurrentPageSelected).toString(), true);
			} else {
				// show start page
				mCurrentPageSelected = LocalStorage
						.getIntDefaultSharedPreferences(this,
								SettingsFragment.START_PAGE, 1);
				// With no stored start page, the default of 1 in the read above applies, so a
				// first plain launch opens page 1.
				pager.setCurrentItem(mCurrentPageSelected, false);
				setActionBarTitle(
						mAdapter.getPageTitle(mCurrentPageSelected).toString(),
						true);
			}

		} else if (null != savedInstanceState) {
			// The values come from onSaveInstanceState. current_page is the pager's own current
			// item at the moment the state was saved.
			num_pages = savedInstanceState.getInt("num_pages");
			mCurrentPageSelected = savedInstanceState.getInt("current_page");
			pager.setCurrentItem(mCurrentPageSelected, false);
			setActionBarTitle(
					mAdapter.getPageTitle(mCurrentPageSelected).toString(),
					false);
		} else {
			// This branch runs only when getIntent() returns null and there is no saved state.
			mCurrentPageSelected = LocalStorage.getIntDefault2SharedPreferences(
					this, SettingsFragment.START_PAGE);
			pager.setCurrentItem(mCurrentPageSelected, false);
			setActionBarTitle(
					mAdapter.getPageTitle(mCurrentPageSelected).toString(),
					true);
		}

		mProgressBar = (SmoothProgressBar) findViewById(R.id.gradientProgressBar);
	}

	Context context;
	GoogleCloudMessaging gcm;
	/**
	 * Set by getRegistrationId in registerGCM, or by the background registration. The receiver
	 * saves this field's value when the backend confirms ACTION_STORE_REG_ID.
	 */
	public String regid;

	SharedPreferences prefs;

	static final String TAG_GCM = "jkowal";

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	@Override
	protected void onResume() {
		Log.d(TAG, "handleIntent onResume ");
		super.onResume();

		// Each action is the base action plus an OK or ERROR suffix, and the receiver compares
		// against the same concatenations. A new action has to be added both here and in
		// onReceive.
		IntentFilter filters = new IntentFilter(
				NetworkIntentService.ACTION_MESSAGES_CNT + NetworkIntentService.ACTION_SUFFIX_OK);
		filters.addAction(NetworkIntentService.ACTION_MESSAGES_CNT + NetworkIntentService.ACTION_SUFFIX_ERROR);
		filters.addAction(NetworkIntentService.ACTION_STORE_REG_ID + NetworkIntentService.ACTION_SUFFIX_OK);

		LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcast,
				filters);

		// The question dialog's buttons write this key as false, so from then on the else branch
		// runs on each resume.
		if (LocalStorage.getBooleanDefaultTrueSharedPreferences(this,
				GCM_QUESTION_STARTUP)) {
			showDialogInfo(getString(R.string.gcm_question),
					getString(R.string.btn_tak), getString(R.string.btn_nie),
					GCM_QUESTION_STARTUP);
		} else {
			if (LocalStorage.getBooleanSharedPreferences(this, GCM_AGREEMENT)) {
				registerGCM();
			}
		}

		// Runs before checkPendingActions so that extras stored from the current intent are acted
		// on in this same resume. Because handleIntent removes the notification id, reading
		// getIntent() again on later resumes stores nothing new.
		handleIntent(getIntent());

		checkPendingActions();
		Log.d(TAG, "handleIntent onResume ended");
		// Asks for the unread count on every resume. The answer arrives asynchronously at
		// mBroadcast.
		NetworkIntentService.commandDispatcher(
				this,
				NetworkIntentService.ACTION_MESSAGES_CNT,
				null);

	}

	private void showMemoryUsage() {
		double maxMemory = Runtime.getRuntime().maxMemory();
		double allocatedMemory = Runtime.getRuntime().totalMemory();
		double freeMemory = Runtime.getRuntime().freeMemory();
		double nativeHeap = Debug.getNativeHeapAllocatedSize();
		double usedMemory = maxMemory - (allocatedMemory - freeMemory)
				- nativeHeap;
		int freeSize = (int) (usedMemory / 1024);

		Log.d(TAG_GCM, "showMemoryUsage freeMemory: " + freeSize);

		Log.d(TAG, String.format(
				"showMemoryUsage max: %s heapSize: %s heapRemaining: %s free: %s",
				(int) maxMemory / 1024, (int) allocatedMemory / 1024,
				(int) freeMemory / 1024, (int) usedMemory / 1024));

		Runtime rt = Runtime.getRuntime();
		long maxMem = rt.totalMemory();
		long allocatedMem = rt.freeMemory();
		long usedMem = maxMem - allocatedMem;

		Log.d(TAG, String.format(
				"showMemoryUsage allocated: %s used: %s free: %s",
				(int) maxMem / 1024, (int) usedMem / 1024,
				(int) allocatedMem / 1024));
	}

	private boolean checkIfAmbassadorShow() {
		return true;
	}

	/**
	 * Returns null when the application object is not a FloorplansApp, so callers have to check
	 * the result.
	 */
	protected FloorplansApp getFloorplansApp() {
		if (getApplication() instanceof FloorplansApp)
			return (FloorplansApp) getApplication();
		else
			return null;
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		Log.d(TAG, "onDialogPositiveClick " + dialog.getTag());
		// The tag separates the consent question from the "Notification" info dialogs, which need
		// nothing here.
		if (GCM_QUESTION_STARTUP.equals(dialog.getTag())) {
			// Registration starts before the answer is stored, and both preference writes happen
			// whatever the registration outcome is.
			registerGCM();

			LocalStorage.writeBooleanSharedPreferences(this,
					GCM_QUESTION_STARTUP, false);
			LocalStorage.writeBooleanSharedPreferences(this, GCM_AGREEMENT, true);
		}
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		Log.d(TAG, "onDialogNegativeClick " + dialog.getTag());

		// Declining stores false for the agreement and also stops the question, so later resumes
		// neither ask nor register.
		if (GCM_QUESTION_STARTUP.equals(dialog.getTag())) {
			LocalStorage.writeBooleanSharedPreferences(this,
					GCM_QUESTION_STARTUP, false);
			LocalStorage.writeBooleanSharedPreferences(this, GCM_AGREEMENT, false);
		}
	}

	/**
	 * A stored id that is still valid is reused without a network call. When getRegistrationId
	 * returns empty (missing, written by another app version, or older than the update interval),
	 * a new registration starts in the background.
	 */
	private void registerGCM() {
		// Check device for Play Services APK.
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(this);
			// getRegistrationId returns "" rather than null in every failure case, so isEmpty()
			// below is enough.
			regid = getRegistrationId(context);

			if (regid.isEmpty()) {
				registerInBackground();
			}
		} else {
			Log.i(TAG_GCM, "No valid Google Play Services APK found.");
		}
	}

	/**
	 * pendingAction is cleared only in the four handled branches. A missing id (default -1), a
	 * non-positive id or an unknown type leaves it set until a later notification replaces it.
	 */
	private void checkPendingActions() {
		Log.d(TAG, "handleIntent checkPendingActions ");
		if (null != pendingAction) {
			int notifType = pendingAction.getInt(GcmIntentService.EXTRA_NOTIF_ID, -1);

			if (notifType > 0) {
				// Work posted to the pager's handler runs 3000 ms later, after this resume has
				// returned.
				final int delayMillis = 3 * 1000;

				if (GcmIntentService.ACTION_TYPE_INBOX == notifType) {
					// The runnable reads mCurrentPageSelected when it runs, so a page change
					// during the 3 seconds opens the messages fragment in the new page's
					// container.
					pendingAction = null;

					pager.postDelayed(new Runnable() {
						@Override
						public void run() {
							showMessagesFragment();
						}
					}, delayMillis);
				} else if (GcmIntentService.ACTION_TYPE_POPUP_INBOX == notifType) {
					// An inbox popup does both things: the messages fragment opens after the
					// delay, and a dialog shows the text at once unless the message is null or
					// empty.
					pager.postDelayed(new Runnable() {
						@Override
						public void run() {
							showMessagesFragment();
						}
					}, delayMillis);

					String msg = pendingAction.getString(GcmIntentService.EXTRA_NOTIF_MSG);
					if (!TextUtils.isEmpty(msg)) {
						showDialogInfo(msg, getString(R.string.btn_ok), null,
								"Notification");
					}
					pendingAction = null;
				} else if (GcmIntentService.ACTION_TYPE_POPUP == notifType) {
					String msg = pendingAction.getString(GcmIntentService.EXTRA_NOTIF_MSG);
					if (!TextUtils.isEmpty(msg)) {
						showDialogInfo(msg, getString(R.string.btn_ok), null,
								"Notification");
					}
					pendingAction = null;
				} else if (GcmIntentService.ACTION_TYPE_END_PROJECT == notifType) {
					// The project id is read before pendingAction is cleared, because the delayed
					// broadcast needs it.
					String projectId = pendingAction.getString(GcmIntentService.EXTRA_NOTIF_PRJ_ID);
					pendingAction = null;

					// The Ambassador page holds the project list that opens the rating pane.
					mCurrentPageSelected = 3;
					pager.setCurrentItem(mCurrentPageSelected, false);
					setActionBarTitle(mAdapter.getPageTitle(
							mCurrentPageSelected).toString(), true);

					// LocalBroadcastManager only delivers to receivers registered at send time, so
					// only listeners present 3000 ms after the switch to page 3 get the project
					// id.
					final Intent callbackIntent = new Intent(ACTION_END_PROJECT);
					callbackIntent.putExtra(
							GcmIntentService.EXTRA_NOTIF_PRJ_ID,
							projectId);

					pager.postDelayed(new Runnable() {
						@Override
						public void run() {
							LocalBroadcastManager.getInstance(
									SwipeActivity.this).sendBroadcast(
									callbackIntent);
						}
					}, delayMillis);
				}
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(TAG, "handleIntent onNewIntent ");
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		Log.d(TAG, "handleIntent ");
		if (intent != null) {

			if (null != intent.getExtras()) {
				Log.i(TAG, "handleIntent: " + intent.getExtras().toString());
			}
			Log.d(TAG, "handleIntent action: " + intent.getAction());
			Log.d(TAG, "handleIntent dataString: " + intent.getDataString());
			Log.d(TAG, "handleIntent data: " + intent.getData());
			Log.d(TAG, "handleIntent categories: " + intent.getCategories());
			Log.d(TAG, "handleIntent type: " + intent.getType());
			Log.d(TAG, "handleIntent flags: " + intent.getFlags());

			String intentAction = intent.getAction();

			// Only the show-notification action with a notification id is acted on. Any other
			// intent is only logged.
			if (GcmIntentService.ACTION_SHOW_NOTIFICATION.equals(intentAction)
					&& intent.hasExtra(GcmIntentService.EXTRA_NOTIF_ID)) {
				// pendingAction keeps the notification extras until onResume calls
				// checkPendingActions. notifId is then removed from the intent so that later
				// resumes, which re-read getIntent(), find no notifId and leave pendingAction, a
				// newer notification's included, as it is.
				pendingAction = intent.getExtras();
				intent.removeExtra(GcmIntentService.EXTRA_NOTIF_ID);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcast);
	}

	@Override
	public void showBackActionBarFeature(ActionBar sab, boolean show) {
		super.showBackActionBarFeature(sab, show);

		if (pager != null) {
			int newPadding;
			if (show) {
				newPadding = getResources().getDimensionPixelSize(
						R.dimen.nhq_default_margin);
			} else {
				newPadding = getResources().getDimensionPixelSize(
						R.dimen.nhq_default_margin_override_indicator);
			}
			pager.setPadding(pager.getPaddingLeft(), newPadding, pager
					.getPaddingRight(), pager.getPaddingBottom());
		}
	}

	public View getMainView() {
		return findViewById(R.id.container_swipe);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("num_pages", num_pages);

		// The pager view is looked up again before its current item is read. The key names here
		// match the reads in onCreate.
		pager = (ViewPager3D) findViewById(R.id.awesomepager);
		outState.putInt("current_page", pager.getCurrentItem());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d(TAG, String.format(
				"onCreateOptionsMenu mCurrentPageSelected: %s inceptionLevel: %s",
				mCurrentPageSelected, getInceptionLevel()));

		MenuInflater inflater = getMenuInflater();
		if (getInceptionLevel() <= 0) {
			inflater.inflate(R.menu.activity_main, menu);
		}

		// Any exception here, such as when the mailbox item is absent at deeper levels, is printed
		// and ignored, and the rest of the menu is still built.
		try {
			MenuItem item = menu.findItem(R.id.action_mailbox_badge);
			mMessageBadgeActionItem = (MessageBadgeActionItem) MenuItemCompat
					.getActionView(item);
			mMessageBadgeActionItem.setMessageButtonActionListener(this);
			mMessageBadgeActionItem.setMenuItem(item, this);

			// Each inflation creates a new action view, so the badge is filled again from the
			// current msgCnt.
			onMessageCounterUpdate();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (getInceptionLevel() == 0) {
			switch (mCurrentPageSelected) {
			case 0:
				inflater.inflate(R.menu.search_menu_benefits, menu);
				break;
			case 1:
				inflater.inflate(R.menu.search_menu_news, menu);
				break;
			default:
				break;
			}
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	public ViewPager3D getPager() {
		return pager;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home goes to the inherited back handling. Settings and contact open into the current
		// page's container, and a page outside 0 to 3 opens nothing but still returns true.
		// Unknown items return false.
		boolean result = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			handleOnKeyBack();
			break;
		case R.id.action_settings:

			if (mCurrentPageSelected == 0) {
				showSettings(R.id.root_frame);
			} else if (mCurrentPageSelected == 1) {
				showSettings(R.id.root_frame_here_and_now);
			} else if (mCurrentPageSelected == 2) {
				showSettings(R.id.root_frame_im_here);
			} else if (mCurrentPageSelected == 3) {
				showSettings(R.id.root_frame_ambassadorial_panel);
			}
			break;

		case R.id.action_contact:
			if (mCurrentPageSelected == 0) {
				showContact(R.id.root_frame);
			} else if (mCurrentPageSelected == 1) {
				showContact(R.id.root_frame_here_and_now);
			} else if (mCurrentPageSelected == 2) {
				showContact(R.id.root_frame_im_here);
			} else if (mCurrentPageSelected == 3) {
				showContact(R.id.root_frame_ambassadorial_panel);
			}

			break;

		default:
			result = false;
		}

		return result;
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode,
			final Intent intent) {

		// A successful scan is sent on as ACTION_SCAN_OK with the text under EXTRA_SCAN_CODE, and
		// a cancel shows a toast. Any other result code is ignored.
		if (requestCode == QR_RESULT_CODE) {
			if (resultCode == RESULT_OK) {

				String qrCodeResult = intent.getStringExtra("SCAN_RESULT");
				final Intent callbackIntent = new Intent(ACTION_SCAN_OK);
				callbackIntent.putExtra(EXTRA_SCAN_CODE, qrCodeResult);
				LocalBroadcastManager.getInstance(this).sendBroadcast(
						callbackIntent);

			} else if (resultCode == RESULT_CANCELED) {
				UIUtils.showToast(this, R.string.scan_canceled);
			}
		} else if( requestCode == MapsActivity.MAP_RESULT_CODE){
			if (resultCode == MapsActivity.MAP_RESULT_ERROR) {
				final String title = intent
						.getStringExtra(MapsActivity.MAP_EXTRA_TITLE);
				final String msg = intent
						.getStringExtra(MapsActivity.MAP_EXTRA_MSG);
				final Intent callbackIntent = new Intent(ACTION_MAP_ERROR);
				callbackIntent.putExtra(MapsActivity.MAP_EXTRA_TITLE, title);
				callbackIntent.putExtra(MapsActivity.MAP_EXTRA_MSG, msg);
				LocalBroadcastManager.getInstance(this).sendBroadcast(
						callbackIntent);
			}
		}
	}

	/**
	 * Replaces the container's content, and the back stack entry makes Back pop it.
	 * addInceptionLevel raises the depth that onCreateOptionsMenu reads; showSettings and
	 * showMessages follow the same steps.
	 */
	public void showContact(int containerId) {

		FragmentTransaction trans = getSupportFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.anim.open_next_start,
						R.anim.close_next_start, R.anim.open_next_back,
						R.anim.close_next_back);

		ContactFragment fragment = new ContactFragment();
		trans.replace(containerId, fragment);
		trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		trans.addToBackStack(null);
		trans.commit();

		addInceptionLevel();
	}

	public void showSettings(int containerId) {
		FragmentTransaction trans = getSupportFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.anim.open_next_start,
						R.anim.close_next_start, R.anim.open_next_back,
						R.anim.close_next_back);

		SettingsFragment fragment = new SettingsFragment();
		trans.replace(containerId, fragment);
		trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		trans.addToBackStack(null);
		trans.commit();

		addInceptionLevel();
	}

	public void showMessages(int containerId) {
		Log.d(TAG, "handleIntent showMessages " + containerId);

		FragmentTransaction trans = getSupportFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.anim.open_next_start,
						R.anim.close_next_start, R.anim.open_next_back,
						R.anim.close_next_back);

		MessagesFragment fragment = new MessagesFragment();
		trans.replace(containerId, fragment);
		trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		trans.addToBackStack(null);
		trans.commit();

		addInceptionLevel();
	}
	
    /**
     * Sets the launcher badge to zero on devices that support it. Any exception is ignored, so a
     * failure here never affects the in-app badge.
     */
    private void clearBadgeCounter()
    {
        Context context = getApplicationContext();

        try
        {
            if (Badge.isBadgingSupported(context))
            {
                Badge badge = Badge.getBadge(context);
                if (badge != null)
                {
                    badge.mBadgeCount = 0;
                    badge.update(context);
                }
            }
        }
        catch (Exception e)
        {
        }
    }

	/**
	 * A count from 1 to 9 shows the digit with wider padding, and a count above 9 shows "9+", so
	 * 12 gives "9+". Zero or less hides the badge and clears the launcher badge. Exceptions are
	 * swallowed, including those thrown before onCreateOptionsMenu has set the action item.
	 */
	public void onMessageCounterUpdate() {
		Log.d(TAG, "onMessageCounterUpdate " + msgCnt);
		try {
			BadgeView bv = mMessageBadgeActionItem.getBadgeView();

			if (msgCnt > 0) {
				bv.setBadgePosition(BadgeView.POSITION_BOTTOM_RIGHT);

				if (msgCnt > 9) {
					bv.setPadding(bv.dipToPixels(3), bv.dipToPixels(1), bv
							.dipToPixels(3), bv.dipToPixels(1));
					bv.setBadgeMargin(0, bv.dipToPixels(1));
					bv.setText("9+");
				} else {
					bv.setPadding(bv.dipToPixels(4), 0, bv.dipToPixels(4), 0);
					bv.setBadgeMargin(0, bv.dipToPixels(4));
					bv.setText(Integer.toString(msgCnt));
				}
				bv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f);

				bv.show();
				
				// The launcher badge gets the full count, not the capped text.
				UIUtils.setBadgeCounter(getApplicationContext(), msgCnt);

			} else {
				bv.hide();
				clearBadgeCounter();
			}
		} catch (Exception ex) {
		}

	}
	
	public void onMessageCounterUpdate(final int count) {
		Log.d(TAG, "onMessageCounterUpdate " + count);
		try {
			BadgeView bv = mMessageBadgeActionItem.getBadgeView();

			if (this.msgCnt > 0) {
				bv.setBadgePosition(BadgeView.POSITION_BOTTOM_RIGHT);

				if (this.msgCnt > 9) {
					bv.setPadding(bv.dipToPixels(3), bv.dipToPixels(1), bv
							.dipToPixels(3), bv.dipToPixels(1));
					bv.setBadgeMargin(0, bv.dipToPixels(1));
					bv.setText("9+");
				} else {
					bv.setPadding(bv.dipToPixels(4), 0, bv.dipToPixels(4), 0);
					bv.setBadgeMargin(0, bv.dipToPixels(4));
					bv.setText(Integer.toString(count));
				}
				bv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f);

				bv.show();
				
				UIUtils.setBadgeCounter(getApplicationContext(), count);

			} else {
				bv.hide();
				clearBadgeCounter();
			}
		} catch (Exception ex) {
		}

	}

	@Override
	public void onMessageBadgeButtonClick(MessageBadgeActionItem sender) {
		showMessagesFragment();
	}

	/**
	 * Opens messages in the container that belongs to the current page. An index outside 0 to 3
	 * opens nothing.
	 */
	private void showMessagesFragment() {
		if (0 == mCurrentPageSelected) {
			showMessages(R.id.root_frame);

		} else if (1 == mCurrentPageSelected) {
			showMessages(R.id.root_frame_here_and_now);

		} else if (2 == mCurrentPageSelected) {
			showMessages(R.id.root_frame_im_here);

		} else if (3 == mCurrentPageSelected) {
			showMessages(R.id.root_frame_ambassadorial_panel);
		}
	}

	/**
	 * Returns "" when the id is missing, when it was saved under another version code, or when it
	 * is older than the interval. With no stored timestamp the default of -1 makes the age greater
	 * than the current time in milliseconds, which forces a refresh. A missing version reads as
	 * Integer.MIN_VALUE, which no valid versionCode matches.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = LocalStorage
				.getSharedPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID,
				"");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}

		long updateTs = prefs.getLong(PROPERTY_REGISTER_TIME, -1);
		if (System.currentTimeMillis() - updateTs > FloorplansConstant.PUSH_UPDATE_INTERVAL) {
			Log.i(TAG, "It's hight time to udpate gcm");
			return "";
		}
		return registrationId;
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * A user-recoverable problem shows the Play Services error dialog, and an unsupported device
	 * finishes the activity. Both cases return false, so registration is skipped.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG_GCM, "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * register blocks on the network, so it runs in an AsyncTask and assigns regid from the worker
	 * thread. An IOException produces only a log message. The id is saved locally later, when the
	 * backend confirms.
	 */
	private void registerInBackground() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					regid = gcm.register(FloorplansConstant.SENDER_ID);
					msg = "Device registered, registration ID=" + regid;

					sendRegistrationIdToBackend(regid);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				Log.d(TAG_GCM, msg);
			}
		}.execute(null, null, null);
	}

	/**
	 * Passes the id to NetworkIntentService. Its ACTION_STORE_REG_ID OK broadcast is what triggers
	 * storeRegistrationId in the receiver.
	 */
	private void sendRegistrationIdToBackend(String regid) {
		Bundle extras = new Bundle();
		extras.putString(NetworkIntentService.EXTRA_REGISTER_ID, regid);
		NetworkIntentService.commandDispatcher(
				this,
				NetworkIntentService.ACTION_STORE_REG_ID,
				extras);

	}

	/**
	 * Saves the id together with the version code and the current time, which are the three values
	 * getRegistrationId checks. commit() writes synchronously.
	 */
	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = LocalStorage
				.getSharedPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i(TAG_GCM, "Saving regId on app version " + appVersion + " reg:"
				+ regId);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.putLong(PROPERTY_REGISTER_TIME, System.currentTimeMillis());
		editor.commit();
	}

	public int getCurrentPageSelected() {
		return mCurrentPageSelected;
	}

	public void setCurrentPageSelected(int currentPageSelected) {
		this.mCurrentPageSelected = currentPageSelected;
	}

	/**
	 * An unauthorized error code is checked before the action, so any of the three actions
	 * carrying it opens the login screen. An absent code reads as 0.
	 */
	public class SwipeActivityReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			String errMsg = intent
					.getStringExtra(NetworkIntentService.EXTRA_ERR_MSG);
			int errCode = intent.getIntExtra(
					NetworkIntentService.EXTRA_ERR_CODE, 0);

			Log.d(TAG, String.format(
					"onReceive action: %s errMsg: %s  errCode: %s", action,
					errMsg, errCode));
			if (CustomErrorHandler.ERROR_HTTP_UNAUTHORIZED == errCode) {
				SessionUtils.callLoginActivity(SwipeActivity.this, errMsg);
			} else if ((NetworkIntentService.ACTION_MESSAGES_CNT + NetworkIntentService.ACTION_SUFFIX_OK).equals(action)) {
				// The count goes to both the launcher badge and the toolbar badge.
				msgCnt = intent.getExtras().getInt(
						NetworkIntentService.EXTRA_MESSAGES_CNT);
				UIUtils.setBadgeCounter(getApplicationContext(), msgCnt);
				onMessageCounterUpdate();

				Log.d(TAG_GCM, "SWIPE " + msgCnt);

			} else if ((NetworkIntentService.ACTION_MESSAGES_CNT + NetworkIntentService.ACTION_SUFFIX_ERROR).equals(action)) {
				// A failed count request only hides the progress bar, and msgCnt keeps its
				// previous value.
				showOrHideProgressBar(false);

			} else if ((NetworkIntentService.ACTION_STORE_REG_ID + NetworkIntentService.ACTION_SUFFIX_OK).equals(action)) {
				// Saves the regid field that the background registration assigned before it sent
				// the id to the backend.
				storeRegistrationId(getApplicationContext(), regid);
			}
		}

	}

}

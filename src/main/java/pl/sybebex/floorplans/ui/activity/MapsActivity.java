/*
 * Hosts a WebView that loads a map page from a URL passed in the launching intent, and lets the
 * page drive a native navigation bar, dialogs, calls, SMS, email, token storage and QR scanning
 * through a JavaScript bridge named "android". Static helpers fill Configuration URL templates and
 * start this activity for a result. onCreate wires the views, copies the application's cookies
 * into the WebView and loads the page with an extra header. WebViewManager switches a ViewFlipper
 * between a loading child and the web child as pages start, finish or fail, sharing the
 * showLoading, isError and isInternetOn flags with the activity. Native events reach the page as
 * javascript: URLs that call JsCallbacks functions, and a failed load or a missing connection
 * opens a dialog whose retry reloads the launch URL.
 */
package pl.sybebex.floorplans.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.zxing.client.android.CaptureActivity;

import java.net.HttpCookie;
import java.util.HashMap;
import java.util.List;

import pl.sybebex.floorplans.FloorplansApp;
import pl.sybebex.floorplans.Log;
import pl.sybebex.floorplans.PhoneUtils;
import pl.sybebex.floorplans.Configuration;
import pl.sybebex.floorplans.R;
import pl.sybebex.floorplans.intf.CookieManagerIntf;
import pl.sybebex.floorplans.network.SessionUtils;
import pl.sybebex.floorplans.network.dao.CustomErrorHandler;
import pl.sybebex.floorplans.utils.UIUtils;

/**
 * simple WebView to load and work with html.
 */
public class MapsActivity extends Activity implements View.OnClickListener {
	private static final String TAG = MapsActivity.class.getSimpleName();
	// http request
	private static final String HEADER_X_UP_CALLING_IMEI = "x-up-calling-imei";
	/**
	 * Suffix that completeUserAgent appends after the app version lookup; for an app version of
	 * 1.2 the user agent ends with " NHQ/1.2".
	 */
	private static final String USER_AGENT_NHQ_VER = " NHQ/";

	// logic
	public static final String EXTRA_LAUNCH_URL = null;
	/**
	 * Request code that showMaps passes to startActivityForResult, so the caller can match the
	 * result in its own onActivityResult.
	 */
	public static int MAP_RESULT_CODE = 88;
	/**
	 * Result code that riseError sets before finishing, with the title and message under
	 * MAP_EXTRA_TITLE and MAP_EXTRA_MSG.
	 */
	public static int MAP_RESULT_ERROR = 88;
	public static String MAP_EXTRA_TITLE = "pl.sybebex.floorplans.ui.activity.maps.titleExtra";
	public static String MAP_EXTRA_MSG = "pl.sybebex.floorplans.ui.activity.maps.msgExtra";
	/**
	 * Static, so every instance shares it; isInternetConnectionWorking writes it, and loadPage,
	 * checkConnectionOnResume and onPageFinished read it instead of using that method's return
	 * value.
	 */
	public static boolean isInternetOn = true;
	// for qr code
	public int QR_RESULT_CODE = 69;
	/**
	 * Set by onReceivedError and cleared by the dialog's retry button; while it is true,
	 * onPageFinished leaves the loading child on screen.
	 */
	public boolean isError = false;
	/**
	 * True from onCreate and each onResume until the next onPageFinished; onPageStarted shows the
	 * loading child only while it is true.
	 */
	private boolean showLoading = true;
	/**
	 * Launch URL from the intent; the retry button reloads it and onPageStarted compares against
	 * it.
	 */
	String htmlToLaunch;
	// views
	ViewFlipper switcher;
	/**
	 * Index of the loading child inside the ViewFlipper; CHILD_WEB_VIEW is the page's index.
	 */
	public static final int CHILD_LOADING = 0;
	public final static int CHILD_WEB_VIEW = 1;
	private TextView textViewVersion;
	private AlertDialog infoDialog;
	private WebView mainWebView;

	private WebViewManager wvManager;
	private HashMap<String, String> additionalHttpHeaders;
	/**
	 * The activity itself, used as the dialog context; WebAppInterface has its own field of the
	 * same name.
	 */
	public final Context context = this;

	// navbar

	private View navBar;
	private TextView navTitle;
	private ImageButton navLeftButton;
	private Button navRightButton;

	/**
	 * Connectivity is checked before loadPage so it can choose between loading and showing the
	 * dialog, and initWebView must run first because it installs the client, bridge and cookies.
	 * The tags "leftId" and "rightId" are what buttonPressed sends until showNavBar supplies other
	 * ids.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_new);
		isInternetConnectionWorking();
		switcher = (ViewFlipper) findViewById(R.id.layoutSwitcher);
		switcher.setOutAnimation(this, android.R.anim.fade_out);
		switcher.setInAnimation(this, android.R.anim.fade_in);
		mainWebView = (WebView) findViewById(R.id.mainWebView);
		textViewVersion = (TextView) findViewById(R.id.textViewVersion);
		navBar = findViewById(R.id.navBar);
		navTitle = (TextView) findViewById(R.id.textViewNavTitle);
		navLeftButton = (ImageButton) findViewById(R.id.buttonNavLeft);
		navLeftButton.setTag("leftId");
		navRightButton = (Button) findViewById(R.id.buttonNavRight);
		navRightButton.setTag("rightId");
		// Become a delegate for these view's click events
		navLeftButton.setOnClickListener(this);
		navRightButton.setOnClickListener(this);
		additionalHttpHeaders = getAddHttpHeaders();
		if (textViewVersion != null) {
			textViewVersion.setText("v" + PhoneUtils.getAppVer(this));
		}
		showLoading = true;
		Intent intent = getIntent();
		htmlToLaunch = intent.getStringExtra(EXTRA_LAUNCH_URL);
		initWebView();
		loadPage(htmlToLaunch);
	}

	/**
	 * Copies each HttpCookie from the application's store into the WebView's CookieManager as
	 * "name=value" under its domain, then syncs. The application must implement CookieManagerIntf
	 * or the cast throws. The WebViewManager constructor shows the web child at once, and the
	 * bridge becomes window.android for page scripts.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void initWebView() {
		// set cookie
		CookieSyncManager.createInstance(mainWebView.getContext());
		CookieManager cookieMan = CookieManager.getInstance();
		cookieMan.setAcceptCookie(true);
		CookieManagerIntf cookieManager = ((CookieManagerIntf) getApplication());
		List<HttpCookie> cookies = cookieManager.getCookieManager()
				.getCookieStore().getCookies();
		for (HttpCookie httpCookie : cookies) {
			cookieMan.setCookie(httpCookie.getDomain(),
					String.format("%s=%s", httpCookie.getName(),
							httpCookie.getValue()));
			Log.d(TAG,
					String.format("initWebView httpCookie: %s", httpCookie.getName()));
			Log.d(TAG, String.format(
					"initWebView httpCookie.getDomain(): %s httpCookie.getPath(): %s httpCookie.getName(): %s",
					httpCookie.getDomain(), httpCookie.getPath(),
					httpCookie.getName()));
		}
		// end set cookie
		CookieSyncManager.getInstance().sync();
		mainWebView.setWebChromeClient(new WebChromeClient());
		wvManager = new WebViewManager(switcher);
		mainWebView.setWebViewClient(wvManager);
		webSettings = mainWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webAppInterface = new WebAppInterface(this);
		mainWebView.addJavascriptInterface(webAppInterface, "android");
		mainWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		completeUserAgent(webSettings);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
	}

	/**
	 * Keeps the WebView's default agent and adds the app version, so the server can tell these
	 * requests apart.
	 */
	private void completeUserAgent(WebSettings settings) {
		if (settings != null) {
			String newUserAgent = settings.getUserAgentString().concat(
					MapsActivity.USER_AGENT_NHQ_VER + PhoneUtils.getAppVer(this));
			settings.setUserAgentString(newUserAgent);
			Log.d(TAG, "User agent: " + newUserAgent);
		}
	}

	/**
	 * Builds the one header map sent with every loadPage call, holding the device id from
	 * PhoneUtils.
	 */
	private HashMap<String, String> getAddHttpHeaders() {
		HashMap<String, String> additionalHttpHeaders = new HashMap<String, String>();
		additionalHttpHeaders.put(HEADER_X_UP_CALLING_IMEI,
				PhoneUtils.getDeviceId(context));
		Log.d(TAG, "getAddHttpHeaders: " + additionalHttpHeaders);
		return additionalHttpHeaders;
	}

	/**
	 * Runs for every way out of this screen (quit button, riseError, nav "back",
	 * manageBackButton), so each one plays the same exit transition.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.open_next_back,
				R.anim.close_next_back);
	}

	/**
	 * Returns true only when an active network exists and is both connected and available; every
	 * branch also updates the static flag.
	 */
	public boolean isInternetConnectionWorking() {
		boolean isConnected = false;
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
		if (networkInfo == null)
			isInternetOn = false;
		else if (!networkInfo.isConnected())
			isInternetOn = false;
		else if (!networkInfo.isAvailable())
			isInternetOn = false;
		else {
			isConnected = true;
			isInternetOn = true;
		}
		return isConnected;
	}

	/**
	 * The isShown checks mean the slide animation plays only when visibility actually changes.
	 */
	private void showNavigationBar(boolean show) {
		if (show) {
			if (!navBar.isShown()) {
				navBar.setVisibility(View.VISIBLE);
				navBar.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.slide_out_top));
			}
		} else {
			if (navBar.isShown()) {
				navBar.setVisibility(View.GONE);
				navBar.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.slide_in_top));
			}
		}
	}

	/**
	 * INVISIBLE rather than GONE keeps the button's space in the layout.
	 */
	private void showLeftButton(boolean show) {
		if (show) {
			navLeftButton.setVisibility(View.VISIBLE);
		} else {
			navLeftButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Hiding also clears the text but keeps the old tag, so a later showNavBar must set it again.
	 */
	private void showRightButton(boolean show) {
		if (show) {
			navRightButton.setVisibility(View.VISIBLE);
		} else {
			navRightButton.setText("");
			navRightButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * A null or empty title leaves the previous title in place.
	 */
	private void setNavTitle(String title) {
		if (!TextUtils.isEmpty(title)) {
			navTitle.setText(title);
			navTitle.setSelected(true);
		}
	}

	/**
	 * The text only gates the change: the left button is an ImageButton, so just its tag, which
	 * onClick reads, is updated.
	 */
	private void setNavLeftButton(String text, String id) {
		if (!TextUtils.isEmpty(text)) {
			navLeftButton.setTag(id);
		}
	}

	private void setNavRightButton(String text, String id) {
		if (!TextUtils.isEmpty(text)) {
			navRightButton.setText(text);
			navRightButton.setTag(id);
		}
	}

	private void setNavButtons(String leftButtonStr, String leftButtonId,
			String rightButtonStr, String rightButtonId) {
		setNavLeftButton(leftButtonStr, leftButtonId);
		setNavRightButton(rightButtonStr, rightButtonId);
	}

	public void animateLayout(RelativeLayout layout) {
		Animation myFadeInAnimation = AnimationUtils.loadAnimation(this,
				R.anim.info_animation);
		layout.startAnimation(myFadeInAnimation);
	}

	/***
	 * Show warning message on screen, for example: "no internet connection".
	 */
	public void showInfo(String txt, int typeError) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(getString(R.string.dialog_error));
		alertDialogBuilder
				.setMessage(txt)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.button_try_again),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								isError = false;
								isInternetConnectionWorking();
								loadPage(htmlToLaunch);
							}
						})
				.setNegativeButton(getString(R.string.button_quit),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								finish();
							}
						});
		infoDialog = alertDialogBuilder.create();
		infoDialog.show();
	}

	/***
	 * Check if internet connection is working.
	 */
	public void checkConnectionOnResume() {
		isInternetConnectionWorking();
		if (!isInternetOn) {
			switcher.setDisplayedChild(CHILD_LOADING);
			if (infoDialog == null || !infoDialog.isShowing()) {
				showInfo(getString(R.string.dialog_text_no_connection), 0);
			}
		}
	}

	/**
	 * Loads with the extra headers only when the last check found a connection; otherwise it shows
	 * the no-connection dialog once.
	 */
	public void loadPage(String url) {
		Log.d("derp", "load page " + url);
		if (isInternetOn) {
			mainWebView.loadUrl(url, additionalHttpHeaders);
		} else {
			if (infoDialog == null || !infoDialog.isShowing()) {
				showInfo(getString(R.string.dialog_text_no_connection), 0);
			}
		}
	}

	@Override
	public void onResume() {
		// Resetting showLoading here makes a reload of the launch URL after resuming show the
		// loading child again.
		showLoading = true;
		checkConnectionOnResume();
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	public String qrCodeResult;
	private WebAppInterface webAppInterface;
	private WebSettings webSettings;

	/**
	 * Replies to the page as "status;text": a scan of A12 sends "0;A12", a cancel sends "1;", and
	 * any other result code sends nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == QR_RESULT_CODE) {
			String status = "0";
			if (resultCode == RESULT_OK) {
				qrCodeResult = data.getStringExtra("SCAN_RESULT");
				webAppInterface.scanQrCallback(status + ";" + qrCodeResult);
			} else if (resultCode == RESULT_CANCELED) {
				String err = "1";
				webAppInterface.scanQrCallback(err + ";");
			}
		}
	}

	/**
	 * The template takes one %s; Uri.encode turns "Hall B" into "Hall%20B" before it is inserted.
	 */
	public static void showMapsExit(Activity context, String from) {
		String url = Configuration.REST_SERVER_SHOW_EXIT;
		showMaps(context, String.format(url, Uri.encode(from)));
	}

	public static void showMapsPosition(Activity context, String at) {
		String url = Configuration.REST_SERVER_SHOW_POSITION;
		showMaps(context, String.format(url, Uri.encode(at)));
	}

	/**
	 * Show maps to find route to specific spot.
	 * 
	 * @param context
	 *            Calling activity.
	 * @param from
	 *            Search string for 'start' - can be QRCode text or specific
	 *            spot.
	 * @param to
	 *            Search string for 'end'.
	 */
	public static void showMapsRoute(Activity context, String from, String to) {
		// The template takes two %s, filled with the encoded start first and the encoded end
		// second.
		String url = Configuration.REST_SERVER_SHOW_ROUTE;
		showMaps(context, String.format(url, Uri.encode(from), Uri.encode(to)));
	}

	/**
	 * Shows maps page in this activity.
	 * 
	 * @param context
	 *            Calling activity.
	 * @param scanned
	 *            Full url of the page to load.
	 */
	private static void showMaps(Activity context, String scanned) {
		Log.d(TAG, "showMaps " + scanned);
		Intent launchIntent = new Intent(context, MapsActivity.class);
		launchIntent.putExtra(EXTRA_LAUNCH_URL, scanned);
		// The caller gets MAP_RESULT_ERROR back through this request when the page calls
		// riseError.
		context.startActivityForResult(launchIntent, MAP_RESULT_CODE);
		context.overridePendingTransition(R.anim.open_next_start,
				R.anim.close_next_start);
	}

	/**
	 * Escapes text for use inside a single-quoted JavaScript string literal.
	 */
	private static String escapeJs(String value) {
		// A null value becomes the text null, so the page receives the string 'null'.
		if (value == null) {
			return "null";
		}
		// Backslashes are escaped first so the backslashes added for quotes and line breaks are
		// not doubled; it's becomes it\'s.
		return value.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	/**
	 * Annotated methods are called by page scripts and hand view work to runOnUiThread; the plain
	 * methods are called from native code on the UI thread and push results back into the page.
	 */
	public class WebAppInterface {
		Context context;
		/**
		 * Holds the last token stored or read.
		 */
		String token;

		WebAppInterface(Context c) {
			context = c;
			token = "";
		}

		@JavascriptInterface
		public void showToast(final String toast) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
				}
			});
		}

		@JavascriptInterface
		public void riseError(String errTitle, String errMsg) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra(MAP_EXTRA_TITLE, errTitle);
			returnIntent.putExtra(MAP_EXTRA_MSG, errMsg);
			setResult(MAP_RESULT_ERROR, returnIntent);
			finish();
		}

		@JavascriptInterface
		public void showDialogInfo(final String title, final String text, final String btn) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new AlertDialog.Builder(context)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(title)
							.setMessage(text)
							.setPositiveButton(btn,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog,
												int which) {
										}
									}).show();
				}
			});
		}

		@JavascriptInterface
		public void sendEmail(String uri) {

			Intent emailIntent = new Intent(
					android.content.Intent.ACTION_SEND);
			emailIntent.setType("message/rfc822");

			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[] { uri });

			try {
				startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(context,
						"There are no email clients installed.",
						Toast.LENGTH_SHORT).show();
			}
		}

		@JavascriptInterface
		public void sendSms(String number) {
			Intent intent = new Intent(Intent.ACTION_SENDTO,
					Uri.parse("smsto:" + number));
			startActivity(intent);
		}

		@JavascriptInterface
		public void makeCall(String number, String showForm) {
			Intent callIntent;
			if (showForm.equals("true")) {
				callIntent = new Intent(Intent.ACTION_DIAL);
			} else {
				callIntent = new Intent(Intent.ACTION_CALL);
			}
			callIntent.setData(Uri.parse("tel:" + number));
			startActivity(callIntent);
		}

		@JavascriptInterface
		public void storeToken(String tokenParam) {
			token = tokenParam;
			PhoneUtils.writeStringSharedPreferences(context, "token", token);
		}

		@JavascriptInterface
		public void getToken() {
			token = PhoneUtils
					.getStringSharedPreferences(context, "token", "error");
			// The bridge runs on its own thread; the WebView takes calls on the UI thread only.
			final String callbackToken = token;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getTokenCallback(callbackToken);
				}
			});
		}

		@JavascriptInterface
		public void manageBackButton(String backConsumed) {
			Log.d(TAG, "backConsumed: " + backConsumed);
			if (!"true".equals(backConsumed)) {
				finish();
			}
		}

		@JavascriptInterface
		public void scanQR() {
			Intent intentQR = new Intent(context, CaptureActivity.class);
			startActivityForResult(intentQR, QR_RESULT_CODE);
		}

		@JavascriptInterface
		public void showNavBar(final String title, final String leftButton,
				final String leftId, final String rightButton,
				final String rightId) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showNavigationBar(true);
					setNavTitle(title);
					if (!TextUtils.isEmpty(leftButton)
							&& !leftButton.equals("undefined")) {
						setNavLeftButton(leftButton, leftId);
						showLeftButton(true);
					} else {
						showLeftButton(false);
					}

					if (!TextUtils.isEmpty(rightButton)
							&& !rightButton.equals("undefined")) {
						setNavRightButton(rightButton, rightId);
						showRightButton(true);
					} else {
						showRightButton(false);
					}

				}
			});
		}

		@JavascriptInterface
		public void hideNavBar() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showNavigationBar(false);
				}
			});
		}

		/**
		 * Calls loadUrl, so it must run on the UI thread, which getToken arranges; the token goes
		 * unchanged inside the single-quoted literal.
		 */
		public void getTokenCallback(String token) {

			mainWebView.loadUrl("javascript:JsCallbacks.setTokenCallback('"
					+ token + "');");

		}

		/**
		 * Escapes the text through escapeJs so it fits inside the single-quoted argument.
		 */
		public void scanQrCallback(String qrcode) {
			mainWebView.loadUrl("javascript:JsCallbacks.scanQrCallback('"
					+ escapeJs(qrcode) + "');");
		}

		public void backKeyPressed() {
			mainWebView.loadUrl("javascript:JsCallbacks.backKeyPressed();");
		}

		/**
		 * Sends the tapped button's tag, for example 'rightId' before any showNavBar call.
		 */
		public void buttonPressed(String id) {
			mainWebView.loadUrl("javascript:JsCallbacks.buttonPressed('" + id
					+ "');");
		}
	}

	/**
	 * Reacts to page lifecycle events by switching the flipper, sends off-server links to other
	 * apps, and turns an unauthorized page title into a login prompt.
	 */
	public class WebViewManager extends WebViewClient {
		private ViewFlipper layoutSwitcher;

		public WebViewManager(ViewFlipper vf) {
			this.layoutSwitcher = vf;
			changeViewFlipper(CHILD_WEB_VIEW);
		}

		/**
		 * Only switches and logs when the requested child differs from the one displayed.
		 */
		private void changeViewFlipper(int id) {
			if (layoutSwitcher.getDisplayedChild() != id) {
				layoutSwitcher.setDisplayedChild(id);
				Log.d(TAG, "changeViewFlipper child id: " + id);
			}
		}

		/**
		 * Only the launch URL, and only while showLoading is set, brings back the loading child
		 * and hides the nav bar; later page navigations leave the page visible.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(TAG, "peru page started: " + url);
			if (showLoading && url.equals(htmlToLaunch)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showNavigationBar(false);
					}
				});
				changeViewFlipper(CHILD_LOADING);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(TAG, "shouldOverrideUrlLoading: " + url);

			if (MainActivity.isPortalUrl(url)) {
				return super.shouldOverrideUrlLoading(view, url);
			} else {
				// Links away from the server, whose pages alone get the bridge, are handed to other apps
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					Log.w(TAG, "No app opens " + url);
				}
				return true;
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d(TAG, "peru page finished: " + url + " title: ");
			String title = view.getTitle();
			if (!TextUtils.isEmpty(title)
					&& (title.toLowerCase().contains("401 unauthorized") || title
							.toLowerCase().contains("unauthorized"))) {
				SessionUtils.callLoginActivity(
						MapsActivity.this.getApplicationContext(),
						UIUtils.getErrorMessageByErrCode(getApplicationContext(),
								CustomErrorHandler.ERROR_HTTP_UNAUTHORIZED));
			}
			showLoading = false;

			if (isInternetOn && !isError) {
				changeViewFlipper(CHILD_WEB_VIEW);
			}
			super.onPageFinished(view, url);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			Log.d(TAG, "onLoadResource: " + url);
			super.onLoadResource(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			Log.d(TAG, "received error: " + errorCode);
			// Handle the error
			isError = true;

			changeViewFlipper(CHILD_LOADING);
			showInfo(getString(R.string.dialog_text_page), 1);
		}
	}

	@Override
	public void onClick(View button) {
		String buttonId = (String) button.getTag();
		if (!TextUtils.isEmpty(buttonId)) {
			Log.d(TAG, "onClick " + buttonId);
			if ("back".equals(buttonId)) {
				finish();
			} else {
				webAppInterface.buttonPressed(buttonId);
			}
		}
	}

	@Override
	public void onStart() {
		// Reports this screen name through the application, which must be a FloorplansApp or the
		// cast throws.
		super.onStart();
		((FloorplansApp)getApplication()).sendGoogleAnalyticsScreen(getString(R.string.ga_im_here_map));
	}
}

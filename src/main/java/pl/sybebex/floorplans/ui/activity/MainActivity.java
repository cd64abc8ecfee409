/*
 * A full-screen activity that hosts a WebView showing the portal start page and exposes a
 * JavaScript bridge named "android". Through the bridge the page can show toasts and dialogs,
 * start email, SMS and phone intents, store a token, scan QR codes and drive a native navigation
 * bar. Answers go back to the page as javascript: URLs that call JsCallbacks functions. A
 * ViewFlipper switches between a loading child and the WebView, driven by WebViewManager's page
 * callbacks and the shared flags isInternetOn, isError and showLoading. When the device is offline
 * or a load fails, a non-cancelable dialog offers to retry the start page or quit.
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
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.zxing.client.android.CaptureActivity;

import org.json.JSONObject;

import java.util.HashMap;

import pl.sybebex.floorplans.Log;
import pl.sybebex.floorplans.PhoneUtils;
import pl.sybebex.floorplans.Configuration;
import pl.sybebex.floorplans.R;

/**
 * Listens for clicks on the two nav bar buttons; each button's tag holds the id that is sent to
 * the page.
 */
public class MainActivity extends Activity implements View.OnClickListener {
    private static final String TAG = MainActivity.class.getSimpleName();
    private WebViewManager wvManager;
    private WebSettings webSettings;
    private WebAppInterface webAppInterface;
    private WebView mainWebView;
    /**
     * Request code passed to startActivityForResult by scanQR and matched again in
     * onActivityResult.
     */
    public int QR_RESULT_CODE = 69;
    public String qrCodeResult;

    /**
     * Built once in onCreate and passed with every loadPage request.
     */
    private HashMap<String, String> additionalHttpHeaders;
    private static final String USER_AGENT_NHQ_VER = " NHQ/";
    private static final String PORTAL_START_PAGE = Configuration.HTML_URL;
    /**
     * Static, so it is shared by all instances; written by isInternetConnectionWorking and read by
     * loadPage, checkConnectionOnResume and onPageFinished.
     */
    public static boolean isInternetOn = true;
    /**
     * Set by onReceivedError and cleared only by the retry button; while it is true,
     * onPageFinished leaves the loading child on screen.
     */
    public boolean isError = false;
    /**
     * True from onCreate or onResume until the next page finishes; only while it is true does a
     * start page load switch to the loading child.
     */
    private boolean showLoading = true;
    ViewFlipper switcher;
    /**
     * Child indexes of layoutSwitcher, following the order of its children in the layout.
     */
    public static final int CHILD_LOADING = 0;
    public static final int CHILD_WEB_VIEW = 1;

    private View navBar;
    private TextView navTitle;
    private Button navLeftButton;
    private Button navRightButton;
    private static final String HEADER_X_UP_CALLING_IMEI = "x-up-calling-imei";

    private TextView textViewVersion;
    private AlertDialog infoDialog;
    public final Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);
        // Runs before the first loadPage so that isInternetOn, which starts as true, reflects the
        // current network.
        isInternetConnectionWorking();
        switcher = (ViewFlipper) findViewById(R.id.layoutSwitcher);
        switcher.setOutAnimation(this, android.R.anim.fade_out);
        switcher.setInAnimation(this, android.R.anim.fade_in);
        mainWebView = (WebView) findViewById(R.id.mainWebView);
        textViewVersion = (TextView) findViewById(R.id.textViewVersion);
        navBar = findViewById(R.id.navBar);
        navTitle = (TextView) findViewById(R.id.textViewNavTitle);
        navLeftButton = (Button) findViewById(R.id.buttonNavLeft);
        // Default tags, so the buttons report "leftId" or "rightId" until the page supplies its
        // own ids.
        navLeftButton.setTag("leftId");
        navRightButton = (Button) findViewById(R.id.buttonNavRight);
        navRightButton.setTag("rightId");
        navLeftButton.setOnClickListener(this);
        navRightButton.setOnClickListener(this);
        additionalHttpHeaders = getAddHttpHeaders();
        if (textViewVersion != null)
            textViewVersion.setText("v" + PhoneUtils.getAppVer(this));
        showLoading = true;
        // Must follow the findViewById calls, because it uses mainWebView and switcher.
        initWebView();
        loadPage(Configuration.HTML_URL);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void initWebView() {
        mainWebView.setWebChromeClient(new WebChromeClient());
        // The constructor shows the web view child at once; onPageStarted switches to loading when
        // the start page begins.
        wvManager = new WebViewManager(switcher);
        mainWebView.setWebViewClient(wvManager);
        webSettings = mainWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webAppInterface = new WebAppInterface(this);
        // Page scripts reach this object as window.android; only methods marked
        // @JavascriptInterface are callable from the page.
        mainWebView.addJavascriptInterface(webAppInterface, "android");
        mainWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        completeUserAgent(webSettings);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);

        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
    }

    private void completeUserAgent(WebSettings settings){
        if (settings != null) {
            // Appends " NHQ/" and the app version to the default user agent, giving for example
            // "<default agent> NHQ/<app version>", so the server can recognise the app.
            String newUserAgent = settings.getUserAgentString().concat(USER_AGENT_NHQ_VER + PhoneUtils.getAppVer(this));
            settings.setUserAgentString(newUserAgent);
            Log.d(TAG, "User agent: " + newUserAgent);
        }
    }

    private HashMap<String, String> getAddHttpHeaders() {
        HashMap<String, String> additionalHttpHeaders = new HashMap<>();
        additionalHttpHeaders.put(HEADER_X_UP_CALLING_IMEI, PhoneUtils.getDeviceId(context));
        Log.d(TAG, "getAddHttpHeaders: " + additionalHttpHeaders);
        return additionalHttpHeaders;
    }

    /**
     * Returns true only if an active network exists and is both connected and available, and
     * stores the same result in isInternetOn; no active network counts as offline.
     */
    public boolean isInternetConnectionWorking() {
        boolean networkStatus = false;
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
        if (networkInfo == null)
            isInternetOn = false;
        else if (!networkInfo.isConnected())
            isInternetOn = false;
        else if (!networkInfo.isAvailable())
            isInternetOn = false;
        else {
            networkStatus = true;
            isInternetOn = true;
        }
        return networkStatus;
    }

    /**
     * isShown also takes the parents' visibility into account; visibility changes and the
     * animation plays only when the state actually changes.
     */
    private void showNavigationBar(boolean show) {
        if (show) {
            if (!navBar.isShown()) {
                navBar.setVisibility(View.VISIBLE);
                navBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_top));
            }
        } else if (navBar.isShown()) {
            navBar.setVisibility(View.GONE);
            navBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_top));
        }
    }

    /**
     * INVISIBLE keeps the button's space in the layout, and the text is cleared so that a later
     * show without new text displays a blank button.
     */
    private void showLeftButton(boolean show) {
        if (show) {
            navLeftButton.setVisibility(View.VISIBLE);
        } else {
            navLeftButton.setText("");
            navLeftButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Works like showLeftButton, but for the right button.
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
     * Null or empty text keeps the previous title; the selected state lets a marquee-ellipsized
     * title scroll.
     */
    private void setNavTitle(String text) {
        if (!TextUtils.isEmpty(text)) {
            navTitle.setText(text);
            navTitle.setSelected(true);
        }
    }

    /**
     * With empty text neither the label nor the tag changes, so the id is ignored as well.
     */
    private void setNavLeftButton(String text, String id) {
        if (!TextUtils.isEmpty(text)) {
            navLeftButton.setText(text);
            navLeftButton.setTag(id);
        }
    }

    private void setNavRightButton(String text, String id) {
        if (!TextUtils.isEmpty(text)) {
            navRightButton.setText(text);
            navRightButton.setTag(id);
        }
    }

    /**
     * Each side is handled on its own, so an empty label keeps that button's previous label and
     * id.
     */
    private void setNavButtons(String text, String id, String textRight, String idRight) {
        setNavLeftButton(text, id);
        setNavRightButton(textRight, idRight);
    }

    public void animateLayout(RelativeLayout layout) {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.info_animation);
        layout.startAnimation(anim);
    }

    /**
     * The dialog can't be cancelled, so the user must pick one button. Retry clears isError,
     * checks connectivity again and reloads the start page, which opens this dialog again if the
     * device is still offline. The dialog is kept in infoDialog so that callers can avoid stacking
     * several of them.
     */
    public void showInfo(String text, int errorCode) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(getString(R.string.dialog_error));
        alertDialogBuilder
                .setMessage(text)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.button_try_again), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        isError = false;
                        isInternetConnectionWorking();
                        loadPage(Configuration.HTML_URL);
                    }
                })

                .setNegativeButton(getString(R.string.button_quit), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });

        infoDialog = alertDialogBuilder.create();
        infoDialog.show();
    }

    /**
     * When offline, it shows the loading child and opens the no-connection dialog unless one is
     * already showing.
     */
    public void checkConnectionOnResume() {
        isInternetConnectionWorking();
        if (!isInternetOn) {
            switcher.setDisplayedChild(CHILD_LOADING);
            if (infoDialog == null || !infoDialog.isShowing())
                showInfo(getString(R.string.dialog_text_no_connection), 0);
        }
    }

    /**
     * When offline, it shows the no-connection dialog instead of loading, unless one is already
     * showing.
     */
    public void loadPage(String pageUrl) {
        Log.d("derp", "load page");
        if (isInternetOn)
            mainWebView.loadUrl(pageUrl, additionalHttpHeaders);
        else
            if (infoDialog == null || !infoDialog.isShowing())
                showInfo(getString(R.string.dialog_text_no_connection), 0);
    }

    @Override
    public void onResume() {
        // Re-arms the loading screen for the next start page load.
        showLoading = true;
        checkConnectionOnResume();
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    // Quotes a value as a JavaScript string literal; '%' is escaped because javascript: URLs are percent-decoded
    private static String toJsString(String value) {
        return JSONObject.quote(value).replace("%", "\\u0025");
    }

    // Pages from the portal's own scheme, host and port (the server's) are shown in the app's WebViews
    static boolean isPortalUrl(String url) {
        Uri uri = Uri.parse(url);
        Uri portal = Uri.parse(PORTAL_START_PAGE);
        return portal.getScheme().equalsIgnoreCase(uri.getScheme())
                && portal.getHost().equalsIgnoreCase(uri.getHost())
                && portal.getPort() == uri.getPort();
    }

    /**
     * Page scripts call these methods on a bridge thread, not the UI thread, so view work is
     * posted with runOnUiThread; replies reach the page through the callback methods at the end.
     */
    public class WebAppInterface {
        Context context;
        /**
         * Cached copy of the value that is saved under the "token" preference key.
         */
        String token = "";

        WebAppInterface(Context ctx) {
            context = ctx;
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void showToast(final String toast) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void showDialogInfo(final String title, final String text, final String btnText) {
            runOnUiThread(new Runnable() {
                public void run() {
                    new AlertDialog.Builder(context)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(title)
                            .setMessage(text)
                            .setPositiveButton(btnText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
            });
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void sendEmail(String uri) {
            // The argument becomes the only entry in EXTRA_EMAIL, and a chooser lets the user pick
            // the mail app.
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{uri});
            try {
                startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
            }
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void sendSms(String uri) {
            // Opens the SMS composer addressed to the given value via an smsto: URI.
            startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + uri)));
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void makeCall(String uri, String showForm) {
            Intent intent;
            // "true" opens the dialer with the number filled in; any other value places the call
            // directly with ACTION_CALL, which requires the CALL_PHONE permission.
            if ( showForm.equals("true")) {
                intent = new Intent(Intent.ACTION_DIAL);
            } else {
                intent = new Intent(Intent.ACTION_CALL);
            }
            intent.setData(Uri.parse("tel:" + uri));
            startActivity(intent);
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void storeToken(String tokenToStore) {
            token = tokenToStore;
            // Saved to shared preferences so getToken can read it back later.
            PhoneUtils.writeStringSharedPreferences(context, "token", token);
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void getToken() {
            // If nothing has been stored yet, the page receives the string "error".
            token = PhoneUtils.getStringSharedPreferences(context, "token", "error");
            // The bridge runs on its own thread; the WebView takes calls on the UI thread only.
            final String callbackToken = token;
            runOnUiThread(new Runnable() {
                public void run() {
                    getTokenCallback(callbackToken);
                }
            });
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void manageBackButton(String backConsumed) {
            Log.d(TAG, "backConsumed: " + backConsumed);
            // Second half of the back-key round trip started by onBackPressed: any value other
            // than exactly "true", including null, closes the activity.
            if (!"true".equals(backConsumed))
                finish();
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void scanQR() {
            Intent intent = new Intent(context, CaptureActivity.class);
            // The scan result comes back to onActivityResult under QR_RESULT_CODE.
            startActivityForResult(intent, QR_RESULT_CODE);
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void showNavBar(final String title, final String leftButton, final String leftId, final String rightButton, final String rightId) {

            runOnUiThread(new Runnable() {
                public void run() {
                    showNavigationBar(true);
                    setNavTitle(title);
                    // An empty label or the literal text "undefined" hides the button; otherwise
                    // the label and id are set before the button is shown.
                    if (TextUtils.isEmpty(leftButton) || leftButton.equals("undefined")) {
                        showLeftButton(false);
                    } else {
                        setNavLeftButton(leftButton, leftId);
                        showLeftButton(true);
                    }
                    if (TextUtils.isEmpty(rightButton) || rightButton.equals("undefined")) {
                        showRightButton(false);
                    } else {
                        setNavRightButton(rightButton, rightId);
                        showRightButton(true);
                    }
                }
            });
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void hideNavBar() {
            runOnUiThread(new Runnable() {
                public void run() {
                    showNavigationBar(false);
                }
            });
        }

        // JS callbacks
        public void getTokenCallback(String token) {
            // These callbacks call loadUrl and so must run on the UI thread; arguments go through
            // toJsString so that quotes and '%' can't break the script.
            mainWebView.loadUrl("javascript:JsCallbacks.setTokenCallback(" + toJsString(token) + ");");
        }

        public void scanQrCallback(String qrcode) {
            // The argument is "0;<scan text>" after a scan or "1;" after a cancel, as built in
            // onActivityResult.
            mainWebView.loadUrl("javascript:JsCallbacks.scanQrCallback(" + toJsString(qrcode) + ");");
        }

        public void backKeyPressed() {
            mainWebView.loadUrl("javascript:JsCallbacks.backKeyPressed();");
        }

        public void buttonPressed(String id) {
            mainWebView.loadUrl("javascript:JsCallbacks.buttonPressed(" + toJsString(id) + ");");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A scan of ABC sends "0;ABC" to JsCallbacks.scanQrCallback, and a cancel sends "1;".
        // Result codes other than OK and CANCELED send nothing.
        if (requestCode == QR_RESULT_CODE) {
            String successCode = "0";
            if (resultCode == RESULT_OK) {
                qrCodeResult = intent.getStringExtra("SCAN_RESULT");
                webAppInterface.scanQrCallback(successCode + ";" + qrCodeResult);
            } else if (resultCode == RESULT_CANCELED) {
                String cancelCode = "1";
                webAppInterface.scanQrCallback(cancelCode + ";");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The back key is never handled natively: the page is told, and it answers through
        // manageBackButton, which decides whether to finish.
        webAppInterface.backKeyPressed();
    }

    @Override
    public void onClick(View v) {
        // The tag is the default "leftId" or "rightId", or the id set by the page; an empty tag
        // sends nothing.
        String tag = (String) v.getTag();
        if (!TextUtils.isEmpty(tag))
            webAppInterface.buttonPressed(tag);
    }

    /**
     * Turns page load events into switches between the loading child and the web view, and sends
     * URLs outside the portal to other apps.
     */
    public class WebViewManager extends WebViewClient {
        private ViewFlipper layoutSwitcher;
        public WebViewManager(ViewFlipper viewFlipper) {
            layoutSwitcher = viewFlipper;
            changeViewFlipper(CHILD_WEB_VIEW);
        }

        private void changeViewFlipper(int childId) {
            // Does nothing when the requested child is already displayed.
            if (layoutSwitcher.getDisplayedChild() != childId) {
                layoutSwitcher.setDisplayedChild(childId);
                Log.d(TAG, "changeViewFlipper child id: " + childId);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(TAG, "peru page started: " + url);
            // Only the start page, and only while showLoading is true, hides the nav bar and shows
            // the loading child; other pages load with the web view visible.
            if (showLoading && url.equals(Configuration.HTML_URL)) {
                runOnUiThread(new Runnable() {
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
            // For portal URLs the default handling lets the WebView load the page in place. Any
            // other URL goes to an external app through ACTION_VIEW, and true stops the WebView
            // from loading it; if no app can open it, the URL is only logged.
            if (isPortalUrl(url)) {
                return super.shouldOverrideUrlLoading(view, url);
            } else {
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
            Log.d(TAG, "peru page finished: " + url);
            // After the first finished page, later start page loads don't show the loading child
            // until onResume sets the flag again.
            showLoading = false;
            // While offline or after an error, the loading child stays visible until the user
            // retries.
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
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.d(TAG, "received error: " + errorCode);
            // Keeps onPageFinished from switching back to the web view before the user retries
            // through the dialog.
            isError = true;
            changeViewFlipper(CHILD_LOADING);
            showInfo(getString(R.string.dialog_text_page), 1);
        }
    }
}

/*
 * Runs the splash and login screen. On resume it registers for local result broadcasts from the
 * network service and for connectivity changes, records any shortcut or notification action from
 * the launching intent, and then plays the logo intro, sends a first request, or goes straight to
 * the next screen when the app reports the user as logged in. Requests are chained in
 * LoginActivityReceiver: categories, then the background image, then projects when none are
 * cached, each result broadcast choosing the next step. The isIntro flag and the app's logging
 * flags are read by the receiver, the animation callbacks and the image target, so the next screen
 * opens only after the intro ends and setLogin succeeds.
 */
package pl.sybebex.floorplans.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import pl.sybebex.floorplans.Configuration;
import pl.sybebex.floorplans.FloorplansApp;
import pl.sybebex.floorplans.FloorplansConstant;
import pl.sybebex.floorplans.Log;
import pl.sybebex.floorplans.PhoneUtils;
import pl.sybebex.floorplans.R;
import pl.sybebex.floorplans.intf.CacheInterface;
import pl.sybebex.floorplans.intf.ConnChangeInterface;
import pl.sybebex.floorplans.intf.UserLoggingInterface;
import pl.sybebex.floorplans.network.GcmIntentService;
import pl.sybebex.floorplans.network.NetworkIntentService;
import pl.sybebex.floorplans.network.dao.CustomErrorHandler;
import pl.sybebex.floorplans.network.dao.model.Project;
import pl.sybebex.floorplans.network.dao.model.ProjectsResponse;
import pl.sybebex.floorplans.receiver.ConnChangeReceiver;
import pl.sybebex.floorplans.ui.animation.ActivitySwitcher;
import pl.sybebex.floorplans.ui.util.Graphic.CustomPicasso;
import pl.sybebex.floorplans.ui.util.IndexListAdapter;
import pl.sybebex.floorplans.utils.LocalStorage;
import pl.sybebex.floorplans.utils.UIUtils;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends Activity implements ConnChangeInterface {
    /**
     * Actions forwarded on the next screen's intent; handleIntent maps an ACTION_VIEW intent to
     * ACTION_SHORTCUT_TUITERAZ.
     */
    public static final String ACTION_SHORTCUT_TUITERAZ = "pl.tmobile.miboa.SHOW_SHORTCUT_TUITERAZ";
    public static final String ACTION_SHORTCUT_AMBASADOR= "pl.tmobile.miboa.SHOW_SHORTCUT_AMBASADOR";
    /**
     * Key of an error message extra; onCreate reads it with the package name prepended.
     */
    public static final String EXTRA_LOGIN_MSG = "login_msg";


    public static final String TAG = LoginActivity.class.getSimpleName();
    /**
     * Registered in onResume and unregistered in onPause, so result broadcasts sent while the
     * activity is paused are not received here.
     */
    private BroadcastReceiver loginBroadcast = new LoginActivityReceiver();
    /**
     * Given this activity through attach in onResume, so a restored connection calls
     * onConnectionChange.
     */
    protected ConnChangeReceiver mConnChangeReceiver = new ConnChangeReceiver();

    /**
     * Notification data copied by handleIntent and passed on as extras to the next screen;
     * notifPrjId also makes dispatchFirstRequest fetch projects first and picks the project to
     * open.
     */
    private String notifHead;
    private String notifMsg;
    private String notifPrjId;
    /**
     * Cleared on every onResume and then set again by handleIntent from the current intent, so an
     * action from an earlier launch is not forwarded.
     */
    private String intentAction = "";
    /**
     * Made per intro in playSoundIntro and released there before being replaced, and in onDestroy.
     */
    private SoundPool soundPool;

    // UI references.
    protected CacheInterface mCacheInterface;
    private TextView mErrorView;
    private EditText mLoginView;
    /**
     * Keys used for the prefilled login read in onCreate and for the credential bundle sent with
     * the first request.
     */
    public static final String EXTRA_EMAIL = "extra.EMAIL";
    public static final String EXTRA_PASS = "extra.PASS";

    private EditText mPasswordView;
    private View mLoginFormView;
    private View mLoginViewLogo;
    private View mLoginStatusView;
    private TextView mLoginStatusMessageView;

    //duration of logo and hide progress animation

    private final int animDuration = 700;

    //indicates that the intro animation is in progress
    private boolean isIntro = false;
    //indicate which local notification is clicked
    private int notifType = -1;

    /**
     * The application object seen through its logging interface; its isLogged and
     * isLoggingProgress flags pick the branch in startMagic, the receiver and the intro callbacks.
     */
    private UserLoggingInterface userLoggingInterface;
    /**
     * Kept in a field so the target stays strongly referenced while Picasso loads the image.
     */
    private MyTarget target;
    /**
     * Background URL from the latest APP_BG OK broadcast; compared with the "bgurl" preference and
     * stored there once the image file is written.
     */
    private String mBgUrl;

    /**
     * Checked and hidden in onCreate and not changed anywhere else here, so setLogin always stores
     * the typed login.
     */
    private CheckBox mCheckBoxSaveLogin;
    private View mLoginFormCred;

    /**
     * Values captured in attemptLogin; mLogin starts as the EXTRA_EMAIL extra and may be null when
     * no login was typed.
     */
    private String mLogin;
    private String mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mLogin = getIntent().getStringExtra(EXTRA_EMAIL);

        mLoginView = (EditText) findViewById(R.id.email);
        mLoginView.setText(mLogin);

        mCheckBoxSaveLogin = (CheckBox) findViewById(R.id.checkBoxSaveLogin);
        // The box is set checked and then made invisible, so the user cannot untick it.
        mCheckBoxSaveLogin.setChecked(true);
        mCheckBoxSaveLogin.setVisibility(View.INVISIBLE);

        mErrorView = (TextView) findViewById(R.id.textViewError);

        // Both interfaces refer to the same application object, cast without a type check.
        userLoggingInterface = getApp();
        mCacheInterface = getApp();

        Intent intent = getIntent();
        if (intent != null) {
            // Called even when the extra is absent, which makes the error view visible with no
            // message text.
            showErrorScreen(mErrorView, intent.getStringExtra(getPackageName()+EXTRA_LOGIN_MSG));
        }

        mPasswordView = (EditText) findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {

                boolean handled = false;
                // The custom login action, the Enter key (IME_NULL) and Done all submit the form.
                if (id == R.id.login || id == EditorInfo.IME_NULL || id == EditorInfo.IME_ACTION_DONE) {
                    attemptLogin();

                    // Errors while hiding the keyboard are ignored; the login attempt has already
                    // been started above.
                    try {
                        InputMethodManager imm = (InputMethodManager) LoginActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mPasswordView.getWindowToken(), 0);
                    } catch (Exception e) {

                    }

                    // Returning true consumes these actions so the keyboard does not also run its
                    // default handling.
                    handled = true;
                }
                return handled;
            }
        });

        // A login saved by setLogin wins over both the EXTRA_EMAIL prefill and
        // Configuration.MAGIC_LOGIN; the configured value is used only when nothing is saved.
        String saveLogin = LocalStorage.getStringSharedPreferences(this, "login");
        if (!TextUtils.isEmpty(saveLogin)) {
            mLoginView.setText(saveLogin);
        } else {
            if (Configuration.MAGIC_LOGIN != null && !Configuration.MAGIC_LOGIN.equals("")) {
                mLoginView.setText(Configuration.MAGIC_LOGIN);
            }

        }

        // The password is never stored in preferences here; it is prefilled only from the
        // configured value when that is non-empty.
        if (Configuration.MAGIC_PASS != null && !Configuration.MAGIC_PASS.equals("")) {
            mPasswordView.setText(Configuration.MAGIC_PASS);
        }

        // These views are switched between the form, the logo and the status spinner by
        // resetLoginView, showProgress, showStatusAnimation and showIntroAnimation.
        mLoginFormView = findViewById(R.id.login_form);
        mLoginStatusView = findViewById(R.id.login_status);
        mLoginViewLogo = findViewById(R.id.login_form_logo);
        mLoginFormCred= findViewById(R.id.login_cred);
        mLoginStatusMessageView = (TextView) findViewById(R.id.login_status_message);
        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
    }

    @Override
    public void onPause() {
        Log.d(TAG, String.format("onPause isIntro: %s isLogged: %s isLoggingProgress: %s", isIntro, userLoggingInterface.isLogged(), userLoggingInterface.isLoggingProgress()));
        super.onPause();
        // Results broadcast while paused are missed; onResume re-registers and startMagic decides
        // again from the app's logging flags.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginBroadcast);
        if (mConnChangeReceiver != null) {
            // Detached before unregistering so the receiver no longer calls back into this
            // activity.
            mConnChangeReceiver.detach();
            unregisterReceiver(mConnChangeReceiver);
        }
        userLoggingInterface.stopLogging();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (soundPool != null) {
            soundPool.release();
        }
    }

    @TargetApi(21)
    private void playSoundIntro() {
            // The sound plays unless the SwipeActivity.SOUND_AGREEMENT preference has been turned
            // off; it defaults to true.
            boolean isSound = LocalStorage.getBooleanDefaultTrueSharedPreferences(this, SwipeActivity.SOUND_AGREEMENT);
            try {
                if (isSound) {
                    // The pool of an earlier intro is released before a new one is made.
                    if (soundPool != null) {
                        soundPool.release();
                    }

                    // SoundPool.Builder exists from API 21; older versions use the constructor
                    // with one stream on the music channel.
                    if (Build.VERSION.SDK_INT >= 21) {
                        soundPool = new SoundPool.Builder().build();
                    } else {
                        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
                    }
                    // Loading is asynchronous, so playback waits for the load-complete listener,
                    // which captures the returned sample id.
                    final int sound = soundPool.load(this, R.raw.notification, 1);
                    soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                        @Override
                        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                            // Full volume on both channels, priority 0, no loop, normal rate.
                            soundPool.play(sound, 1f, 1f, 0, 0, 1f);
                        }
                    });
                }
            } catch (Exception ex) {
                // A sound failure is only printed; the intro animation carries on without it.
                ex.printStackTrace();
            }
    }
    @Override
    protected void onResume() {
        Log.d(TAG, String.format("onResume isIntro: %s isLogged: %s isLoggingProgress: %s", isIntro, userLoggingInterface.isLogged(), userLoggingInterface.isLoggingProgress()));
        intentAction = "";
        super.onResume();
        // The filter holds every result action the receiver handles: user info, the generic error,
        // background, categories and projects, each with its OK or error suffix.
        IntentFilter intentfilter = new IntentFilter(NetworkIntentService.ACTION_USER_INFO + NetworkIntentService.ACTION_SUFFIX_OK);
        intentfilter.addAction(NetworkIntentService.ACTION_USER_INFO + NetworkIntentService.ACTION_SUFFIX_ERROR);
        intentfilter.addAction(NetworkIntentService.ACTION_ERROR);
        intentfilter.addAction(NetworkIntentService.ACTION_APP_BG + NetworkIntentService.ACTION_SUFFIX_ERROR);
        intentfilter.addAction(NetworkIntentService.ACTION_APP_BG + NetworkIntentService.ACTION_SUFFIX_OK);
        intentfilter.addAction(NetworkIntentService.ACTION_BENEFIT_CATEGORY2 + NetworkIntentService.ACTION_SUFFIX_ERROR);
        intentfilter.addAction(NetworkIntentService.ACTION_BENEFIT_CATEGORY2 + NetworkIntentService.ACTION_SUFFIX_OK);
        intentfilter.addAction(NetworkIntentService.ACTION_GET_PROJECTS + NetworkIntentService.ACTION_SUFFIX_OK);
        intentfilter.addAction(NetworkIntentService.ACTION_GET_PROJECTS + NetworkIntentService.ACTION_SUFFIX_ERROR);
        LocalBroadcastManager.getInstance(this).registerReceiver(loginBroadcast, intentfilter);
        // The system connectivity broadcast is not local, so this receiver uses the regular
        // registerReceiver.
        intentfilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mConnChangeReceiver, intentfilter);
        if (mConnChangeReceiver != null)
            mConnChangeReceiver.attach(this);

        // Runs before startMagic so intentAction and notifPrjId are set when the first request and
        // the next screen's intent are built.
        handleIntent(getIntent());

        startMagic();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "[onNewIntent]");
        super.onNewIntent(intent);
        // onResume reads getIntent() again, so the new intent must replace the old one.
        setIntent(intent);
        // onResume runs handleIntent again on the same intent after clearing intentAction, giving
        // the same result.
        handleIntent(intent);
    }


    /**
     * Logs the intent and records what to forward. An ACTION_VIEW intent sets the shortcut action
     * and only logs its data; a notification action copies type, heading, message and project id,
     * with ACTION_TYPE_DEFAULT when no type is given. Other actions leave the notification fields
     * as an earlier intent set them.
     */
    private void handleIntent(Intent intent) {
        Log.d(TAG, "handleIntent " );
        if (intent != null) {
            if (intent.getExtras()!= null) {
                Log.i(TAG, "handleIntent: " + intent.getExtras().toString());
            }

            Log.d(TAG, "handleIntent action: " + intent.getAction());
            Log.d(TAG, "handleIntent dataString: " + intent.getDataString());
            Log.d(TAG, "handleIntent data: " + intent.getData());
            Log.d(TAG, "handleIntent categories: " + intent.getCategories());
            Log.d(TAG, "handleIntent type: " + intent.getType());
            Log.d(TAG, "handleIntent flags: " + intent.getFlags());

            String action = intent.getAction();
            if (Intent.ACTION_VIEW.equals(action)) {
                final String strData = intent.getDataString();
                intentAction = ACTION_SHORTCUT_TUITERAZ;
                Log.d(TAG, "handleIntent " + strData);
            } else if (GcmIntentService.ACTION_SHOW_NOTIFICATION.equals(action)) {
                intentAction = GcmIntentService.ACTION_SHOW_NOTIFICATION;
                notifType = intent.getIntExtra(GcmIntentService.EXTRA_NOTIF_ID, GcmIntentService.ACTION_TYPE_DEFAULT);
                notifHead = intent.getStringExtra(GcmIntentService.EXTRA_NOTIF_HEAD);
                notifMsg = intent.getStringExtra(GcmIntentService.EXTRA_NOTIF_MSG);
                notifPrjId = intent.getStringExtra(GcmIntentService.EXTRA_NOTIF_PRJ_ID);
            }
        }
    }

    /**
     * Chooses the entry path from the app's flags. Not logging and not logged: intro, with the
     * first request sent beforehand on a phone. Logged: open the next screen at once. Logging
     * already in progress: nothing, the receiver handles the pending result. Called from onResume
     * and when connectivity returns.
     */
    private void startMagic() {
        if (!userLoggingInterface.isLoggingProgress()) {
            if (!userLoggingInterface.isLogged()) {
                //on a mobile phone start downloading data before the intro animation
                if (PhoneUtils.isMobile(this)) {
                    //send request here
                    dispatchFirstRequest(null);
                    // The request is sent without credentials and runs while the logo animates;
                    // without it the intro ends with showProgress(false), which brings back the
                    // login form.
                    showIntroAnimation();
                } else {
                    //otherwise show only intro animation
                    showIntroAnimation();
                }
            } else {
                Log.d(TAG, "onResume already logged");
                startActivity();
            }
        } else {
            Log.d(TAG, "onResume already logging");
        }
    }

    /**
     * Shows the form container with logo, credentials and status all hidden; the intro then shows
     * the logo alone.
     */
    private void resetLoginView() {
        mLoginFormView.setVisibility(View.VISIBLE);
        mLoginStatusView.setVisibility(View.GONE);
        mLoginViewLogo.setVisibility(View.GONE);
        mLoginFormCred.setVisibility(View.GONE);
    }

    /**
     * Ignored while a login is in progress. The password must be non-empty and at least 4
     * characters, and the login non-empty. The login is checked last, so with an empty login and a
     * 3-character password both fields get errors and focus goes to the login field.
     */
    public void attemptLogin() {
        if (!userLoggingInterface.isLoggingProgress()) {
            mLoginView.setError(null);
            mPasswordView.setError(null);

            // The error view is made visible before validation, so any earlier message stays
            // shown.
            mErrorView.setVisibility(View.VISIBLE);

            // Store values at the time of the login attempt.
            mLogin = mLoginView.getText().toString();
            mPassword = mPasswordView.getText().toString();

            boolean cancel = false;
            View focusView = null;

            // Check for a valid password, if the user entered one.
            if (TextUtils.isEmpty(mPassword)) {
                mPasswordView.setError(getString(R.string.error_field_required));
                focusView = mPasswordView;
                cancel = true;
            } else if (mPassword.length() < 4) {
                mPasswordView.setError(getString(R.string.error_invalid_password));
                focusView = mPasswordView;
                cancel = true;
            }


            // Check for a valid login.
            if (TextUtils.isEmpty(mLogin)) {
                mLoginView.setError(getString(R.string.error_field_required));
                focusView = mLoginView;
                cancel = true;
            }

            // focusView is set whenever cancel is true, so requestFocus below has a view.
            if (cancel) {
                // There was an error; don't attempt login and focus the first
                // form field with an error.
                focusView.requestFocus();
            } else {
                if (!PhoneUtils.isNetworkAvail(LoginActivity.this)) {
                    // With no network nothing is dispatched and logging is not started.
                    showErrorScreen(mErrorView, UIUtils.getErrorMessageByErrCode(LoginActivity.this, CustomErrorHandler.ERROR_NO_NETWORK_AVAIL));
                } else {
                    mLoginStatusMessageView.setText(R.string.login_progress_signing_in);
                    Bundle bundle = new Bundle();
                    bundle.putString(EXTRA_EMAIL, mLogin);
                    bundle.putString(EXTRA_PASS, mPassword);
                    //show progress dialog inside showStatusAnimation
                    dispatchFirstRequest(bundle);
                    // Progress is asked for at once; dispatchFirstRequest may schedule another
                    // showProgress(true) after animDuration.
                    showProgress(true);
                }
            }
        }
    }

    /**
     * Marks logging as started on the app and sends the first command. With a notification project
     * id, projects are fetched first; otherwise the category request opens the chain category,
     * background, projects if uncached, next screen. The bundle is null from startMagic and holds
     * the credentials from attemptLogin.
     */
    private void dispatchFirstRequest(Bundle bundle) {
        userLoggingInterface.startLogging();
        if (notifPrjId != null) {
            NetworkIntentService.commandDispatcher(this, NetworkIntentService.ACTION_GET_PROJECTS, bundle);
        } else {
            //start downlad ambassadorial panel data
            NetworkIntentService.commandDispatcher(this, NetworkIntentService.ACTION_BENEFIT_CATEGORY2, bundle);

            // Fires after 700 ms, the same length as the logo animation, so progress follows the
            // intro; showStatusAnimationLoggingAware then checks the app's flags again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showProgress(true);
                }
            }, animDuration);
        }
    }

    /**
     * Opens SwipeActivity with the recorded action and all four notification extras, which stay at
     * -1 and null when no notification arrived, then finishes this activity through
     * startActivityWithPendingTransition.
     */
    private void startActivity() {
        Intent intent = new Intent(getApplication(), SwipeActivity.class);

        if (!TextUtils.isEmpty(intentAction)) {
            intent.setAction(intentAction);
        }
        intent.putExtra(GcmIntentService.EXTRA_NOTIF_ID,notifType);
        intent.putExtra(GcmIntentService.EXTRA_NOTIF_HEAD,notifHead);
        intent.putExtra(GcmIntentService.EXTRA_NOTIF_MSG,notifMsg);
        intent.putExtra(GcmIntentService.EXTRA_NOTIF_PRJ_ID,notifPrjId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityWithPendingTransition(intent);
    }

    /**
     * True only when the application is a FloorplansApp whose cache holds no projects response;
     * when the application is another type it returns false, so setLogin proceeds without
     * projects.
     */
    private boolean checkIfProjectsResponseNeeded() {
        boolean isNeeded = false;
        //safer way to get app instance
        FloorplansApp app = getFloorplansApp();
        if (app != null) {
            // Points the cache interface at the application object just checked.
            mCacheInterface = app;
            ProjectsResponse projectsResponse = (ProjectsResponse) mCacheInterface.getItem(NetworkIntentService.ACTION_GET_PROJECTS);
            if (projectsResponse == null) {
                //data are not yet obtained
                Log.d(TAG, "getContentFromCache resp is null" );
                isNeeded = true;
            }
        } else {
            Log.d(TAG, "getContentFromCache app is null" );
        }
        return isNeeded;

    }

    /**
     * Returns null instead of failing with a cast error when the application is not a
     * FloorplansApp.
     */
    protected FloorplansApp getFloorplansApp(){
        FloorplansApp app = null;
        if (getApplication() instanceof FloorplansApp){
            app = (FloorplansApp)getApplication();
        }
        return app;
    }

    /**
     * Each broadcast first stops logging, then is routed by action. Errors show a message and hide
     * progress unless the intro runs. Category OK requests the background; background OK or error
     * and projects OK go through setLogin before any screen opens. Any other registered action,
     * including the user-info results, reaches the final branch, which shows an error and hides
     * progress.
     */
    public class LoginActivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Called for every result, including the intermediate OK steps that send a further
            // request.
            userLoggingInterface.stopLogging();

            final String action = intent.getAction();
            String errMsg = intent.getStringExtra(NetworkIntentService.EXTRA_ERR_MSG);
            // errCode is 0 when the extra is absent.
            final int errCode = intent.getIntExtra(NetworkIntentService.EXTRA_ERR_CODE, 0);
            Log.d(TAG, String.format("onReceive action: %s errMsg: %s  errCode: %s", action, errMsg, errCode));
            //show progress dialog only inside showStatusAnimation because we are using progress inside loading logo screen

            if (NetworkIntentService.ACTION_ERROR.equals(action) || (NetworkIntentService.ACTION_BENEFIT_CATEGORY2 + NetworkIntentService.ACTION_SUFFIX_ERROR).equals(action) || (NetworkIntentService.ACTION_GET_PROJECTS + NetworkIntentService.ACTION_SUFFIX_ERROR).equals(action)) {
                // A server message is preferred; an empty one is replaced by the text looked up
                // for errCode.
                showErrorScreen(mErrorView, TextUtils.isEmpty(errMsg) ? UIUtils.getErrorMessageByErrCode(getApplicationContext(), errCode) : errMsg);

                // During the intro, onAnimationEnd reads the flags and restores the form itself.
                if (!isIntro) {
                    Log.d(TAG, "onReceive show progress false");
                    showProgress(false);
                }

            } else if ((NetworkIntentService.ACTION_BENEFIT_CATEGORY2 + NetworkIntentService.ACTION_SUFFIX_OK).equals(action)) {
                Log.d(TAG, "onReceive categoryV2 ok");
                //after ready downlad app_bg
                NetworkIntentService.commandDispatcher(context, NetworkIntentService.ACTION_APP_BG, null);
            } else if ((NetworkIntentService.ACTION_GET_PROJECTS + NetworkIntentService.ACTION_SUFFIX_OK).equals(action)) {
                // setLogin is false when it had to request projects, whose OK broadcast comes back
                // here. A null or non-numeric notifPrjId makes callProjectReviewStartActivity
                // return false, so the main screen opens.
                if (setLogin()) {
                    // While the intro runs nothing opens here; the logged branch of onAnimationEnd
                    // is what opens the next screen then.
                    if (!isIntro) {
                        if (!callProjectReviewStartActivity(notifPrjId)) {
                            startActivity();
                        } else {
                            //do nothing
                        }
                    } else {
                        //do nothing
                    }
                }
            } else if ((NetworkIntentService.ACTION_APP_BG + NetworkIntentService.ACTION_SUFFIX_OK).equals(action)) {
                Log.d(TAG, "onReceive app_bg ok");

                // A fresh target for each background broadcast.
                target = new MyTarget(LoginActivity.this);
                Bundle bundle = intent.getExtras();
                mBgUrl = bundle.getString(NetworkIntentService.EXTRA_BG_URL);

                // An empty URL is stored as is and login goes on without a download.
                if (TextUtils.isEmpty(mBgUrl)) {
                    LocalStorage.writeStringSharedPreferences(LoginActivity.this, "bgurl", mBgUrl);
                    if (setLogin()) {
                        if (!isIntro) {
                            startActivity();
                        }
                    }
                } else {
                    // A URL equal to the stored one skips the download; a new URL is loaded to a
                    // file by the target, whose callbacks continue the login.
                    if (mBgUrl.equals(LocalStorage.getStringSharedPreferences(LoginActivity.this, "bgurl"))) {
                        if (setLogin()) {
                            if (!isIntro) {
                                startActivity();
                            }
                        }
                    } else {
                        CustomPicasso.loadToFile(LoginActivity.this, mBgUrl, target);
                    }

                }
            } else if ((NetworkIntentService.ACTION_APP_BG + NetworkIntentService.ACTION_SUFFIX_ERROR).equals(action)) {
                // A failed background request does not stop the login; it goes on without the
                // image.
                Log.d(TAG, "onReceive app_bg error");
                if (setLogin()) {
                    if (!isIntro) {
                        startActivity();
                    }

                }
            } else {
                // Shown for every action not matched above.
                showErrorScreen(mErrorView, TextUtils.isEmpty(errMsg) ? UIUtils.getErrorMessageByErrCode(getApplicationContext(), errCode) : errMsg);
                showProgress(false);
            }
        }
    }

    /**
     * Returns true only when it opened a project. projectId is parsed first, so null or
     * non-numeric text ends in the caught NumberFormatException and false. The cached projects are
     * searched in order for a matching id; with ids 5, 9, 12 and "9", position 1 opens
     * DetailedFullScreenActivity with the full list, that position, the review flag and the
     * notification extras, and this activity finishes. No cache or no match returns false.
     */
    public boolean callProjectReviewStartActivity(String projectId) {
        boolean result = false;
        try {
            int nId = Integer.parseInt(projectId);
            //get response from cache
            ProjectsResponse projectsResponse = (ProjectsResponse) mCacheInterface.getItem(NetworkIntentService.ACTION_GET_PROJECTS);
            if (projectsResponse != null && projectsResponse.getProjects() != null) {
                if (projectsResponse.getProjects().size() > 0) {
                    for (int i=0;i<projectsResponse.getProjects().size();i++) {
                        if (projectsResponse.getProjects().get(i).getId() == nId) {
                            Intent intent = new Intent(LoginActivity.this, DetailedFullScreenActivity.class);
                            // putParcelableArrayListExtra takes an ArrayList, so the list from
                            // getProjects is cast to one.
                            intent.putParcelableArrayListExtra(DetailedFullScreenActivity.EXTRA_LIST_PROJECTS,(ArrayList<Project>) projectsResponse.getProjects());
                            intent.putExtra(DetailedFullScreenActivity.EXTRA_LIST_CURRENT_POSS,i);
                            intent.putExtra(DetailedFullScreenActivity.EXTRA_TYPE,IndexListAdapter.ListType.PROJECTS_LIST.name());
                            intent.putExtra(DetailedFullScreenActivity.EXTRA_TITLE,getString(R.string.ambassadorial_panel_fragment_title));
                            intent.putExtra(DetailedFullScreenActivity.EXTRA_SHOW_REVIEW,true);

                            if (!TextUtils.isEmpty(intentAction)) {
                                intent.setAction(intentAction);
                            }
                            //start local notification from login screen when user is already logged in
                            intent.putExtra(GcmIntentService.EXTRA_NOTIF_ID,notifType);
                            intent.putExtra(GcmIntentService.EXTRA_NOTIF_HEAD,notifHead);
                            intent.putExtra(GcmIntentService.EXTRA_NOTIF_MSG,notifMsg);
                            intent.putExtra(GcmIntentService.EXTRA_NOTIF_PRJ_ID,notifPrjId);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivityWithPendingTransition(intent);
                            result = true;
                            break;
                        }
                    }
                }
            }
        } catch (NumberFormatException ex) {

        }
        return result;

    }

    /**
     * NO_ANIMATION keeps the system transition from replacing the 3D rotation; the next screen
     * starts and this one finishes only when the rotation has ended.
     */
    public void startActivityWithRotation(final Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        ActivitySwitcher.animation3DRotationOut(findViewById(R.id.login_form), getWindowManager(), new ActivitySwitcher.AnimationFinishedListener() {
            @Override
            public void onAnimationFinished() {
                LoginActivity.this.startActivity(intent);
                finish();
            }
        });
    }

    /**
     * overridePendingTransition has to follow startActivity to apply; finishing removes the login
     * screen from the back stack.
     */
    public void startActivityWithPendingTransition(Intent intent) {
        startActivity(intent);
        overridePendingTransition(R.anim.open_next_start, R.anim.close_next_start);
        finish();

    }

    /**
     * Unchecked cast, used from onCreate for both interface fields.
     */
    private FloorplansApp getApp(){
        return ((FloorplansApp)getApplication());
    }

    @TargetApi(13)
    private void showProgress(final boolean show) {
        Log.d(TAG, "showProgress " + show);

        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int y2Value = getWindowManager().getDefaultDisplay().getHeight();
            int yValue =  y2Value/2 - mLoginViewLogo.getHeight()/2;
            Log.d(TAG, String.format("showProgress mLoginView.getHeight(): %s mLoginViewLogo.getHeight(): %s yValue: %s  y2Value: %s y3Value: %s",
                    mLoginView.getHeight(), mLoginViewLogo.getHeight(),yValue,y2Value,mLoginStatusMessageView.getHeight()));
            int[] loc = new int[2];
            mLoginViewLogo.getLocationOnScreen(loc);
            Log.d(TAG, String.format("showProgress screen loc[0]: %s loc[1]: %s", loc[0], loc[1]));

            // The window location overwrites the screen location and is the value the check below
            // uses.
            mLoginViewLogo.getLocationInWindow(loc);
            Log.d(TAG, String.format("showProgress window loc[0]: %s loc[1]: %s", loc[0], loc[1]));

            if (loc[1] < yValue) {
                showStatusAnimationLoggingAware(show, animDuration);
            } else {
                mLoginViewLogo.animate().yBy(-yValue).setDuration(animDuration).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        showStatusAnimationLoggingAware(show, animDuration);

                        int[] loc = new int[2];
                        mLoginViewLogo.getLocationOnScreen(loc);
                        Log.d(TAG, String.format("showProgress screen 2loc[0]: %s loc[1]: %s", loc[0], loc[1]));

                        mLoginViewLogo.getLocationInWindow(loc);
                        Log.d(TAG, String.format("showProgress window 2loc[0]: %s loc[1]: %s", loc[0], loc[1]));
                    }
                });
            }
        } else {
            showStatusAnimationLoggingAware(show, animDuration);
        }
    }

    /**
     * Hiding always runs; showing runs only when the app reports logging in progress or logged, so
     * a delayed call does not show a spinner when neither holds.
     */
    private void showStatusAnimationLoggingAware(boolean show,int duration) {
        if (show) {
            //if we are downloading data show the progress
            if (userLoggingInterface.isLoggingProgress() || userLoggingInterface.isLogged()) {
                showStatusAnimation(show, duration);
            } else {
                Log.d(TAG, "showStatusAnimation app doesn't make any tasks");
            }
        } else {
            showStatusAnimation(show, duration);
        }
    }

    @TargetApi(12)
    private void showStatusAnimation(final boolean show,int duration) {
        Log.d(TAG, "showStatusAnimation hideLoginForm " + show);

        mLoginFormCred.setVisibility(show ? View.GONE : View.VISIBLE);

        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

            // Status fades to alpha 1 when shown and to 0 when hidden.
            mLoginStatusView.animate().setDuration(duration).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            // The credentials fade the opposite way, so one view appears as the other goes.
            mLoginFormCred.animate().setDuration(duration).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginFormCred.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            mLoginFormCred.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    @TargetApi(13)
    private void showIntroAnimation() {
        Log.d(TAG, String.format("showIntroAnimation isIntro: %s isLogged: %s isLoggingProgress: %s", isIntro, userLoggingInterface.isLogged(), userLoggingInterface.isLoggingProgress()));
        if (!isIntro) {
            // On Honeycomb MR2 we use Android animations, which allow
            // for very easy animations. If available, use these APIs to fade-in.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                //set flag indicates that intro animation is in progress
                isIntro = true;
                resetLoginView();
                // resetLoginView hid the logo, so it is shown again before animating.
                mLoginViewLogo.setVisibility(View.VISIBLE);
                Animation anim = AnimationUtils.loadAnimation(this, R.anim.logo_anim);
                // Overrides the resource's duration with 700 ms, matching the delay in
                // dispatchFirstRequest.
                anim.setDuration(animDuration);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        //when animation begins play some sound
                        playSoundIntro();
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mLoginViewLogo.setVisibility(View.VISIBLE);

                        // Cleared before branching so broadcasts arriving from now on open the
                        // next screen themselves.
                        isIntro = false;
                        if (userLoggingInterface.isLoggingProgress()) {
                            Log.d(TAG, "showIntroAnimation onAnimationEnd showProgress true");
                            showProgress(true);

                        } else if (!userLoggingInterface.isLogged()) {
                            Log.d(TAG, "showIntroAnimation onAnimationEnd showProgress false");
                            showProgress(false);
                        } else {
                            Log.d(TAG, "showIntroAnimation user already logged - waiting for finish intro");
                            startActivity();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                mLoginViewLogo.startAnimation(anim);
            } else {
                // Assumes the logo's parent is a FrameLayout.
                FrameLayout.LayoutParams loginViewLogoParams = (FrameLayout.LayoutParams) mLoginViewLogo.getLayoutParams();
                loginViewLogoParams.gravity = Gravity.TOP;
                mLoginViewLogo.setLayoutParams(loginViewLogoParams);
                mLoginViewLogo.invalidate();
                mLoginViewLogo.setVisibility(View.VISIBLE);
                if (userLoggingInterface.isLoggingProgress()) {
                    Log.d(TAG, "showIntroAnimation onAnimationEnd showProgress true");
                    showProgress(true);
                } else if (!userLoggingInterface.isLogged()) {
                    Log.d(TAG, "showIntroAnimation onAnimationEnd showProgress false");
                    showProgress(false);
                } else {
                    Log.d(TAG, "showIntroAnimation user already logged - waiting for finish intro");
                    startActivity();
                }
            }
        }
    }


    protected void showErrorScreen(TextView tv, int errResId) {
        // Resolves the string resource and delegates to the text overload.
        showErrorScreen(tv, getString(errResId));
    }

    protected void showErrorScreen(TextView tv, String msg) {
        // A null message leaves the view visible with no text.
        tv.setText(msg);
        tv.setVisibility(View.VISIBLE);

    }

    /**
     * Queues user-info and rooms requests sharing one empty bundle; user-info results reach the
     * receiver through the filter set in onResume.
     */
    private void batchAllData(Context context) {
        Bundle bundle = new Bundle();
        NetworkIntentService.commandDispatcher(context, NetworkIntentService.ACTION_USER_INFO, bundle);
        NetworkIntentService.commandDispatcher(context, NetworkIntentService.ACTION_GET_ROOMS, bundle);
    }

    /**
     * With no cached projects it requests them and returns false; the projects OK broadcast calls
     * it again, which completes once getItem returns a response. Otherwise a non-empty login is
     * saved under "login" with the checkbox state under "saveLogin", the app is marked logged, and
     * true is returned.
     */
    private boolean setLogin() {
        boolean result = false;
        if (checkIfProjectsResponseNeeded()) {
            NetworkIntentService.commandDispatcher(this, NetworkIntentService.ACTION_GET_PROJECTS, null);
        } else {
            if (!TextUtils.isEmpty(mLogin)) {
                if (mCheckBoxSaveLogin.isChecked()) {
                    LocalStorage.writeStringSharedPreferences(LoginActivity.this, "login", mLogin);
                } else {
                    // An unchecked box clears the saved login instead of keeping an old one.
                    LocalStorage.writeStringSharedPreferences(LoginActivity.this, "login", "");

                }
                LocalStorage.writeBooleanSharedPreferences(LoginActivity.this, "saveLogin", mCheckBoxSaveLogin.isChecked());
            }
            userLoggingInterface.setLogin();
            result = true;
        }
        return result;
    }

    @Override
    public void onConnectionChange(boolean isTurnOn) {
        Log.d(TAG, "onConnectionChange " + isTurnOn);
        if (isTurnOn) {
            startMagic();
        }
    }

    /**
     * Picasso target for the background image; each outcome continues the login, so a failed image
     * does not block it.
     */
    private class MyTarget implements Target {
        private Context mCtx;

        public MyTarget(Context ctx) {
            mCtx = ctx;
        }


        @Override
        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
            Log.d(TAG, "onBitmapLoaded ");

            // Compression and file writing run on a new thread. setLogin and startActivity then
            // run back on the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Logging only; the file is written in internal storage, not external.
                        Log.d(TAG, "onBitmapLoaded dir1 " + Environment.getExternalStorageDirectory().getPath());
                        Log.d(TAG, "onBitmapLoaded " + mCtx.getFilesDir());
                        File file = new File(mCtx.getFilesDir() + "/" + FloorplansConstant.BACKGROUND_NEW_FILE);
                        // createNewFile does nothing if the file exists; the stream below
                        // truncates it.
                        file.createNewFile();
                        FileOutputStream ostream = new FileOutputStream(file);
                        // PNG is lossless, so the quality value of 100 is ignored.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
                        ostream.close();
                        Log.d("BgDownload", "sciagnieta bitmapa");
                        // Stored only after a successful write, so a failed write leaves the old
                        // URL and the image is fetched again on a later login.
                        LocalStorage.writeStringSharedPreferences(LoginActivity.this, "bgurl", mBgUrl);
                    } catch (Exception ex) {
                        Log.e("BgDownload", "błąd sciagnieta bitmapa " + ex.getMessage());
                        ex.printStackTrace();
                    }
                    // setLogin and startActivity touch app state and views, so they run on the UI
                    // thread, whether or not the write succeeded.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (setLogin()) {
                                if (!isIntro) {
                                    startActivity();
                                }
                            }
                        }
                    });
                }
            }).start();

        }

        @Override
        public void onBitmapFailed(Drawable drawable) {
            // No retry; the login goes on without the new background.
            Log.d("BgDownload", "onBitmapFailed");
            if (setLogin()) {
                if (!isIntro) {
                    startActivity();
                }
            }
        }

        @Override
        public void onPrepareLoad(Drawable drawable) {
            // Nothing is shown while the image loads.
            Log.d("BgDownload", "onPrepareLoad");
        }
    }

    @Override
    public void onStart() {
        // Reports the splash screen name to analytics through the application each time the
        // activity starts.
        super.onStart();
        ((FloorplansApp)getApplication()).sendGoogleAnalyticsScreen(getString(R.string.ga_splash_screen));
    }

}

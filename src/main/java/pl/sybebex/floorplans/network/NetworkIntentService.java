/*
 * Runs the app's REST calls on the IntentService worker thread and reports each outcome through
 * LocalBroadcastManager. Callers start it with commandDispatcher, which puts a command string into
 * the intent extras. onHandleIntent records any login credentials, checks connectivity and passes
 * the command to executeRequest, whose chain of comparisons picks one fetch method. Each fetch
 * method calls getService(), a lazily built Retrofit proxy held in static fields, so every service
 * instance shares one adapter, cookie handler and interceptor, and then tests the response's error
 * code. Success is announced as "<command>_OK", with data in extras, the application's cache or
 * LocalStorage; failures go out as "<command>_Error" or the generic ACTION_ERROR.
 */
package pl.sybebex.floorplans.network;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import pl.sybebex.floorplans.Configuration;
import pl.sybebex.floorplans.FloorplansApp;
import pl.sybebex.floorplans.FloorplansConstant;
import pl.sybebex.floorplans.Log;
import pl.sybebex.floorplans.PhoneUtils;
import pl.sybebex.floorplans.intf.CacheInterface;
import pl.sybebex.floorplans.intf.CookieManagerIntf;
import pl.sybebex.floorplans.intf.RefreshingInterface;
import pl.sybebex.floorplans.intf.UserLoggingInterface;
import pl.sybebex.floorplans.network.dao.CustomErrorHandler;
import pl.sybebex.floorplans.network.dao.DaoResponse;
import pl.sybebex.floorplans.network.dao.errors.DefaultException;
import pl.sybebex.floorplans.network.dao.model.AppBg;
import pl.sybebex.floorplans.network.dao.model.BenefitCategoriesResponseV2;
import pl.sybebex.floorplans.network.dao.model.BenefitResponse;
import pl.sybebex.floorplans.network.dao.model.FindEmployesResponse;
import pl.sybebex.floorplans.network.dao.model.FindPrintersItem;
import pl.sybebex.floorplans.network.dao.model.FindPrintersResponse;
import pl.sybebex.floorplans.network.dao.model.FreeParkResponse;
import pl.sybebex.floorplans.network.dao.model.MessagesCnt;
import pl.sybebex.floorplans.network.dao.model.MessagesCols;
import pl.sybebex.floorplans.network.dao.model.MessagesListResp;
import pl.sybebex.floorplans.network.dao.model.NewsDetailsItem;
import pl.sybebex.floorplans.network.dao.model.NewsListItemsResponse;
import pl.sybebex.floorplans.network.dao.model.NewsResponseV2;
import pl.sybebex.floorplans.network.dao.model.ProjectsResponse;
import pl.sybebex.floorplans.network.dao.model.RoomsResponse;
import pl.sybebex.floorplans.network.dao.model.UserInfoResponse;
import pl.sybebex.floorplans.ui.activity.LoginActivity;
import pl.sybebex.floorplans.ui.activity.SwipeActivity;
import pl.sybebex.floorplans.utils.LocalStorage;
import pl.sybebex.floorplans.utils.UIUtils;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.client.Request;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class NetworkIntentService extends IntentService {

    /**
     * Prefix for the extra keys only; command and broadcast action strings start with "Network/"
     * instead.
     */
    private static final String PREFIX = "pl.sybebex.floorplans";

    private static final boolean IS_DEBUG = false;

    /**
     * Key under which commandDispatcher stores the command; onHandleIntent does nothing for an
     * intent whose extras lack it.
     */
    public static final String EXTRA_CMD = PREFIX + ".network.cmd";

    public static final String EXTRA_USER_INFO = "extra.USER_INFO";

    public static final String EXTRA_ERR_CODE = PREFIX + ".network.errCode";

    public static final String EXTRA_ERR_MSG = PREFIX + ".network.errMsg";

    public static final String EXTRA_BUNDLE = PREFIX + ".network.bundle";

    public static final int RESPONSE_SUCCESS = 1;

    public static final int RESPONSE_ERROR = 2;

    public static final int RESPONSE_NO_INTERNET = 3;

    public static final int RESPONSE_IOERR_CONN = 4;

    /**
     * Every ACTION_ constant is both a command for commandDispatcher and the stem of the
     * broadcasts it answers with: the same string plus ACTION_SUFFIX_OK or ACTION_SUFFIX_ERROR.
     * For this one executeRequest reads EXTRA_NEWS_ID as the tab.
     */
    public static final String ACTION_NEWS2 = "Network/news2";

    public static final String ACTION_SEARCH_EMPL = "Network/userSearchEmpl";

    public static final String EXTRA_SEARCH_RESULT_EMPL = "extra.SEARCH_RESULT_EMPL";

    public static final String ACTION_SEARCH_PRINT = "Network/userSearchPrint";

    public static final String EXTRA_SEARCH_FROM = "extra.SEARCH_FROM";

    public static final String EXTRA_SEARCH_RESULT_PRINT = "extra.SEARCH_RESULT_PRINT";

    public static final String EXTRA_SEARCH_QUERY = "extra.SEARCH_QUERY";

    /**
     * Start index for ACTION_SEARCH_NEWS and ACTION_MESSAGES; the page size is always
     * FloorplansConstant.DEFAULT_OFFSET, and a missing key reads as 0 through Bundle.getInt.
     */
    public static final String EXTRA_SEARCH_START_INDEX = "extra.SEARCH_START_INDEX";

    public static final String ACTION_NEWS_DETAILS = "Network/newsDetails";

    /**
     * Read from the request bundle and put back into both the _OK and _Error broadcasts of
     * ACTION_NEWS_DETAILS, so a receiver can tell which item the answer belongs to;
     * EXTRA_NEWS_DETAILS_SITE works the same way.
     */
    public static final String EXTRA_NEWS_DETAILS_ID = PREFIX + ".network.newsDetailsID";

    public static final String EXTRA_NEWS_DETAILS_SITE = PREFIX + ".network.newsSiteID";

    public static final String EXTRA_NEWS_DETAILS_ITEM = PREFIX + ".network.newsSiteITEM";

    /**
     * The result is cached under this string joined with the category, so category 7 is stored as
     * "Network/benefitsID7".
     */
    public static final String ACTION_BENEFITS_ID = "Network/benefitsID";

    public static final String EXTRA_BENEFITS_CAT_ID = PREFIX + ".network.benefitContainerID";

    public static final String EXTRA_BENEFIT_ID = PREFIX + ".network.benefitID";

    public static final String ACTION_USER_INFO = "Network/userInfo";

    public static final String ACTION_GET_FREE_PARK = "Network/getFreePark";

    /**
     * Makes two requests in a row, rooms and then parking, and stores both in LocalStorage before
     * announcing success.
     */
    public static final String ACTION_GET_ROOMS_AND_PARKING = "Network/getRoomsAndParking";

    public static final String ACTION_GET_ROOMS = "Network/getRooms";

    public static final String ACTION_GET_PARKING_ROOMS = "Network/getParkingRooms";

    public static final String EXTRA_ROOMS_RESULT = PREFIX + ".network.roomsResult";

    public static final String EXTRA_REFRESH_PARK_RESULT = PREFIX + ".network.refreshParkResult";

    public static final String EXTRA_REFRESH_PARK_PLACE_RESULT = PREFIX + ".network.refreshParkPlaceResult";

    /**
     * Boolean in the request bundle for ACTION_GET_FREE_PARK, defaulting to false, that is passed
     * straight to getFreeParkingV2.
     */
    public static final String EXTRA_REFRESH_PARK_METHOD = PREFIX + ".network.refreshParkMethod";

    public static final String ACTION_SEARCH_BENEFIT = "Network/searchBenefit";

    public static final String EXTRA_SEARCH_RESULT_POS = "extra.SEARCH_RESULT_POSITION";

    /**
     * Holds the same string as EXTRA_BENEFITS_CAT_ID; that one keys the category id in a request
     * bundle, this one the result list in the ACTION_SEARCH_BENEFIT _OK broadcast.
     */
    public static final String EXTRA_ARRAY_LIST_BENEFITS = PREFIX + ".network.benefitContainerID";

    public static final String EXTRA_ARRAY_LIST_NEWS = PREFIX + ".network.newsContainerID";

    public static final String ACTION_SEARCH_NEWS = "Network/searchNews";

    public static final String EXTRA_NEWS_ID = PREFIX + ".network.newsID";

    public static final String EXTRA_BENEFIT_CATEGORIES2 = PREFIX + ".network.benefitCategoriesV2";

    public static final String ACTION_BENEFIT_CATEGORY2 = "Network/benefitCategory2";

    public static final String EXTRA_NEWS2 = PREFIX + ".network.newsContainer2";

    /**
     * Action used for failures of commands that are not in ERROR_FUNCTION_MAPPING, so receivers of
     * those commands must listen here.
     */
    public static final String ACTION_ERROR = "Network/Error";

    public static final String ACTION_SUFFIX_ERROR = "_Error";

    public static final String ACTION_SUFFIX_OK = "_OK";

    public static final String ACTION_MESSAGES = "Network/newsMessages";

    public static final String EXTRA_ARRAY_LIST_MESSAGES = PREFIX + ".network.newsMessages";

    public static final String ACTION_MESSAGES_CNT = "Network/newsMessagesCnt";

    public static final String EXTRA_MESSAGES_CNT = PREFIX + ".network.newsMessagesCnt";

    public static final String ACTION_MESSAGES_UPDATE = "Network/newsMessagesUpdate";

    /**
     * Key of a parcelable MessagesCols in the request bundle; executeRequest passes null on to the
     * request when it is absent.
     */
    public static final String EXTRA_MESSAGES_UPDATE = "extra.EXTRA_MESSAGES_UPDATE";

    public static final String ACTION_GET_PROJECTS = "Network/getProjects";

    public static final String EXTRA_PROJECTS_SDK = "extra.EXTRA_PROJECTS_SDK";

    public static final String EXTRA_PROJECTS_SYSTEM = "extra.EXTRA_PROJECTS_SYSTEM";

    public static final String ACTION_SAVE_APP_DOWNLOAD = "Network/saveAppDownload";

    /**
     * Project id read from the request for ACTION_SAVE_APP_DOWNLOAD and ACTION_SAVE_APP_REVIEW;
     * both review broadcasts carry it back.
     */
    public static final String EXTRA_PROJECT_ID = "extra.EXTRA_PROJECT_ID";

    public static final String ACTION_SAVE_APP_REVIEW = "Network/saveAppReview";

    public static final String EXTRA_PROJECT_POINTS = "extra.EXTRA_PROJECT_POINTS";

    public static final String EXTRA_PROJECT_REVIEW = "extra.EXTRA_PROJECT_REVIEW";

    /**
     * Sends the registration id from EXTRA_REGISTER_ID together with the device id, "tablet" or
     * "phone", the OS release and the app version code.
     */
    public static final String ACTION_STORE_REG_ID = "Network/storeRegId";

    public static final String EXTRA_REGISTER_ID = "extra.EXTRA_PUSH_REG_ID";

    /**
     * On success this command only clears the stored registration id and agreement flag; it
     * broadcasts no _OK action.
     */
    public static final String ACTION_DELETE_REG_ID = "Network/deleteRegId";

    /**
     * System name sent with the project, download and review requests.
     */
    private static final String SYSTEM_ANDROID = "Android";

    public static final String ACTION_APP_BG = "Network/getAppBg";

    /**
     * Carries the background image address in the ACTION_APP_BG _OK broadcast.
     */
    public static final String EXTRA_BG_URL = "extra.BG_URL";

    /**
     * Static, so it is built once per process by the first getService call and then reused by
     * every later service instance with the same client and settings.
     */
    private static RestAdapter restAdapter;

    private static final String ENCODING_GZIP = "gzip";

    private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";

    /**
     * Only commands in this list turn a DefaultException, or no network, into a broadcast of
     * "<command>_Error". Any other command, for example ACTION_APP_BG or ACTION_STORE_REG_ID, reports
     * the failure under the generic ACTION_ERROR, so a receiver must listen there.
     */
    private static final ArrayList<String> ERROR_FUNCTION_MAPPING = new ArrayList<>(
            Arrays.asList(ACTION_BENEFIT_CATEGORY2,
                    ACTION_SEARCH_EMPL,
                    ACTION_NEWS2,
                    ACTION_BENEFITS_ID,
                    ACTION_USER_INFO,
                    ACTION_GET_FREE_PARK,
                    ACTION_GET_ROOMS_AND_PARKING,
                    ACTION_SEARCH_PRINT,
                    ACTION_SEARCH_BENEFIT,
                    ACTION_NEWS_DETAILS,
                    ACTION_SEARCH_NEWS,
                    ACTION_MESSAGES,
                    ACTION_MESSAGES_CNT,
                    ACTION_MESSAGES_UPDATE,
                    ACTION_GET_PROJECTS,
                    ACTION_SAVE_APP_DOWNLOAD,
                    ACTION_SAVE_APP_REVIEW));

    /**
     * Commands whose failure broadcast also carries the whole request bundle under EXTRA_BUNDLE,
     * so a receiver gets back the news id and site it asked for.
     */
    private static final ArrayList<String> ERROR_FUNCTION_MAPPING_WITH_BUNDLE = new ArrayList<>(
            Arrays.asList(ACTION_NEWS_DETAILS));

    /**
     * Retrofit proxy made once from restAdapter and shared by all instances.
     */
    private static NetworkServiceIntf serviceRetrofit;

    /**
     * Created with the first caller's credentials; getService writes the current tempLogin and
     * tempPass into it on every call, so the shared adapter always signs requests with the latest
     * intent's values.
     */
    private static ApiRequestInterceptor requestInterceptor;

    private static final String TAG = NetworkIntentService.class.getSimpleName();

    private UserLoggingInterface userLoggingInterface;

    private RefreshingInterface refreshingInterface;

    /**
     * Set from every intent's extras; an intent without them sets both to null, and getService
     * then passes those nulls to the shared interceptor.
     */
    private String tempLogin, tempPass;

    /**
     * The application object seen as a cache, set in onCreate; fetch methods store responses here
     * and broadcast _OK without data, so receivers read the cache.
     */
    private CacheInterface mCacheInterface;

    private MyTarget target;

    private boolean isManualAuthorization = false;

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     *
     * @param name Used to name the worker thread, important only for debugging.
     */
    public NetworkIntentService(String name) {
        super(name);
    }

    /**
     * Android creates the service through this no-argument constructor; the worker thread is named
     * after the class.
     */
    public NetworkIntentService() {
        super(TAG);
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, Thread.currentThread().toString() + "_onHandleIntent(intent=" + intent.toString() + ")");
        // Start time for the duration log written once the command has finished.
        long startRemote = System.currentTimeMillis();
        String errMsg;
        // An intent with no extras is ignored and gets no broadcast of any kind.
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            String command = bundle.getString(EXTRA_CMD);
            if (command != null) {
                // The credential keys are the ones LoginActivity uses; they are read on every
                // intent, so a command sent without them clears the values the interceptor will
                // get.
                tempLogin = bundle.getString(LoginActivity.EXTRA_EMAIL);
                tempPass = bundle.getString(LoginActivity.EXTRA_PASS);

                // The application keeps the credentials only when both are present; one alone is
                // still passed to the interceptor but not stored.
                if (tempLogin != null && tempPass != null) {
                    ((FloorplansApp) getApplication()).setLogin(tempLogin);
                    ((FloorplansApp) getApplication()).setPassword(tempPass);
                }

                Log.d(TAG, String.format("onHandleIntent tempLogin: %s", tempLogin));
                // The callback is the command's own "_Error" where ERROR_FUNCTION_MAPPING lists it,
                // else the generic ACTION_ERROR, with the message for code 1. It is only sent when
                // there is no network or when a DefaultException is thrown; a successful request
                // sends nothing from here.
                Intent callbackIntent = new Intent(ACTION_ERROR);
                callbackIntent.putExtra(EXTRA_ERR_MSG,
                        UIUtils.getErrorMessageByErrCode(this, CustomErrorHandler.ERROR_UNDEFINED));
                if (ERROR_FUNCTION_MAPPING.contains(command)) {
                    callbackIntent.setAction(command + ACTION_SUFFIX_ERROR);
                }
                // For commands in ERROR_FUNCTION_MAPPING_WITH_BUNDLE the original request bundle
                // rides along, so the receiver can retry the same request.
                if (ERROR_FUNCTION_MAPPING_WITH_BUNDLE.contains(command)) {
                    callbackIntent.putExtra(EXTRA_BUNDLE, bundle);
                }
                // Connectivity is checked before any request, so no network produces one failure
                // broadcast and no call to the server.
                if (PhoneUtils.isNetworkAvail(this)) {
                    try {
                        // When executeRequest returns normally it has already sent its own _OK or
                        // server error broadcast, or nothing at all for an unknown command.
                        executeRequest(command, bundle);
                    } catch (DefaultException de) {
                        // Only DefaultException is handled here; any other exception from a fetch
                        // method leaves onHandleIntent with no broadcast.
                        String msgFinal = de.getMessage();
                        Log.e(TAG, String.format("onHandleIntent exception: errCode %s, errMsg: %s , errCause: %s", de.getErrCodeString(), de.getMessage(), de.getCause()));
                        // An empty message is replaced by the text for the exception's code; for
                        // example checkErrorCodeOk throws with a null message and ERROR_UNDEFINED,
                        // so the receiver gets the message for code 1.
                        if (TextUtils.isEmpty(de.getMessage())) {// apply custom error
                            errMsg = UIUtils.getErrorMessageByErrCode(this, de.getErrCode());
                            msgFinal = errMsg;
                        }
                        callbackIntent.putExtra(EXTRA_ERR_MSG, msgFinal);
                        // The error code is added only on this path; the no-network branch sends
                        // the message alone.
                        callbackIntent.putExtra(EXTRA_ERR_CODE, de.getErrCode());
                        LocalBroadcastManager.getInstance(this).sendBroadcast(callbackIntent);
                    }
                } else {
                    // With no network no request is made. The command gets its callback as above,
                    // with the message for code 601 and no EXTRA_ERR_CODE.
                    callbackIntent.putExtra(EXTRA_ERR_MSG,
                                UIUtils.getErrorMessageByErrCode(this, CustomErrorHandler.ERROR_NO_NETWORK_AVAIL));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(callbackIntent);
                }
                Log.d(TAG, Thread.currentThread().toString() + "_remote took " + (System.currentTimeMillis() - startRemote) + "ms");
            }
        }
    }

    /**
     * Builds the shared interceptor, adapter and proxy on the first call and reuses them
     * afterwards, but refreshes the interceptor's credentials each time. The interceptor must
     * exist before the adapter is built, since the builder takes it.
     */
    public NetworkServiceIntf getService() {
        if (requestInterceptor == null) {
            requestInterceptor = new ApiRequestInterceptor(tempLogin, tempPass, getBaseContext());
        }
        requestInterceptor.setLogin(tempLogin);
        requestInterceptor.setPass(tempPass);
        if (restAdapter == null) {
            // The application must implement CookieManagerIntf; its cookie manager is set on the
            // shared client, so cookies from one request are sent with later ones.
            final CookieManagerIntf cookieManager = (CookieManagerIntf) getApplication();
            OkHttpClient okHttpClient = new OkHttpClient();
            // Both timeouts are given in milliseconds.
            okHttpClient.setConnectTimeout(FloorplansConstant.TIMEOUT_CONNECTION, TimeUnit.MILLISECONDS);
            okHttpClient.setReadTimeout(FloorplansConstant.READ_TIMEOUT, TimeUnit.MILLISECONDS);

            okHttpClient.setCookieHandler(cookieManager.getCookieManager());
            // Puts the same connect and read timeouts on each HttpURLConnection that the Retrofit
            // client opens.
            OkClient serviceClient = new OkClient(okHttpClient) {
                @Override
                protected HttpURLConnection openConnection(Request request) throws IOException {
                    HttpURLConnection connection = super.openConnection(request);
                    connection.setReadTimeout(FloorplansConstant.READ_TIMEOUT);
                    connection.setConnectTimeout(FloorplansConstant.TIMEOUT_CONNECTION);
                    return connection;
                }
            };
            // Retrofit 1 throws whatever CustomErrorHandler returns when a synchronous call fails;
            // onHandleIntent handles it only when that is a DefaultException.
            restAdapter = new RestAdapter.Builder()
                    .setRequestInterceptor(requestInterceptor)

                    .setEndpoint(Configuration.REST_SERVER)
                    .setLogLevel(Configuration.RETROFIT_LOG_LEVEL)
                    .setErrorHandler(new CustomErrorHandler())
                    .setClient(serviceClient)
                    .build();
        }

        // Created once; because restAdapter is static, later calls return the same proxy.
        if (serviceRetrofit == null) {
            serviceRetrofit = restAdapter.create(NetworkServiceIntf.class);
        }
        return serviceRetrofit;
    }

    /**
     * Maps the command to one fetch method. An unknown command does nothing and sends no
     * broadcast. Missing extras take Bundle defaults: 0 for getInt, false where given, null for
     * getString.
     */
    private void executeRequest(String command, Bundle bundle) throws DefaultException {
        if (ACTION_GET_ROOMS_AND_PARKING.equals(command)) {
            fetchGetRoomsAndParking();
        } else if (ACTION_GET_PARKING_ROOMS.equals(command)) {
            fetchParkingRooms();
        } else if (ACTION_BENEFIT_CATEGORY2.equals(command)) {
            fetchBenefitCategoriesV2();
        } else if (ACTION_BENEFITS_ID.equals(command)) {
            fetchBenefitsID(bundle.getInt(EXTRA_BENEFITS_CAT_ID));
        } else if (ACTION_USER_INFO.equals(command)) {
            fetchUserInfo();
        } else if (ACTION_GET_FREE_PARK.equals(command)) {
             fetchFreeParking(bundle.getBoolean(EXTRA_REFRESH_PARK_METHOD, false));
        } else if (ACTION_SEARCH_EMPL.equals(command)) {
            fetchSearchEmpl(bundle.getString(EXTRA_SEARCH_QUERY));
        } else if (ACTION_SEARCH_BENEFIT.equals(command)) {
            fetchSearchBenefits(bundle.getString(EXTRA_SEARCH_QUERY));
        } else if (ACTION_SEARCH_PRINT.equals(command)) {
            fetchSearchPrint(bundle.getString(EXTRA_SEARCH_FROM), bundle.getString(EXTRA_SEARCH_QUERY));
        } else if (ACTION_SEARCH_NEWS.equals(command)) {
            // News search always uses search type 0 and pages of DEFAULT_OFFSET items starting at
            // EXTRA_SEARCH_START_INDEX.
            fetchSearchNews(0, bundle.getInt(EXTRA_SEARCH_START_INDEX), FloorplansConstant.DEFAULT_OFFSET, bundle.getString(EXTRA_SEARCH_QUERY));
        } else if (ACTION_NEWS2.equals(command)) {
            // The tab id is passed as the search type, and the whole tab is requested with start 0
            // and amount 0.
            fetchNewsListItemsAllFromTab(bundle.getInt(EXTRA_NEWS_ID));
        } else if (ACTION_NEWS_DETAILS.equals(command)) {
            fetchNewsDetailsItem(bundle.getString(EXTRA_NEWS_DETAILS_ID), bundle.getString(EXTRA_NEWS_DETAILS_SITE));
        }  else if (ACTION_APP_BG.equals(command)) {
            fetchAppBg();
        } else if (ACTION_MESSAGES.equals(command)) {
            fetchMessages(bundle.getInt(EXTRA_SEARCH_START_INDEX), FloorplansConstant.DEFAULT_OFFSET);
        } else if (ACTION_MESSAGES_CNT.equals(command)) {
            fetchMessagesCnt();
        } else if (ACTION_MESSAGES_UPDATE.equals(command)) {
            fetchMessagesUpdate((MessagesCols) bundle.getParcelable(EXTRA_MESSAGES_UPDATE));
        } else if (ACTION_GET_PROJECTS.equals(command)) {
            // Sends the system name with PhoneUtils.getSystemVersion(), so the project list
            // depends on the device's OS version.
            fetchGetProjects(SYSTEM_ANDROID, PhoneUtils.getSystemVersion());
        } else if (ACTION_SAVE_APP_DOWNLOAD.equals(command)) {
            fetchSaveAppDownload(SYSTEM_ANDROID, bundle.getInt(EXTRA_PROJECT_ID));
        } else if (ACTION_SAVE_APP_REVIEW.equals(command)) {
            fetchSaveAppReview(SYSTEM_ANDROID, bundle.getInt(EXTRA_PROJECT_ID), bundle.getInt(EXTRA_PROJECT_POINTS),
                    bundle.getString(EXTRA_PROJECT_REVIEW));
        } else if (ACTION_STORE_REG_ID.equals(command)) {
            fetchStoreRegId(bundle.getString(EXTRA_REGISTER_ID));
        } else if (ACTION_DELETE_REG_ID.equals(command)) {
            fetchDelRegId();
        }
    }

    /**
     * Asks for the background image address and broadcasts it with the _OK action. Since
     * ACTION_APP_BG is not in ERROR_FUNCTION_MAPPING, a response with no error object ends as a
     * generic ACTION_ERROR broadcast, while a nonzero code goes to ACTION_APP_BG plus "_Error".
     */
    private void fetchAppBg() throws DefaultException {
        Log.d(TAG, "fetchAppBg ");
        AppBg resp = getService().getAppBg();
        if (checkErrorCodeOk(resp, ACTION_APP_BG + ACTION_SUFFIX_ERROR)) {
            Log.d("devbg", "IMG "+ resp.getImgAddress());
            Intent callbackIntent = new Intent(ACTION_APP_BG + ACTION_SUFFIX_OK);
            callbackIntent.putExtra(EXTRA_BG_URL, resp.getImgAddress());
            LocalBroadcastManager.getInstance(this).sendBroadcast(callbackIntent);
        }
    }

    /**
     * Picasso target that saves a loaded bitmap as a PNG in the app's internal files directory
     * under FloorplansConstant.BACKGROUND_NEW_FILE; the image itself is never sent back to the UI.
     */
    private class MyTarget implements Target {

        private Context mCtx;

        public MyTarget(Context ctx) {
            // The context is kept only to reach getFilesDir() when the bitmap arrives.
            mCtx = ctx;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            Log.d(TAG, "onBitmapLoaded ");
            // Picasso delivers the bitmap on the main thread, so compression and file writing run
            // on a new thread started for each load.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.d(TAG, "onBitmapLoaded dir1 "+ Environment.getExternalStorageDirectory().getPath());
                        Log.d(TAG, "onBitmapLoaded "+ mCtx.getFilesDir());
                        File file = new File(mCtx.getFilesDir() + "/" + FloorplansConstant.BACKGROUND_NEW_FILE);
                        // createNewFile returns false if the file exists; the stream below still
                        // truncates it, so each load replaces the previous image.
                        file.createNewFile();
                        FileOutputStream ostream = new FileOutputStream(file);
                        //Compress bitmap
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
                        ostream.close();
                        Log.d("devbg", "sciagnieta bitmapa");
                    } catch (Exception e) {
                        Log.e("devbg", "błąd sciagnieta bitmapa " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // A failed load is only logged; nothing is written and the existing file is kept.
            Log.d("devbg", "onBitmapFailed");
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            Log.d("devbg", "onPrepareLoad");
        }
    }

    /**
     * Caches the whole response under ACTION_USER_INFO before broadcasting, so a receiver reading
     * the cache on _OK finds the new data; the broadcast also carries the user object under
     * EXTRA_USER_INFO.
     */
    private void fetchUserInfo() throws DefaultException {
        final UserInfoResponse resp =
                getService().getUserData();
        if (checkErrorCodeOk(resp, ACTION_USER_INFO + ACTION_SUFFIX_ERROR)) {
            Intent callbackIntent = new Intent(ACTION_USER_INFO + ACTION_SUFFIX_OK);
            mCacheInterface.putItem(ACTION_USER_INFO, resp);
            callbackIntent.putExtra(EXTRA_USER_INFO, resp.getUser());
            LocalBroadcastManager.getInstance(this).sendBroadcast(callbackIntent);
        }
    }

    /**
     * Rooms are requested first; only on code 0 are they stored and the parking list fetched into
     * the same variable, so any failure is reported under ACTION_GET_ROOMS_AND_PARKING.
     */
    private void fetchGetRoomsAndParking() throws DefaultException {
        RoomsResponse resp =
                getService().getRooms();
        if (resp.getError().getCodeInt() == 0) {
            // The rooms are stored before the parking request, so they stay saved even if parking
            // then fails.
            LocalStorage.storeRoomsData(this, resp.getRooms());
            resp = getService().getParking();
            if (checkErrorCodeOk(resp, ACTION_GET_ROOMS_AND_PARKING + ACTION_SUFFIX_ERROR)) {
                Intent callbackIntent = new Intent(ACTION_GET_ROOMS_AND_PARKING + ACTION_SUFFIX_OK);
                LocalStorage.storeParkingData(this, resp.getRooms());
                LocalBroadcastManager.getInstance(this).sendBroadcast(callbackIntent);
            }
        } else {
            // A failure of either request is broadcast as the ACTION_GET_ROOMS_AND_PARKING error
            // action that the screens listen for.
            checkErrorCodeOk(resp, ACTION_GET_ROOMS_AND_PARKING + ACTION_SUFFIX_ERROR);
        }
    }

    /**
     * Fetches only the parking list, stores it and broadcasts _OK with no data. This command is
     * not in ERROR_FUNCTION_MAPPING, so a server error code reaches its own "_Error" action but a
     * missing error object goes to ACTION_ERROR.
     */
    private void fetchParkingRooms() throws DefaultException {
        RoomsResponse resp =
                getService().getParking();
        if (checkErrorCodeOk(resp, ACTION_GET_PARKING_ROOMS + ACTION_SUFFIX_ERROR)) {
            Intent callbackIntent = new Intent(ACTION_GET_PARKING_ROOMS + ACTION_SUFFIX_OK);
            LocalStorage.storeParkingData(this, resp.getRooms());
            LocalBroadcastManager.getInstance(this).sendBroadcast(callbackIntent);
        }
    }

    /**
     * Caches the categories under ACTION_BENEFIT_CATEGORY2; the _OK broadcast has no extras, so
     * receivers read the cache.
     */
    private void fetchBenefitCategoriesV2() throws DefaultException {
        final BenefitCategoriesResponseV2 resp =
                getService().getBenefitCategoriesV2();
        if (checkErrorCodeOk(resp, ACTION_BENEFIT_CATEGORY2 + ACTION_SUFFIX_ERROR)) {
            Intent callbackIntent = new Intent(ACTION_BENEFIT_CATEGORY2 + ACTION_SUFFIX_OK);
            mCacheInterface.putItem(ACTION_BENEFIT_CATEGORY2, resp);
            LocalBroadcastManager.getInstance(this).sendBroadcast(callbackIntent);
        }
    }

    /**
     * The _OK broadcast carries both the free parking result and the parking place result from the
     * same response.
     */
    private void fetchFreeParking(boolean _isManual) throws DefaultException {
        FreeParkResponse resp =
                getService().getFreeParkingV2(_isManual);
        if (checkErrorCodeOk(resp, ACTION_GET_FREE_PARK + ACTION_SUFFIX_ERROR)) {
            Intent callbackIntent = new Intent(ACTION_GET_FREE_PARK + ACTION_SUFFIX_OK);
            callbackIntent.putExtra(EXTRA_REFRESH_PARK_RESULT, resp.getFreePark());
            callbackIntent.putExtra(EXTRA_REFRESH_PARK_PLACE_RESULT, resp.getParking());
            LocalBroadcastManager.getInstance(this).sendBroadcast(callbackIntent);
        }
    }

    /**
     * Each category gets its own cache entry, so loading several categories does not overwrite the
     * earlier ones.
     */
    private void fetchBenefitsID(int _category) throws DefaultException {
        final BenefitResponse resp =
                getService().getBenefits(_category);
        if (checkErrorCodeOk(resp, ACTION_BENEFITS_ID + ACTION_SUFFIX_ERROR)) {
            Intent callbackIntent = new Intent(ACTION_BENEFITS_ID + ACTION_SUFFIX_OK);
            mCacheInterface.putItem(ACTION_BENEFITS_ID + _category, resp);
            LocalBroadcastManager.getInstance(this).sendBroadcast(callbackIntent);
        }
    }

    /**
     * The matching benefits travel in the broadcast itself, not in the cache.
     */
    private void fetchSearchBenefits(String _query) throws DefaultException {
        final BenefitResponse resp =
                getService().findBenefitV2(_query);
        if (checkErrorCodeOk(resp, ACTION_SEARCH_BENEFIT + ACTION_SUFFIX_ERROR)) {
            Intent callbackIntent = new Intent(ACTION_SEARCH_BENEFIT + ACTION_SUFFIX_OK);
            callbackIntent.putParcelableArrayListExtra(EXTRA_ARRAY_LIST_BENEFITS, resp.getBenefits());
            LocalBroadcastManager.getInstance(this).sendBroadcast(callbackIntent);
        }
    }

    /**
     * Searches the first page of type 0, the same parameters executeRequest uses when no start
     * index is given.
     */
    private void fetchSearchAllNews(String _query) throws DefaultException {
        fetchSearchNews(0, 0, FloorplansConstant.DEFAULT_OFFSET, _query);
    }

    /**
     * The result list goes into the _OK broadcast; with ACTION_SEARCH_NEWS in
     * ERROR_FUNCTION_MAPPING, every failure arrives under ACTION_SEARCH_NEWS plus "_Error".
     */
    private void fetchSearchNews(int searchType, int startIndex, int amount, String _query) throws DefaultException {
        final NewsListItemsResponse resp =
                getService().findNews(searchType, startIndex, amount, _query, false);
        if (checkErrorCodeOk(resp, ACTION_SEARCH_NEWS + ACTION_SUFFIX_ERROR)) {
            Intent callbackIntent = new Intent(ACTION_SEARCH_NEWS + ACTION_SUFFIX_OK);
            callbackIntent.putParcelableArrayListExtra(EXTRA_ARRAY_LIST_NEWS, resp.getNews());
            LocalBroadcastManager.getInstance(this).sendBroadcast(callbackIntent);
        }
    }

    /**
     * Broadcasts only the count from the response under EXTRA_MESSAGES_CNT.
     */
    private void fetchMessagesCnt() throws DefaultException {
        final MessagesCnt resp =
                getService().getMessagesCnt();
        if (checkErrorCodeOk(resp, ACTION_MESSAGES_CNT + ACTION_SUFFIX_ERROR)) {
            Intent callbackIntent = new Intent(ACTION_MESSAGES_CNT + ACTION_SUFFIX_OK);
            callbackIntent.putExtra(EXTRA_MESSAGES_CNT, resp.getCnt());
            LocalBroadcastManager.getInstance(this).sendBroadcast(callbackIntent);
        }
    }

    /**
     * Reports a download of the given project; the _OK broadcast carries no data, not even the
     * project id.
     */
    private void fetchSaveAppDownload(String system, int _id) throws DefaultException {
        final DaoResponse resp =
                getService().saveAppDownload(system, _id);
        if (checkErrorCodeOk(resp, ACTION_SAVE_APP_DOWNLOAD + ACTION_SUFFIX_ERROR)) {
            Intent callbackIntent = new Intent(ACTION_SAVE_APP_DOWNLOAD + ACTION_SUFFIX_OK);
            LocalBroadcastManager.getInstance(this).sendBroadcast(callbackIntent);
        }
    }

    /**
     * Handles the error object itself instead of calling checkErrorCodeOk, so that both the _OK
     * and the _Error broadcast can carry the project id.
     */
    private void fetchSaveAppReview(String system, int _id, int _points, String _review) throws DefaultException {
        final DaoResponse resp =
                getService().saveAppReview(system, _id, _points, _review);
        if (resp.getError() == null) {
            // As in checkErrorCodeOk: onHandleIntent broadcasts the error for code 1.
            throw new DefaultException(null, CustomErrorHandler.ERROR_UNDEFINED);
        }

        if (resp.getError().getCodeInt() == 0) {
            Intent callbackIntent = new Intent(ACTION_SAVE_APP_REVIEW + ACTION_SUFFIX_OK);
            callbackIntent.putExtra(EXTRA_PROJECT_ID, _id);
            LocalBroadcastManager.getInstance(this).sendBroadcast(callbackIntent);
        } else {
            Intent callbackIntent = new Intent(ACTION_SAVE_APP_REVIEW + ACTION_SUFFIX_ERROR);
            callbackIntent.putExtra(EXTRA_PROJECT_ID, _id);
            callbackIntent.putExtra(EXTRA_ERR_CODE, resp.getError().getCodeInt());
            callbackIntent.putExtra(EXTRA_ERR_MSG, resp.getError().getMessage());
            LocalBroadcastManager.getInstance(this).sendBroadcast(callbackIntent);
        }

    }

    /**
     * Registers the push id with device details; this command is not in ERROR_FUNCTION_MAPPING, so
     * a missing error object is reported under ACTION_ERROR.
     */
    private void fetchStoreRegId(String _regId) throws DefaultException {
        final DaoResponse resp =
                getService().storeRegId(_regId, PhoneUtils.getDeviceId(getApplicationContext()),
                        PhoneUtils.isTablet(getApplicationContext())?"tablet":"phone", Build.VERSION.RELEASE, PhoneUtils.getAppVerCode(getApplicationContext()));
        if (checkErrorCodeOk(resp, ACTION_STORE_REG_ID + ACTION_SUFFIX_ERROR)) {
            Intent callbackIntent = new Intent(ACTION_STORE_REG_ID + ACTION_SUFFIX_OK);
            LocalBroadcastManager.getInstance(this).sendBroadcast(callbackIntent);
        }
    }

    /**
     * Makes no request when no registration id is stored. On success it switches the agreement
     * flag off and stores an empty id, so a second call does nothing; a server error is broadcast
     * under ACTION_DELETE_REG_ID plus "_Error".
     */
    private void fetchDelRegId() throws DefaultException {
        String registrationId = LocalStorage.getStringSharedPreferences(this, SwipeActivity.PROPERTY_REG_ID);
        if (!TextUtils.isEmpty(registrationId)) {
            final DaoResponse resp =
                    getService().deleteRegId(registrationId, PhoneUtils.getDeviceId(getApplicationContext()));
            if (checkErrorCodeOk(resp, ACTION_DELETE_REG_ID + ACTION_SUFFIX_ERROR)) {
                LocalStorage.writeBooleanSharedPreferences(this, SwipeActivity.GCM_AGREEMENT, false);
                LocalStorage.writeStringSharedPreferences(this, SwipeActivity.PROPERTY_REG_ID, "");
            }
        }
    }

    /**
     * Sends the given message status set to the server; the _OK broadcast has no data.
     */
    private void fetchMessagesUpdate(MessagesCols _col) throws DefaultException {
        final DaoResponse resp =
                getService().updateMessageStatus(_col);
        if (checkErrorCodeOk(resp, ACTION_MESSAGES_UPDATE + ACTION_SUFFIX_ERROR)) {
            Intent callbackIntent = new Intent(ACTION_MESSAGES_UPDATE + ACTION_SUFFIX_OK);
            LocalBroadcastManager.getInstance(this).sendBroadcast(callbackIntent);
        }
    }

    /**
     * Pages through messages from startIndex in steps of amount and puts the page into the _OK
     * broadcast.
     */
    private void fetchMessages(int startIndex, int amount) throws DefaultException {
        final MessagesListResp resp =
                getService().getMessages(startIndex, amount);
        if (checkErrorCodeOk(resp, ACTION_MESSAGES + ACTION_SUFFIX_ERROR)) {
            Intent callbackIntent = new Intent(ACTION_MESSAGES + ACTION_SUFFIX_OK);
            callbackIntent.putParcelableArrayListExtra(EXTRA_ARRAY_LIST_MESSAGES, resp.getMsgs());
            LocalBroadcastManager.getInstance(this).sendBroadcast(callbackIntent);
        }
    }

    /**
     * Caches the project list under ACTION_GET_PROJECTS and broadcasts _OK with no data.
     */
    private void fetchGetProjects(String system, String sdkVer) throws DefaultException {
        final ProjectsResponse resp =
                getService().getProjects(system, sdkVer);
        if (checkErrorCodeOk(resp, ACTION_GET_PROJECTS + ACTION_SUFFIX_ERROR)) {
            Intent callbackIntent = new Intent(ACTION_GET_PROJECTS + ACTION_SUFFIX_OK);
            mCacheInterface.putItem(ACTION_GET_PROJECTS, resp);
            LocalBroadcastManager.getInstance(this).sendBroadcast(callbackIntent);
        }
    }

    private void fetchSearchEmpl(String _query) throws DefaultException {
        Log.d(TAG, "fetchSearchEmpl " + _query);
        final FindEmployesResponse resp =
                getService().findEmployees(_query);
        if (checkErrorCodeOk(resp, ACTION_SEARCH_EMPL + ACTION_SUFFIX_ERROR)) {
            Intent callbackIntent = new Intent(ACTION_SEARCH_EMPL + ACTION_SUFFIX_OK);
            // The employee results travel in the broadcast itself.
            callbackIntent.putExtra(EXTRA_SEARCH_RESULT_EMPL, resp.getEmployees());
            LocalBroadcastManager.getInstance(this).sendBroadcast(callbackIntent);
        }
    }

    private void fetchSearchPrint(String from, String query) throws DefaultException {
        Log.d(TAG, "fetchSearchPrint " + query);
        final FindPrintersResponse resp =
                getService().findPrinters(from, query);
        if (checkErrorCodeOk(resp, ACTION_SEARCH_PRINT + ACTION_SUFFIX_ERROR)) {
            Intent callbackIntent = new Intent(ACTION_SEARCH_PRINT + ACTION_SUFFIX_OK);
            // The broadcast goes out first; the items are then only logged, and a null array is
            // still sent as the extra.
            callbackIntent.putExtra(EXTRA_SEARCH_RESULT_PRINT, resp.getPrinters());
            LocalBroadcastManager.getInstance(this).sendBroadcast(callbackIntent);
            FindPrintersItem[] items = resp.getPrinters();
            if (items!=null) {
                Log.d(TAG, "TODO showSearchResult " + items.length);
                for (FindPrintersItem findPrintersItem : items) {
                    Log.d(TAG, "showSearchResult " + findPrintersItem);
                }
            } else {
                Log.d(TAG, "TODO showSearchResult null");
            }
        }
    }

    /**
     * Returns true only for error code 0. A nonzero code is broadcast under _actionErr with the
     * code and message, and false tells the caller to send nothing else; for example code 5 for
     * parking yields "Network/getParkingRooms_Error" with code 5. A null response or error object
     * raises a NullPointerException, which becomes a DefaultException with ERROR_UNDEFINED for
     * onHandleIntent.
     */
    private boolean checkErrorCodeOk(DaoResponse _resp, String _actionErr) throws DefaultException  {
        boolean toReturn = false;
        try {
            if (_resp.getError().getCodeInt() != 0) {
                Intent callbackIntent = new Intent(_actionErr);
                callbackIntent.putExtra(EXTRA_ERR_CODE, _resp.getError().getCodeInt());
                callbackIntent.putExtra(EXTRA_ERR_MSG, _resp.getError().getMessage());
                LocalBroadcastManager.getInstance(this).sendBroadcast(callbackIntent);
            } else {
                toReturn = true;
            }
        } catch (NullPointerException npe) {
            Log.e(TAG, "checkErrorCodeOk " + npe.getMessage());
            throw new DefaultException(null, CustomErrorHandler.ERROR_UNDEFINED);
        }

        return toReturn;
    }

    
    /**
     * Stores the tab's news in LocalStorage and also puts the whole response into the _OK
     * broadcast under EXTRA_NEWS2.
     */
    private void fetchNews2(int tabId) throws DefaultException {
        NewsResponseV2 resp =
                getService().getNewsV2(tabId);
        if (checkErrorCodeOk(resp, ACTION_NEWS2 + ACTION_SUFFIX_ERROR)) {
            Intent callbackIntent = new Intent(ACTION_NEWS2 + ACTION_SUFFIX_OK);
            LocalStorage.storeNews(this, resp.getNews(), tabId);
            callbackIntent.putExtra(EXTRA_NEWS2, resp);
            LocalBroadcastManager.getInstance(this).sendBroadcast(callbackIntent);
        }
    }

    
    /**
     * Caches the response under a key built from all three arguments, for example search type 3,
     * start 0 and amount 0 give "Network/news2_3_0_0", so each page of each tab has its own entry.
     */
    private void fetchNewsListItems(int searchType, int startIndex, int amount) throws DefaultException {
        NewsListItemsResponse resp =
                getService().getNewsListItems(searchType, startIndex, amount, false);
        if (checkErrorCodeOk(resp, ACTION_NEWS2 + ACTION_SUFFIX_ERROR)) {
            Intent callbackIntent = new Intent(ACTION_NEWS2 + ACTION_SUFFIX_OK);
            mCacheInterface.putItem(
                    ACTION_NEWS2 + "_" + searchType + "_" + startIndex + "_" + amount, resp);
            LocalBroadcastManager.getInstance(this).sendBroadcast(callbackIntent);
        }
    }
    
    /**
     * Fixes start and amount at 0, so the cache key for a tab always ends in "_0_0".
     */
    private void fetchNewsListItemsAllFromTab(int searchType) throws DefaultException {
        fetchNewsListItems(searchType, 0, 0);
    }

    /**
     * Handles the error object itself, like fetchSaveAppReview, so both outcomes can carry the
     * requested id and site.
     */
    private void fetchNewsDetailsItem(String _id, String _site) throws DefaultException {
        NewsDetailsItem resp =
                getService().getNewsDetailsItem(_id, _site, false);
        if (resp.getError() == null) {
            // As in checkErrorCodeOk: onHandleIntent broadcasts the error for code 1.
            throw new DefaultException(null, CustomErrorHandler.ERROR_UNDEFINED);
        }
        if (resp.getError().getCodeInt() == 0) {
            Intent callbackIntent = new Intent(ACTION_NEWS_DETAILS + ACTION_SUFFIX_OK);
            callbackIntent.putExtra(EXTRA_NEWS_DETAILS_ID, _id);
            callbackIntent.putExtra(EXTRA_NEWS_DETAILS_SITE, _site);
            callbackIntent.putExtra(EXTRA_NEWS_DETAILS_ITEM, resp);
            LocalBroadcastManager.getInstance(this).sendBroadcast(callbackIntent);
        } else {
            Intent callbackIntent = new Intent(ACTION_NEWS_DETAILS + ACTION_SUFFIX_ERROR);
            callbackIntent.putExtra(EXTRA_NEWS_DETAILS_ID, _id);
            callbackIntent.putExtra(EXTRA_NEWS_DETAILS_SITE, _site);
            callbackIntent.putExtra(EXTRA_ERR_CODE, resp.getError().getCodeInt());
            callbackIntent.putExtra(EXTRA_ERR_MSG, resp.getError().getMessage());
            LocalBroadcastManager.getInstance(this).sendBroadcast(callbackIntent);
        }
    }

    /**
     * Runs before the first onHandleIntent of each service instance and sets up the fields the
     * fetch methods use. The application must implement RefreshingInterface, UserLoggingInterface
     * and CacheInterface, or these casts throw ClassCastException.
     */
    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate_");
        super.onCreate();

        //init refreshing interface
        refreshingInterface = (RefreshingInterface) getApplication();
        // startRefreshing is called each time a service instance is created, not once per command.
        refreshingInterface.startRefreshing();

        //user logging and cache interfaces
        userLoggingInterface = (UserLoggingInterface) getApplication();
        mCacheInterface = (CacheInterface) getApplication();
    }

    /**
     * Entry point for callers: it writes EXTRA_CMD into the caller's own bundle, or a new one if
     * null, and starts the service. A null context sends nothing. IntentService runs queued
     * intents one at a time on its single worker thread, so commands are handled in the order they
     * were sent.
     */
    public static void commandDispatcher(Context ctx, final String _command, Bundle _extras) {
        if (ctx != null) {
            Bundle bundle = (_extras != null) ? _extras : new Bundle();

            bundle.putString(EXTRA_CMD, _command);
            Intent localIntent = new Intent(ctx, NetworkIntentService.class);
            localIntent.putExtras(bundle);
            ctx.startService(localIntent);
        }
    }
}

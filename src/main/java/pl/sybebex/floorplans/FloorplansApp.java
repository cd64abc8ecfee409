/*
 * Application subclass holding process-wide state that screens share: refresh and login flags, the
 * user's login and password, one cookie manager, an in-memory response cache with time-based
 * expiry, and lazily built analytics trackers. The cache and the cookie manager are created in
 * onCreate, so neither exists before the application starts. Crash reporting is initialised there
 * too, and its report address is then rebased on Configuration.HOST. Logging out clears the cache,
 * so cached data and the login flag move together.
 */
package pl.sybebex.floorplans;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.net.CookieManager;
import java.util.HashMap;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

import pl.sybebex.floorplans.intf.CacheInterface;
import pl.sybebex.floorplans.intf.CookieManagerIntf;
import pl.sybebex.floorplans.intf.RefreshingInterface;
import pl.sybebex.floorplans.intf.UserLoggingInterface;
import pl.sybebex.floorplans.network.dao.DaoResponse;
import pl.sybebex.floorplans.utils.UIUtils;

@ReportsCrashes(
        formKey = "", 
                formUri = "https://floorplans-hq.example/report_crashes",
        formUriBasicAuthLogin="REPORT_USER",
        formUriBasicAuthPassword="REPORT_PASSWORD",
        httpMethod= HttpSender.Method.PUT,
        reportType = HttpSender.Type.JSON
 )
public class FloorplansApp extends Application implements RefreshingInterface, CookieManagerIntf, UserLoggingInterface, CacheInterface {

	private static final String TAG = FloorplansApp.class.getSimpleName();
	
	CookieManager cookieManager;
	private boolean isRefreshing;
	private boolean isLoggingInProgress = false;
	private boolean isLogged = false;
	/**
	 * Responses by key; each entry carries the timestamp that putItem stamped on it.
	 */
	private HashMap<String, DaoResponse> mCache;
    private String login;
    private String password;

	// Analytics
	public enum TrackerName {
	    APP_TRACKER,
	    GLOBAL_TRACKER,

	}
	public static int GENERAL_TRACKER = 0;
	/**
	 * One tracker per TrackerName, filled on first request by getTracker and reused after that.
	 */
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	
	@Override
    public void onCreate() {
		super.onCreate();
		ACRA.init(this);
		// Reports follow the server setting; with the default host this is the annotation's address.
		ACRA.getConfig().setFormUri(Configuration.HOST + "/report_crashes");
		cookieManager = new CookieManager();
		mCache = new HashMap<String, DaoResponse>();
	}


	@Override
	public boolean isRefreshing() {
		return isRefreshing;
	}

	@Override
	public void startRefreshing() {
		isRefreshing = true;
		
	}

	@Override
	public void stopRefreshing() {
		isRefreshing = false;
		
	}


	/**
	 * Synchronized so two threads asking for a missing tracker at once cannot both create and
	 * store one. APP_TRACKER is built from the XML resource; any other name uses
	 * Configuration.PROPERTY_ID.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
	    if (!mTrackers.containsKey(trackerId)) {

	         GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
	      
	         Tracker t = (trackerId == TrackerName.APP_TRACKER) ? analytics.newTracker(R.xml.app_tracker) : analytics.newTracker(Configuration.PROPERTY_ID);

	        mTrackers.put(trackerId, t);

	    }
	    return mTrackers.get(trackerId);
	}
	
	@Override
	public boolean isLogged() {
		return isLogged;
	}
	
	@Override
	public void startLogging() {
		Log.d(TAG, "startLogging");
		this.isLoggingInProgress = true;
	}
	
	@Override
	public void stopLogging() {
		Log.d(TAG, "stopLogging");
		this.isLoggingInProgress = false;
	}


	@Override
	public boolean isLoggingProgress() {
		return this.isLoggingInProgress;
	}
	
	/**
	 * The no-argument form only raises the flag; setLogin(String) below stores the user name.
	 */
	@Override
	public void setLogin() {
		isLogged = true;
	}

	@Override
	public void setLogout() {
		// Clearing the cache here stops responses fetched in the previous session from being
		// served after logout.
		isLogged = false;
		clearCache();

	}

    @Override
    public CookieManager getCookieManager() {
        return cookieManager;
    }


	/**
	 * Returns null both on a miss and when the entry is too old. A miss leaves the timestamp at 0,
	 * which always fails the check. An entry stored at time t and read at exactly t +
	 * CACHE_TIMEOUT (30 minutes) satisfies <= and is treated as expired. Expired entries stay in
	 * the map and are only hidden; they are replaced by the next putItem or removed by clearCache.
	 */
	@Override
	public DaoResponse getItem(String key) {
		Log.d(TAG, "Cache getItem key: "+key);
		DaoResponse resp = mCache.get(key);
		long cacheTimestamp = 0;
		if(resp != null) {
			cacheTimestamp = resp.getTimestamp();
		}
		
		if(cacheTimestamp <= System.currentTimeMillis() - FloorplansConstant.CACHE_TIMEOUT) {
			resp = null; 
		}
		
		return resp;
	}


	/**
	 * Stamps the item itself with the current time, replacing any earlier stamp, so putting the
	 * same object again renews its 30 minutes. The item must not be null.
	 */
	@Override
	public void putItem(String key, DaoResponse item) {
		item.setTimestamp(System.currentTimeMillis());
		Log.d(TAG, "Cache putItem key: " + key + " " + UIUtils.formatDate(item.getTimestamp()));  
		mCache.put(key, item);
	}


	@Override
	public void clearCache() {
		mCache.clear();
	}

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    
    /**
     * The screen name is logged even when analytics is switched off.
     */
    public void sendGoogleAnalyticsScreen(String name) {
		Log.d("GA", name);
		if (Configuration.GOOGLE_ANALYTICS_FLAG) {
			// Get tracker.
			Tracker t = getTracker(TrackerName.APP_TRACKER);
			// Set screen name.
			t.setScreenName(name);
			// Send a screen view.
			t.send(new HitBuilders.AppViewBuilder().build());
		}
	}

	/**
	 * The event category is this object's class name, that is the application class, not the
	 * screen that reports the action.
	 */
	public void sendGoogleAnalyticsEvent(String action) {
		if (Configuration.GOOGLE_ANALYTICS_FLAG) {
			// Get tracker.
			Tracker t = getTracker(TrackerName.APP_TRACKER);

			// Build and send an Event.
			t.send(new HitBuilders.EventBuilder().setCategory(this.getClass().getName()).setAction(action).build());
		}
	}

}

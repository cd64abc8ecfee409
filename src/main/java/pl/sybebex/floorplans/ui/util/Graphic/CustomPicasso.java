package pl.sybebex.floorplans.ui.util.Graphic;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.net.CookieManager;
import java.util.concurrent.TimeUnit;

import pl.sybebex.floorplans.FloorplansConstant;
import pl.sybebex.floorplans.Log;
import pl.sybebex.floorplans.R;
import pl.sybebex.floorplans.intf.CookieManagerIntf;
import pl.sybebex.floorplans.network.SessionUtils;

public class CustomPicasso {

	private static final String TAG = CustomPicasso.class.getSimpleName();
	// prefix for relative image paths
	private static final String BASE_URL = pl.sybebex.floorplans.Configuration.REST_SERVER_ROOT;
	/**
	 * Null until the first getImageLoader call; after that every load reuses this instance and its
	 * downloader.
	 */
	private static Picasso sPicasso;
	
	private CustomPicasso() {
	}
	

	/**
	 * The density step always leaves a '?' in a relative URL, so width and stretch are always
	 * joined with '&'. For example, "img/a.png" at density 2.0, width 100 and stretch false
	 * becomes BASE_URL + "img/a.png?&density=2.0&screensize=N&width=100&stretch=false", where N is
	 * the masked screen size.
	 */
	public static void loadWidth(final Context context, String url, ImageView imageview, int width, boolean stretch) {
		if (!TextUtils.isEmpty(url)) {
			Log.d(TAG,String.format("load url: %s width: %s", url, Integer.valueOf(width) ));
			// This log line runs for absolute URLs too, so every non-empty call needs an Activity
			// context for the cast in addDensityAndScreenSizeToUrl.
			Log.d(TAG,"load density: " + addDensityAndScreenSizeToUrl(context, ""));			
			Log.d(TAG,"load real pixels: " + GetPixelFromDips(context, width) );			
			if (!url.startsWith("http://") && !url.startsWith("https://"))   {
				url=addDensityAndScreenSizeToUrl(context, url);
				if (url.contains("?"))
					url = BASE_URL + url + "&width="+width + "&stretch=" + stretch;
				else
				url = BASE_URL + url + "?width="+width + "&stretch=" + stretch;				
				Log.d(TAG,"loadWidth getNewWidthHeight:"+url);
				getImageLoader(context).load(url).into(imageview);
			} else {
				getImageLoader(context).load(url).into(imageview);
			}
		} else {
			Log.w(TAG, "load url to download was empty");
		}
	}

	/**
	 * Only the server root is prefixed, so the request carries no size, density or stretch
	 * parameters.
	 */
	public static void loadToFile(Context context, String url, Target target){
		Log.d(TAG, "loadToFile "+url);
		if (!TextUtils.isEmpty(url)) {
			if (!url.startsWith("http://") && !url.startsWith("https://"))   {
				getImageLoader(context).load(BASE_URL + url).into(target);
			}else {
				getImageLoader(context).load(url).into(target);
			}
		} else {
			Log.w(TAG, "load url to download was empty");
		}
	}

	/**
	 * Builds the height-sized URL without loading it and without density or screen size. It
	 * returns null for a null or empty url and an absolute url unchanged. For example, "plan.png"
	 * with height 300 and stretch false becomes BASE_URL + "plan.png?height=300&stretch=false".
	 */
	public static String getStringLoadHeight(String url, int height, boolean stretch){

		String ret=null;
		if (!TextUtils.isEmpty(url)) {

			ret = url;
			if (!url.startsWith("http://") && !url.startsWith("https://"))   {

				if (url.contains("?"))
					ret= BASE_URL + url + "&height="+height + "&stretch=" + stretch;
				else
					ret = BASE_URL + url + "?height="+height + "&stretch=" + stretch;
			}

		}

		return ret;
	}


	public static void loadHeight(Context context, String url, ImageView imageview, int height, boolean stretch) {
		if (!TextUtils.isEmpty(url)) {

			Log.d(TAG,"load url: " + BASE_URL + url + "&height="+height + "&stretch=" + stretch + "&density=" + context.getResources().getDisplayMetrics().density );
			
			if (!url.startsWith("http://") && !url.startsWith("https://"))   {	
				
				url=addDensityAndScreenSizeToUrl(context, url);
				if (url.contains("?"))
					url = BASE_URL + url + "&height="+height + "&stretch=" + stretch;
				else
					url = BASE_URL + url + "?height="+height + "&stretch=" + stretch;
				Log.d(TAG,"loadWidth getNewWidthHeight:"+url);
				
				getImageLoader(context).load(url).into(imageview);
			} else {
				getImageLoader(context).load(url).into(imageview);
			}
		} else {
			Log.w(TAG, "load url to download was empty");
		}
	}
	
	public static void loadWidth(Context context, String url, ImageView imageview, int width) {
		loadWidth(context, url, imageview, width, false);
	}

	public static void loadHeight(Context context, String url, ImageView imageview, int height) {
		loadHeight(context, url, imageview, height, false);
	}
	
	/**
	 * Rounds dips to the nearest pixel: 100 at density 1.5 gives (int)(150 + 0.5) = 150. The
	 * result feeds only the log line in loadWidth.
	 */
	private static int GetPixelFromDips(Context context, float pixels) {
		// Get the screen's density scale
		final float scale = context.getResources().getDisplayMetrics().density;
		// Convert the dps to pixels, based on density scale
		return (int) (pixels * scale + 0.5f);
	}
	
	/**
	 * Adds a '?' when the url has none, so an empty url yields "?&density=...". The context is
	 * cast to Activity to read the window's display metrics, so any other context throws
	 * ClassCastException.
	 */
	public static String addDensityAndScreenSizeToUrl(Context context, String url){
		
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		float density = metrics.density;
		int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		StringBuilder sb = new StringBuilder();
		sb.append(url);
		
		if( !url.contains("?") )
			sb.append("?");
		
		sb.append( "&density="+density + "&screensize="+screenSize);
		
		return sb.toString();
	}
	
	
	/**
	 * Built once from the first caller's context and then reused. The failure listener keeps that
	 * context's application for every later request. The application context must implement
	 * CookieManagerIntf.
	 */
	public static Picasso getImageLoader(final Context context) {		
		if (sPicasso == null) {
			final Context appContext = context.getApplicationContext();
			Picasso.Builder picasso_builder= new Picasso.Builder(context);
			picasso_builder.listener(new Picasso.Listener() {

				@Override
				public void onImageLoadFailed(Picasso picasso, Uri uri, Exception e) {
					Log.w("PICASSO", "IMAGE LOAD ERROR: " + e.getMessage());                  
					// A failure is recognised only by comparing the exception message with a
					// string resource. A match opens login through SessionUtils; any other failure
					// is only logged.
					if (appContext.getString(R.string.picasso_401_unauthorized).equals(e.getMessage())) {
						SessionUtils.callLoginActivity(appContext, null);
					}

				}
			});


			CookieManagerIntf app=(CookieManagerIntf)context.getApplicationContext();
			CookieManager mCookieManager = app.getCookieManager();
			OkHttpClient client = new OkHttpClient();
			client.setConnectTimeout(FloorplansConstant.TIMEOUT_CONNECTION, TimeUnit.MILLISECONDS);
			client.setReadTimeout(FloorplansConstant.READ_TIMEOUT, TimeUnit.MILLISECONDS);
			// Image requests send and store cookies in the application's CookieManager. Both
			// timeouts above are in milliseconds.
			client.setCookieHandler(mCookieManager);
			OkHttpDownloader downloader = new OkHttpDownloader(client);
			picasso_builder.downloader(downloader);
			sPicasso = picasso_builder.build();
		}
		return sPicasso;
	}
	
}

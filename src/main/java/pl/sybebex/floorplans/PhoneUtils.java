/*
 * Static helpers covering several areas: one private preferences file, the app version, telephony
 * identifiers, connectivity, screen size and a persistent random analytics client id. Most helpers
 * catch failures and return a fallback ("", false or "000") instead of throwing. Every preference
 * read and write goes through one named file, so all keys share one namespace. The client id is
 * also kept in a static field, so after the first load later calls do not touch preferences.
 */
package pl.sybebex.floorplans;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.UUID;

public class PhoneUtils {

	private static final String TAG = PhoneUtils.class.getSimpleName();
	
	public static final String UNDEFINED = "undefined";
	private static final String PREF_CLIENT_ID = "cid";
	private static final String UNKNOWN_APP_VER = "000";
	private static SharedPreferences getSharedPreferences(Context ctx) {
		return ctx.getSharedPreferences("pl.sybebex.flooplans", Context.MODE_PRIVATE);
	}
	
	/**
	 * Process-wide copy of the client id; null until getGaClientId first runs with a non-null
	 * context.
	 */
	private static String sClientId = null;
	
	public static void writeStringSharedPreferences(Context ctx, String key,
			String value) {
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putString(key, value);
		// commit writes synchronously and blocks the caller until the value is stored.
		editor.commit();
	}

	public static String getStringSharedPreferences(Context ctx, String key, String defVal) {
		SharedPreferences sPrefs = getSharedPreferences(ctx);
		String ret = sPrefs.getString(key, defVal);
		return ret;
	}
	
	/**
	 * For example, versionName "1.2" and versionCode 15 give "1.2 (15)". A null context or an
	 * unknown package gives "000". String.format here uses the default locale, which the
	 * annotation acknowledges.
	 */
	@SuppressLint("DefaultLocale")
    public static String getAppVer(Context context) {
        String ret =  UNKNOWN_APP_VER;
        if (context != null) {
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo pinfo = pm.getPackageInfo(context.getPackageName(), 0);
                ret = String.format("%s (%d)", pinfo.versionName, pinfo.versionCode);
            }
            catch (PackageManager.NameNotFoundException nnfe) {

            }
        }
        return ret;
    }

	/**
	 * Same lookup and fallbacks as getAppVer, but gives only the code, for example "15".
	 */
	public static String getAppVerCode(Context context) {
        String ret =  UNKNOWN_APP_VER;
        if (context != null) {
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo pinfo = pm.getPackageInfo(context.getPackageName(), 0);
                ret = String.format("%d", pinfo.versionCode);
            }
            catch (PackageManager.NameNotFoundException nnfe) {

            }
        }
        return ret;
    }

	
	/**
	 * Returns "" if reading or splitting the release string throws.
	 */
	public static String getSystemVersion() {
		String ret =  "";
		try {
			// Keeps the major and minor numbers: "4.4.2" gives "4.4", "12.1" stays and "10" stays.
			String[] parts = Build.VERSION.RELEASE.split("\\.");
			ret += parts.length > 1 ? parts[0] + "." + parts[1] : parts[0];
		} catch (Exception e) {
			Log.e("myApp", "error retriving api version"+e.getMessage());
		}
		return ret;
	}
	
	/**
	 * Returns "" when the id is null or when any exception is thrown, including a failed service
	 * lookup.
	 */
	public static String getDeviceId(Context context) {
        String ret = "";

        try {
            TelephonyManager manager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            String s = manager.getDeviceId();
            if (s != null) {
                ret = s;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;

    }
	
	
	public static void writeBooleanSharedPreferences(Context ctx, String key, boolean val) {
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putBoolean(key, val);
		editor.commit();
	}
	
	/**
	 * Unset keys read as false; the next method is the variant for keys that should default to
	 * true.
	 */
	public static boolean getBooleanSharedPreferences(Context ctx, String key) {
		SharedPreferences sPrefs = getSharedPreferences(ctx);
		return sPrefs.getBoolean(key, false);
	}
	
	
	public static boolean getBooleanDefaultTrueSharedPreferences(Context ctx, String key) {
		SharedPreferences sPrefs = getSharedPreferences(ctx);
		return sPrefs.getBoolean(key, true);
	}

	/**
	 * A missing key reads as "", which getGaClientId takes to mean that no id has been created
	 * yet.
	 */
	public static String getStringSharedPreferences(Context ctx, String key) {
		SharedPreferences sPrefs = getSharedPreferences(ctx);
		return sPrefs.getString(key, "");
	}
	

	
	/**
	 * A missing key reads as 0 and is returned boxed.
	 */
	public static Long getLongSharedPreferences(Context ctx, String key) {
		SharedPreferences sPrefs = getSharedPreferences(ctx);
		return sPrefs.getLong(key, 0);
	}
	
	public static void writeLongSharedPreferences(Context ctx, String key, Long val) {
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putLong(key, val);
		editor.commit();
	}
	
	/**
	 * If a File.pathSeparator appears after the first character, everything up to and including
	 * the first one is dropped. On Android that separator is ":", so "file:/sdcard/bg.png" is
	 * checked as "/sdcard/bg.png". A separator at index 0 is kept because the check is > 0. A null
	 * name makes new File throw, which is caught and gives false.
	 */
	public static boolean isFileExists(Context ctx, String file) {
        boolean exists = false;
        try {
            if (file!=null && file.indexOf(File.pathSeparator) > 0) {
        		file = file.substring(file.indexOf(File.pathSeparator) + 1);
        	}
            File f = new File(file);
            Log.d(TAG, "file: " + file + " exists: " + f.exists());
            exists = f.exists();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IndexOutOfBoundsException ieo) {
        	ieo.printStackTrace();
        }

        return exists;

    }
	
	/**
	 * Returns the line number, or "" when it is null or the lookup throws.
	 */
	public static String getMsisdnNumber(Context context) {
        String ret = "";

        try {
            TelephonyManager manager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            String s = manager.getLine1Number();
            if (s != null) {
                ret = s;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }
	
	/**
	 * Same fallbacks as getMsisdnNumber: "" on null or on any exception.
	 */
	public static String getSubscriberId(Context context) {
        String ret = "";

        try {
            TelephonyManager manager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            String s = manager.getSubscriberId();
            if (s != null) {
                ret = s;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;

    }
	
	public static boolean isFeatureTelephony(Context ctx) {
        boolean hasFeatureTelephony = false;

        try {
            PackageManager pm = ctx.getPackageManager();
            hasFeatureTelephony = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hasFeatureTelephony;
    }
	
	  /**
	   * True only for the CONNECTED state. A network type the device lacks yields no info, and the
	   * exception that follows is caught and gives false.
	   */
	  public static boolean isNetworkAvailable(Context context, int networkType) {
	        boolean ret = false;
	        try {
	            ConnectivityManager conMgr = (ConnectivityManager) context
	                    .getSystemService(Context.CONNECTIVITY_SERVICE);

	            // mobile ConnectivityManager.TYPE_MOBILE;
	            // wifi ConnectivityManager.TYPE_WIFI;
	            NetworkInfo netInfo = conMgr.getNetworkInfo(networkType);
	            if (netInfo.getState() == NetworkInfo.State.CONNECTED) {
	                ret = true;
	            } else {
	                ret = false;
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        return ret;
	    }

	    public static boolean isWiFi(Context ctx) {
	        return isNetworkAvailable(ctx, ConnectivityManager.TYPE_WIFI);
	    }

	    public static boolean isMobile(Context ctx) {
	        return isNetworkAvailable(ctx, ConnectivityManager.TYPE_MOBILE);
	    }

	    /**
	     * Mobile is checked first; Wi-Fi is only queried when mobile is not connected.
	     */
	    public static boolean isNetworkAvail(Context ctx) {
	        return isMobile(ctx) || isWiFi(ctx);
	    }
	    
	    /**
	     * Masks the size bits of screenLayout, so large and xlarge screens count as tablets and
	     * small or normal ones do not.
	     */
	    public static boolean isTablet(Context context) {
	        return (context.getResources().getConfiguration().screenLayout
	                & Configuration.SCREENLAYOUT_SIZE_MASK)
	                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	    }
	    
	    /**
	     * The first call with a context loads the stored id. If none exists, it creates a random
	     * UUID and saves it, so the id survives restarts. Once loaded, the context is ignored. A
	     * null context before the first load returns null and caches nothing.
	     */
	    public static String getGaClientId(Context context) {
	    	if (sClientId == null) {
	    		if(context == null) {
	    			return null;
	    		}
	    		sClientId = getStringSharedPreferences(context, PREF_CLIENT_ID);
	    		if("".equals(sClientId)) {
	    			sClientId = UUID.randomUUID().toString();
	    			writeStringSharedPreferences(context, PREF_CLIENT_ID, sClientId);
	    		}
	    	}
	    	return sClientId;
	    }
	    
}

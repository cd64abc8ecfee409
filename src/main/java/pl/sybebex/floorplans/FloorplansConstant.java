/*
 * Shared constants: network timeouts and cache and push intervals in milliseconds, a paging
 * offset, and background asset names.
 */
package pl.sybebex.floorplans;

public final class FloorplansConstant {
	
	public static final int BACKGROUND_ASSET = R.raw.bg;
	public static final String BACKGROUND_NEW_FILE = "bg_new.png";
    public static String SENDER_ID = "YOUR_GCM_SENDER_ID";

    public static final int READ_TIMEOUT = 45000;
    public static final int TIMEOUT_CONNECTION = 20000;
    
    public static final int DEFAULT_OFFSET = 20;
    /**
     * 1000 * 60 * 30 = 1,800,000 ms, 30 minutes; FloorplansApp.getItem uses it for cache expiry.
     */
    public static final int CACHE_TIMEOUT = 1000 * 60 * 30;
    
    /**
     * 86,400,000 ms is one day; the int product fits before it widens to long.
     */
    public static final long PUSH_UPDATE_INTERVAL = 1000 * 60 * 60 * 24;

  
}

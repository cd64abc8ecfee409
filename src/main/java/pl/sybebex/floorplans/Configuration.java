/*
 * Holds fixed settings: server addresses built from one host, log levels and the analytics switch
 * and property. Every address below is computed from HOST once, when the class loads, so the
 * system property must be set before that.
 */
package pl.sybebex.floorplans;

import retrofit.RestAdapter;

public class Configuration {

    public static final String MAGIC_LOGIN = "";
    public static final String MAGIC_PASS = "";

    /**
     * The server's scheme and host; the system property floorplans.host points the app at another one.
     */
    public static final String HOST = System.getProperty("floorplans.host", "https://floorplans-hq.example");

    public static final String HTML_URL = HOST + "/nhq/mobile/login/login.html";

 
    public static final String REST_SERVER_ROOT = HOST + "/nhqjtit";
    public static final String REST_SERVER = HOST + "/nhqjtit/mobile";

    public static final int LOG_LEVEL = 5;

    /**
     * Each %s is a placeholder for String.format, so position and exit take one argument and route
     * takes two, from and then to.
     */
    public static final String REST_SERVER_SHOW_POSITION = REST_SERVER + "/secure/show_position.html?position=%s";
    public static final String REST_SERVER_SHOW_ROUTE = REST_SERVER + "/secure/route_to_room.html?from=%s&to=%s";
    public static final String REST_SERVER_SHOW_EXIT = REST_SERVER + "/secure/route_to_exit.html?from=%s";
    /**
     * NONE turns off Retrofit's request and response logging.
     */
    public static final RestAdapter.LogLevel RETROFIT_LOG_LEVEL = RestAdapter.LogLevel.NONE;

    /**
     * Gates both analytics senders in FloorplansApp; because the value is a constant true, their
     * tracking branches always run.
     */
    public static final boolean GOOGLE_ANALYTICS_FLAG = true;
    public static final String PROPERTY_ID = "UA-0000000-00";

}

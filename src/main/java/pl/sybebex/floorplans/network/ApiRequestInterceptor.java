/*
 * Retrofit RequestInterceptor that adds headers to every outgoing API request. intercept reads the
 * credential fields on each call, so changes made through setLogin and setPass apply to later
 * requests. It sends Basic authorization only when both credentials are present, and always sends
 * three phone-identity headers from PhoneUtils and an extended User-Agent.
 */
package pl.sybebex.floorplans.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import pl.sybebex.floorplans.PhoneUtils;

import retrofit.RequestInterceptor;

public class ApiRequestInterceptor implements RequestInterceptor {

    private static final String HEADER_X_UP_CALLING_MSISDN = "x-up-calling-msisdn";
    private static final String HEADER_X_UP_CALLING_IMEI = "x-up-calling-imei";
    private static final String HEADER_X_UP_CALLING_IMSI = "x-up-calling-imsi";
    
    String mLogin;
    String mPass;
    Context mContext;
    
    public ApiRequestInterceptor(String login, String pass, Context ctx) {
        mLogin = login;
        mPass = pass;
        mContext = ctx;
    }
    
    @Override
    public void intercept(RequestFacade request) {
        // Both login and password must be non-null and non-empty, otherwise no Authorization
        // header is sent at all.
        if ((mLogin != null) && !"".equals(mLogin) && (mPass != null) && !"".equals(mPass)) {
            request.addHeader("Authorization", encodeCredentialsForBasicAuthorization());
        }

        request.addHeader(HEADER_X_UP_CALLING_MSISDN, PhoneUtils.getMsisdnNumber(mContext));
        request.addHeader(HEADER_X_UP_CALLING_IMEI, PhoneUtils.getDeviceId(mContext));
        request.addHeader(HEADER_X_UP_CALLING_IMSI, PhoneUtils.getSubscriberId(mContext));
        // The app-version suffix from buildUserAgent is appended directly to the system http.agent
        // property, with no separator added here.
        request.addHeader("User-Agent", System.getProperty("http.agent") + buildUserAgent(mContext));
    }

    private String encodeCredentialsForBasicAuthorization() {
        String userAndPassword = mLogin + ":" + mPass;

        // NO_WRAP keeps the Base64 text on one line, because a line break would corrupt the header
        // value.
        return "Basic " + Base64.encodeToString(userAndPassword.getBytes(), Base64.NO_WRAP);
    }    
    
    /**
     * Takes effect from the next intercepted request, since intercept reads mPass each time.
     */
    public void setPass(String pass) {
        mPass = pass;
    }
    
    public void setLogin(String login) {
        mLogin = login;
    }

    /**
     * Buduje dopisek do user agenta z wersja aplikacji
     * @return String postaci: ";appver:1.0.2(55);(gzip)"
     */
    private static String buildUserAgent(Context context) {
        String uaString = "";
        PackageInfo pinfo;
        PackageManager pm = context.getPackageManager();
        try {
            pinfo = pm.getPackageInfo(context.getPackageName(), 0);
            uaString = new StringBuilder().append(";appver:").append(pinfo.versionName).append("(").
                    append(pinfo.versionCode).append(");")
                    .append("(gzip)").toString();
        } catch (PackageManager.NameNotFoundException e) {
        }
        return uaString;
    }

}

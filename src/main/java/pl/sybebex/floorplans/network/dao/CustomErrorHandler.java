/*
 * Turns each failed Retrofit call into a DefaultException with an integer code, and Retrofit
 * throws that in place of the raw RetrofitError. A response with HTTP status 401 becomes an
 * UnauthorizedException. A call whose cause is a socket timeout gets the timeout code. Anything
 * else keeps DefaultException's default code. The RetrofitError is always kept as the cause, so
 * callers can still reach the response.
 */
package pl.sybebex.floorplans.network.dao;

import java.net.SocketTimeoutException;

import pl.sybebex.floorplans.Log;
import pl.sybebex.floorplans.network.dao.errors.DefaultException;
import pl.sybebex.floorplans.network.dao.errors.UnauthorizedException;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Handling retrofit exception
 *
 */
public class CustomErrorHandler implements ErrorHandler {

    /**
     * ERROR_UNDEFINED matches DefaultException's default errCode of 1. ERROR_HTTP_UNAUTHORIZED is
     * both a code and the HTTP status that handleError compares against.
     */
    public static final int OK = 0;
    public static final int ERROR_UNDEFINED = 1;
    public static final int ERROR_ACC_NOT_EXIST = 2;
    public static final int ERROR_INVALID_PASS = 3;
    public static final int ERROR_HTTP_UNAUTHORIZED = 401;
    public static final int ERROR_NO_NETWORK_AVAIL = 601;
    public static final int ERROR_NETWORK_TIMEOUT = 602;
    public static final int ERROR_NOT_IMPLEMENTED = 1001;



    private static final String TAG = CustomErrorHandler.class.getSimpleName();

    @Override
    public Throwable handleError(RetrofitError cause) {
        DefaultException e ;
        Response r = cause.getResponse();
        // The status is read only when a response exists, because a call that failed before the
        // server answered has none. The 401 test runs before the timeout test.
        if(r!=null && r.getStatus() == ERROR_HTTP_UNAUTHORIZED){
            Log.d(TAG, "handleError unathorized");
            e= new UnauthorizedException(cause,ERROR_HTTP_UNAUTHORIZED);
        }else if (cause.getCause() instanceof SocketTimeoutException) { // timeout cause
            e= new DefaultException(cause, ERROR_NETWORK_TIMEOUT);
        }else{
            try {
                Log.d(TAG, "handleError " + cause.getMessage());
            } catch (Exception ex) {

            }
            e= new DefaultException(cause);
        }
        return e;
    }
}

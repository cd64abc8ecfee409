package pl.sybebex.floorplans.network.dao.errors;

import retrofit.RetrofitError;

/**
 * The RetrofitError becomes the cause. errCode defaults to 1 when no code is passed.
 */
public class DefaultException extends  Exception{
    private static final long serialVersionUID = 1336805234640043562L;
    private int  errCode=1;

    public DefaultException(RetrofitError cause) {
        initCause(cause);
    }

    public DefaultException(RetrofitError cause, int code) {
        initCause(cause);
        errCode=code;
    }

    /**
     * Return exception error code
     * @return int code
     */
    public int getErrCode() {
        return errCode;
    }

    /**
     * Return exception error code
     * @return String code
     */
    public String getErrCodeString() {
        return String.valueOf(errCode);
    }
}

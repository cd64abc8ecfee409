/*
 * Pairs a DaoResponse with the time it was wrapped, so its age can be found by comparing
 * getTimestamp() with the current clock.
 */
package pl.sybebex.floorplans.network.dao;

public class DaoResponseCacheWrapper {
    private long mTimestamp;
    private DaoResponse mResponse;

    public DaoResponseCacheWrapper(DaoResponse resp){
        mResponse=resp;
        mTimestamp=System.currentTimeMillis();
    }

    /**
     * Returns the System.currentTimeMillis() value stored when this wrapper was created.
     */
    public long getTimestamp() {
        return mTimestamp;
    }

    public DaoResponse getResponse() {
        return mResponse;
    }

    /**
     * Replacing the response keeps the original timestamp, so age still counts from construction.
     */
    public void setResponse(DaoResponse response) {
        this.mResponse = response;
    }
}

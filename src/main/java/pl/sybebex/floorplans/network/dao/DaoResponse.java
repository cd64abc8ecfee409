package pl.sybebex.floorplans.network.dao;

/**
 * The envelope of every server answer: its error, and the time it was put into the app's cache.
 */
public class DaoResponse {

    private Error error;

    private transient long timestamp;

    public Error getError() {
        return error;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}

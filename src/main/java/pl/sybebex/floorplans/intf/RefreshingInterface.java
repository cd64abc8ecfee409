/*
 * Lets callers query, start and stop a refreshing state.
 */
package pl.sybebex.floorplans.intf;

public interface RefreshingInterface {
    public boolean isRefreshing();
    public void startRefreshing();
    public void stopRefreshing();
}

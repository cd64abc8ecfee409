/*
 * Callback told whether a network connection is available after it changes.
 */
package pl.sybebex.floorplans.intf;

public interface ConnChangeInterface {
	public void onConnectionChange(boolean connectionAvailable);
}

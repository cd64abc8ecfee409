/*
 * Callback through which a back-button press is handed to doBack.
 */
package pl.sybebex.floorplans.intf;

public interface OnBackPressedListener {

    public void doBack();

}

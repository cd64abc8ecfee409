/*
 * Contract for tracking whether the user is logged in and whether a login is in progress.
 */
package pl.sybebex.floorplans.intf;

public interface UserLoggingInterface {
    public boolean isLogged();
    public boolean isLoggingProgress();
    public void setLogin();
    public void setLogout();
    public void startLogging();
    public void stopLogging();
}

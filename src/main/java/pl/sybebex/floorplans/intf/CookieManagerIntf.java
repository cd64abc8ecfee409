/*
 * Exposes a shared java.net.CookieManager to the code that needs it.
 */
package pl.sybebex.floorplans.intf;

import java.net.CookieManager;

public interface CookieManagerIntf {
    public CookieManager getCookieManager();
}

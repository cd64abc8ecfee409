/*
 * Contract for a key-value cache of DaoResponse objects, with lookup, store and full clear.
 */
package pl.sybebex.floorplans.intf;

import pl.sybebex.floorplans.network.dao.DaoResponse;

public interface CacheInterface {

    public DaoResponse getItem(String key);

    public void putItem(String key, DaoResponse value);

    public void clearCache();

}

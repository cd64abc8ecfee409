/*
 * Response body with two strings, parking and freePark, kept as text without parsing. Each
 * accessor reads or writes its field directly, and both fields start null.
 */
package pl.sybebex.floorplans.network.dao.model;

import pl.sybebex.floorplans.network.dao.DaoResponse;

public class FreeParkResponse extends DaoResponse {

    private String parking;
    private String freePark;

    public String getFreePark() {
        return freePark;
    }

    public void setFreePark(String freePark) {
        this.freePark = freePark;
    }

    public String getParking() {
        return parking;
    }

    public void setParking(String parking) {
        this.parking = parking;
    }
}

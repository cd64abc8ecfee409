/*
 * Response body whose printRooms array of FindPrintersItem is exposed through getPrinters and
 * setPrinters. It stays null until set.
 */
package pl.sybebex.floorplans.network.dao.model;

import pl.sybebex.floorplans.network.dao.DaoResponse;

public class FindPrintersResponse extends DaoResponse {
    private FindPrintersItem printRooms[];

    public FindPrintersItem[] getPrinters() {
        return printRooms;
    }

    public void setPrinters(FindPrintersItem[] printers) {
        this.printRooms = printers;
    }
}

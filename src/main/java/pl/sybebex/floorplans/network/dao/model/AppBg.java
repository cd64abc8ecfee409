package pl.sybebex.floorplans.network.dao.model;

import pl.sybebex.floorplans.network.dao.DaoResponse;

/**
 * Odpowiedź na zapytanie o następny zdjecie dla activity
 *
 */
public class AppBg extends DaoResponse {

    private String resp; // adres url request

    /**
     * The public name is imgAddress, but the value lives in the field resp.
     */
    public String getImgAddress() {
        return resp;
    }

    public void setImgAddress(String imgAddress) {
        this.resp = imgAddress;
    }
}

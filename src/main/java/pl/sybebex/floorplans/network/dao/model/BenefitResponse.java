/*
 * Response body holding BenefitItem entries in the field benefit. getBenefits returns that list as
 * stored, which is null until set.
 */
package pl.sybebex.floorplans.network.dao.model;

import java.util.ArrayList;

import pl.sybebex.floorplans.network.dao.DaoResponse;

public class BenefitResponse extends DaoResponse {

    ArrayList<BenefitItem> benefit;

    public ArrayList<BenefitItem> getBenefits() {
        return benefit;
    }

    public void setBenefits(ArrayList<BenefitItem> benefit) {
        this.benefit = benefit;
    }
}

/*
 * Response body holding a list of BenefitCategoryItemV2 entries. The getter returns the stored
 * list itself, and the field stays null until set.
 */
package pl.sybebex.floorplans.network.dao.model;

import java.util.ArrayList;

import pl.sybebex.floorplans.network.dao.DaoResponse;

public class BenefitCategoriesResponseV2 extends DaoResponse {

    ArrayList<BenefitCategoryItemV2> categories;

    public ArrayList<BenefitCategoryItemV2> getCategoriesObj() {
        return categories;
    }

    public void setCategoriesObj(ArrayList<BenefitCategoryItemV2> categories) {
        this.categories = categories;
    }
}

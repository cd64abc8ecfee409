/*
 * A read-only category entry with an id, a name and a thumbnail address, exposed through getters
 * only.
 */
package pl.sybebex.floorplans.network.dao.model;

public class BenefitCategoryItemV2 {
    private int catId;
    private String cat;
    private String thumbUrl;

    public int getCatId() {
        return catId;
    }

    public String getCat() {
        return cat;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }
}

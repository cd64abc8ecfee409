/*
 * A read-only news record with a title, date, abstract, description, thumbnail and photo list. It
 * implements Serializable rather than Parcelable, so it can be passed as a Serializable extra, and
 * the ArrayList field is serializable as well.
 */
package pl.sybebex.floorplans.network.dao.model;

import java.io.Serializable;
import java.util.ArrayList;

public class NewsItemV2 implements Serializable {
    private String title;
    private String date;
    private String abst;
    private String desc;
    private String thumbUrl;
    private ArrayList<String> photos;

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }

    public String getAbst() {
        return abst;
    }

    public String getDesc() {
        return desc;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public ArrayList<String> getPhotos() {
        return photos;
    }
}

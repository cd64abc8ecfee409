/*
 * Reference to a news item by just its site and id, which can be passed between Android components
 * as a Parcelable. The parcel holds site then id, and the private constructor reads them in that
 * order.
 */
package pl.sybebex.floorplans.network.dao.model;

import android.os.Parcel;
import android.os.Parcelable;

import pl.sybebex.floorplans.network.dao.DaoResponse;

/**
 * Item opisujacy news. Obsługuje serializacje za pomoca parcel. Pozwala przekazac obiekt miedzy activity, daje mozliwosc przeslanie target intentu
 *
 */
public class NewsDetailsItemDescriptor extends DaoResponse implements Parcelable {
    private String site;
    private String id;

    /**
     * Arguments are taken as id then site, the reverse of the parcel order. Callers passing them
     * by position must keep id first.
     */
    public NewsDetailsItemDescriptor(String pId, String pSite){
        this.id=pId;
        this.site= pSite;
    }

    public String getSite() {
        return site;
    }

    public String getId() {
        return id;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(site);
        dest.writeString(id);
    }

    public static final Parcelable.Creator<NewsDetailsItemDescriptor> CREATOR
            = new Parcelable.Creator<NewsDetailsItemDescriptor>() {
        public NewsDetailsItemDescriptor createFromParcel(Parcel in) {
            return new NewsDetailsItemDescriptor(in);
        }

        public NewsDetailsItemDescriptor[] newArray(int size) {
            return new NewsDetailsItemDescriptor[size];
        }
    };

    /**
     * Reads site before id, matching writeToParcel. Changing either side alone swaps the two
     * values.
     */
    private NewsDetailsItemDescriptor(Parcel in) {
        this.site = in.readString();
        this.id = in.readString();
    }

}

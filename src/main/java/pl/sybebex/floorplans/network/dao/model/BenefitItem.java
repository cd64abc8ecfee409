/*
 * A read-only item with a title, date, abstract, description, thumbnail and photo addresses that
 * can pass between Android components as a Parcelable. writeToParcel writes five strings and a
 * string list, and the private constructor, reached through CREATOR, reads them back in the same
 * order.
 */
package pl.sybebex.floorplans.network.dao.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class BenefitItem implements Parcelable {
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

    @Override
    public String toString() {
        return "BenefitItem title: " + title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(date);
        dest.writeString(abst);
        dest.writeString(desc);
        dest.writeString(thumbUrl);
        dest.writeStringList(photos);
    }

    public static final Parcelable.Creator<BenefitItem> CREATOR
            = new Parcelable.Creator<BenefitItem>() {
        public BenefitItem createFromParcel(Parcel in) {
            return new BenefitItem(in);
        }

        public BenefitItem[] newArray(int size) {
            return new BenefitItem[size];
        }
    };

    /**
     * The read order must mirror writeToParcel exactly, because a Parcel keeps no field names.
     * Swapping two reads would put, say, the date into title.
     */
    private BenefitItem(Parcel in) {
        title = in.readString();
        date = in.readString();
        abst = in.readString();
        desc = in.readString();
        thumbUrl = in.readString();
        // createStringArrayList restores the list written by writeStringList, and a list written
        // as null comes back as null.
        photos = in.createStringArrayList();
    }
}

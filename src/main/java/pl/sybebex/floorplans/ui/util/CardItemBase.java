/*
 * Carries a card's text fields and photo list between screens as a Parcelable. A card is filled
 * from a benefit item, from a news item, or field by field. writeToParcel and the Parcel
 * constructor share one layout: a five-string array in the order name, date, info, desc, thumbUrl,
 * followed by the photo string list. CREATOR turns every parcel back into a plain CardItemBase.
 */
package pl.sybebex.floorplans.ui.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import pl.sybebex.floorplans.network.dao.model.BenefitItem;
import pl.sybebex.floorplans.network.dao.model.NewsItemV2;

public class CardItemBase implements Parcelable {
    protected String name;
    protected String date;
    protected String info;
    protected String desc;
    protected String thumbUrl;
    protected ArrayList<String> photos;

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }

    public String getInfo() {
        return info;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Reads fields back in the order writeToParcel wrote them. readStringArray fills an array made
     * in advance, so its length must stay equal to the written array's length, five.
     */
    public CardItemBase(Parcel in) {
        String[] data = new String[5];
        in.readStringArray(data);
        this.name = data[0];
        this.date = data[1];
        this.info = data[2];
        this.desc = data[3];
        this.thumbUrl = data[4];

        // photos is always null at this point in a constructor, so a new list is made for
        // readStringList to fill.
        if (photos == null) photos = new ArrayList<String>();
        in.readStringList(photos);
    }

    public CardItemBase() {
    }

    public CardItemBase(String name, String date,
                        String info, String desc, String thumbUrl, ArrayList<String> photos) {
        super();
        this.name = name;
        this.date = date;
        this.info = info;
        this.desc = desc;
        this.thumbUrl = thumbUrl;
        this.photos = photos;
    }

    /**
     * Maps the title to name and getAbst to info; the news constructor below uses the same
     * mapping, so both kinds of cards render alike.
     */
    public CardItemBase(BenefitItem benefit) {
        this.name = benefit.getTitle();
        this.date = benefit.getDate();
        this.info = benefit.getAbst();
        this.desc = benefit.getDesc();
        this.thumbUrl = benefit.getThumbUrl();
        this.photos = benefit.getPhotos();
    }

    public CardItemBase(NewsItemV2 item) {
        this.name = item.getTitle();
        this.date = item.getDate();
        this.info = item.getAbst();
        this.desc = item.getDesc();
        this.thumbUrl = item.getThumbUrl();
        this.photos = item.getPhotos();
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This field order is the contract with the Parcel constructor; adding a field means
        // growing both arrays and keeping the same positions.
        dest.writeStringArray(new String[]{
                name, date, info, desc, thumbUrl
        });
        dest.writeStringList(photos);

    }

    /**
     * Android uses this to rebuild cards from a Bundle or Intent; it always builds a CardItemBase.
     */
    public final static Creator CREATOR = new Creator() {
        @Override
        public CardItemBase createFromParcel(Parcel in) {
            return new CardItemBase(in);
        }

        @Override
        public CardItemBase[] newArray(int size) {
            return new CardItemBase[size];
        }
    };

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public ArrayList<String> getPhotos() {
        return photos;
    }

    public void setPhotos(ArrayList<String> photos) {
        this.photos = photos;
    }
}

/*
 * Carries one news entry with its text fields, event and importance flags, and a map of images,
 * and lets it travel between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor must handle the same fields in the same order, because a Parcel has no field names.
 * CREATOR exposes that constructor to the platform. The images map is neither written nor read, so
 * a copy made from a parcel has null images.
 */
package pl.sybebex.floorplans.network.dao.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.internal.LinkedTreeMap;

import pl.sybebex.floorplans.network.dao.DaoResponse;

public class NewsListItem extends DaoResponse implements Parcelable{

	/**
	 * String-to-string map of Gson's own map type; it is left out of the parcel.
	 */
	private LinkedTreeMap<String,String> images;
	private String headline;
	private String site;
	private boolean isEvent;
	private boolean imp;
	private String introImage;
	private String evtDate;
	private String intro;
	private String id;
	private String created;
	
	
	public String getHeadline() {
		return headline;
	}
	public String getSite() {
		return site;
	}
	public boolean getIsEvent() {
		return isEvent;
	}
	public boolean getImp() {
		return imp;
	}
	public String getIntroImage() {
		return introImage;
	}
	public String getEvtDate() {
		return evtDate;
	}
	public String getIntro() {
		return intro;
	}
	public String getId() {
		return id;
	}
	public String getCreated() {
		return created;
	}
	public LinkedTreeMap<String, String> getImages() {
		return images;
	}
	
	public void setHeadline(String headline) {
		this.headline = headline;
	}
	public void setSite(String site) {
		this.site = site;
	}
	public void setIsEvent(boolean isEvent) {
		this.isEvent = isEvent;
	}
	public void setImp(boolean imp) {
		this.imp = imp;
	}
	public void setIntroImage(String introImage) {
		this.introImage = introImage;
	}
	public void setEvtDate(String evtDate) {
		this.evtDate = evtDate;
	}
	public void setIntro(String intro) {
		this.intro = intro;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setCreated(String created) {
		this.created = created;
	}
	public void setImages(LinkedTreeMap<String,String> images) {
		this.images = images;
	}
        
    /**
     * Required static factory: createFromParcel rebuilds an item through the Parcel constructor,
     * and newArray makes typed arrays for the platform.
     */
    public static final Parcelable.Creator<NewsListItem> CREATOR = new Parcelable.Creator<NewsListItem>()
    {
        @Override
        public NewsListItem createFromParcel(Parcel in)
        {
            return new NewsListItem(in);
        }

        @Override
        public NewsListItem[] newArray(int size)
        {
            return new NewsListItem[size];
        }
    };

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(headline);
        dest.writeString(site);
        // Each boolean is one byte, 1 for true and 0 for false, read back at the same position in
        // the constructor.
        dest.writeByte((byte) (isEvent ? 1 : 0));
        dest.writeByte((byte) (imp ? 1 : 0));
        dest.writeString(introImage);
        dest.writeString(evtDate);
        dest.writeString(intro);
        dest.writeString(id);
        dest.writeString(created);
    }

    public NewsListItem(Parcel in)
    {
        headline  = in.readString();
        site = in.readString();
        // Any nonzero byte counts as true, so a written 1 becomes true again.
        this.isEvent = in.readByte() != 0; 
        this.imp = in.readByte() != 0; 
        introImage = in.readString();
        evtDate= in.readString();
        intro= in.readString();
        id= in.readString();
        created= in.readString();
    }
}

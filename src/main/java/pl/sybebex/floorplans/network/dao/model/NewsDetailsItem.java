/*
 * News entry, with site, id, title, content, created, evtDate, the flags isEvent and imp, and a
 * map of images, that is a DaoResponse and can also be passed as a Parcelable. Images sit in a
 * Gson LinkedTreeMap, but a parcel holds only their values as a string list. On reading, the
 * values are put back under keys "0", "1" and so on in list order, so the original keys are lost
 * but the order is kept. evtDate is not part of the parcel, so an unparcelled item keeps that
 * field's initial value.
 */
package pl.sybebex.floorplans.network.dao.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import pl.sybebex.floorplans.Log;
import pl.sybebex.floorplans.network.dao.DaoResponse;

public class NewsDetailsItem extends DaoResponse implements Parcelable{
    private static final String TAG = NewsDetailsItem.class.getSimpleName();

    /**
     * Strings start empty and flags start false, so an instance whose fields were never set
     * returns these values instead of null. images alone starts null.
     */
    private String site = "";

    private boolean isEvent = false;


    private String evtDate = "";

    private boolean imp = false;

    private String id = "";

    private String content = "";

    private String title = "";

    private String created = "";

    /**
     * LinkedTreeMap keeps insertion order, so getImagesAsArray returns values in the order they
     * were put in.
     */
    private LinkedTreeMap<String, String > images;


    public String getSite() {
        return site;
    }

    public boolean isEvent() {
        return isEvent;
    }

    public boolean isImp() {
        return imp;
    }

    public String getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public String getTitle() {
        return title;
    }

    public String getCreated() {
        return created;
    }

    public LinkedTreeMap<String, String> getImages() {
        return images;
    }

    /**
     * Returns the image values in map order, or null when there are no images.
     */
    public List<String> getImagesAsArray(){
        // Stays null, not an empty list, when images is null. writeToParcel then passes that null
        // to writeStringList.
        List<String> imgs = null;
        if(images != null) {

            imgs = new ArrayList<String>();
            try {
                Iterator<Map.Entry<String, String>> it = images.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> pairs = it.next();
                    imgs.add(pairs.getValue());
                }
            } catch (NullPointerException e){
                Log.e(TAG, "NullPointerException "+e.getMessage());
            } catch (Exception e){
                Log.e(TAG, "Exception "+e.getMessage());
            }
        }
        return imgs;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public void setEvent(boolean isEvent) {
        this.isEvent = isEvent;
    }

    public void setImp(boolean imp) {
        this.imp = imp;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setImages(LinkedTreeMap<String, String> images) {
        this.images = images;
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(site);
        dest.writeByte((byte) (isEvent ? 1 : 0));
        dest.writeByte((byte) (imp ? 1 : 0));
        dest.writeString(id);
        dest.writeString(content);
        dest.writeString(title);
        dest.writeString(created);
        // Only the image values are written. The Parcel constructor rebuilds the keys from
        // position.
        dest.writeStringList(getImagesAsArray());
    }

    public static final Parcelable.Creator<NewsDetailsItem> CREATOR
            = new Parcelable.Creator<NewsDetailsItem>() {
        public NewsDetailsItem createFromParcel(Parcel in) {
            return new NewsDetailsItem(in);
        }

        public NewsDetailsItem[] newArray(int size) {
            return new NewsDetailsItem[size];
        }
    };

    /**
     * Reads in writeToParcel order: site, the two flag bytes, id, content, title, created, then
     * the image list.
     */
    private NewsDetailsItem(Parcel in) {
        this.site = in.readString();
        this.isEvent = in.readByte() != 0;
        this.imp = in.readByte() != 0;
        this.id = in.readString();
        this.content = in.readString();
        this.title = in.readString();
        this.created = in.readString();
        // The map is always created here, so an unparcelled item never has null images. The map is
        // empty when the list read back is empty.
        this.images = new LinkedTreeMap<String, String>();

        List<String> list = new ArrayList<String>();
        // readStringList fills the list passed in. The list starts empty, so it ends holding
        // exactly the strings read.
        in.readStringList(list);
        Log.d(TAG, "NewsDetailsItem dupa dupa"+this.title);
        // Key counter. For example, two values x and y read back give the map {"0": x, "1": y}.
        int i = 0;
        // images are keyed by their position in the list
        for(String s : list){
            this.images.put(""+(i++), s);
        }
    }

    public String getEvtDate() {
        return evtDate;
    }

    public void setEvtDate(String evtDate) {
        this.evtDate = evtDate;
    }
}

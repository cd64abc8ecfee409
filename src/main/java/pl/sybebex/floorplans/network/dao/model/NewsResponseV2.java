/*
 * Holds a list of version-two news items and parcels it as one serialized object. writeToParcel
 * writes it, and the private constructor reached through CREATOR reads it back. Only a getter is
 * offered; within this class, the list is filled only by the Parcel constructor.
 */
package pl.sybebex.floorplans.network.dao.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import pl.sybebex.floorplans.network.dao.DaoResponse;

public class NewsResponseV2 extends DaoResponse implements Parcelable{
	ArrayList<NewsItemV2> news;

	public ArrayList<NewsItemV2> getNews() {
		return news;
	}
			
	public static final Parcelable.Creator<NewsResponseV2> CREATOR = new Parcelable.Creator<NewsResponseV2>()
    {
        @Override
        public NewsResponseV2 createFromParcel(Parcel in)
        {
            return new NewsResponseV2(in);
        }

        @Override
        public NewsResponseV2[] newArray(int size)
        {
            return new NewsResponseV2[size];
        }
    };

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeSerializable(news);
    }

    @SuppressWarnings("unchecked")
	private NewsResponseV2(Parcel in)
    {
    	news=(ArrayList<NewsItemV2>)in.readSerializable();
    }

}

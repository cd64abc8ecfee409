/*
 * Wraps a list of news list items so the whole response can be passed as a Parcelable. The list
 * goes through Java serialization with writeSerializable and readSerializable, so the items' own
 * writeToParcel code is not used for it.
 */
package pl.sybebex.floorplans.network.dao.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import pl.sybebex.floorplans.network.dao.DaoResponse;

public class NewsListItemsResponse extends DaoResponse implements Parcelable{
	ArrayList<NewsListItem> news;

	public ArrayList<NewsListItem> getNews() {
		return news;
	}

	public void setNews(ArrayList<NewsListItem> news) {
		this.news = news;
	}
	
	public static final Parcelable.Creator<NewsListItemsResponse> CREATOR = new Parcelable.Creator<NewsListItemsResponse>()
    {
        @Override
        public NewsListItemsResponse createFromParcel(Parcel in)
        {
            return new NewsListItemsResponse(in);
        }

        @Override
        public NewsListItemsResponse[] newArray(int size)
        {
            return new NewsListItemsResponse[size];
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
	private NewsListItemsResponse(Parcel in)
    {
    	// readSerializable returns a plain Serializable, hence the unchecked cast back to the list
    	// type.
    	news=(ArrayList<NewsListItem>)in.readSerializable();
    }
}

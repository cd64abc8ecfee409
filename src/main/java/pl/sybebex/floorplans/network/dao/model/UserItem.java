/*
 * Carries a user's string settings, a list of cameras and a numeric camera interval, and can be
 * passed between Android components as a Parcelable. The seven scalar fields are written in a
 * fixed order. The private constructor that CREATOR calls reads them back in that same order. Most
 * settings are kept as strings, while the camera interval is a primitive long.
 */
package pl.sybebex.floorplans.network.dao.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class UserItem  implements Parcelable{
	private String office;
	private String parking;
	private String name;
	private String roomUpdate;
	private String freePark;
	private String parkUpdateInterval;
	private ArrayList<CameraItem> cameraList;
	/**
	 * This field is primitive, so it is 0 until set rather than null.
	 */
	private long cameraUpdateInterval;
	
	public String getOffice() {
		return office;
	}
	public void setOffice(String office) {
		this.office = office;
	}
	public String getParking() {
		return parking;
	}
	public void setParking(String parking) {
		this.parking = parking;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getRoomUpdate() {
		return roomUpdate;
	}
	public void setRoomUpdate(String roomUpdate) {
		this.roomUpdate = roomUpdate;
	}
	public String getFreePark() {
		return freePark;
	}
	public void setFreePark(String freePark) {
		this.freePark = freePark;
	}
	public String getParkUpdateInterval() {
		return parkUpdateInterval;
	}
	public void setParkUpdateInterval(String parkUpdateInterval) {
		this.parkUpdateInterval = parkUpdateInterval;
	}
	
	 public static final Parcelable.Creator<UserItem> CREATOR = new Parcelable.Creator<UserItem>()
	    {
	        @Override
	        public UserItem createFromParcel(Parcel in)
	        {
	            return new UserItem(in);
	        }

	        @Override
	        public UserItem[] newArray(int size)
	        {
	            return new UserItem[size];
	        }
	    };

	    public int describeContents()
	    {
	        return 0;
	    }

	    // The camera list is not written to the parcel.
	    public void writeToParcel(Parcel dest, int flags)
	    {
	        dest.writeString(office);
	        dest.writeString(parking);
	        dest.writeString(name);
	        dest.writeString(roomUpdate);
	        dest.writeString(freePark);
	        dest.writeString(parkUpdateInterval);
	        // Written last and read last; adding a field means keeping both sides in step.
	        dest.writeLong(cameraUpdateInterval);
	    }
	    
	    public ArrayList<CameraItem> getCameraList() {
			return cameraList;
		}
	    
	    /**
	     * Autoboxes the primitive field, so the returned Long is never null.
	     */
	    public Long getCameraUpdateInterval() {
			return cameraUpdateInterval;
		}
	    
	    public void setCameraList(ArrayList<CameraItem> cameralist) {
			this.cameraList = cameralist;
		}
	    
	    public void setCameraUpdateInterval(long cameraUpdateInterval) {
			this.cameraUpdateInterval = cameraUpdateInterval;
		}

	    /**
	     * Nothing is read for cameraList, so an unparcelled user has a null camera list.
	     */
	    private UserItem(Parcel in)
	    {
	        office  = in.readString();
	        parking = in.readString();
	        name = in.readString();
	        roomUpdate = in.readString();
	        freePark= in.readString();
	        parkUpdateInterval= in.readString();
	        cameraUpdateInterval= in.readLong();
	    }
}

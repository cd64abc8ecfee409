/*
 * A catalogue entry exposed through getters only and carried between components as a Parcelable.
 * writeToParcel writes the int id followed by six strings, and the private Parcel constructor,
 * reached through CREATOR, reads them back in that order.
 */
package pl.sybebex.floorplans.network.dao.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An app of the catalogue. startDate is "yyyyMMddHHmm"; iconFile is an absolute URL or a path
 * under the server root.
 */
public class Project implements Parcelable {
    private int id;
    private String name;
    private String startDate;
    private String shortDesc;
    private String longDesc;
    private String iconFile;
    private String downloadUrl;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getShortDesc() {
        return shortDesc;
    }

    public String getLongDesc() {
        return longDesc;
    }

    public String getIconFile() {
        return iconFile;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The id goes first as an int, so the constructor must call readInt before any readString.
        // Reading a string here instead would misalign every later field.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(startDate);
        dest.writeString(shortDesc);
        dest.writeString(longDesc);
        dest.writeString(iconFile);
        dest.writeString(downloadUrl);
    }

    /**
     * Android rebuilds Projects from a Parcel only through a public static field named exactly
     * CREATOR.
     */
    public static final Parcelable.Creator<Project> CREATOR
            = new Parcelable.Creator<Project>() {
        public Project createFromParcel(Parcel in) {
            return new Project(in);
        }

        public Project[] newArray(int size) {
            return new Project[size];
        }
    };

    private Project(Parcel in) {
        id = in.readInt();
        name = in.readString();
        startDate = in.readString();
        shortDesc = in.readString();
        longDesc = in.readString();
        iconFile = in.readString();
        downloadUrl = in.readString();
    }
}

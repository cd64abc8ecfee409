/*
 * Camera entry with a name and a URI that can be passed between Android components as a
 * Parcelable, plus slots for the views that display it. Only name and uri go into a parcel, and
 * they are read back in the same order. The three view references come back null after
 * unparcelling.
 */
package pl.sybebex.floorplans.network.dao.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;
import android.widget.TextView;

public class CameraItem implements Parcelable {
    String name;
    String uri;

    /**
     * These view references are excluded from Java serialization by transient. writeToParcel does
     * not write them either.
     */
    private transient TextView label;
    private transient TextView timestamp;
    private transient ImageView cameraImage;

    public String getName() {
        return name;
    }

    public String getUri() {
        return uri;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getName());
        dest.writeString(getUri());
    }

    public static final Parcelable.Creator<CameraItem> CREATOR
            = new Parcelable.Creator<CameraItem>() {
        public CameraItem createFromParcel(Parcel in) {
            return new CameraItem(in);
        }

        public CameraItem[] newArray(int size) {
            return new CameraItem[size];
        }
    };

    /**
     * Reads must follow the write order of writeToParcel: name first, then uri.
     */
    private CameraItem(Parcel in) {
        this.name = in.readString();
        this.uri = in.readString();
    }

    public TextView getLabel() {
        return label;
    }

    public TextView getTimestamp() {
        return timestamp;
    }

    public ImageView getCameraImage() {
        return cameraImage;
    }

    public void setLabel(TextView label) {
        this.label = label;
    }

    public void setTimestamp(TextView timestamp) {
        this.timestamp = timestamp;
    }

    public void setCameraImage(ImageView cameraImage) {
        this.cameraImage = cameraImage;
    }

}

/*
 * Wraps an array of MessageCol so it can travel in a Parcel. writeToParcel hands the whole array
 * to writeParcelableArray. The Parcel constructor reads it back with MessageCol's class loader and
 * copies it into a typed array, so MessageCol must itself be Parcelable. The public constructor
 * stores the given array reference as is.
 */
package pl.sybebex.floorplans.network.dao.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MessagesCols implements Parcelable {

    private MessageCol[] updateCol;

    public MessagesCols(MessageCol[] messagesCols) {
        this.updateCol = messagesCols;
    }

    public MessageCol[] getUpdateCol() {
        return updateCol;
    }

    public void setUpdateCol(MessageCol[] updateCol) {
        this.updateCol = updateCol;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // flags is passed through, so each element is written with the same flags.
        dest.writeParcelableArray(this.updateCol, flags);
    }

    public static final Parcelable.Creator<MessagesCols> CREATOR
            = new Parcelable.Creator<MessagesCols>() {
        public MessagesCols createFromParcel(Parcel in) {
            return new MessagesCols(in);
        }

        public MessagesCols[] newArray(int size) {
            return new MessagesCols[size];
        }
    };

    public MessagesCols(Parcel in) {
        // readParcelableArray returns Parcelable[], not MessageCol[]. Each element is therefore
        // cast into a newly sized MessageCol array.
        // A null array was written as null and stays null.
        Parcelable[] parcelables = in.readParcelableArray(MessageCol.class.getClassLoader());
        if (parcelables != null) {
            updateCol = new MessageCol[parcelables.length];

            for(int i = 0; i < parcelables.length; i++) {
                updateCol[i] = (MessageCol) parcelables[i];
            }
        }
    }
}

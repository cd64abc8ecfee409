/*
 * A message id and status pair, built through its constructor and carried as a Parcelable.
 */
package pl.sybebex.floorplans.network.dao.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One status change of a message, sent in the body of updateMessageStatus.
 */
public class MessageCol implements Parcelable {
    private String msgId;
    private String msgStatus;

    public MessageCol(String msgId, String status) {
        this.msgId = msgId;
        this.msgStatus = status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(msgId);
        dest.writeString(msgStatus);
    }

    public static final Parcelable.Creator<MessageCol> CREATOR
            = new Parcelable.Creator<MessageCol>() {
        public MessageCol createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first readString yields msgId and the
            // second the status, matching the write order in writeToParcel.
            return new MessageCol(in.readString(), in.readString());
        }

        public MessageCol[] newArray(int size) {
            return new MessageCol[size];
        }
    };
}

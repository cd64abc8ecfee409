/*
 * A mailbox message held as a mutable bean: the public no-argument constructor and the setters let
 * it be built field by field. As a Parcelable it can be passed in intents or bundles. CREATOR
 * rebuilds it through the private Parcel constructor, which reads the six strings back in the
 * order writeToParcel wrote them.
 */
package pl.sybebex.floorplans.network.dao.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A mailbox message. msgDate is "yyyyMMddHHmm"; msgStatus is one of P, D, R, A, DEL.
 */
public class Message implements Parcelable {
    private String msgId;
    private String msgTitle;
    private String msgBody;
    private String msgDate;
    private String msgSender;
    private String msgStatus;

    /**
     * Without this the private Parcel constructor would be the only one, so other code could not
     * create an empty Message and fill it through the setters.
     */
    public Message() {
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getMsgTitle() {
        return msgTitle;
    }

    public void setMsgTitle(String msgTitle) {
        this.msgTitle = msgTitle;
    }

    public String getMsgBody() {
        return msgBody;
    }

    public void setMsgBody(String msgBody) {
        this.msgBody = msgBody;
    }

    public String getMsgDate() {
        return msgDate;
    }

    /**
     * Stored exactly as given; nothing here checks the value against the yyyyMMddHHmm form.
     */
    public void setMsgDate(String msgDate) {
        this.msgDate = msgDate;
    }

    public String getMsgSender() {
        return msgSender;
    }

    public void setMsgSender(String msgSender) {
        this.msgSender = msgSender;
    }

    public String getMsgStatus() {
        return msgStatus;
    }

    /**
     * Any string is accepted, so the status set named in the class comment is not enforced here.
     */
    public void setMsgStatus(String msgStatus) {
        this.msgStatus = msgStatus;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(msgId);
        dest.writeString(msgTitle);
        dest.writeString(msgBody);
        dest.writeString(msgDate);
        dest.writeString(msgSender);
        dest.writeString(msgStatus);
    }

    public static final Parcelable.Creator<Message> CREATOR
            = new Parcelable.Creator<Message>() {
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    /**
     * Each read must line up with the matching write in writeToParcel, because a Parcel is a bare
     * sequence of values. Reordering one side alone would shift every later field.
     */
    private Message(Parcel in) {
        msgId = in.readString();
        msgTitle = in.readString();
        msgBody = in.readString();
        msgDate = in.readString();
        msgSender = in.readString();
        msgStatus = in.readString();
    }
}

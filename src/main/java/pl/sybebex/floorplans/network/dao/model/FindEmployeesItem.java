/*
 * Employee record of eight strings: office, availabilityStatus, title, mobilePhone, email,
 * deskPhone, displayName and oofMessage. It can be passed between Android components as a
 * Parcelable. writeToParcel writes the strings in a fixed order, and the private Parcel
 * constructor reads them back in exactly that order. A null field is written and read back as
 * null.
 */
package pl.sybebex.floorplans.network.dao.model;

import android.os.Parcel;
import android.os.Parcelable;

public class FindEmployeesItem implements Parcelable {

    private String office;
    private String availabilityStatus;
    private String title;
    private String mobilePhone;
    private String email;
    private String deskPhone;
    private String displayName;
    private String oofMessage;

    public String getOffice() {
        return office;
    }

    public void setOffice(String office) {
        this.office = office;
    }

    public String getAvailabilityStatus() {
        return availabilityStatus;
    }

    public void setAvailabilityStatus(String availabilityStatus) {
        this.availabilityStatus = availabilityStatus;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDeskPhone() {
        return deskPhone;
    }

    public void setDeskPhone(String deskPhone) {
        this.deskPhone = deskPhone;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getOofMessage() {
        return oofMessage;
    }

    public void setOofMessage(String oofMessage) {
        this.oofMessage = oofMessage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This order is the parcel format, because a Parcel carries no field names. Adding, removing
     * or reordering a field must be mirrored in the Parcel constructor, or every later field
     * shifts. For example, swapping title and email here alone would put the email into title on
     * the other side.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(office);
        dest.writeString(availabilityStatus);
        dest.writeString(title);
        dest.writeString(mobilePhone);
        dest.writeString(email);
        dest.writeString(deskPhone);
        dest.writeString(displayName);
        dest.writeString(oofMessage);
    }

    /**
     * Android looks up the static CREATOR field by name to rebuild instances. newArray only
     * allocates the array, whose slots start null.
     */
    public static final Parcelable.Creator<FindEmployeesItem> CREATOR
            = new Parcelable.Creator<FindEmployeesItem>() {
        public FindEmployeesItem createFromParcel(Parcel in) {
            return new FindEmployeesItem(in);
        }

        public FindEmployeesItem[] newArray(int size) {
            return new FindEmployeesItem[size];
        }
    };

    /**
     * Being private, this constructor is reached from a parcel only through CREATOR. Its reads
     * mirror writeToParcel one to one.
     */
    private FindEmployeesItem(Parcel in) {
        this.office = in.readString();
        this.availabilityStatus = in.readString();
        this.title = in.readString();
        this.mobilePhone = in.readString();
        this.email = in.readString();
        this.deskPhone = in.readString();
        this.displayName = in.readString();
        this.oofMessage = in.readString();
    }
}

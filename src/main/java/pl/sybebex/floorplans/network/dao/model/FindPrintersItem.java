/*
 * Print room record with a roomNumber string, int counts named blackPrinters, a3Printers,
 * colorPrinters, a34Printers and companyPaper, a secret flag, and a pathLength kept as a string.
 * The public constructor sets every field. writeToParcel and the private Parcel constructor write
 * and read the fields in one fixed order, so the object can be passed between Android components.
 */
package pl.sybebex.floorplans.network.dao.model;

import android.os.Parcel;
import android.os.Parcelable;

public class FindPrintersItem implements Parcelable {
    private String roomNumber;
    private int blackPrinters;
    private int a3Printers;
    private boolean secret;
    private String pathLength;
    private int colorPrinters;
    private int a34Printers;
    private int companyPaper;

    /**
     * Five int parameters sit among the others, so callers must match positions exactly. Swapping
     * blackPrinters and colorPrinters still compiles but stores the wrong counts.
     */
    public FindPrintersItem(String roomNumber, int blackPrinters, int a3Printers, boolean secret, String pathLength, int colorPrinters, int a34Printers, int companyPaper) {
        this.roomNumber = roomNumber;
        this.blackPrinters = blackPrinters;
        this.a3Printers = a3Printers;
        this.secret = secret;
        this.pathLength = pathLength;
        this.colorPrinters = colorPrinters;
        this.a34Printers = a34Printers;
        this.companyPaper = companyPaper;
    }

    public String getRoomNumber() {
        return roomNumber;
    }

    public void setRoomNumber(String roomNumber) {
        this.roomNumber = roomNumber;
    }

    public int getBlackPrinters() {
        return blackPrinters;
    }

    public void setBlackPrinters(int blackPrinters) {
        this.blackPrinters = blackPrinters;
    }

    public int getA3Printers() {
        return a3Printers;
    }

    public void setA3Printers(int a3Printers) {
        this.a3Printers = a3Printers;
    }

    public boolean getSecret() {
        return secret;
    }

    public void setSecret(boolean secret) {
        this.secret = secret;
    }

    public String getPathLength() {
        return pathLength;
    }

    public void setPathLength(String pathLength) {
        this.pathLength = pathLength;
    }

    public int getColorPrinters() {
        return colorPrinters;
    }

    public void setColorPrinters(int colorPrinters) {
        this.colorPrinters = colorPrinters;
    }

    public int getA34Printers() {
        return a34Printers;
    }

    public void setA34Printers(int a34Printers) {
        this.a34Printers = a34Printers;
    }

    public int getCompanyPaper() {
        return companyPaper;
    }

    public void setCompanyPaper(int companyPaper) {
        this.companyPaper = companyPaper;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Strings, ints and a byte are mixed here. Each read in the Parcel constructor must use the
     * matching type at the same position, or every later value is misread.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(roomNumber);
        dest.writeInt(blackPrinters);
        dest.writeInt(a3Printers);
        // The boolean is stored as a byte, 1 for true and 0 for false. The reader maps any nonzero
        // byte back to true.
        dest.writeByte((byte) (secret ? 1:0));
        dest.writeString(pathLength);
        dest.writeInt(colorPrinters);
        dest.writeInt(a34Printers);
        dest.writeInt(companyPaper);
    }

    public static final Parcelable.Creator<FindPrintersItem> CREATOR
            = new Parcelable.Creator<FindPrintersItem>() {
        public FindPrintersItem createFromParcel(Parcel in) {
            return new FindPrintersItem(in);
        }

        public FindPrintersItem[] newArray(int size) {
            return new FindPrintersItem[size];
        }
    };

    /**
     * Mirrors writeToParcel field for field, reading each value with the matching type.
     */
    private FindPrintersItem(Parcel in) {
        this.roomNumber  = in.readString();
        this.blackPrinters  = in.readInt();
        this.a3Printers  = in.readInt();
        this.secret  = in.readByte() != 0;
        this.pathLength  = in.readString();
        this.colorPrinters  = in.readInt();
        this.a34Printers  = in.readInt();
        this.companyPaper  = in.readInt();
    }
}

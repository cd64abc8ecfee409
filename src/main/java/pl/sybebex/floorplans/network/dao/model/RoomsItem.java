package pl.sybebex.floorplans.network.dao.model;

/**
 * A room or a parking place: its number (e.g. "L03.12" or "B01.7"), a description and its level
 * code (B03..B01, L00..L07). Ordered by number.
 */
public class RoomsItem implements Comparable<RoomsItem> {
    private String number;
    private String desc;
    private String level;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getLevel() {
        return level;
    }

    @Override
    public int compareTo(RoomsItem another) {
        return String.valueOf(number).compareTo(String.valueOf(another.number));
    }
}

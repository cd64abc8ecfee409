/*
 * Builds a news card from a list item, mapping headline to name, created to date and intro to
 * desc. It adds the importance flag that IndexListAdapter reads to highlight news rows.
 */
package pl.sybebex.floorplans.ui.util;

import java.util.ArrayList;

import pl.sybebex.floorplans.network.dao.model.NewsListItem;

public class CardItemNews extends CardItemBase {

    public CardItemNews(NewsListItem item) {
        this.name = item.getHeadline();
        this.date = item.getCreated();
        this.desc = item.getIntro();
        // Starts empty, so photos is never null; when there is an image map, its values become the
        // list in the map's iteration order.
        photos = new ArrayList<>();
        if(item.getImages() != null){
            photos = new ArrayList<>(item.getImages().values());
        }
        this.important = item.getImp();
    }

    private boolean important;

    public boolean isImportant() {
        return important;
    }

    public void setImportant(boolean important) {
        this.important = important;
    }


    @Override
    public int describeContents() {
        return 0;
    }
}

/*
 * A single shared instance turns locally stored benefit categories, benefits and news into card
 * lists and keeps the last loaded lists in memory. The category and news getters return the cached
 * list unless an update is asked for or the list is empty; for news, a different id also forces a
 * reload. A reload reads from LocalStorage. The lists returned are the cached objects themselves,
 * so a later reload clears or refills a list that earlier callers still hold.
 */
package pl.sybebex.floorplans.ui.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import pl.sybebex.floorplans.Log;
import pl.sybebex.floorplans.network.dao.model.BenefitCategoryItemV2;
import pl.sybebex.floorplans.network.dao.model.BenefitItem;
import pl.sybebex.floorplans.network.dao.model.NewsItemV2;
import pl.sybebex.floorplans.network.dao.model.NewsListItem;
import pl.sybebex.floorplans.utils.LocalStorage;

public class CardManager {
    private static CardManager mInstance = null;
    private static final String TAG = CardManager.class.getSimpleName();
    private List<CardItemBase> cardsBenefits;

    /**
     * Creates the single instance on the first call and returns that same instance afterwards.
     */
    public static CardManager getInstance() {
        if (null == mInstance) {
            mInstance = new CardManager();
        }
        return mInstance;
    }

    private List<BenefitCategoryItemV2> cardsBenefitCategories;

    @Deprecated
    public List<BenefitCategoryItemV2> getCategoriesV2(Context ctx, boolean toUpdate) {
        if (cardsBenefitCategories == null) {
            cardsBenefitCategories = new ArrayList<BenefitCategoryItemV2>();
        }

        // On reload the old list is cleared first, then replaced by the stored list if there is
        // one. If storage returns null, the cleared list stays; its size is 0, so the next call
        // tries storage again.
        if (toUpdate || cardsBenefitCategories.size() == 0) {
            cardsBenefitCategories.clear();
            ArrayList<BenefitCategoryItemV2> benefitCategories2 = LocalStorage.getBenefitsCategoryV2(ctx);
            if (benefitCategories2 != null) {
                Log.d(TAG, "getCategoriesV2" + benefitCategories2.size());
                cardsBenefitCategories = benefitCategories2;

            } else {
                Log.d(TAG, "getCategories puste categorie");
            }
        }

        return cardsBenefitCategories;
    }


    /**
     * Shared by getNewsListItem and getNews. A non-update call for the id loaded last returns
     * what was loaded then, whichever method loaded it; another id is loaded anew.
     */
    private List<CardItemBase> cardsNews;
    private int cardsNewsId;

    @Deprecated
    public List<CardItemBase> getNewsListItem(Context ctx, int id, boolean toUpdate) {

        if (cardsNews == null) {
            cardsNews = new ArrayList<CardItemBase>();
        }

        // Example: after a call for id 3, a call for id 5 reloads even when toUpdate is false. A
        // second call for id 5 returns the same list without reading storage.
        if (toUpdate || cardsNews.size() == 0 || cardsNewsId != id) {
            cardsNews.clear();
            cardsNewsId = id;
            ArrayList<NewsListItem> benefits = LocalStorage.getNewsListItem(ctx, id);
            if (benefits != null) {
                Log.d(TAG, "getNewsListItem size=" +benefits.size());

                for (NewsListItem myNews : benefits) {

                    CardItemBase card = new CardItemNews(myNews);
                    cardsNews.add(card);
                }

            } else {
                Log.d(TAG, "getNews puste");
            }
        }

        return cardsNews;
    }
    /**
     * Uses the same caching and the same cardsNews list as getNewsListItem, but builds plain
     * CardItemBase items from NewsItemV2 records.
     */
    public List<CardItemBase> getNews(Context ctx, int id, boolean toUpdate) {

        if (cardsNews == null) {
            cardsNews = new ArrayList<CardItemBase>();
        }

        if (toUpdate || cardsNews.size() == 0 || cardsNewsId != id) {
            cardsNews.clear();
            cardsNewsId = id;
            ArrayList<NewsItemV2> benefits = LocalStorage.getNews(ctx, id);
            if (benefits != null) {
                Log.d(TAG, "getNews size=" +benefits.size());

                for (NewsItemV2 myNews : benefits) {

                    CardItemBase card = new CardItemBase(myNews);
                    cardsNews.add(card);
                }

            } else {
                Log.d(TAG, "getNews puste");
            }
        }

        return cardsNews;
    }
    @Deprecated
    public List<CardItemBase> getBenefitsByCategoryId(Context ctx, int id) {
        cardsBenefits = new ArrayList<>();
        Log.d("devlog", "cardsBenefits == null");
        ArrayList<BenefitItem> benefits = LocalStorage.getBenefitsByCatId(ctx, id);
        if (benefits != null) {
            Log.d("devlog", "categories !== null");
            Log.d(TAG, "getBenefits" + benefits.size());

            for (BenefitItem benefit : benefits) {
                Log.d(TAG, "getCategories item " + benefit);

                CardItemBase card = new CardItemBase(benefit);
                cardsBenefits.add(card);


            }
        } else {
            Log.d(TAG, "getBenefitsByCategoryId puste");
        }


        return cardsBenefits;
    }
}

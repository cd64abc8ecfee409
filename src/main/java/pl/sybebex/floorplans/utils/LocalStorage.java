/*
 * Keeps the app's cached settings and downloaded data in the default SharedPreferences of the
 * given Context. Primitive values go through typed getters and writers, and each getter supplies
 * its own fallback when a key is absent. Model objects, arrays and lists are turned into JSON text
 * with Gson and stored as strings. Public store/get pairs fix a key name, sometimes with an id
 * appended, and pass it to private overloads that do the conversion. A getter only finds what the
 * matching store method wrote, so the key strings in each pair must stay identical.
 */
package pl.sybebex.floorplans.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import pl.sybebex.floorplans.Log;
import pl.sybebex.floorplans.network.dao.model.BenefitCategoryItemV2;
import pl.sybebex.floorplans.network.dao.model.BenefitItem;
import pl.sybebex.floorplans.network.dao.model.NewsItemV2;
import pl.sybebex.floorplans.network.dao.model.NewsListItem;
import pl.sybebex.floorplans.network.dao.model.Project;
import pl.sybebex.floorplans.network.dao.model.Rate;
import pl.sybebex.floorplans.network.dao.model.RoomsItem;
import pl.sybebex.floorplans.network.dao.model.UserItem;

/**
 * Stateless helper: every member is static, and each call fetches the preferences again from the
 * Context it is given.
 */
public class LocalStorage {

    private static final String TAG = LocalStorage.class.getSimpleName();

    public static SharedPreferences getSharedPreferences(Context ctx) {

        // Every reader and writer below goes through this, so all keys share one preferences file
        // and must not collide across data kinds.
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public static boolean getBooleanSharedPreferences(Context ctx, String key) {
        // Yields false when the key was never written.
        return getSharedPreferences(ctx).getBoolean(key, false);
    }

    public static boolean getBooleanDefaultTrueSharedPreferences(Context ctx, String key) {
        // The value is read twice, once for the log line and once for the result, and both reads
        // fall back to true so the log matches what is returned.
        Log.d(TAG, String.format("getBooleanDefaultTrueSharedPreferences key: %s value: %s", key, getSharedPreferences(ctx).getBoolean(key, true)));
        return getSharedPreferences(ctx).getBoolean(key, true);
    }

    public static void writeBooleanSharedPreferences(Context ctx, String key, boolean value) {
        Log.d(TAG, String.format("writeBooleanSharedPreferences key: %s value: %s", key, value));
        SharedPreferences.Editor sharedPrefEd = getSharedPreferences(ctx).edit();
        sharedPrefEd.putBoolean(key, value);
        // commit() writes to storage synchronously on the calling thread before returning; the
        // other writers below do the same.
        sharedPrefEd.commit();
    }

    public static String getStringSharedPreferences(Context ctx, String key) {
        // Falls back to the empty string, which the JSON readers below treat as "nothing stored".
        return getSharedPreferences(ctx).getString(key, "");
    }

    public static void writeStringSharedPreferences(Context ctx, String key, String value) {
        SharedPreferences.Editor sharedPrefEd = getSharedPreferences(ctx).edit();
        sharedPrefEd.putString(key, value);
        sharedPrefEd.commit();
    }

    public static int getIntDefault2SharedPreferences(Context ctx, String key) {
        // Unlike getIntDefaultSharedPreferences, the fallback here is fixed at 2.
        return getSharedPreferences(ctx).getInt(key, 2);
    }

    public static int getIntDefaultSharedPreferences(Context ctx, String key, int defaultValue) {
        return getSharedPreferences(ctx).getInt(key, defaultValue);
    }

    public static void writeIntSharedPreferences(Context ctx, String key, int value) {
        SharedPreferences.Editor sharedPrefEd = getSharedPreferences(ctx).edit();
        sharedPrefEd.putInt(key, value);
        sharedPrefEd.commit();
    }

    public static Long getLongSharedPreferences(Context ctx, String key) {
        // The primitive is boxed into a Long, and 0 is returned for a missing key.
        return getSharedPreferences(ctx).getLong(key, 0L);
    }

    public static void writeLongSharedPreferences(Context ctx, String key, Long value) {
        SharedPreferences.Editor sharedPrefEd = getSharedPreferences(ctx).edit();
        // putLong takes a primitive, so a null value is unboxed and throws NullPointerException
        // before anything is written.
        sharedPrefEd.putLong(key, value);
        sharedPrefEd.commit();
    }

    public static ArrayList<BenefitCategoryItemV2> getBenefitsCategoryV2(Context ctx) {
        return getBenefitsCategoryV2("benefit_cat2", ctx);
    }

    public static ArrayList<BenefitItem> getBenefitsByCatId(Context ctx, int catId) {
        // One key per category, for example catId 7 reads "benefits7", which storeBenefits writes
        // for the same id.
        return getBenefits("benefits" + String.valueOf(catId), ctx);
    }

    public static ArrayList<NewsItemV2> getNews(Context ctx) {
        // Uses the bare "news" key, which is separate from the per-id keys such as "news3" read by
        // the overload taking an id.
        return getNews("news", ctx);
    }

    public static Rate getRate(Context ctx, int roomId) {
        // Keyed per room, for example roomId 12 reads "rate12".
        return getRate("rate" + roomId, ctx);
    }

    public static boolean getShowParking(Context ctx) {
        // Both visibility flags count as visible until a false value has been stored under
        // "park_vis" or "camera_vis".
        return getBooleanDefaultTrueSharedPreferences(ctx, "park_vis");
    }

    public static boolean getShowCamera(Context ctx) {
        return getBooleanDefaultTrueSharedPreferences(ctx, "camera_vis");
    }

    public static String getChangedPosition(Context ctx) {
        return getStringSharedPreferences(ctx, "changedPosition");
    }

    public static void storeShowParking(Context ctx, boolean vis) {
        writeBooleanSharedPreferences(ctx, "park_vis", vis);
    }

    public static void storeShowCamera(Context ctx, boolean vis) {
        writeBooleanSharedPreferences(ctx, "camera_vis", vis);
    }

    public static ArrayList<NewsItemV2> getNews(Context ctx, int id) {
        // For example id 3 reads "news3".
        return getNews("news" + id, ctx);
    }

    public static ArrayList<NewsListItem> getNewsListItem(Context ctx, int id) {
        // For example id 5 reads "newsListItem5", written by storeNewsListItem with the same id.
        return getNewsListItem("newsListItem" + id, ctx);
    }

    public static ArrayList<Project> getProjects(Context ctx) {
        return getProjects("projects", ctx);
    }

    public static void storeBenefitsCategoryV2(Context ctx,
                                               ArrayList<BenefitCategoryItemV2> cats) {
        storeBenefitsCategoryV2(ctx, "benefit_cat2", cats);
    }

    public static void storeBenefits(Context ctx,
                                     ArrayList<BenefitItem> list, int catId) {
        storeBenefits(ctx, "benefits" + String.valueOf(catId),
                list);
    }

    public static void storeNews(Context ctx,
                                 ArrayList<NewsItemV2> list) {
        storeNews(ctx, "news", list);
    }

    public static void storeNews(Context ctx,
                                 ArrayList<NewsItemV2> list, int id) {
        storeNews(ctx, "news" + id, list);
    }

    public static void storeNewsListItem(Context ctx,
                                         ArrayList<NewsListItem> list, int id) {
        storeNewsListItem(ctx, "newsListItem" + id, list);
    }

    public static void storeRate(Context ctx, Rate rate, int roomId) {
        storeRate(ctx, "rate" + roomId, rate);
    }

    public static void storeProjects(Context ctx, ArrayList<Project> list) {
        storeProjects(ctx, "projects", list);
    }

    /**
     * Returns null, not an empty list, when nothing is stored, so callers must handle null. The
     * anonymous TypeToken subclass keeps the generic element type, so Gson builds
     * BenefitCategoryItemV2 objects instead of generic maps; the getters below follow the same
     * pattern.
     */
    private static ArrayList<BenefitCategoryItemV2> getBenefitsCategoryV2(String nameList, Context ctx) {
        Gson gson = new Gson();
        String string = getStringSharedPreferences(ctx, nameList);
        ArrayList<BenefitCategoryItemV2> res = null;
        // The preference fallback is "", so the empty-string test is what turns a missing key into
        // a null result.
        if (string != null && !"".equals(string)) {
            // Text that is not valid JSON for this type makes Gson throw JsonSyntaxException,
            // which is not caught here.
            res = gson.fromJson(string,
                    new TypeToken<ArrayList<BenefitCategoryItemV2>>() {
                    }.getType());

        }
        return res;
    }

    private static ArrayList<BenefitItem> getBenefits(String nameList, Context ctx) {
        Gson gson = new Gson();
        String string = getStringSharedPreferences(ctx, nameList);
        ArrayList<BenefitItem> res = null;
        if (string != null && !"".equals(string)) {
            res = gson.fromJson(string, new TypeToken<ArrayList<BenefitItem>>() {
            }.getType());

        }
        return res;
    }

    private static ArrayList<NewsListItem> getNewsListItem(String nameList, Context ctx) {
        Gson gson = new Gson();
        String string = getStringSharedPreferences(ctx, nameList);
        ArrayList<NewsListItem> res = null;
        if (string != null && !"".equals(string)) {
            res = gson.fromJson(string,
                    new TypeToken<ArrayList<NewsListItem>>() {
                    }.getType());

        }
        return res;
    }

    private static ArrayList<Project> getProjects(String nameList, Context ctx) {
        Gson gson = new Gson();
        String string = getStringSharedPreferences(ctx, nameList);
        ArrayList<Project> res = null;
        if (string != null && !"".equals(string)) {
            res = gson.fromJson(string,
                    new TypeToken<ArrayList<Project>>() {
                    }.getType());

        }
        return res;
    }

    private static Rate getRate(String nameObj, Context ctx) {
        Gson gson = new Gson();
        String string = getStringSharedPreferences(ctx, nameObj);
        Rate res = null;
        if (string != null && !"".equals(string)) {
            // Rate is not generic, so this token gives the same type as Rate.class.
            res = gson.fromJson(string,
                    new TypeToken<Rate>() {
                    }.getType());

        }
        return res;
    }

    private static ArrayList<NewsItemV2> getNews(String nameList, Context ctx) {
        Gson gson = new Gson();
        String string = getStringSharedPreferences(ctx, nameList);
        ArrayList<NewsItemV2> res = null;
        if (string != null && !"".equals(string)) {
            res = gson.fromJson(string,
                    new TypeToken<ArrayList<NewsItemV2>>() {
                    }.getType());

        }
        return res;
    }

    public static UserItem getUserItemInfo(Context ctx) {
        Log.d(TAG, "getUserItemInfo ");
        Gson gson = new Gson();
        String string = getStringSharedPreferences(ctx, "userItemInfo");
        UserItem res = null;
        // TextUtils.isEmpty is true for both null and "", so a missing key returns null here as
        // well.
        if (TextUtils.isEmpty(string)){
            return res;
        }
        // A class literal is enough because UserItem has no type parameters.
        res = gson.fromJson(string, UserItem.class);
        return res;
    }

    public static RoomsItem[] getRoomsData(Context ctx) {
        return getRoomsData("rooms", ctx);
    }

    public static RoomsItem[] getParkingData(Context ctx) {
        return getRoomsData("roomsParking", ctx);
    }

    /**
     * Shared by the room and parking entries; only the key ("rooms" or "roomsParking") tells the
     * two data sets apart.
     */
    private static RoomsItem[] getRoomsData(String name, Context ctx) {
        Gson gson = new Gson();
        String string = getStringSharedPreferences(ctx, name);
        RoomsItem[] res = null;
        if (TextUtils.isEmpty(string)) {
            return res;
        }
        // The array type token makes Gson return a RoomsItem[] of the stored length.
        res = gson.fromJson(string, new TypeToken<RoomsItem[]>() {
        }.getType());
        return res;
    }

    private static void storeBenefitsCategoryV2(Context ctx, String nameList,
                                                ArrayList<BenefitCategoryItemV2> list) {
        // The size is logged before serializing, so a null list throws NullPointerException here
        // and nothing is written; the other list writers behave the same way.
        Log.d(TAG, String.format("storeBenefitsCategory list.size(): %s", list.size()));
        Gson gson = new Gson();
        // An empty list becomes "[]", which is not empty text, so the getter returns an empty list
        // rather than null.
        String json = gson.toJson(list);
        writeStringSharedPreferences(ctx, nameList, json);
    }

    private static void storeBenefits(Context ctx, String nameList, ArrayList<BenefitItem> list) {
        Log.d(TAG, String.format("storeBenefits list.size(): %s", list.size()));
        Gson gson = new Gson();
        String json = gson.toJson(list);
        writeStringSharedPreferences(ctx, nameList, json);
    }

    private static void storeNews(Context ctx, String nameList,
                                  ArrayList<NewsItemV2> list) {
        Log.d(TAG, String.format("storeNews list.size(): %s", list.size()));
        Gson gson = new Gson();
        String json = gson.toJson(list);
        writeStringSharedPreferences(ctx, nameList, json);
    }

    private static void storeNewsListItem(Context ctx, String nameList,
                                          ArrayList<NewsListItem> list) {
        Log.d(TAG, String.format("storeNewsListItem list.size(): %s", list.size()));
        Gson gson = new Gson();
        String json = gson.toJson(list);
        writeStringSharedPreferences(ctx, nameList, json);
    }

    /**
     * The caller chooses the key and must pass the same one to getNewsListItemImages to read the
     * list back.
     */
    public static void storeNewsListImages(Context ctx, String nameList,
                                           ArrayList<String> list) {
        Log.d(TAG, String.format("storeNewsListItem list.size(): %s", list.size()));
        Gson gson = new Gson();
        String json = gson.toJson(list);
        writeStringSharedPreferences(ctx, nameList, json);
    }

    /**
     * Parameters are in (key, context) order, the reverse of storeNewsListImages.
     */
    public static ArrayList<String> getNewsListItemImages(String nameList, Context ctx) {
        Gson gson = new Gson();
        String string = getStringSharedPreferences(ctx, nameList);
        ArrayList<String> res = null;
        if (string != null && !"".equals(string)) {
            res = gson.fromJson(string, new TypeToken<ArrayList<String>>() {
            }.getType());

        }
        return res;
    }

    private static void storeRate(Context ctx, String nameObj, Rate rate) {
        Gson gson = new Gson();
        // Gson writes a null Rate as the text "null", which getRate reads back as null.
        String json = gson.toJson(rate);
        writeStringSharedPreferences(ctx, nameObj, json);
    }

    private static void storeProjects(Context ctx, String nameList, ArrayList<Project> list) {
        Log.d(TAG, String.format("storeProjects list.size(): %s", list.size()));
        Gson gson = new Gson();
        String json = gson.toJson(list);
        writeStringSharedPreferences(ctx, nameList, json);
    }

    public static void storeUserItemInfo(Context ctx, UserItem userItem) {
        Log.d(TAG, "storeUserItemInfo ");
        Gson gson = new Gson();
        String json = gson.toJson(userItem);
        // Stored under the fixed key "userItemInfo", so each call replaces the previously stored
        // user.
        writeStringSharedPreferences(ctx, "userItemInfo", json);
    }

    public static void storeChangedPosition(Context ctx, String newPosition) {
        // The position string is stored as is, without JSON, and getChangedPosition returns ""
        // when nothing has been stored.
        writeStringSharedPreferences(ctx, "changedPosition", newPosition);
    }

    public static void storeRoomsData(Context ctx, RoomsItem[] rooms) {
        storeRoomsData("rooms", ctx, rooms);
    }

    public static void storeParkingData(Context ctx, RoomsItem[] rooms) {
        storeRoomsData("roomsParking", ctx, rooms);
    }

    /**
     * Writes the whole array as one JSON string, replacing whatever was stored under the key
     * before.
     */
    private static void storeRoomsData(String name, Context ctx, RoomsItem[] rooms) {
        Gson gson = new Gson();
        String json = gson.toJson(rooms);
        writeStringSharedPreferences(ctx, name, json);
    }
}

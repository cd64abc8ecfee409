/*
 * Reads and writes the app's row in a content provider through ContentResolver. isBadgingSupported
 * probes whether the provider answers, and getBadge loads the row that matches this package. save
 * inserts a row built from the public fields, and update rewrites the row with id mId. Callers
 * fill mPackage, mClass and mBadgeCount themselves.
 */
package pl.sybebex.floorplans.ui.samsungbadger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * The app's row in the launcher badge provider: package, launcher class and count.
 */
public class Badge {

    private static final Uri CONTENT_URI = Uri.parse("content://com.sec.badge/apps");

    public long mId;
    public String mPackage;
    public String mClass;
    public int mBadgeCount;

    /**
     * True when the badge provider is installed on the device.
     */
    public static boolean isBadgingSupported(Context context) {
        Cursor c = context.getContentResolver().query(CONTENT_URI, null, null, null, null);
        // ContentResolver.query may return null, for example when no provider is registered for
        // the authority, and this probe treats that as "not supported".
        if (c == null) {
            return false;
        }
        c.close();
        return true;
    }

    /**
     * The app's row, or null when it has none.
     */
    public static Badge getBadge(Context context) {
        Cursor c = context.getContentResolver().query(CONTENT_URI,
                new String[]{BadgeColumns.ID, BadgeColumns.PACKAGE, BadgeColumns.CLASS, BadgeColumns.BADGE_COUNT},
                BadgeColumns.PACKAGE + "=?", new String[]{context.getPackageName()}, null);
        if (c == null) {
            return null;
        }
        try {
            // A package with no row also yields null, the same as a missing provider, so callers
            // cannot tell the two cases apart from the result.
            if (!c.moveToFirst()) {
                return null;
            }
            Badge badge = new Badge();
            // The column indexes follow the order of the projection array passed to query.
            badge.mId = c.getLong(0);
            badge.mPackage = c.getString(1);
            badge.mClass = c.getString(2);
            badge.mBadgeCount = c.getInt(3);
            return badge;
        } finally {
            c.close();
        }
    }

    public boolean save(Context context) {
        return context.getContentResolver().insert(CONTENT_URI, toValues()) != null;
    }

    /**
     * Matches on mId, so it reaches a row only when mId holds that row's id, such as one filled by
     * getBadge. Returns false when no row changed.
     */
    public boolean update(Context context) {
        return context.getContentResolver().update(CONTENT_URI, toValues(),
                BadgeColumns.ID + "=?", new String[]{String.valueOf(mId)}) > 0;
    }

    /**
     * mId is left out of the values, so neither an insert nor an update sets the id column.
     */
    private ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put(BadgeColumns.PACKAGE, mPackage);
        values.put(BadgeColumns.CLASS, mClass);
        values.put(BadgeColumns.BADGE_COUNT, mBadgeCount);
        return values;
    }
}

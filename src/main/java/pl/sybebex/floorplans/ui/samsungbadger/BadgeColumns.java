package pl.sybebex.floorplans.ui.samsungbadger;

import android.provider.BaseColumns;

/**
 * Column names of a badge row; ID reuses the platform's standard _id name.
 */
interface BadgeColumns {

    /**
     * Package name of the application receiving badges
     */
    String PACKAGE = "package";

    /**
     * Activity class name
     */
    String CLASS = "class";

    /**
     * Number of badges to be displayed
     */
    String BADGE_COUNT = "badgecount";

    String ID = BaseColumns._ID;

    String ICON = "icon";
}

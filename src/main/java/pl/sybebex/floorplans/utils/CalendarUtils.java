/*
 * Inserts a fixed-length appointment into the device calendar through the calendar content
 * provider and can attach a reminder. The event goes to the first calendar the provider lists. The
 * reminder is linked by the event ID parsed from the inserted row's URI. Its length and method
 * come from static fields read at call time.
 */
package pl.sybebex.floorplans.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.format.Time;

import pl.sybebex.floorplans.Log;
import pl.sybebex.floorplans.R;

public class CalendarUtils {
	private static final String CALENDAR_URI_2_2_AND_HIGHER = "content://com.android.calendar/";
    private static final String CALENDAR_URI_UNDER_2_2 = "content://calendar/";
    private static final String CALENDAR_URI_CALENDAR = "calendars";
    /**
     * The event length in milliseconds: 30 minutes is 1,800,000, so a start of 0 gives a dtend of
     * 1800000.
     */
    public static long DURATION = 30 * 60 * 1000;
    
    private static final String CALENDAR_URI_EVENTS = "events";
    private static final String CALENDAR_URI_REMINDER = "reminders";
    
    public static int reminderTimeMinutes = 5;
    public static ReminderMethod reminderMethod = ReminderMethod.DEFAULT;
    public static Visibility visibility = Visibility.DEFAULT;
    public static Transparence transparence = Transparence.OPAQUE;
    
    /**
     * 
     * @param context
     * @param summary
     * @param addInfo
     * @param destination
     * @param startDate : timeMillis
     * @param needReminder
     */
    public static long pushAppointmentsToCalendar(Context context, String summary, String addInfo, String destination, long startDate, boolean needReminder) {

        long eventID = 0;

        String eventUriString = getProperUri() + CALENDAR_URI_EVENTS;

        ContentValues event = new ContentValues();

        // Only the _id column is read. When no calendar is found, the cursor is closed and an
        // IllegalStateException with a localized message is thrown.
        final Cursor cursor = context.getContentResolver().query(Uri.parse(getProperUri() + CALENDAR_URI_CALENDAR), new String[]{"_id"}, null, null, null);
        if (cursor == null || !cursor.moveToFirst()){
            if (cursor != null) {
                cursor.close();
            }
            throw new IllegalStateException(context.getString(R.string.error_calendar_not_found));
        }
        	
        int[] calIds = new int[cursor.getCount()];

        for (int i = 0; i < calIds.length; i++) {
            calIds[i] = cursor.getInt(0);
            cursor.moveToNext();
        }

        cursor.close();

        if(calIds.length <= 0){
            throw new IllegalStateException(context.getString(R.string.error_calendar_not_found));
        }
        // The event always goes to the first calendar row returned.
        event.put("calendar_id",calIds[0]);
        if (summary != null && summary.length() != 0) {
            event.put("title", summary);
        }
        // The description is written even when null, while an empty title or location is left out.
        event.put("description", addInfo);
        if (destination != null && destination.length() != 0) {
            event.put("eventLocation", destination);
        }

        long endDate = startDate + DURATION;

        event.put("dtstart", startDate);
        event.put("dtend", endDate);

        // Start and end are epoch milliseconds tied to the device's current time zone, and
        // eventStatus 1 is the provider's confirmed status.
        event.put("eventTimezone", Time.getCurrentTimezone());
        event.put("eventStatus", 1);
        event.put("hasAlarm", 1);
        
        Uri eventUri = context.getContentResolver().insert(Uri.parse(eventUriString), event);
        Log.d("", "famos eventUri " + eventUri);
        // The new row's ID is the URI's last segment, so ".../events/42" gives 42; the reminder
        // below uses it.
        eventID = Long.parseLong(eventUri.getLastPathSegment());

        if (needReminder) {

            String reminderUriString = getProperUri() + CALENDAR_URI_REMINDER;

            ContentValues reminderValues = new ContentValues();

            reminderValues.put("event_id", eventID);
            reminderValues.put("minutes", reminderTimeMinutes);
            reminderValues.put("method", reminderMethod.ordinal());
            context.getContentResolver().insert(Uri.parse(reminderUriString), reminderValues);
        }

        return eventID;

    }
    
    private static String getProperUri() {
        // SDK levels above ECLAIR_MR1, that is Android 2.2 and later, use the com.android.calendar
        // authority.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            return CALENDAR_URI_2_2_AND_HIGHER;
        }

        return CALENDAR_URI_UNDER_2_2;
    }
    
   public static enum Visibility {DEFAULT, CONFIDENTIAL, PRIVATE, PUBLIC }
	
	 public static enum Transparence {OPAQUE,TRANSPARENT
	 }
	
	 /**
	  * Ordinals are stored as the provider's reminder method codes, so this order must stay as it
	  * is: DEFAULT 0, ALERT 1, EMAIL 2, SMS 3.
	  */
	 public static enum ReminderMethod {
	        DEFAULT, ALERT, EMAIL, SMS
	 }
    
}

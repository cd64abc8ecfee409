/*
 * Turns incoming cloud push messages into status-bar notifications. onHandleIntent runs on the
 * IntentService worker thread and passes only ordinary messages to manageNotification.
 * manageNotification checks the text, fills in a default header and type, updates the badge
 * counter and then calls showNotification. showNotification maps the type string to a notification
 * id, builds a LoginActivity intent carrying the header, message and optional project id, and
 * posts the notification under that id. The wake lock taken by the launching receiver is released
 * at the end of every handled intent.
 */
package pl.sybebex.floorplans.network;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import pl.sybebex.floorplans.Log;
import pl.sybebex.floorplans.R;
import pl.sybebex.floorplans.ui.activity.LoginActivity;
import pl.sybebex.floorplans.ui.activity.SwipeActivity;
import pl.sybebex.floorplans.utils.UIUtils;

public class GcmIntentService extends IntentService {

    /**
     * Keys for the extras placed on the LoginActivity intent that a notification opens.
     */
    public static final String EXTRA_NOTIF_ID = "notifId";
    public static final String EXTRA_NOTIF_HEAD = "notifHead";
    public static final String EXTRA_NOTIF_MSG = "notifMsg";
    public static final String EXTRA_NOTIF_PRJ_ID = "notifPrjId";

    private static final String TAG = "gcmnotif";
    
    /**
     * Keys read from the push payload; every value arrives as a string, so the type and badge
     * count are parsed here.
     */
    public static final String GCM_MSG_TYPE = "type";
    public static final String GCM_MSG_TEXT = "text";
    public static final String GCM_MSG_HEADER = "header";
    public static final String GCM_MSG_BADGE_NUMBER = "badgeNum";
    public static final String GCM_MSG_HEADER_DEFAULT = "";
    /**
     * Action types also serve as notification ids and PendingIntent request codes, so each type
     * shows at most one notification and a newer one replaces the older one.
     */
    public static final int ACTION_TYPE_DEFAULT = 100;
    public static final int ACTION_TYPE_INBOX = 101;
    public static final int ACTION_TYPE_POPUP = 102;
    public static final int ACTION_TYPE_POPUP_INBOX = 103;
    public static final int ACTION_TYPE_END_PROJECT = 104;

    public static final String ACTION_SHOW_NOTIFICATION = "pl.tmobile.miboa.SHOW_NOTIF";

    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle

            // Only MESSAGE_TYPE_MESSAGE reaches manageNotification; send errors, deleted messages
            // and any other type fall through to the wake-lock release.
            if ((GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) ||
                (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))) {
                // bledy wysylki i usuniete wiadomosci sa pomijane
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Log.i(TAG, "Received: " + extras.toString());
                manageNotification(getApplicationContext(), intent);
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);

    }
    
    /**
     * Reads the type, text, header and badge extras, applies defaults, and delegates display to
     * showNotification with ACTION_SHOW_NOTIFICATION as the intent action.
     */
    protected void manageNotification(Context context, Intent intent) {
        Log.i(TAG, "manageNotification " + intent.getStringExtra(GCM_MSG_TYPE) + " " + intent.getStringExtra(GCM_MSG_TEXT));
        String type = intent.getStringExtra(GCM_MSG_TYPE);
        String text = intent.getStringExtra(GCM_MSG_TEXT);
        String header = intent.getStringExtra(GCM_MSG_HEADER);
        String badgeNumberStr = intent.getStringExtra(GCM_MSG_BADGE_NUMBER);

        // A missing or empty text drops the whole message before the badge counter is touched.
        if (text == null || text.length() <= 0) {
            return;
        }
        if (header == null || header.length() == 0) {
            header = getResources().getString(R.string.app_name);
        }
        // A missing type becomes "100", which showNotification parses back to ACTION_TYPE_DEFAULT.
        if (type == null || type.length() == 0) {
            type = String.valueOf(ACTION_TYPE_DEFAULT);  
        }
        
        // The badge is updated before the notification is posted; for "7" the counter is set to 7,
        // while a non-numeric value leaves the counter unchanged.
        if (!TextUtils.isEmpty(badgeNumberStr)) {
            try {
                int badgeNumber = Integer.parseInt(badgeNumberStr);
                UIUtils.setBadgeCounter(context, badgeNumber);
            } catch (NumberFormatException e) {
                // niepoprawny licznik jest pomijany
            }
        }

        showNotification(context, header, text, type, ACTION_SHOW_NOTIFICATION);
    }

    /**
     * Public and static, so it needs only a Context. A null context, head or msg returns without
     * posting anything, and any failure while building or posting is logged and swallowed.
     */
    public static void showNotification(Context context, String head, String msg, String type, String action) {
        if (context == null || head == null || msg == null) {
            return;
        }
        // This stays 100 when the type is not numeric: for "abc", Integer.valueOf throws before
        // the assignment and the catch builds the intent with 100.
        int notifId = ACTION_TYPE_DEFAULT;
        try {
            String projectId = null;
            Intent intent;
            try {
                // deep linking dla aktywnosci z projektami
                if (type.startsWith("104_")) {
                    notifId = ACTION_TYPE_END_PROJECT;
                    projectId = type.replace("104_", "");
                } else {
                    notifId = Integer.valueOf(type);
                }
                intent = createIntent(context, action, notifId);
            } catch (NumberFormatException e) {
                intent = createIntent(context, action, notifId);
            }

            intent.putExtra(EXTRA_NOTIF_HEAD, head);
            intent.putExtra(EXTRA_NOTIF_MSG, msg);
            // The project id extra is added only for end-project messages; for other types
            // projectId is still null.
            if (ACTION_TYPE_END_PROJECT == notifId) {
                intent.putExtra(EXTRA_NOTIF_PRJ_ID, projectId);    
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            int icon = R.drawable.ic_stat_notif;
            // The ticker text comes from a string-resource template filled with the header and
            // message, in that order.
            CharSequence tickerText = String.format(context.getString(R.string.notif_brief_template), head, msg);
            long when = System.currentTimeMillis();

            NotificationCompat.Builder notification = new NotificationCompat.Builder(context)
                    .setSmallIcon(icon)
                    .setTicker(tickerText).setWhen(when).setSound(
                            Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.sound_notif))
                    .setContentTitle(head).setContentText(msg)
                    .setDefaults(NotificationCompat.DEFAULT_LIGHTS).setAutoCancel(true);

            // FLAG_CANCEL_CURRENT discards any earlier PendingIntent with the same request code,
            // so tapping opens the intent with this message's extras rather than stale ones.
            PendingIntent contentIntent = PendingIntent.getActivity(context, notifId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            notification.setContentIntent(contentIntent);
            Log.d(TAG, "famos rex notyfikacja, id: " + notifId);
            notificationManager.notify(notifId, notification.build());
        } catch (Exception e) {
            Log.e(TAG, "showNotification error " + type);
        }
    }
    
    private void sendNotificationSimple(String msg) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, SwipeActivity.class), 0);
        
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_notif)
                        .setContentTitle("GCM Notification")
                        .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(msg))
                        .setContentText(msg);
        // Set the intent that will fire when the user taps the notification
        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * With SINGLE_TOP and CLEAR_TOP together, an existing LoginActivity in the task is brought
     * forward with the activities above it cleared, instead of a new instance being stacked. The
     * id extra tells it which action type was tapped.
     */
    private static Intent createIntent(Context context, String action, int id) {
        Intent launch = new Intent(context, LoginActivity.class);
        launch.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launch.setAction(action);
        launch.putExtra(EXTRA_NOTIF_ID, id);        
        return launch;
    }

}

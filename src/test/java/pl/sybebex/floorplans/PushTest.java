/*
 * Tests push handling from receipt to the screen it opens. push sends the RECEIVE broadcast the
 * messaging service would send, runs queued services and returns the last notification posted, and
 * tap reads the Intent that notification would fire. Tests follow that Intent through
 * LoginActivity to SwipeActivity or DetailedFullScreenActivity and check the notification's texts,
 * sound and extras. They also check that agreeing to push registers the device only once on the
 * fake server.
 */
package pl.sybebex.floorplans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.sybebex.floorplans.ui.activity.DetailedFullScreenActivity;
import pl.sybebex.floorplans.ui.activity.LoginActivity;
import pl.sybebex.floorplans.ui.activity.SwipeActivity;
import pl.sybebex.floorplans.ui.fragment.MessagesFragment;
import pl.sybebex.floorplans.utils.LocalStorage;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestBase {

    /** Delivers a push message as the system does: a RECEIVE broadcast to the app's receiver. */
    private static Notification push(String type, String header, String text, String badge) {
        Context app = RuntimeEnvironment.getApplication();
        // Category and package are both set to the app's own, so only the app's receivers match
        // the broadcast.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName()).setPackage(app.getPackageName())
                .putExtra("type", type).putExtra("header", header).putExtra("text", text).putExtra("badgeNum", badge));
        runServices();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The newest notification is the last entry in the shadow's list.
        return shadowOf(manager).getAllNotifications().get(shadowOf(manager).getAllNotifications().size() - 1);
    }

    /** The intent the notification opens when tapped. */
    private static Intent tap(Notification notification) {
        // Reads the Intent saved in the notification's PendingIntent without firing it.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void agreeingRegistersOnTheServerOnceADay() throws Exception {
        SwipeActivity activity = signedIn("jan", "secret1");
        DialogFragment question = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("GCM_QUESTION");
        ((AlertDialog) question.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Registration is asynchronous, and the id is written to preferences once it finishes.
        waitFor(() -> !LocalStorage.getStringSharedPreferences(activity, "registration_id").isEmpty());
        String id = LocalStorage.getStringSharedPreferences(activity, "registration_id");
        assertEquals("jan", server.registrations.get(id));

        // A second start of the main screen does not register again, so the server still holds one
        // entry.
        launch(SwipeActivity.class, new Intent(activity, SwipeActivity.class));
        runServices();
        assertEquals(1, server.registrations.size());
    }

    @Test
    public void incomingMessageShowsNotificationWithSound() throws Exception {
        Notification notification = push("101", "Facilities", "Level -2 is closed", "3");
        assertEquals("Facilities", shadowOf(notification).getContentTitle().toString());
        assertEquals("Level -2 is closed", shadowOf(notification).getContentText().toString());
        // The ticker joins header and text with a colon and a space.
        assertEquals("Facilities: Level -2 is closed", notification.tickerText.toString());
        // The sound is the app's raw resource, addressed by package name and resource id.
        assertEquals("android.resource://pl.sybebex.floorplans/" + R.raw.sound_notif, notification.sound.toString());
        Intent open = tap(notification);
        // Tapping opens LoginActivity first, with the push type carried as an int notifId: type
        // "101" becomes 101.
        assertEquals(LoginActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(101, open.getIntExtra("notifId", 0));
    }

    @Test
    public void tappedNotificationOpensMessagesAndShowsTheText() throws Exception {
        signedIn("jan", "secret1");
        // Launching login with the tapped Intent while signed in forwards to SwipeActivity with
        // the show-notification action.
        launch(LoginActivity.class, tap(push("103", "Helpdesk", "Read the new rules", "1")));
        Intent swipe = nextActivity();
        assertEquals(SwipeActivity.class.getName(), swipe.getComponent().getClassName());
        assertEquals("pl.tmobile.miboa.SHOW_NOTIF", swipe.getAction());

        ActivityController<SwipeActivity> controller = Robolectric.buildActivity(SwipeActivity.class, swipe).setup();
        SwipeActivity activity = controller.get();
        // The message text appears in an alert dialog as soon as the main screen is set up.
        assertEquals("Read the new rules", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After three seconds of main-looper time and the queued services have run, the mailbox is
        // on view.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        runServices();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.root_frame_here_and_now) instanceof MessagesFragment);

        // A later notification tapped while the screen is open is shown too: the system pauses
        // the screen, hands it the intent and resumes it.
        launch(LoginActivity.class, tap(push("102", "Helpdesk", "The lift works again", "1")));
        // nextActivity yields the forwarded SwipeActivity Intent, which is handed to the running
        // screen between pause and resume.
        controller.pause().newIntent(nextActivity()).resume();
        assertEquals("The lift works again", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void notificationTappedOnTheLoginScreenKeepsItsAction() throws Exception {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        idle();
        // The tapped Intent reaches the already open login screen through newIntent, before anyone
        // signs in.
        login.newIntent(tap(push("104_12", "Ambassador", "Rate the canteen app", "")));
        idle();
        ((EditText) login.get().findViewById(R.id.email)).setText("jan");
        ((EditText) login.get().findViewById(R.id.password)).setText("secret1");
        login.get().findViewById(R.id.sign_in_button).performClick();
        // A one-element array lets the waitFor lambda store the Intent, because the locals a
        // lambda captures must be effectively final.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = nextActivity()) != null);
        assertEquals(DetailedFullScreenActivity.class.getName(), started[0].getComponent().getClassName());
        // Type 104_12 leads to the detail screen, with the part after the underscore, 12, as the
        // project id.
        assertEquals("12", started[0].getStringExtra("notifPrjId"));
    }
}

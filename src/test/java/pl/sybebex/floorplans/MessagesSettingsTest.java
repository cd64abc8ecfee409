/*
 * Exercises the mailbox, settings and contact screens that SwipeActivity places in its
 * here-and-now frame, each after a signed-in start from the test base. Mailbox tests check titles,
 * colours, reading, deleting and paging against the fake server's messages array, which the
 * helpers read back (status) and extend (addNotes). Paging is driven by a synthetic finger drag in
 * scrollToEnd, followed by runServices so that the request it starts completes before counts are
 * read. The settings test flips checkboxes and the start-page radio button, then checks stored
 * preferences, server registrations and a newly launched main screen.
 */
package pl.sybebex.floorplans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.sybebex.floorplans.ui.activity.SwipeActivity;
import pl.sybebex.floorplans.ui.fragment.ContactFragment;
import pl.sybebex.floorplans.ui.fragment.MessagesFragment;
import pl.sybebex.floorplans.ui.fragment.SettingsFragment;
import pl.sybebex.floorplans.ui.widget.MessageBadgeActionItem;
import pl.sybebex.floorplans.utils.LocalStorage;

@RunWith(RobolectricTestRunner.class)
public class MessagesSettingsTest extends AppTestBase {

    /**
     * The fragment in the here-and-now frame is the one that the mailbox, settings and contact
     * actions replace, so these tests treat it as the screen on view.
     */
    private static Fragment shown(SwipeActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.root_frame_here_and_now);
    }

    /**
     * The mailbox is a custom action view in the toolbar menu rather than a plain item, so it is
     * reached through getActionView.
     */
    private static MessageBadgeActionItem mailbox(SwipeActivity activity) {
        return (MessageBadgeActionItem) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_mailbox_badge).getActionView();
    }

    private static ExpandableListView openMailbox(SwipeActivity activity) {
        // Its first child takes the click. runServices then lets the message request finish, so
        // the list is filled before it is returned.
        mailbox(activity).getChildAt(0).performClick();
        runServices();
        assertTrue(shown(activity) instanceof MessagesFragment);
        return (ExpandableListView) shown(activity).getView().findViewById(R.id.listView);
    }

    private static List<String> titles(ExpandableListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            // Builds a fresh group view per index with no view to reuse, so titles come out as the
            // adapter renders them, including groups that are off screen.
            View group = list.getExpandableListAdapter().getGroupView(i, false, null, list);
            titles.add(((TextView) group.findViewById(R.id.titleText)).getText().toString());
        }
        return titles;
    }

    private static String status(String msgId) {
        // Reads the fake server's copy of the messages, so a change made by the app shows only
        // once its request has run. Returns null for an unknown id.
        for (JsonElement m : server.data().getAsJsonArray("messages")) {
            if (m.getAsJsonObject().get("msgId").getAsString().equals(msgId)) {
                return m.getAsJsonObject().get("msgStatus").getAsString();
            }
        }
        return null;
    }

    @Test
    public void mailboxListsReadsAndDeletesMessages() throws Exception {
        SwipeActivity activity = signedIn("jan", "secret1");
        ExpandableListView list = openMailbox(activity);
        assertEquals(Arrays.asList("Parking works", "Fire drill", "Welcome"), titles(list));
        View unread = list.getExpandableListAdapter().getGroupView(1, false, null, list);
        View read = list.getExpandableListAdapter().getGroupView(2, false, null, list);
        // Group 1 is still unread and drawn in magenta. Group 2 is already read and drawn in grey.
        assertEquals(activity.getResources().getColor(R.color.dt_magenta), ((TextView) unread.findViewById(R.id.titleText)).getCurrentTextColor());
        assertEquals(activity.getResources().getColor(R.color.grey_msg), ((TextView) read.findViewById(R.id.titleText)).getCurrentTextColor());

        // Idles so the list has laid out its rows, since getChildAt below depends on them.
        idle();
        // Flat position 1 is the second group. Clicking it expands the group and marks m2 read on
        // the server, which drops the activity's unread count from 2 to 1.
        list.performItemClick(list.getChildAt(1), 1, 1);
        runServices();
        assertTrue(list.isGroupExpanded(1));
        assertEquals("R", status("m2"));
        assertEquals(1, activity.msgCnt);
        // With group 1 expanded, its child row sits at flat position 2, between that group and the
        // third one.
        TextView body = (TextView) list.getChildAt(2).findViewById(R.id.textView);
        assertEquals("A fire drill takes place on Friday at 10:00.", body.getText().toString());

        // Delete on the third group, message m1, sets its server status to DEL and removes it from
        // the list, leaving two titles.
        list.getExpandableListAdapter().getGroupView(2, false, null, list).findViewById(R.id.deleteButton).performClick();
        runServices();
        assertEquals("DEL", status("m1"));
        assertEquals(Arrays.asList("Parking works", "Fire drill"), titles(list));
    }

    /** Gives jan 25 more messages, 28 in all: a full page of 20 and a second one. */
    private static void addNotes() {
        for (int i = 0; i < 25; i++) {
            JsonObject message = new JsonObject();
            message.addProperty("to", "jan");
            message.addProperty("msgId", "x" + i);
            message.addProperty("msgTitle", "Note " + i);
            // i % 9 keeps one digit and %02d pads i to two digits, so every note gets a distinct
            // msgDate of the same length.
            message.addProperty("msgDate", String.format("2026110%d%02d00", i % 9, i));
            // Notes are stored with status R, the status a message gets once read, so they add
            // rows without being unread.
            message.addProperty("msgStatus", "R");
            server.data().getAsJsonArray("messages").add(message);
        }
    }

    /** Drags the list up at its last rows, as a finger does, and runs the request that starts. */
    private static void scrollToEnd(ExpandableListView list) {
        idle();
        // Selecting the last group brings the bottom rows on screen, so the drag happens while the
        // list is at its end.
        list.setSelection(list.getExpandableListAdapter().getGroupCount() - 1);
        idle();
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        // The drag starts at y 300 and moves up in 20-pixel steps to 100. That makes ten moves
        // timed 20 to 200 ms after the down, followed by an up at 300 ms.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 300, 0));
        for (int y = 280; y >= 100; y -= 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 - y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, 100, 0));
        idle();
        runServices();
    }

    @Test
    public void mailboxPagesOnceAfterPauseAndResume() throws Exception {
        addNotes();
        SwipeActivity activity = signedIn("jan", "secret1");
        ExpandableListView list = openMailbox(activity);
        // The first page holds 20 of the 28 messages.
        assertEquals(20, list.getExpandableListAdapter().getGroupCount());
        // Calls the fragment's own pause and resume directly and then pages. The total of 28 shows
        // the second page of 8 was added exactly once: 20 + 8 = 28.
        shown(activity).onPause();
        shown(activity).onResume();

        scrollToEnd(list);
        assertEquals(28, list.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void mailboxPagingGoesOnAfterAFailedPageAndAfterComingBack() throws Exception {
        addNotes();
        ActivityController<SwipeActivity> controller = signedInController("jan", "secret1");
        SwipeActivity activity = controller.get();
        ExpandableListView list = openMailbox(activity);
        network(-1);
        // A drag made while offline must add no rows and must not stop paging later.
        scrollToEnd(list);
        assertEquals(20, list.getExpandableListAdapter().getGroupCount());
        network(ConnectivityManager.TYPE_WIFI);
        scrollToEnd(list);
        // Back online, the same drag loads the second page that failed before.
        assertEquals(28, list.getExpandableListAdapter().getGroupCount());

        // A message notification opens the mailbox again on top; back, the list starts over.
        controller.pause().newIntent(new Intent("pl.tmobile.miboa.SHOW_NOTIF").setClass(activity, SwipeActivity.class)
                .putExtra("notifId", 101)).resume();
        // Advances the main looper by three seconds so that posts delayed by the notification
        // handling have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        runServices();
        // Going back from the mailbox the notification opened leaves a list rebuilt from the first
        // page.
        activity.handleOnKeyBack();
        runServices();
        // The list is looked up again because the one held before may no longer be the one on
        // view.
        list = (ExpandableListView) shown(activity).getView().findViewById(R.id.listView);
        assertEquals(20, list.getExpandableListAdapter().getGroupCount());
        scrollToEnd(list);
        assertEquals(28, list.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void emptyOrOfflineMailboxShowsTheEmptyView() throws Exception {
        // Removes the fourth entry of the fixture messages array, after which this user is
        // expected to have no messages.
        server.data().getAsJsonArray("messages").remove(3);
        SwipeActivity activity = signedIn("anna", "secret2");
        openMailbox(activity);
        assertEquals(View.VISIBLE, shown(activity).getView().findViewById(R.id.EmptyView).getVisibility());

        // Going back closes the mailbox so that it can be opened again offline.
        back(activity);
        network(-1);
        openMailbox(activity);
        // Offline, the mailbox reports the 601 message as a toast, hides the progress bar and
        // still falls back to the empty view.
        assertEquals(activity.getString(R.string.error_code_601), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.gradientProgressBar).getVisibility());
        assertEquals(View.VISIBLE, shown(activity).getView().findViewById(R.id.EmptyView).getVisibility());
    }

    private static void back(SwipeActivity activity) {
        // Sends only the key-down event to onKeyDown, then idles so the fragment change it causes
        // has run.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private static View openSettings(SwipeActivity activity) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        // Idles so the fragment transaction started by the menu action is committed before the
        // frame is checked.
        idle();
        assertTrue(shown(activity) instanceof SettingsFragment);
        return shown(activity).getView();
    }

    @Test
    public void settingsAreKeptAndUsed() throws Exception {
        SwipeActivity activity = signedIn("jan", "secret1");
        // The push question shown after sign-in is answered No before the settings are opened.
        DialogFragment question = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("GCM_QUESTION");
        ((AlertDialog) question.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // A registration id is stored both on the device and on the server, so that turning push
        // off has something to unregister.
        LocalStorage.writeStringSharedPreferences(activity, "registration_id", "reg-1");
        server.registrations.put("reg-1", "jan");
        View view = openSettings(activity);

        ((CheckBox) view.findViewById(R.id.checkBoxParking)).performClick();
        ((CheckBox) view.findViewById(R.id.checkBoxCameras)).performClick();
        ((CheckBox) view.findViewById(R.id.checkBoxSound)).performClick();
        // Each of the three options starts on, so one click turns it off and the change is saved
        // at once.
        assertFalse(LocalStorage.getShowParking(activity));
        assertFalse(LocalStorage.getShowCamera(activity));
        assertFalse(LocalStorage.getBooleanDefaultTrueSharedPreferences(activity, "SOUND_AGREEMENT"));

        CheckBox push = (CheckBox) view.findViewById(R.id.checkBoxPush);
        // The first click records the agreement. The second sends an unregister request, which
        // after runServices has removed reg-1 from the server and cleared the agreement.
        push.performClick();
        assertTrue(LocalStorage.getBooleanSharedPreferences(activity, "GCM_AGREEMENT"));
        push.performClick();
        runServices();
        assertFalse(server.registrations.containsKey("reg-1"));
        assertFalse(LocalStorage.getBooleanSharedPreferences(activity, "GCM_AGREEMENT"));
        // Switching push on and off again must leave it unchecked, as the reopened settings screen
        // confirms.
        push.performClick();
        push.performClick();
        runServices();
        back(activity);
        view = openSettings(activity);
        assertFalse(((CheckBox) view.findViewById(R.id.checkBoxPush)).isChecked());

        ((RadioGroup) view.findViewById(R.id.radioGroup)).check(R.id.radioImHere);
        // Choosing the im-here radio button sets the start page, so a new main screen opens on
        // page 2 with parking and camera hidden by the earlier choices.
        SwipeActivity again = launch(SwipeActivity.class, new Intent(activity, SwipeActivity.class));
        runServices();
        // No registration survives the on-and-off toggles.
        assertTrue(server.registrations.isEmpty());
        assertEquals(2, again.getPager().getCurrentItem());
        View imHere = again.getSupportFragmentManager().findFragmentById(R.id.root_frame_im_here).getView();
        assertEquals(View.GONE, imHere.findViewById(R.id.textViewParkingSpace).getVisibility());
        assertEquals(View.GONE, imHere.findViewById(R.id.imageButtonCamera).getVisibility());
    }

    @Test
    public void contactShowsAddressesAsLinks() throws Exception {
        SwipeActivity activity = signedIn("jan", "secret1");
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_contact, 0);
        idle();
        assertTrue(shown(activity) instanceof ContactFragment);
        TextView text = (TextView) shown(activity).getView().findViewById(R.id.text1);
        // The contact text turns the helpdesk address into a mailto link span.
        assertEquals("mailto:helpdesk@floorplans.example", text.getUrls()[0].getURL());
    }
}

/*
 * Covers the main screen: its four-page pager with indicator and toolbar title, and the start page
 * chosen by shortcut or by stored preference. It also covers the toolbar's mailbox badge, the
 * settings and contact actions with back navigation, the one-time push question, and the single
 * return to login once the server stops accepting the session. Swipes are synthetic touch
 * sequences fed to the pager, and server-side effects are settled with runServices before any
 * checks.
 */
package pl.sybebex.floorplans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.viewpagerindicator.IconPageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.inovex.android.widgets.ViewPager3D;
import pl.sybebex.floorplans.network.NetworkIntentService;
import pl.sybebex.floorplans.ui.activity.LoginActivity;
import pl.sybebex.floorplans.ui.activity.SwipeActivity;
import pl.sybebex.floorplans.ui.fragment.ContactFragment;
import pl.sybebex.floorplans.ui.fragment.SettingsFragment;
import pl.sybebex.floorplans.ui.widget.BadgeView;
import pl.sybebex.floorplans.ui.widget.MessageBadgeActionItem;
import pl.sybebex.floorplans.utils.LocalStorage;

@RunWith(RobolectricTestRunner.class)
public class SwipeTest extends AppTestBase {

    private static String title(SwipeActivity activity) {
        return ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString();
    }

    private static void swipeLeft(View pager) {
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        // Four x positions from 90% down to 10% of the width form a leftward drag across most of
        // the pager.
        float[] xs = {pager.getWidth() * 0.9f, pager.getWidth() * 0.7f, pager.getWidth() * 0.4f, pager.getWidth() * 0.1f};
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xs[0], y, 0));
        for (int i = 1; i < xs.length; i++) {
            // Moves come at 10, 20 and 30 ms and the up at 40 ms, making the drag short and fast.
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, xs[i], y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, xs[3], y, 0));
        idle();
        // The page settles when drawing asks the pager for its scroll after the scroll has run out.
        for (int i = 0; i < 3; i++) {
            pager.computeScroll();
            idle();
        }
    }

    @Test
    public void fourPagesWithIndicatorTitlesAndStartPage() throws Exception {
        SwipeActivity activity = signedIn("jan", "secret1");
        ViewPager3D pager = activity.getPager();
        assertEquals(4, pager.getAdapter().getCount());
        // The pager starts on page 1, the here-and-now page, and that page's icon is selected in
        // the indicator.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(activity.getString(R.string.here_and_now_fragment_title), title(activity));
        IconPageIndicator indicator = (IconPageIndicator) activity.findViewById(R.id.indicator);
        View icons = indicator.getChildAt(0);
        // The indicator's first child is the row of icons, one icon per page.
        assertTrue(((android.view.ViewGroup) icons).getChildAt(1).isSelected());

        swipeLeft(pager);
        assertEquals(2, pager.getCurrentItem());
        // The activity tracks the selected page as well, and the toolbar title follows it.
        assertEquals(2, activity.getCurrentPageSelected());
        assertTrue(((android.view.ViewGroup) icons).getChildAt(2).isSelected());
        assertEquals(activity.getString(R.string.im_here_fragment_title), title(activity));

        // With paging disabled, the same swipe leaves the pager on page 2.
        pager.setPagingEnabled(false);
        swipeLeft(pager);
        assertEquals(2, pager.getCurrentItem());

        // The ambassador shortcut action opens the main screen straight on page 3.
        SwipeActivity ambassador = launch(SwipeActivity.class,
                new Intent(LoginActivity.ACTION_SHORTCUT_AMBASADOR).setClass(activity, SwipeActivity.class));
        assertEquals(3, ambassador.getPager().getCurrentItem());
        // A stored start page of 2 is used for a plain launch.
        LocalStorage.writeIntSharedPreferences(activity, "pl.sybebex.floorplans.startPage", 2);
        assertEquals(2, launch(SwipeActivity.class, new Intent(activity, SwipeActivity.class)).getPager().getCurrentItem());
    }

    @Test
    public void menuBadgeSettingsContactAndBack() throws Exception {
        SwipeActivity activity = signedIn("jan", "secret1");
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        MessageBadgeActionItem mailbox = (MessageBadgeActionItem) toolbar.getMenu()
                .findItem(R.id.action_mailbox_badge).getActionView();
        BadgeView badge = mailbox.getBadgeView();
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The fixture gives this user two messages that the badge counts.
        assertEquals("2", badge.getText().toString());

        for (int i = 0; i < 9; i++) {
            JsonObject message = new JsonObject();
            message.addProperty("to", "jan");
            message.addProperty("msgId", "x" + i);
            // Nine more messages with status D, each given its own date suffix from 0 to 8.
            message.addProperty("msgDate", "20261213000" + i);
            message.addProperty("msgStatus", "D");
            server.data().getAsJsonArray("messages").add(message);
        }
        ActivityController<SwipeActivity> controller = Robolectric.buildActivity(SwipeActivity.class,
                new Intent(activity, SwipeActivity.class)).setup();
        runServices();
        mailbox = (MessageBadgeActionItem) ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_mailbox_badge).getActionView();
        // With nine more counted messages, the badge no longer shows a plain number but 9+.
        assertEquals("9+", mailbox.getBadgeView().getText().toString());

        toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0);
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.root_frame_here_and_now) instanceof SettingsFragment);
        // Opening settings goes one level in, and the settings item leaves the menu while that
        // screen is open.
        assertEquals(1, activity.getInceptionLevel());
        assertNull(toolbar.getMenu().findItem(R.id.action_settings));

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        // Back returns to level 0 and takes the settings screen away.
        assertEquals(0, activity.getInceptionLevel());
        assertFalse(activity.getSupportFragmentManager().findFragmentById(R.id.root_frame_here_and_now) instanceof SettingsFragment);

        toolbar.getMenu().performIdentifierAction(R.id.action_contact, 0);
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.root_frame_here_and_now) instanceof ContactFragment);
        // The toolbar's home item leaves the contact screen and also returns to level 0.
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        idle();
        assertEquals(0, activity.getInceptionLevel());
    }

    @Test
    public void pushQuestionIsAskedOnceAndItsAnswerKept() throws Exception {
        SwipeActivity activity = signedIn("jan", "secret1");
        DialogFragment question = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("GCM_QUESTION");
        ((AlertDialog) question.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Answering No stores that the question was asked and that push was refused.
        assertFalse(LocalStorage.getBooleanDefaultTrueSharedPreferences(activity, "GCM_QUESTION"));
        assertFalse(LocalStorage.getBooleanSharedPreferences(activity, "GCM_AGREEMENT"));

        SwipeActivity again = launch(SwipeActivity.class, new Intent(activity, SwipeActivity.class));
        // A new main screen does not show the question again.
        assertNull(again.getSupportFragmentManager().findFragmentByTag("GCM_QUESTION"));
    }

    @Test
    public void unauthorisedCountOpensLoginOnceAfterPauseAndResume() throws Exception {
        ActivityController<SwipeActivity> controller = signedInController("jan", "secret1");
        // Two pause and resume cycles come before the refused request, and the single login start
        // checked below must still hold after them.
        controller.pause().resume().pause().resume();
        runServices();
        // Drains every activity start recorded so far, so that only starts caused by the request
        // below remain.
        while (nextActivity() != null) {
        }
        // After the reset the server no longer knows the session, so the next request is expected
        // to be refused.
        server.reset();
        // Sends the Network/newsMessagesCnt command straight through the service's dispatcher,
        // with null as its data.
        NetworkIntentService.commandDispatcher(controller.get(), "Network/newsMessagesCnt", null);
        runServices();
        Intent login = nextActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Exactly one login start is expected, and no other start after it.
        assertNull(nextActivity());
    }
}

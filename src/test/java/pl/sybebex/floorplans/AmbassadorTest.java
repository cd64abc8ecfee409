/*
 * Robolectric tests of the project catalogue, run through the real activities against the server
 * object and helpers of AppTestBase. projects opens the catalogue page of the pager, and details
 * opens one project the way a tap does. The tests then check the shown views, toasts, local
 * storage and what the server object recorded. Started activities are only recorded, so each test
 * reads the intent with nextActivity and builds the next activity itself.
 */
package pl.sybebex.floorplans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.sybebex.floorplans.ui.activity.DetailedFullScreenActivity;
import pl.sybebex.floorplans.ui.activity.LoginActivity;
import pl.sybebex.floorplans.ui.activity.PhotoActivity;
import pl.sybebex.floorplans.ui.activity.SwipeActivity;
import pl.sybebex.floorplans.utils.LocalStorage;
import pl.sybebex.floorplans.utils.UIUtils;

@RunWith(RobolectricTestRunner.class)
public class AmbassadorTest extends AppTestBase {

    /**
     * Index 3 of the pager is the page whose fragment sits in root_frame_ambassadorial_panel.
     * runServices runs before the fragment is looked up, and idle runs before returning, so
     * callers read the list's rows directly.
     */
    private static RecyclerView projects(SwipeActivity activity) {
        activity.getPager().setCurrentItem(3);
        runServices();
        RecyclerView list = (RecyclerView) activity.getSupportFragmentManager()
                .findFragmentById(R.id.root_frame_ambassadorial_panel).getView().findViewById(R.id.list);
        idle();
        return list;
    }

    /** Opens the project's details as a tap on its row does. */
    private static ActivityController<DetailedFullScreenActivity> details(int position) throws Exception {
        // Always signs in as the same user. The position indexes the laid-out rows, where 0 is
        // Room booking and 1 is Canteen, as the list test asserts.
        RecyclerView list = projects(signedIn("jan", "secret1"));
        list.getChildAt(position).performClick();
        // The row click only asks for the details screen, so the recorded intent is checked and
        // then built with setup, which brings the activity to the resumed state.
        Intent intent = nextActivity();
        assertEquals(DetailedFullScreenActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<DetailedFullScreenActivity> controller =
                Robolectric.buildActivity(DetailedFullScreenActivity.class, intent).setup();
        idle();
        return controller;
    }

    private static View page(DetailedFullScreenActivity detail) {
        // The details screen can hold several fragments. The shown page is the one with the
        // user-visible hint set and a view, and when none qualifies the test fails.
        for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
            if (f != null && f.getUserVisibleHint() && f.getView() != null) {
                return f.getView();
            }
        }
        throw new AssertionError("no page shown");
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void projectListWithNameDateTextAndIcon() throws Exception {
        RecyclerView list = projects(signedIn("jan", "secret1"));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.titleText)).getText().toString());
        }
        // The order must follow the server data, so any change in sorting or filtering of the list
        // shows up here.
        assertEquals(Arrays.asList("Room booking", "Canteen"), names);
        View row = list.getChildAt(0);
        // The expected date goes through UIUtils.formatDate rather than a literal, so the test
        // does not depend on the display format or locale.
        assertEquals(UIUtils.formatDate("202611200900"), ((TextView) row.findViewById(R.id.dataText)).getText().toString());
        assertEquals("Book a meeting room.", ((TextView) row.findViewById(R.id.infoText)).getText().toString());
        ImageView icon = (ImageView) row.findViewById(R.id.image);
        // The icon is checked by polling with waitFor until the ImageView has a drawable, rather
        // than right after layout.
        waitFor(() -> icon.getDrawable() != null);
    }

    @Test
    public void projectsThatComeAfterAnEmptyListAreShown() throws Exception {
        // Signs in while the server lists no projects and restores the list before the page is
        // opened. The page must then show both projects, visible, rather than keep what the empty
        // answer produced.
        JsonElement all = server.data().get("projects");
        server.data().add("projects", new JsonArray());
        SwipeActivity activity = signedIn("jan", "secret1");
        server.data().add("projects", all);
        RecyclerView list = projects(activity);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getChildCount());
    }

    @Test
    public void projectsAreAskedForWithTheSystemsMajorAndMinorVersion() {
        // Each pair is a release string and the expected result: "15" and "12.1" stay unchanged,
        // while "4.4.2" is cut to "4.4".
        String[][] releases = {{"15", "15"}, {"12.1", "12.1"}, {"4.4.2", "4.4"}};
        for (String[] release : releases) {
            ShadowBuild.setVersionRelease(release[0]);
            assertEquals(release[1], PhoneUtils.getSystemVersion());
        }
    }

    @Test
    public void detailsShowTheProjectItsIconAndMyRating() throws Exception {
        // A local rating for project 12, the Canteen row at position 1, is stored before opening,
        // so the details must show 3 points taken from storage.
        LocalStorage.storeRate(org.robolectric.RuntimeEnvironment.getApplication(), new pl.sybebex.floorplans.network.dao.model.Rate(12, 3, "Fine"), 12);
        DetailedFullScreenActivity detail = details(1).get();
        View page = page(detail);
        assertEquals("Canteen", text(page, R.id.projectName));
        assertEquals(UIUtils.formatDate("202612010900"), text(page, R.id.projectDate));
        assertTrue(text(page, R.id.desc).contains("The canteen menu, every day."));
        assertEquals(detail.getString(R.string.rated_project, "3"), text(page, R.id.score));

        // Tapping the project's image must start PhotoActivity.
        page.findViewById(R.id.image).performClick();
        Intent photo = nextActivity();
        assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
    }

    @Test
    public void downloadTellsTheServerAndOpensTheAddress() throws Exception {
        DetailedFullScreenActivity detail = details(0).get();
        page(detail).findViewById(R.id.downloadIcon).performClick();
        Intent open = nextActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The address opens through an ACTION_VIEW intent. The server count for project 11 is read
        // only after runServices, and it must be exactly 1.
        assertEquals("https://apps.floorplans.example/roombooking.apk", open.getDataString());
        runServices();
        assertEquals(Integer.valueOf(1), server.downloads.get(11));
    }

    @Test
    public void rateOnceAfterPauseAndResume() throws Exception {
        ActivityController<DetailedFullScreenActivity> controller = details(0);
        // The activity is paused and resumed before rating, so the single valid click below must
        // still produce exactly one new toast.
        controller.pause().resume();
        View page = page(controller.get());
        page.findViewById(R.id.score).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.LinearLayoutRating).getVisibility());

        // Tapped before any rating is set, so the hint toast is expected and nothing is saved.
        page.findViewById(R.id.buttonRateApp).performClick();
        assertEquals(controller.get().getString(R.string.hint_rate_project), ShadowToast.getTextOfLatestToast());

        ((RatingBar) page.findViewById(R.id.ratingBar1)).setRating(4);
        ((EditText) page.findViewById(R.id.editText1)).setText("Handy");
        int toasts = ShadowToast.shownToastCount();
        page.findViewById(R.id.buttonRateApp).performClick();
        runServices();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(controller.get().getString(R.string.rate_saved), ShadowToast.getTextOfLatestToast());
        // The review must reach both the server, as 4 points for project 11, and local storage.
        // The pane then closes back to the main layout and shows the new score.
        assertEquals(4, server.reviews.get(11).get(0).get("points").getAsInt());
        assertEquals("Handy", LocalStorage.getRate(controller.get(), 11).getReview());
        assertEquals(View.VISIBLE, page.findViewById(R.id.LinearLayoutMain).getVisibility());
        assertEquals(controller.get().getString(R.string.rated_project, "4"), text(page, R.id.score));
    }

    /** Shows the details the notification opened, as the system does, and checks its rating pane. */
    private static ActivityController<DetailedFullScreenActivity> ratingPaneOpens(Intent started) {
        assertEquals(DetailedFullScreenActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<DetailedFullScreenActivity> detail = Robolectric.buildActivity(DetailedFullScreenActivity.class, started).setup();
        idle();
        // Advances the main looper's clock by 3 s, so work the details screen posts with a delay
        // has run before the pane is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        View page = page(detail.get());
        assertEquals("Canteen", text(page, R.id.projectName));
        assertEquals(View.VISIBLE, page.findViewById(R.id.LinearLayoutRating).getVisibility());
        return detail;
    }

    @Test
    public void reviewNotificationOpensTheRatingPaneOnceSignedOutOrIn() throws Exception {
        // A notification intent for project 12 aimed at the login screen. The project id travels
        // as the string "12", while notifId is an int.
        Intent notification = new Intent("pl.tmobile.miboa.SHOW_NOTIF")
                .setClass(org.robolectric.RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("notifId", 104).putExtra("notifPrjId", "12");
        LoginActivity login = launch(LoginActivity.class, notification);
        idle();
        ((EditText) login.findViewById(R.id.email)).setText("jan");
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        // waitFor polls until nextActivity returns an intent. The one-element array lets the
        // lambda keep the intent it saw.
        login.findViewById(R.id.sign_in_button).performClick();
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = nextActivity()) != null);
        ActivityController<DetailedFullScreenActivity> detail = ratingPaneOpens(started[0]);

        // Back to the project, to the photo viewer and back: the pane stays closed.
        View page = page(detail.get());
        detail.get().onBackPressed();
        page.findViewById(R.id.image).performClick();
        assertEquals(PhotoActivity.class.getName(), nextActivity().getComponent().getClassName());
        // The full pause, stop, restart, start and resume cycle stands for the return from
        // PhotoActivity. The 3 s idle gives any delayed reopening time to happen before the GONE
        // check.
        detail.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, page.findViewById(R.id.LinearLayoutRating).getVisibility());
        // Destroyed, so the second half starts from a fresh details screen.
        detail.pause().stop().destroy();

        // Signed in, the main screen opens on the Ambassador page, whose list opens the pane.
        launch(LoginActivity.class, notification);
        // The login screen is launched again with the same notification, and the intent it starts,
        // SwipeActivity, is built by hand like any other started activity.
        ActivityController<SwipeActivity> swipe = Robolectric.buildActivity(SwipeActivity.class, nextActivity()).setup();
        runServices();
        assertEquals(3, swipe.get().getPager().getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Read after the 3 s idle: the intent the catalogue page started for the notification's
        // project.
        Intent opened = nextActivity();
        // Paused and stopped as the system would do when the details screen comes over the main
        // screen.
        swipe.pause().stop();
        ratingPaneOpens(opened);
    }
}

package pl.sybebex.floorplans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.sybebex.floorplans.ImHereTest.imHereController;
import static pl.sybebex.floorplans.ImHereTest.imHerePage;
import static pl.sybebex.floorplans.ImHereTest.mapUrl;
import static pl.sybebex.floorplans.ImHereTest.shown;

import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.sybebex.floorplans.network.NetworkIntentService;
import pl.sybebex.floorplans.ui.activity.SwipeActivity;
import pl.sybebex.floorplans.ui.fragment.CamerasViewFragment;
import pl.sybebex.floorplans.ui.fragment.ErrorFragment;
import pl.sybebex.floorplans.ui.fragment.ImHereParkingFragment;
import pl.sybebex.floorplans.ui.fragment.ImHerePrintersFragment;
import pl.sybebex.floorplans.ui.fragment.ImHereRoomsListFragment;

@RunWith(RobolectricTestRunner.class)
public class ImHereTilesTest extends AppTestBase {

    private static void tile(SwipeActivity activity, int id) {
        // runServices follows the click so a tile whose fragment loads data shows it before the
        // test reads it.
        shown(activity).getView().findViewById(id).performClick();
        runServices();
    }

    private static List<String> groups(SwipeActivity activity) {
        ExpandableListAdapter adapter = ((ExpandableListView) shown(activity).getView()
                .findViewById(R.id.listView)).getExpandableListAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            // Each group view is built straight from the adapter instead of read from laid-out
            // rows, so groups off screen count too. A null convertView makes the adapter create a
            // new view.
            View group = adapter.getGroupView(i, false, null, (ExpandableListView) shown(activity).getView().findViewById(R.id.listView));
            titles.add(((TextView) group.findViewById(R.id.textTitle)).getText().toString());
        }
        return titles;
    }

    private static void query(SwipeActivity activity, String text, boolean submit) {
        ((SearchView) shown(activity).getView().findViewById(R.id.search)).setQuery(text, submit);
        idle();
    }

    private static String errorTitle(SwipeActivity activity) {
        assertTrue(shown(activity) instanceof ErrorFragment);
        String title = ((TextView) shown(activity).getView().findViewById(R.id.errorTitle)).getText().toString();
        // Goes back from the error screen, so the next query reaches the list again.
        activity.handleOnKeyBack();
        return title;
    }

    @Test
    public void roomsByLevelFilteredAndRouted() throws Exception {
        SwipeActivity activity = imHerePage();
        tile(activity, R.id.tileRooms);
        assertTrue(shown(activity) instanceof ImHereRoomsListFragment);
        // Rooms are grouped by level in ascending order, with the labels as the data gives them.
        assertEquals(Arrays.asList("Poziom 0", "Poziom 3", "Poziom 5", "Poziom 7"), groups(activity));
        // A word that is no room code still filters, leaving only the level that matches it.
        query(activity, "vistula", false);
        assertEquals(Arrays.asList("Poziom 3"), groups(activity));

        // Submitting a room in lower case opens the route from the user's room to it. Submitting
        // the user's own room gives the same-room error, and an unknown room gives the not-exist
        // error naming it.
        query(activity, "l03.30", true);
        assertEquals(String.format(Configuration.REST_SERVER_SHOW_ROUTE, "L03.12", "L03.30"), mapUrl(nextActivity()));
        query(activity, "L03.12", true);
        assertEquals(activity.getString(R.string.error_title_rooms_same), errorTitle(activity));
        query(activity, "L09.99", true);
        assertEquals(activity.getString(R.string.error_title_rooms_not_exist, "L09.99"), errorTitle(activity));
    }

    @Test
    public void roomsRefreshedWhileShownStillFilter() throws Exception {
        SwipeActivity activity = imHerePage();
        tile(activity, R.id.tileRooms);
        // Downloads the rooms again while the list is shown; the refreshed list must still obey
        // later queries. An empty query brings back all 4 levels.
        NetworkIntentService.commandDispatcher(activity, "Network/getRoomsAndParking", null);
        runServices();
        query(activity, "canteen", false);
        assertEquals(Arrays.asList("Poziom 0"), groups(activity));
        query(activity, "", false);
        assertEquals(4, groups(activity).size());
    }

    @Test
    public void failedRoomsDownloadIsShown() throws Exception {
        SwipeActivity activity = imHerePage();
        tile(activity, R.id.tileRooms);
        // With no rooms in the server data the download fails, and a dialog reports it.
        server.data().remove("rooms");
        NetworkIntentService.commandDispatcher(activity, "Network/getRoomsAndParking", null);
        runServices();
        assertEquals("No room plans", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void parkingRoutesToMyCarAndToAChosenPlace() throws Exception {
        SwipeActivity activity = imHerePage();
        tile(activity, R.id.tileParking);
        assertTrue(shown(activity) instanceof ImHereParkingFragment);
        View view = shown(activity).getView();
        // The own place -1.7 is routed as B01.7: myCar goes from the room to the car, and myRoom
        // goes the other way.
        assertEquals("-1.7", ((TextView) view.findViewById(R.id.textViewParking)).getText().toString());
        view.findViewById(R.id.myCar).performClick();
        assertEquals(String.format(Configuration.REST_SERVER_SHOW_ROUTE, "L03.12", "B01.7"), mapUrl(nextActivity()));
        view.findViewById(R.id.myRoom).performClick();
        assertEquals(String.format(Configuration.REST_SERVER_SHOW_ROUTE, "B01.7", "L03.12"), mapUrl(nextActivity()));

        // Choosing level -2 shows a search for a place number. 1 becomes B02.1, and 9 gives the
        // not-exist error for B02.9.
        view.findViewById(R.id.level_minus_2).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.search).getVisibility());
        query(activity, "1", true);
        assertEquals(String.format(Configuration.REST_SERVER_SHOW_ROUTE, "L03.12", "B02.1"), mapUrl(nextActivity()));
        query(activity, "9", true);
        assertEquals(activity.getString(R.string.error_title_parking_not_exist, "B02.9"), errorTitle(activity));
    }

    /**
     * Opens one printer kind, reads its rooms, then backs out, so the next kind is picked from the
     * same selector.
     */
    private List<String> printRooms(SwipeActivity activity, int kind) {
        shown(activity).getView().findViewById(kind).performClick();
        runServices();
        assertTrue(shown(activity) instanceof ImHerePrintersFragment);
        List<String> rooms = groups(activity);
        activity.handleOnKeyBack();
        return rooms;
    }

    @Test
    public void printRoomsOfEachKindNearestFirstWithRoute() throws Exception {
        SwipeActivity activity = imHerePage();
        tile(activity, R.id.tilePrintroom);
        // The any kind lists all three rooms sorted by walking time, 1, 7 and then 10 minutes.
        // Each narrower kind keeps that order.
        assertEquals(Arrays.asList("L03.20 (1min)", "L05.15 (7min)", "L00.10 (10min)"), printRooms(activity, R.id.any_printers));
        assertEquals(Arrays.asList("L05.15 (7min)"), printRooms(activity, R.id.firm_printers));
        assertEquals(Arrays.asList("L03.20 (1min)", "L00.10 (10min)"), printRooms(activity, R.id.color_printers));
        assertEquals(Arrays.asList("L05.15 (7min)", "L00.10 (10min)"), printRooms(activity, R.id.a3_printers));

        shown(activity).getView().findViewById(R.id.color_printers).performClick();
        runServices();
        ExpandableListView list = (ExpandableListView) shown(activity).getView().findViewById(R.id.listView);
        idle();
        // Expands group 0, so its detail row sits at position 1.
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        View child = list.getChildAt(1);
        assertTrue(((TextView) child.findViewById(R.id.textView)).getText().toString().contains(activity.getString(R.string.printers_color, "1\n")));
        child.findViewById(R.id.btnShowRoute).performClick();
        assertEquals(String.format(Configuration.REST_SERVER_SHOW_ROUTE, "L03.12", "L03.20"), mapUrl(nextActivity()));
    }

    @Test
    public void printRoomsScreenRestoresAfterTheAppWasStoppedInTheBackground() throws Exception {
        ActivityController<SwipeActivity> controller = imHereController();
        tile(controller.get(), R.id.tilePrintroom);
        shown(controller.get()).getView().findViewById(R.id.color_printers).performClick();
        runServices();
        // The system keeps the saved state as a parcel while the process is gone.
        Bundle saved = new Bundle();
        // State is saved after pause and stop, in the order the system uses when the app goes to
        // the background.
        controller.pause().stop().saveInstanceState(saved);
        Parcel parcel = Parcel.obtain();
        // Writing the bundle to a parcel and reading it back keeps only what survives parcelling,
        // so state that would be lost when the process ends shows up here.
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(SwipeActivity.class.getClassLoader());
        // A new activity is built from the same intent with the restored state. It must come back
        // on page 2 with its fragment resumed.
        SwipeActivity again = Robolectric.buildActivity(SwipeActivity.class, controller.getIntent()).setup(restored).get();
        runServices();
        assertEquals(2, again.getPager().getCurrentItem());
        assertTrue(shown(again).isResumed());
    }

    @Test
    public void camerasShowTheirImagesAndReloadWhileShown() throws Exception {
        ActivityController<SwipeActivity> controller = imHereController();
        SwipeActivity activity = controller.get();
        tile(activity, R.id.imageButtonCamera);
        assertTrue(shown(activity) instanceof CamerasViewFragment);
        LinearLayout container = (LinearLayout) shown(activity).getView().findViewById(R.id.camerasContainer);
        // There is one row for each of the three cameras.
        assertEquals(3, container.getChildCount());
        ImageView first = (ImageView) container.getChildAt(0).findViewById(R.id.imageViewCamera);
        // Images arrive off the main thread, so the test polls until the first image and the
        // second name are in.
        waitFor(() -> first.getDrawable() != null
                && ((TextView) container.getChildAt(1).findViewById(R.id.textViewCameraName)).length() > 0);
        assertEquals("Entrance", ((TextView) container.getChildAt(0).findViewById(R.id.textViewCameraName)).getText().toString());
        assertEquals("Garage", ((TextView) container.getChildAt(1).findViewById(R.id.textViewCameraName)).getText().toString());
        // The refresh note names 30 seconds, the same time the looper is advanced by below.
        assertEquals(activity.getString(R.string.camera_refresh_info, 30), ((TextView) shown(activity).getView().findViewById(R.id.textViewRefresh)).getText().toString());

        // Clearing the image and letting 30 seconds pass must load it again.
        first.setImageDrawable(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> first.getDrawable() != null);

        // Paused, the screen loads nothing; resumed, it reloads again.
        controller.pause();
        first.setImageDrawable(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Real sleeps with idling give any background load time to land. The image is still null
        // after them, so nothing loaded while paused.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            idle();
        }
        assertNull(first.getDrawable());
        // After resume, the next 30 seconds bring the image back.
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> first.getDrawable() != null);
    }
}

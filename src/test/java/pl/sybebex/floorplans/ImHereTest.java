package pl.sybebex.floorplans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.client.android.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import pl.sybebex.floorplans.network.NetworkIntentService;
import pl.sybebex.floorplans.ui.activity.MapsActivity;
import pl.sybebex.floorplans.ui.activity.SwipeActivity;
import pl.sybebex.floorplans.ui.fragment.ErrorFragment;
import pl.sybebex.floorplans.ui.fragment.ImHereEmplResultListFragment;
import pl.sybebex.floorplans.ui.fragment.ImHereFragment;
import pl.sybebex.floorplans.ui.fragment.ImHereRoomsListFragment;
import pl.sybebex.floorplans.utils.LocalStorage;

@RunWith(RobolectricTestRunner.class)
public class ImHereTest extends AppTestBase {

    /**
     * Drops the controller once the page is up; tests that must pause and resume the activity call
     * imHereController instead.
     */
    static SwipeActivity imHerePage() throws Exception {
        return imHereController().get();
    }

    /** Signs jan in and shows the I'm here page, with the main screen's lifecycle at hand. */
    static ActivityController<SwipeActivity> imHereController() throws Exception {
        ActivityController<SwipeActivity> controller = signedInController("jan", "secret1");
        controller.get().getPager().setCurrentItem(2);
        // Lets the work started by opening the page finish, so the header text is filled before
        // any test reads it.
        runServices();
        return controller;
    }

    static Fragment shown(SwipeActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.root_frame_im_here);
    }

    static String text(SwipeActivity activity, int id) {
        // The cast fails if the id names a view that is not a TextView, and the call fails if the
        // shown fragment has no view yet.
        return ((TextView) shown(activity).getView().findViewById(id)).getText().toString();
    }

    /** The map page the app opened last, as its intent names it. */
    static String mapUrl(Intent intent) {
        // Fails the test when the intent starts any other activity, so reading the URL also checks
        // where the app went.
        assertEquals(MapsActivity.class.getName(), intent.getComponent().getClassName());
        // The map URL travels in the extra whose key is null.
        return intent.getStringExtra(null);
    }

    /** Finds the first view of the type below the root. */
    static <T extends View> T find(View root, Class<T> type) {
        // Depth-first and pre-order: the root is tested before its children, and children in index
        // order, so the match returned is the earliest in layout order.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        // Returned when neither the root nor any descendant matches; scan() then fails when it
        // uses the result.
        return null;
    }

    @Test
    public void headerShowsWhoAndWhereIAmAndRefreshesFreeParking() throws Exception {
        SwipeActivity activity = imHerePage();
        assertEquals("Jan Kowalski", text(activity, R.id.textViewName));
        assertEquals("My room: L03.12", text(activity, R.id.textViewRoom));
        assertEquals("My parking place: -1.7", text(activity, R.id.textViewUserParking));
        assertEquals("3", text(activity, R.id.textViewParkingSpace));
        // By the time the page shows, the room and parking lists are already in LocalStorage, 8
        // and 5 entries as the fixture holds them.
        assertEquals(8, LocalStorage.getRoomsData(activity).length);
        assertEquals(5, LocalStorage.getParkingData(activity).length);

        // Marks the second parking entry taken on the server, so the next refresh must report one
        // free place fewer: 3 becomes 2.
        server.data().getAsJsonArray("parking").get(1).getAsJsonObject().addProperty("taken", true);
        // Tapping the free-parking count starts a refresh, and runServices lets it finish before
        // the check.
        shown(activity).getView().findViewById(R.id.textViewParkingSpace).performClick();
        runServices();
        assertEquals("2", text(activity, R.id.textViewParkingSpace));
    }

    @Test
    public void findPersonListsMatchesWithTheirDetailsAndActions() throws Exception {
        SwipeActivity activity = imHerePage();
        EditText search = (EditText) shown(activity).getView().findViewById(R.id.search);
        // An empty query gives the required-field error. Two letters give the too-short error.
        // Both Enter and the keyboard action run this check.
        search.setText("");
        pressEnter(search);
        assertEquals(activity.getString(R.string.error_field_required), String.valueOf(search.getError()));
        search.setText("ja");
        pressKeyboardAction(search);
        assertEquals(activity.getString(R.string.error_search_too_short), String.valueOf(search.getError()));

        search.setText("jan");
        pressEnter(search);
        runServices();
        assertTrue(shown(activity) instanceof ImHereEmplResultListFragment);
        ExpandableListView list = (ExpandableListView) shown(activity).getView().findViewById(R.id.listView);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        // Idling before the click lets the list lay out its rows, because getChildAt only sees
        // rows that are laid out.
        idle();
        // Clicking group 1 expands it, so its single detail row sits right below it at position 2.
        list.performItemClick(list.getChildAt(1), 1, 1);
        idle();
        assertTrue(list.isGroupExpanded(1));
        View child = list.getChildAt(2);
        assertEquals("Office manager", ((TextView) child.findViewById(R.id.textViewTitle)).getText().toString());
        assertEquals("Office: L00.01", ((TextView) child.findViewById(R.id.textViewOffice)).getText().toString());
        assertEquals("Status: Busy", ((TextView) child.findViewById(R.id.textViewAvailability)).getText().toString());

        // Each button starts an activity; nextActivity() returns the intent that each click
        // produced.
        child.findViewById(R.id.textViewPhoneDesk).performClick();
        Intent dial = nextActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+48221000001", dial.getDataString());
        child.findViewById(R.id.btnSms).performClick();
        assertEquals("smsto:+48600500600", nextActivity().getDataString());
        child.findViewById(R.id.btnEmail).performClick();
        // The email button starts a chooser, and the mail intent itself is wrapped in its
        // EXTRA_INTENT extra.
        Intent mail = nextActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("janina.wisniewska@floorplans.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        child.findViewById(R.id.btnShowRoute).performClick();
        // The route runs from the user's room to the person's office, in that argument order.
        assertEquals(String.format(Configuration.REST_SERVER_SHOW_ROUTE, "L03.12", "L00.01"), mapUrl(nextActivity()));

        // On a device without phone or messaging apps, a toast says so.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        child.findViewById(R.id.textViewPhoneDesk).performClick();
        assertEquals("There are no phone apps installed.", ShadowToast.getTextOfLatestToast());
        child.findViewById(R.id.btnSms).performClick();
        assertEquals("There are no messaging apps installed.", ShadowToast.getTextOfLatestToast());
        // Turns the check off again so later clicks resolve to activities as before.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
    }

    /** Lets the seconds pass and counts the free-parking refreshes started meanwhile (not run). */
    private static int parkingRefreshesWithin(int seconds) {
        // Advances the main looper's clock and runs every callback due within that time, which is
        // where periodic refreshes are posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        int count = 0;
        // Each call takes one started service off the queue, so a later call only counts services
        // started after this drain.
        for (Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); i != null;
                i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) {
            // Other commands started in the same time are not counted.
            if ("Network/getFreePark".equals(i.getStringExtra(NetworkIntentService.EXTRA_CMD))) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void parkingRefreshesOncePerIntervalWhileShownAndFailuresEndTheProgress() throws Exception {
        ActivityController<SwipeActivity> controller = imHereController();
        SwipeActivity activity = controller.get();
        // Three manual refreshes in a row must not stack timers: in the next 60 seconds only one
        // scheduled refresh starts.
        for (int i = 0; i < 3; i++) {
            shown(activity).getView().findViewById(R.id.textViewParkingSpace).performClick();
            runServices();
        }
        assertEquals(1, parkingRefreshesWithin(60));
        shown(activity).getView().findViewById(R.id.textViewParkingSpace).performClick();
        runServices();
        // While paused, 120 seconds pass with no refresh, so the schedule stops on pause. Resuming
        // starts exactly one refresh per 60 seconds again.
        controller.pause();
        assertEquals(0, parkingRefreshesWithin(120));
        controller.resume();
        runServices();
        assertEquals(1, parkingRefreshesWithin(60));

        // network(-1) makes the next request fail, and the progress bar must then be GONE rather
        // than left running.
        network(-1);
        shown(activity).getView().findViewById(R.id.textViewParkingSpace).performClick();
        runServices();
        assertEquals(View.GONE, activity.findViewById(R.id.gradientProgressBar).getVisibility());
    }

    /** Opens the scanner from the scan button and hands its result back as the system does. */
    private static void scan(SwipeActivity activity, String code) {
        shown(activity).getView().findViewById(R.id.imageButtonScan).performClick();
        Intent scanner = nextActivity();
        assertEquals(CaptureActivity.class.getName(), scanner.getComponent().getClassName());
        // Launches the scanner from the app's own intent, so the result code and intent handed
        // back come from the real activity.
        Activity capture = launch(CaptureActivity.class, scanner);
        View content = capture.findViewById(android.R.id.content);
        // A null code stands for backing out of the scanner, which leaves a cancelled result.
        if (code == null) {
            capture.onBackPressed();
        } else {
            // Types the code into the first edit text found and presses the first button found.
            find(content, EditText.class).setText(code);
            find(content, Button.class).performClick();
        }
        // Hands the result back under the intent that started the scanner, as the system would.
        shadowOf(activity).receiveResult(scanner, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        idle();
    }

    @Test
    public void scannedCodeBecomesMyPositionOrShowsTheError() throws Exception {
        SwipeActivity activity = imHerePage();
        // A known room code becomes the current position. The revert button appears and the
        // position is stored in LocalStorage.
        scan(activity, "L05.03");
        assertEquals("I am in: L05.03", text(activity, R.id.textViewRoom));
        assertEquals(View.VISIBLE, shown(activity).getView().findViewById(R.id.imageButtonRevert).getVisibility());
        assertEquals("L05.03", LocalStorage.getChangedPosition(activity));

        scan(activity, null);
        assertEquals(activity.getString(R.string.scan_canceled), ShadowToast.getTextOfLatestToast());

        // An unknown code replaces the page with an error screen whose title names that code.
        scan(activity, "X99.99");
        assertTrue(shown(activity) instanceof ErrorFragment);
        assertEquals(activity.getString(R.string.error_title_rooms_not_exist, "X99.99"),
                ((TextView) shown(activity).getView().findViewById(R.id.errorTitle)).getText().toString());
    }

    @Test
    public void changePositionFromRoomsListAndRevert() throws Exception {
        SwipeActivity activity = imHerePage();
        shown(activity).getView().findViewById(R.id.imageButtonChange).performClick();
        idle();
        assertTrue(shown(activity) instanceof ImHereRoomsListFragment);
        ((SearchView) shown(activity).getView().findViewById(R.id.search)).setQuery("l07.01", true);
        idle();
        assertTrue(shown(activity) instanceof ImHereFragment);
        assertEquals("I am in: L07.01", text(activity, R.id.textViewRoom));

        // Revert brings back the user's own room and shows the change button again.
        shown(activity).getView().findViewById(R.id.imageButtonRevert).performClick();
        assertEquals("My room: L03.12", text(activity, R.id.textViewRoom));
        assertEquals(View.VISIBLE, shown(activity).getView().findViewById(R.id.imageButtonChange).getVisibility());
    }

    @Test
    public void mapsShowPositionAndExitWithTheSession() throws Exception {
        SwipeActivity activity = imHerePage();
        shown(activity).getView().findViewById(R.id.tileExit).performClick();
        assertEquals(String.format(Configuration.REST_SERVER_SHOW_EXIT, "L03.12"), mapUrl(nextActivity()));
        shown(activity).getView().findViewById(R.id.imageButtonMap).performClick();
        Intent map = nextActivity();
        String url = mapUrl(map);
        assertEquals(String.format(Configuration.REST_SERVER_SHOW_POSITION, "L03.12"), url);

        // Launches MapsActivity from the very intent the app started. It must load exactly that
        // URL, send the IMEI header and set the session cookie for the server host.
        MapsActivity maps = launch(MapsActivity.class, map);
        WebView web = (WebView) maps.findViewById(R.id.mainWebView);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getLastAdditionalHttpHeaders().containsKey("x-up-calling-imei"));
        assertTrue(CookieManager.getInstance().getCookie("127.0.0.1").contains("NHQSESSION="));

        // A failed load reported to the WebView client must open the page-error dialog.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "failed", url);
        assertEquals(maps.getString(R.string.dialog_text_page),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void mapPageBridge() throws Exception {
        SwipeActivity activity = imHerePage();
        shown(activity).getView().findViewById(R.id.imageButtonMap).performClick();
        MapsActivity maps = launch(MapsActivity.class, nextActivity());
        WebView web = (WebView) maps.findViewById(R.id.mainWebView);
        // The bridge is registered on the WebView under the name android.
        MapsActivity.WebAppInterface bridge = (MapsActivity.WebAppInterface) shadowOf(web).getJavascriptInterface("android");
        // The URL is kept so the test can show that getToken does not load anything right away.
        String page = shadowOf(web).getLastLoadedUrl();

        bridge.showToast("Hello");
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        bridge.showDialogInfo("Title", "Text", "OK");
        assertEquals("Text", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        bridge.sendEmail("a@floorplans.example");
        assertEquals(Intent.ACTION_CHOOSER, nextActivity().getAction());
        bridge.sendSms("123");
        assertEquals("smsto:123", nextActivity().getDataString());
        bridge.makeCall("456", "true");
        assertEquals("tel:456", nextActivity().getDataString());
        bridge.storeToken("t1");
        // The page calls the bridge on a thread of its own; the token comes back on the main thread.
        Thread pageThread = new Thread(bridge::getToken);
        pageThread.start();
        pageThread.join();
        // Right after the page thread ends nothing new is loaded. The token callback is posted to
        // the main looper and only runs on idle.
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        idle();
        assertEquals("javascript:JsCallbacks.setTokenCallback('t1');", shadowOf(web).getLastLoadedUrl());
        bridge.scanQR();
        assertEquals(CaptureActivity.class.getName(), nextActivity().getComponent().getClassName());
        bridge.showNavBar("Route", "back", "back", "Next", "next");
        idle();
        assertEquals(View.VISIBLE, maps.findViewById(R.id.navBar).getVisibility());
        assertEquals("Route", ((TextView) maps.findViewById(R.id.textViewNavTitle)).getText().toString());
        assertEquals(View.VISIBLE, maps.findViewById(R.id.buttonNavLeft).getVisibility());
        // An undefined or empty left action makes the left button INVISIBLE, so it keeps its
        // space. hideNavBar makes the whole bar GONE.
        bridge.showNavBar("Route", "undefined", "", "Next", "next");
        idle();
        assertEquals(View.INVISIBLE, maps.findViewById(R.id.buttonNavLeft).getVisibility());
        bridge.hideNavBar();
        idle();
        assertEquals(View.GONE, maps.findViewById(R.id.navBar).getVisibility());
        // Links on the server's pages stay in the map; others, which get no bridge, open elsewhere.
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A link to the server stays in the WebView, because the client returns false. A foreign
        // link returns true and is handed to another activity.
        assertFalse(client.shouldOverrideUrlLoading(web, String.format(Configuration.REST_SERVER_SHOW_EXIT, "L03.12")));
        assertTrue(client.shouldOverrideUrlLoading(web, "http://elsewhere.example/offer.html"));
        assertEquals("http://elsewhere.example/offer.html", nextActivity().getDataString());
        // manageBackButton does not finish the activity, but riseError does. riseError sets the
        // error result and passes its second argument as the message.
        bridge.manageBackButton("true");
        assertFalse(maps.isFinishing());
        bridge.riseError("Unknown room", "X1");
        assertTrue(maps.isFinishing());
        assertEquals(MapsActivity.MAP_RESULT_ERROR, shadowOf(maps).getResultCode());
        assertEquals("X1", shadowOf(maps).getResultIntent().getStringExtra(MapsActivity.MAP_EXTRA_MSG));
    }
}

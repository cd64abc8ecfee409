/*
 * Exercises the news-and-events page of the signed-in main screen, held in
 * R.id.root_frame_here_and_now. It covers list order and importance markers, switching to events,
 * retrying from the empty view, search checks and paging, the full-screen details pager, the photo
 * viewer and adding an event to the calendar. Helpers look up the frame's current fragment again
 * each time, tap rows, submit searches through the keyboard action and then run the services the
 * app started. detailsOpened returns before running services, so a test can pause the details
 * screen while its request is still unanswered.
 */
package pl.sybebex.floorplans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import pl.sybebex.floorplans.ui.activity.DetailedFullScreenActivity;
import pl.sybebex.floorplans.ui.activity.PhotoActivity;
import pl.sybebex.floorplans.ui.activity.SwipeActivity;
import pl.sybebex.floorplans.ui.fragment.HereAndNowDetailedFullScreenFragment;
import pl.sybebex.floorplans.ui.fragment.HereAndNowNewsResultListFragment;
import uk.co.senab.photoview.PhotoView;

@RunWith(RobolectricTestRunner.class)
public class HereAndNowTest extends AppTestBase {

    /**
     * A search replaces the fragment in this frame, so the lookup is repeated on each call and
     * returns the result list's view after a search.
     */
    private static View page(SwipeActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.root_frame_here_and_now).getView();
    }

    /**
     * Reads only rows the RecyclerView has laid out, after idle has let layout run.
     */
    static List<String> titles(RecyclerView list) {
        idle();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.titleText)).getText().toString());
        }
        return titles;
    }

    private static void search(SwipeActivity activity, String query) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search_news, 0);
        EditText field = (EditText) page(activity).findViewById(R.id.searchViewNews);
        field.setText(query);
        pressKeyboardAction(field);
        runServices();
    }

    /** Opens the details of the news item at the position, as a tap on it does. */
    private static DetailedFullScreenActivity openDetails(SwipeActivity activity, int position) {
        // setup has already resumed the screen; runServices answers the details request it made.
        DetailedFullScreenActivity detail = detailsOpened(activity, position).get();
        runServices();
        return detail;
    }

    /** The details screen the tap opens, before the details are asked for. */
    private static ActivityController<DetailedFullScreenActivity> detailsOpened(SwipeActivity activity, int position) {
        RecyclerView list = (RecyclerView) page(activity).findViewById(R.id.list);
        idle();
        list.getChildAt(position).performClick();
        Intent details = nextActivity();
        assertEquals(DetailedFullScreenActivity.class.getName(), details.getComponent().getClassName());
        // Nothing has run the started services yet, so the details request is still pending when
        // the controller is returned.
        return Robolectric.buildActivity(DetailedFullScreenActivity.class, details).setup();
    }

    private static View currentPage(DetailedFullScreenActivity detail) {
        ViewPager pager = (ViewPager) detail.findViewById(R.id.awesomepager);
        for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
            // The pager keeps neighbouring pages and other fragments may exist. Requiring the
            // user-visible hint and a view whose parent is the pager picks the page on screen.
            if (f != null && f.getUserVisibleHint() && f.getView() != null && f.getView().getParent() == pager) {
                return f.getView();
            }
        }
        throw new AssertionError("no page shown");
    }

    @Test
    public void newsAndEventsListsNewestFirstWithImportantMarked() throws Exception {
        SwipeActivity activity = signedIn("jan", "secret1");
        RecyclerView list = (RecyclerView) page(activity).findViewById(R.id.list);
        assertEquals(java.util.Arrays.asList("New canteen menu", "Office plans updated"), titles(list));
        // Only the first row shows the important marker.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.imageImp).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.imageImp).getVisibility());

        page(activity).findViewById(R.id.events).performClick();
        runServices();
        // The events tap reloads the same list view with events in their own order.
        assertEquals(java.util.Arrays.asList("Fire drill", "Christmas party"), titles(list));
        // The rows are bound again: the event without images shows none of the news item's.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.image).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.image).getVisibility());
    }

    @Test
    public void emptyViewRetriesWhenTapped() throws Exception {
        SwipeActivity activity = signedIn("jan", "secret1");
        // The original news is kept so it can be restored. Emptying it makes the events reload
        // show the empty view.
        JsonElement news = server.data().get("news");
        server.data().add("news", new JsonArray());
        page(activity).findViewById(R.id.events).performClick();
        runServices();
        View empty = page(activity).findViewById(R.id.EmptyView);
        assertEquals(View.VISIBLE, empty.getVisibility());

        server.data().add("news", news);
        // Tapping the empty view sends the request again, and this time the 2 restored items fill
        // the list.
        empty.performClick();
        runServices();
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(2, ((RecyclerView) page(activity).findViewById(R.id.list)).getAdapter().getItemCount());
    }

    @Test
    public void searchChecksTheQueryAndPagesThroughResults() throws Exception {
        SwipeActivity activity = signedIn("jan", "secret1");
        search(activity, "");
        EditText field = (EditText) page(activity).findViewById(R.id.searchViewNews);
        assertEquals(activity.getString(R.string.error_field_required), String.valueOf(field.getError()));
        search(activity, "ca");
        assertEquals(activity.getString(R.string.error_search_too_short), String.valueOf(field.getError()));

        JsonArray news = server.data().getAsJsonArray("news");
        // Adds 25 copies of the first item, each with its own id, headline and a created day
        // following the previous copy's. Together with the items already there, 27 match the
        // search.
        for (int i = 0; i < 25; i++) {
            JsonObject copy = new JsonParser().parse(news.get(0).toString()).getAsJsonObject();
            copy.addProperty("id", "c" + i);
            copy.addProperty("headline", "Canteen news " + i);
            copy.addProperty("created", String.format("2026-11-%02d", i + 1));
            news.add(copy);
        }
        search(activity, "canteen");
        HereAndNowNewsResultListFragment results = (HereAndNowNewsResultListFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.root_frame_here_and_now);
        RecyclerView list = (RecyclerView) results.getView().findViewById(R.id.list);
        // The first page holds 20 results.
        assertEquals(20, list.getAdapter().getItemCount());

        scrollToEnd(list);
        runServices();
        // Scrolling to the end loads the next page with the other 7, since 27 − 20 = 7.
        assertEquals(27, list.getAdapter().getItemCount());
        scrollToEnd(list);
        runServices();
        // The next request asks past item 27, gets an empty page, and the count stays at 27.
        assertEquals(27, list.getAdapter().getItemCount());
        // The empty page past the end stops the paging: no further request goes out.
        scrollToEnd(list);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    private static void scrollToEnd(RecyclerView list) {
        // First jumps to the last adapter position. The 10-pixel nudge then makes the list send a
        // scroll callback with that position in view.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle();
        list.smoothScrollBy(0, 10);
        idle();
    }

    @Test
    public void searchWithoutResultShowsItsMessage() throws Exception {
        SwipeActivity activity = signedIn("jan", "secret1");
        search(activity, "zzzz");
        View empty = page(activity).findViewById(R.id.EmptyView);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // The empty view is itself a TextView and carries the no-result message.
        assertEquals(activity.getString(R.string.error_search_post_no_result), ((TextView) empty).getText().toString());
    }

    @Test
    public void detailsOfEachItemWithContentImageAndSlider() throws Exception {
        DetailedFullScreenActivity detail = openDetails(signedIn("jan", "secret1"), 0);
        ViewPager pager = (ViewPager) detail.findViewById(R.id.awesomepager);
        // The pager has one page per item of the list it was opened from, 2 here.
        assertEquals(2, pager.getAdapter().getCount());
        View view = currentPage(detail);
        assertEquals("New canteen menu", ((TextView) view.findViewById(R.id.title)).getText().toString());
        assertEquals("2026-12-10", ((TextView) view.findViewById(R.id.date)).getText().toString());
        assertEquals(detail.getString(R.string.wiadomosci), ((TextView) view.findViewById(R.id.categoryName)).getText().toString());
        TextView content = (TextView) view.findViewById(R.id.desc);
        assertTrue(content.getText().toString().contains("The canteen serves a new menu"));
        assertTrue(content.getUrls().length > 0);
        assertEquals(View.VISIBLE, view.findViewById(R.id.image).getVisibility());
        // The first item shows its image in the plain ImageView with the slider gone; the second
        // item shows the slider instead.
        assertEquals(View.GONE, view.findViewById(R.id.slider).getVisibility());

        pager.setCurrentItem(1);
        // runServices answers any request the page change started before the new page is read.
        runServices();
        view = currentPage(detail);
        assertEquals("Office plans updated", ((TextView) view.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.slider).getVisibility());
    }

    @Test
    public void detailsAnsweredWhileTheScreenWasPausedAreAskedForAgain() throws Exception {
        ActivityController<DetailedFullScreenActivity> detail = detailsOpened(signedIn("jan", "secret1"), 0);
        // Pausing before runServices makes the details answer arrive while the screen is paused.
        // After resume the title still appears and the progress bar is gone, so the details were
        // asked for again.
        detail.pause();
        runServices();
        detail.resume();
        runServices();
        assertEquals("New canteen menu", ((TextView) currentPage(detail.get()).findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, detail.get().findViewById(R.id.gradientProgressBar).getVisibility());
    }

    @Test
    public void photoViewerShowsTheImagesAndHandsLargeOnesToAViewer() throws Exception {
        DetailedFullScreenActivity detail = openDetails(signedIn("jan", "secret1"), 1);
        View view = currentPage(detail);
        SliderLayout slider = (SliderLayout) view.findViewById(R.id.slider);
        // Selects the second slide, then calls the slider click handler of the fragment owning
        // this page, as a tap on the slide would.
        slider.setCurrentPosition(1);
        idle();
        for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
            if (f != null && f.getView() == view) {
                ((HereAndNowDetailedFullScreenFragment) f).onSliderClick(slider.getCurrentSlider());
            }
        }
        Intent photos = nextActivity();
        assertEquals(PhotoActivity.class.getName(), photos.getComponent().getClassName());
        PhotoActivity photo = launch(PhotoActivity.class, photos);
        ViewPager pager = (ViewPager) photo.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        // The viewer opens at the tapped slide, index 1 of 2.
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        idle();
        // One page is a zoomable PhotoView. The loop below finds the other page, a TextView
        // showing the img_2048 message.
        assertTrue(pager.getChildAt(0) instanceof PhotoView || pager.getChildAt(1) instanceof PhotoView);

        TextView large = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof TextView && !(pager.getChildAt(i) instanceof PhotoView)) {
                large = (TextView) pager.getChildAt(i);
            }
        }
        assertEquals(photo.getString(R.string.img_2048), large.getText().toString());
        large.performClick();
        Intent[] viewer = new Intent[1];
        // waitFor keeps running services and the main thread until some activity start is
        // recorded, because the tap's hand-off to an external viewer may not start it at once.
        waitFor(() -> (viewer[0] = nextActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, viewer[0].getAction());
        assertEquals("image/*", viewer[0].getType());
    }

    @Test
    public void eventGoesToTheCalendar() throws Exception {
        SwipeActivity activity = signedIn("jan", "secret1");
        page(activity).findViewById(R.id.events).performClick();
        runServices();
        // Position 1 of the events list is the Christmas party.
        DetailedFullScreenActivity detail = openDetails(activity, 1);
        View view = currentPage(detail);
        assertEquals(detail.getString(R.string.wydarzenia), ((TextView) view.findViewById(R.id.categoryName)).getText().toString());
        view.findViewById(R.id.imageButtonAddEvent).performClick();
        Intent calendar = nextActivity();
        // The calendar is asked to insert an event, with the title and begin time passed as
        // CalendarContract extras.
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals("Christmas party", calendar.getStringExtra(CalendarContract.Events.TITLE));
        assertNotNull(calendar.getExtras().get(CalendarContract.EXTRA_EVENT_BEGIN_TIME));
    }
}

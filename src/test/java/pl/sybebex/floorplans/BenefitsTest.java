/*
 * Drives the benefits page of the signed-in main screen through its category list, a category's
 * benefit list, search and a benefit's details, and checks what the screen shows and which intents
 * it starts. Every test begins with benefitsPage, which signs in, moves the pager to the benefits
 * page and runs the requests that page starts. The row and search helpers always look up the
 * fragment currently filling R.id.root_frame again, because taps and searches replace it. Where a
 * test needs other data, it edits the server's data before signing in.
 */
package pl.sybebex.floorplans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.sybebex.floorplans.ui.activity.DetailedFullScreenActivity;
import pl.sybebex.floorplans.ui.activity.PhotoActivity;
import pl.sybebex.floorplans.ui.activity.SwipeActivity;
import pl.sybebex.floorplans.ui.fragment.BenefitCategoriesFragmentList;
import pl.sybebex.floorplans.ui.fragment.BenefitListByCategoryIdFragment;

@RunWith(RobolectricTestRunner.class)
public class BenefitsTest extends AppTestBase {

    private static SwipeActivity benefitsPage() throws Exception {
        SwipeActivity activity = signedIn("jan", "secret1");
        // Page 0 of the main pager holds the benefits. runServices then carries out the requests
        // the page started, so the list is filled when this returns.
        activity.getPager().setCurrentItem(0);
        runServices();
        return activity;
    }

    private static Fragment shown(SwipeActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.root_frame);
    }

    /**
     * Reads the rowText view of each row the RecyclerView has laid out. Only rows on screen are
     * counted, and idle lets pending layout finish first.
     */
    private static List<String> texts(SwipeActivity activity, int rowText) {
        RecyclerView list = (RecyclerView) shown(activity).getView().findViewById(R.id.list);
        idle();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(rowText)).getText().toString());
        }
        return texts;
    }

    private static void tapRow(SwipeActivity activity, int position) {
        RecyclerView list = (RecyclerView) shown(activity).getView().findViewById(R.id.list);
        idle();
        // position indexes laid-out child views, not adapter positions, so the two match only
        // while the list is scrolled to the top.
        list.getChildAt(position).performClick();
        runServices();
    }

    private static void search(SwipeActivity activity, String query) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search_benefts, 0);
        EditText field = (EditText) shown(activity).getView().findViewById(R.id.searchViewBenefits);
        field.setText(query);
        // Submitting through the keyboard action is what runs the query checks and sends the
        // search request.
        pressKeyboardAction(field);
        runServices();
    }

    @Test
    public void categoriesFromSignIn() throws Exception {
        SwipeActivity activity = benefitsPage();
        assertTrue(shown(activity) instanceof BenefitCategoriesFragmentList);
        assertEquals(Arrays.asList("Sport", "Health"), texts(activity, R.id.categoryName));
    }

    @Test
    public void failedCategoryRefreshShowsTheEmptyView() throws Exception {
        // With an empty category array the list stays empty. The search replaces it with results,
        // and network(-1) disconnects the device, so the category request sent on going back
        // fails.
        server.data().add("benefitCategories", new JsonArray());
        SwipeActivity activity = benefitsPage();
        search(activity, "pool");
        network(-1);
        // Back on the list, which still has no categories, the page asks for them again.
        activity.handleOnKeyBack();
        runServices();
        assertTrue(shown(activity) instanceof BenefitCategoriesFragmentList);
        assertEquals(View.VISIBLE, shown(activity).getView().findViewById(R.id.EmptyView).getVisibility());
    }

    @Test
    public void categoryShowsItsBenefitsAndUpReturns() throws Exception {
        SwipeActivity activity = benefitsPage();
        tapRow(activity, 0);
        assertTrue(shown(activity) instanceof BenefitListByCategoryIdFragment);
        assertEquals("Sport", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(Arrays.asList("Gym card", "Swimming pool"), texts(activity, R.id.titleText));

        // A RoboMenuItem with android.R.id.home stands for the toolbar's Up button. Afterwards the
        // categories are shown again and getInceptionLevel reads 0.
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        idle();
        assertTrue(shown(activity) instanceof BenefitCategoriesFragmentList);
        assertEquals(0, activity.getInceptionLevel());
    }

    @Test
    public void searchChecksTheQueryAndMarksIt() throws Exception {
        SwipeActivity activity = benefitsPage();
        EditText field = (EditText) shown(activity).getView().findViewById(R.id.searchViewBenefits);
        search(activity, "");
        // An empty query gives the required-field error and a two-letter query gives the too-short
        // error, both set on the field.
        assertEquals(activity.getString(R.string.error_field_required), String.valueOf(field.getError()));
        search(activity, "po");
        assertEquals(activity.getString(R.string.error_search_too_short), String.valueOf(field.getError()));

        search(activity, "pool");
        assertTrue(shown(activity) instanceof BenefitListByCategoryIdFragment);
        assertEquals(Arrays.asList("Swimming pool"), texts(activity, R.id.titleText));
        RecyclerView list = (RecyclerView) shown(activity).getView().findViewById(R.id.list);
        CharSequence title = ((TextView) list.getChildAt(0).findViewById(R.id.titleText)).getText();
        // The match is marked if the title text carries at least one span of any type.
        assertTrue(((Spanned) title).getSpans(0, title.length(), Object.class).length > 0);
    }

    @Test
    public void detailsWithTextLinksAndPhoto() throws Exception {
        SwipeActivity activity = benefitsPage();
        tapRow(activity, 0);
        // The first tap opens the Sport list. The second tap, on its first benefit, starts the
        // details activity rather than another fragment.
        tapRow(activity, 0);
        Intent details = nextActivity();
        assertEquals(DetailedFullScreenActivity.class.getName(), details.getComponent().getClassName());
        DetailedFullScreenActivity detail = launch(DetailedFullScreenActivity.class, details);
        idle();
        View page = null;
        // Of the details screen's fragments, the loop keeps the last one that is visible to the
        // user and has a view, and treats it as the page shown.
        for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
            if (f != null && f.getUserVisibleHint() && f.getView() != null) {
                page = f.getView();
            }
        }
        assertEquals("Gym card", ((TextView) page.findViewById(R.id.title)).getText().toString());
        TextView desc = (TextView) page.findViewById(R.id.desc);
        assertTrue(desc.getText().toString().contains("A card for many gyms"));
        // getUrls being non-empty means the description's links were turned into URL spans.
        assertTrue(desc.getUrls().length > 0);
        ImageView photo = (ImageView) page.findViewById(R.id.image);
        // The photo arrives asynchronously, so waitFor keeps running work until a drawable is set.
        waitFor(() -> photo.getDrawable() != null);

        photo.performClick();
        Intent viewer = nextActivity();
        assertEquals(PhotoActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer receives the image paths in the extra, here the single path of this benefit's
        // photo.
        assertEquals(Arrays.asList("/img/benefit1.png"), viewer.getStringArrayListExtra("extra.ImagesList"));
        launch(PhotoActivity.class, viewer);
    }
}

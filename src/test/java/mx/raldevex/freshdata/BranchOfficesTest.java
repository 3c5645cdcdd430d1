/*
 * Exercises the branch list screen against the REST server: each test prepares its data, launches
 * the screen, waits for the asynchronous reply to reach the views and then reads the cards as
 * text. The first test checks the footprint, distance and relation shown on each card, refilters
 * through the feature menu and opens the final list from a card. The second starts with no stored
 * position and answers the location prompt. The third binds one adapter card twice to see what a
 * recycled card shows. branchesFor serves the first two tests and cards serves the first.
 */
package mx.raldevex.freshdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import mx.raldevex.freshdata.activities.BranchOfficesActivity;
import mx.raldevex.freshdata.activities.FinalListActivity;
import mx.raldevex.freshdata.adapters.BranchOfficeAdapter;
import mx.raldevex.freshdata.model.PojoBranchOffice;
import mx.raldevex.freshdata.model.ShoppingListItem;
import mx.raldevex.freshdata.model.User;
import mx.raldevex.freshdata.rest.RestClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// The filter menu's circular reveal runs on the render thread, which only the legacy graphics of
// this host drive to its end.
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@RunWith(RobolectricTestRunner.class)
public class BranchOfficesTest extends Harness {

    /** Stores an apple and rice wish list and opens the branches for it, as the new list screen does. */
    private BranchOfficesActivity branchesFor(User user) throws Exception {
        // The list is created on the server first, so the serverId it carries is the id the server
        // assigned; the screen gets only this item, as JSON under the "wishList" extra.
        ShoppingListItem wishList = new ShoppingListItem();
        wishList.setName("Weekly");
        // execute() blocks on the test thread, so the id is known before the intent is built.
        wishList.setServerId(RestClient.getClient().putWishList(user.getId(), "0", "Weekly", "1",
                "[{\"id\":\"1\"},{\"id\":\"7\"}]").execute().body().getData().getId());
        Intent intent = new Intent(app, BranchOfficesActivity.class).putExtra("wishList", new Gson().toJson(wishList));
        // setup() runs create, start and resume, so the branch request is already sent when this
        // returns; its cards arrive later on the main looper.
        return Robolectric.buildActivity(BranchOfficesActivity.class, intent).setup().get();
    }

    /** Name, footprint, distance and relation of each card. */
    private static List<String> cards(RecyclerView list) {
        List<String> cards = new ArrayList<>();
        // RecyclerView children are the laid-out cards, not the adapter's whole data, so this
        // reads what is on screen, in child order.
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            cards.add(((TextView) card.findViewById(R.id.branch_office_name)).getText() + " | "
                    + ((TextView) card.findViewById(R.id.branch_office_footprint)).getText() + " | "
                    + ((TextView) card.findViewById(R.id.branch_office_distance)).getText() + " | "
                    + ((TextView) card.findViewById(R.id.branch_office_relation)).getText());
        }
        return cards;
    }

    @Test
    public void filtersRefetchWithTheSavedTransportAndFeaturesAndACardOpensTheFinalList() throws Exception {
        // The position and transport are saved through User.setUser before the screen opens, so
        // the request carries them.
        User user = logIn("branches@example.com");
        user.setLatitude(19.4326);
        user.setLongitude(-99.1332);
        user.setTransportId(4);
        User.setUser(user, app);
        BranchOfficesActivity activity = branchesFor(user);
        RecyclerView list = activity.findViewById(R.id.branch_offices_list);
        // The list starts empty; the assertion below is only meaningful once both replies have
        // been bound.
        waitUntil(() -> list.getChildCount() == 2);
        // Walking adds no trip, so both branches show apple and rice alone: 0.4 + 2.7 rounds to 3.
        // By bus, Roma's 2 x 3.325 km would add 0.7 and show 4.
        assertEquals(List.of("Centro | Ghg: 3 | 0 mts | 2 of 2 products", "Roma | Ghg: 3 | 3325 mts | 2 of 2 products"), cards(list));

        View menu = activity.findViewById(R.id.new_list_filter_container);
        shadowOf(activity).clickMenuItem(R.id.action_filter);
        // The menu becomes visible only as the reveal runs, which is why the class asks for legacy
        // graphics.
        waitUntil(() -> menu.getVisibility() == View.VISIBLE);
        // The toggles sit one level down inside filter_features; clicking the first child selects
        // the first feature.
        ViewGroup features = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.filter_features)).getChildAt(0);
        features.getChildAt(0).performClick();
        activity.findViewById(R.id.filter_apply_button).performClick();
        // The child count stays 2 after refiltering, so the wait keys on Roma's relation text
        // changing and on the menu having closed, which covers both the refetch and the closing
        // reveal.
        waitUntil(() -> cards(list).get(1).endsWith("0 of 2 products") && menu.getVisibility() == View.INVISIBLE);
        // With the feature required Roma keeps neither product, so its footprint falls to 0 while
        // its distance stays 3325 mts.
        assertEquals(List.of("Centro | Ghg: 0 | 0 mts | 1 of 2 products", "Roma | Ghg: 0 | 3325 mts | 0 of 2 products"), cards(list));

        // The second child is Roma, so the started intent must carry Roma as JSON under "list".
        list.getChildAt(1).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FinalListActivity.class.getName(), next.getComponent().getClassName());
        PojoBranchOffice branch = new Gson().fromJson(next.getStringExtra("list"), PojoBranchOffice.class);
        assertEquals("Roma", branch.getName());
        // The transport is the user's saved 4, passed on with the branch.
        assertEquals(4, branch.getTransport_type());
        assertTrue(branch.getWish_list_id() > 0);
    }

    @Test
    public void withoutAPositionALocationFixIsAskedForAndTheBranchesFollow() throws Exception {
        // No position is set here; locateAt gives the location lookup a fix to return once the
        // prompt is accepted.
        User user = logIn("nowhere@example.com");
        locateAt(19.4326, -99.1332);
        BranchOfficesActivity activity = branchesFor(user);
        // Without a position the screen shows a toast and a dialog; the toast is what the wait
        // watches.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Delivering result 24 with RESULT_OK lets the screen continue as if the prompt were
        // accepted, after which the branches load.
        shadowOf(activity).callOnActivityResult(24, android.app.Activity.RESULT_OK, null);
        RecyclerView list = activity.findViewById(R.id.branch_offices_list);
        waitUntil(() -> list.getChildCount() == 2);
        // The fix is written back to the stored user, not just used for this request.
        assertEquals(19.4326, User.getUser(app).getLatitude(), 1e-6);
    }

    @Test
    public void aRecycledCardOfABranchWithoutAPictureShowsTheBundledOne() throws Exception {
        Gson gson = new Gson();
        // Gson parses these strings leniently, so unquoted names and single quotes are accepted.
        BranchOfficeAdapter adapter = new BranchOfficeAdapter(List.of(
                gson.fromJson("{name: 'Roma', image: '" + RestClient.BASE_URL + "images/branch-2.png'}", PojoBranchOffice.class),
                gson.fromJson("{name: 'Satelite', image: ''}", PojoBranchOffice.class)));
        BranchOfficeAdapter.ViewHolder card = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        // Roma's picture is downloaded from the server, so the wait makes sure the card really
        // holds a loaded drawable before it is reused.
        adapter.onBindViewHolder(card, 0);
        waitUntil(() -> card.image.getDrawable() != null);
        // Satelite has an empty image, so the card must swap to the bundled branch_office drawable
        // instead of keeping Roma's picture.
        adapter.onBindViewHolder(card, 1);
        assertEquals(R.drawable.branch_office, shadowOf(card.image.getDrawable()).getCreatedFromResId());
    }
}

/*
 * Tests the final list screen, where a branch's products are spread over three pager pages and
 * toggled in and out of the list to send. openCentro creates a wish list, asks the server for its
 * branches and opens the screen with the first one, Centro, as a branch card would; counter reads
 * the badge of the third tab. The tests cover toggling across pages and storing the sent list,
 * refusing an empty list, storing under a comma-decimal locale with a cover id not in the gallery,
 * and an adapter card rebound to another product.
 */
package mx.raldevex.freshdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import io.realm.Realm;
import mx.raldevex.freshdata.activities.FinalListActivity;
import mx.raldevex.freshdata.activities.MainActivity;
import mx.raldevex.freshdata.adapters.ProductListAdapter;
import mx.raldevex.freshdata.components.DynamicTabBar;
import mx.raldevex.freshdata.model.Category;
import mx.raldevex.freshdata.model.PojoBranchOffice;
import mx.raldevex.freshdata.model.PojoCategory;
import mx.raldevex.freshdata.model.PojoProduct;
import mx.raldevex.freshdata.model.ShoppingListItem;
import mx.raldevex.freshdata.model.User;
import mx.raldevex.freshdata.rest.API;
import mx.raldevex.freshdata.rest.RestClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FinalListTest extends Harness {
    /**
     * Both are set by openCentro and read by the tests and helpers.
     */
    private FinalListActivity activity;
    private ViewPager pager;

    /**
     * Opens the final list for Centro and a wish list of apple, mango and rice, as a branch card
     * does: Centro sells the apple and rice (status 1), not the mango (3), and also sells banana,
     * tomato and lettuce (2).
     */
    private void openCentro(String email, String cover) throws Exception {
        User user = logIn(email);
        user.setLatitude(19.4326);
        user.setLongitude(-99.1332);
        User.setUser(user, app);
        API api = RestClient.getClient();
        int wishList = api.putWishList(user.getId(), "0", "Weekly", cover, "[{\"id\":\"1\"},{\"id\":\"3\"},{\"id\":\"7\"}]").execute().body().getData().getId();
        // Transport 2, no features, a 5000 m radius and the user's position; the first branch of
        // the reply is Centro.
        PojoBranchOffice centro = api.getBranchesPerWishList(user.getId(), wishList, 2, "", 5000, 19.4326, -99.1332).execute().body().getData().get(0);
        // The branch reply is given the wish list and transport by hand, as the branch card passes
        // them on.
        centro.setWish_list_id(wishList);
        centro.setTransport_type(2);
        activity = Robolectric.buildActivity(FinalListActivity.class,
                new Intent(app, FinalListActivity.class).putExtra("list", new Gson().toJson(centro))).setup().get();
        pager = activity.findViewById(R.id.final_list_view_pager);
    }

    private String counter() {
        // The badge of the third tab counts the products currently in the final list.
        return ((TextView) ((DynamicTabBar) activity.findViewById(R.id.final_list_dynamic_tab_bar)).getItem(2)
                .findViewById(R.id.component_tab_bar_item_badge)).getText().toString();
    }

    @Test
    public void productsAreSortedByStatusToggledAndTheFinalListIsStored() throws Exception {
        openCentro("final@example.com", "2");
        assertEquals("2", counter());
        assertEquals(3, page(activity, pager, 0).getAdapter().getItemCount());
        assertEquals(3, page(activity, pager, 1).getAdapter().getItemCount());
        // The third page holds the two products the badge counts.
        assertEquals(2, page(activity, pager, 2).getAdapter().getItemCount());

        tap(page(activity, pager, 0), 1);
        assertEquals("2", counter());
        // Start [1, 7]; tapping the first item of the second page adds product 2, giving 3.
        tap(page(activity, pager, 1), 0);
        assertEquals("3", counter());
        // Tapping the first item of the third page removes product 1, so [1, 7, 2] becomes [7, 2].
        tap(page(activity, pager, 2), 0);
        assertEquals("2", counter());
        assertEquals(2, page(activity, pager, 2).getAdapter().getItemCount());

        View done = activity.findViewById(R.id.final_list_done);
        ((DynamicTabBar) activity.findViewById(R.id.final_list_dynamic_tab_bar)).getItem(0).performClick();
        // The done button hides on the first tab and shows on the third, so each wait lets its
        // transition finish.
        waitUntil(() -> done.getVisibility() != View.VISIBLE);
        ((DynamicTabBar) activity.findViewById(R.id.final_list_dynamic_tab_bar)).getItem(2).performClick();
        waitUntil(() -> done.getVisibility() == View.VISIBLE);
        done.performClick();
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // CLEAR_TOP sends the user back to the existing main screen.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        ShoppingListItem stored = Realm.getDefaultInstance().where(ShoppingListItem.class).findFirst();
        assertEquals("Weekly", stored.getName());
        // The stored list keeps the branch id 1 and transport 2 given in openCentro.
        assertEquals(1, stored.getBranchId());
        assertEquals(2, stored.getTransport());
        // Cover id "2" is resolved to its gallery image URL.
        assertTrue(stored.getImageUrl().endsWith("vegetables-1.jpeg"));
        assertEquals(7, stored.getProducts().get(0).getId());
        // Products are stored in the order left above: 7, then 2.
        assertEquals(2, stored.getProducts().get(1).getId());
    }

    @Test
    public void anEmptyFinalListIsNotSent() throws Exception {
        openCentro("empty@example.com", "2");
        tap(page(activity, pager, 2), 1);
        // Removing index 1 then index 0 empties [1, 7], so the badge shows 0.
        tap(page(activity, pager, 2), 0);
        assertEquals("0", counter());
        activity.findViewById(R.id.final_list_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // An empty list is refused with a toast and no screen is started.
        assertEquals(app.getString(R.string.list_empty), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(""));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aCommaDecimalLocaleAndACoverMissingFromTheGalleryStillStoreTheList() throws Exception {
        Locale before = Locale.getDefault();
        // Spanish formats decimals with a comma; the finally restores the default so later tests
        // are unaffected.
        Locale.setDefault(new Locale("es", "ES"));
        try {
            openCentro("locale@example.com", "9");
            activity.findViewById(R.id.final_list_done).performClick();
            waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        } finally {
            Locale.setDefault(before);
        }
        ShoppingListItem stored = Realm.getDefaultInstance().where(ShoppingListItem.class).findFirst();
        assertEquals(9, stored.getImageId());
        // Cover "9" is not in the gallery, so the id is kept and no URL is stored.
        assertNull(stored.getImageUrl());
    }

    @Test
    public void aRecycledProductCardShowsOnlyItsOwnBadgesLookAndClicks() {
        Gson gson = new Gson();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Category 1 gives both products a colour and an icon.
        realm.copyToRealmOrUpdate(new Category(gson.fromJson("{id: 1, color: '#E53935', image: 'http://localhost/fruits.png'}", PojoCategory.class)));
        realm.commitTransaction();
        List<PojoProduct> products = List.of(gson.fromJson("{id: 3, categoryId: 1, status: 3, features: '1,2,3,4'}", PojoProduct.class),
                gson.fromJson("{id: 1, categoryId: 1, status: 1, features: ''}", PojoProduct.class));

        // Binding product 3, with status 3 and all four features, then product 1, with status 1
        // and none, must undo every badge, filter and strike-through of the first bind.
        ProductListAdapter badges = new ProductListAdapter(products, null);
        ProductListAdapter.ViewHolder card = badges.onCreateViewHolder(new FrameLayout(app), 0);
        badges.onBindViewHolder(card, 0);
        badges.onBindViewHolder(card, 1);
        for (View badge : new View[]{card.bio, card.fairTrade, card.gmo, card.endemic}) assertEquals(0f, badge.getAlpha(), 0);
        assertNull(card.icon.getColorFilter());
        assertEquals(0, card.name.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);

        List<PojoProduct> tapped = new ArrayList<>();
        ProductListAdapter clicks = new ProductListAdapter(products, tapped::add);
        card = clicks.onCreateViewHolder(new FrameLayout(app), 0);
        clicks.onBindViewHolder(card, 1);
        // The card is last bound to the status 3 product, so the listener set for product 1 must
        // not fire on it.
        clicks.onBindViewHolder(card, 0);
        card.mView.performClick();
        assertTrue(tapped.isEmpty());
    }
}

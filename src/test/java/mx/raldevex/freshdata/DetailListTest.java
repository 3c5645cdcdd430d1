/*
 * Tests the saved-list detail screen, which is opened by list id and shows the branch of that
 * list. storeList creates a wish list and a shopping list on the server, then copies the reply
 * into Realm with the local products 1 and 7, as the final list does; open launches the screen for
 * an id. The tests cover the fetched branch with its contact buttons, map marker, transport icon
 * and statistics link; a recreated screen that shows its products once; and a branch already in
 * Realm being shown without a request.
 */
package mx.raldevex.freshdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;
import mx.raldevex.freshdata.activities.DetailListActivity;
import mx.raldevex.freshdata.activities.StatisticsActivity;
import mx.raldevex.freshdata.model.BranchOffice;
import mx.raldevex.freshdata.model.PojoBranchOffice;
import mx.raldevex.freshdata.model.PojoProduct;
import mx.raldevex.freshdata.model.PojoShoppingList;
import mx.raldevex.freshdata.model.Product;
import mx.raldevex.freshdata.model.ShoppingListItem;
import mx.raldevex.freshdata.model.User;
import mx.raldevex.freshdata.rest.API;
import mx.raldevex.freshdata.rest.RestClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DetailListTest extends Harness {

    /** Stores a car trip to Centro for apple and rice, on the back end and locally, as the final list does. */
    private int storeList(String email) throws Exception {
        User user = logIn(email);
        API api = RestClient.getClient();
        // The wish list must exist on the server first, since the shopping list refers to its id.
        int wishList = api.putWishList(user.getId(), "0", "Trip", "1", "[{\"id\":\"1\"},{\"id\":\"7\"}]").execute().body().getData().getId();
        PojoShoppingList list = api.putShoppingList(user.getId(), wishList, 1, 2, 19.4, -99.1, 3.1f,
                "[{\"id\": \"1\", \"ghg\": \"0.4\", \"features\": \"1\"},{\"id\": \"7\", \"ghg\": \"2.7\", \"features\": \"\"}]").execute().body().getData();
        Realm realm = Realm.getDefaultInstance();
        List<PojoProduct> products = new ArrayList<>();
        // Only products 1 and 7 are attached, matching the JSON sent above, so the screen later
        // shows two rows.
        for (Product product : realm.where(Product.class).findAll())
            if (product.getId() == 1 || product.getId() == 7) products.add(new PojoProduct(product));
        list.setProducts(products);
        // Realm writes need a transaction; copyToRealmOrUpdate replaces an item with the same
        // primary key instead of failing.
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(new ShoppingListItem(list));
        realm.commitTransaction();
        // The server's list id is what the screen takes as its "listId" extra.
        return list.getId();
    }

    private DetailListActivity open(int listId) {
        return Robolectric.buildActivity(DetailListActivity.class,
                new Intent(app, DetailListActivity.class).putExtra("listId", listId)).setup().get();
    }

    @Test
    public void theListShowsItsBranchFetchedWithContactsMapTransportAndStatistics() throws Exception {
        DetailListActivity detail = open(storeList("detail@example.com"));
        TextView name = detail.findViewById(R.id.detail_list_branch_name);
        // The branch is fetched after the screen opens, so the name stays empty until the reply is
        // bound.
        waitUntil(() -> name.getText().length() > 0);
        assertEquals("Centro", name.getText().toString());
        assertEquals("Organic market in the historic centre.", ((TextView) detail.findViewById(R.id.detail_list_branch_description)).getText().toString());
        // The fetched branch is also kept in Realm under id 1, which the last test relies on.
        assertNotNull(Realm.getDefaultInstance().where(BranchOffice.class).equalTo("id", 1).findFirst());

        ImageButton phone = detail.findViewById(R.id.detail_list_branch_phone);
        ImageButton twitter = detail.findViewById(R.id.detail_list_branch_twitter);
        // Only the phone has a colour filter, and the untinted Twitter button starts nothing when
        // tapped.
        assertNotNull(phone.getColorFilter());
        assertNull(twitter.getColorFilter());
        twitter.performClick();
        assertNull(shadowOf(detail).getNextStartedActivity());
        phone.performClick();
        Intent call = shadowOf(detail).getNextStartedActivity();
        // The number opens through ACTION_VIEW with a tel: URI, not as a direct call.
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:+525555550101", call.getDataString());

        List<GoogleMap> maps = new ArrayList<>();
        ((SupportMapFragment) detail.getSupportFragmentManager().findFragmentById(R.id.detail_list_map)).getMapAsync(maps::add);
        // The marker is placed once both the map and the branch are ready, so the wait covers
        // both.
        waitUntil(() -> !maps.isEmpty() && !maps.get(0).getMarkers().isEmpty());
        assertEquals(19.4326, maps.get(0).getMarkers().get(0).getPosition().latitude, 1e-6);
        assertEquals(R.drawable.city_car, shadowOf(((ImageView) detail.findViewById(R.id.scrolling_transport)).getDrawable()).getCreatedFromResId());

        detail.findViewById(R.id.detail_list_statistics).performClick();
        Intent statistics = shadowOf(detail).getNextStartedActivity();
        assertEquals(StatisticsActivity.class.getName(), statistics.getComponent().getClassName());
        // The statistics screen is handed the same list id.
        assertEquals(detail.getIntent().getIntExtra("listId", 0), statistics.getIntExtra("listId", 0));
    }

    @Test
    public void aRecreatedListShowsItsProductsOnceAndDropsTheReplyToTheClosedOne() throws Exception {
        Intent intent = new Intent(app, DetailListActivity.class).putExtra("listId", storeList("again@example.com"));
        // This first instance is destroyed before its reply can arrive; that reply must not reach
        // the screens that follow.
        Robolectric.buildActivity(DetailListActivity.class, intent).create().destroy();
        ActivityController<DetailListActivity> controller = Robolectric.buildActivity(DetailListActivity.class, intent).setup();
        // recreate() builds a fresh activity, which must not add a second products fragment beside
        // the restored one.
        controller.recreate();
        TextView name = controller.get().findViewById(R.id.detail_list_branch_name);
        waitUntil(() -> name.getText().length() > 0);
        // The sleep gives late replies, including the closed screen's, time to reach the main
        // looper, and idle then runs them; without this a stray reply arriving after the wait
        // would go unnoticed.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> lists = new ArrayList<>();
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments())
            if (fragment.getId() == R.id.detail_list_products) lists.add(fragment);
        // Exactly one products fragment with its two rows.
        assertEquals(1, lists.size());
        assertEquals(2, ((RecyclerView) lists.get(0).getView()).getAdapter().getItemCount());
    }

    @Test
    public void aStoredBranchShowsWithoutARequest() throws Exception {
        int listId = storeList("stored@example.com");
        Gson gson = new Gson();
        // The real Centro is fetched and turned into JSON so the copy keeps every field but the
        // name.
        String centro = gson.toJson(RestClient.getClient().branchDetail(1, User.getUser(app).getId()).execute().body().getData());
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // The replace matches only the quoted full name, so no other field changes.
        realm.copyToRealmOrUpdate(new BranchOffice(gson.fromJson(centro.replace("\"Centro\"", "\"Centro, as stored\""), PojoBranchOffice.class)));
        realm.commitTransaction();
        // No wait precedes the read, so the stored name must already be shown by the end of setup,
        // before any request could answer.
        assertEquals("Centro, as stored", ((TextView) open(listId).findViewById(R.id.detail_list_branch_name)).getText().toString());
    }
}

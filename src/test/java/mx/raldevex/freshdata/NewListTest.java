/*
 * Drives the list editor: pager page 1 lists the catalogue, page 2 shows the cart, and the badge
 * on tab 2 of the tab bar counts the items in the cart. Each test logs in first so that the
 * catalogue is already synced into Realm. Taps toggle products in and out of the cart, the gallery
 * dialog sets the list's name and cover, and Next sends the cart as a JSON "wishList" extra to the
 * branch offices screen. After every tap the page is fetched again through Harness.page, which
 * waits until the list is laid out before the next tap.
 */
package mx.raldevex.freshdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;

import io.realm.Realm;
import mx.raldevex.freshdata.activities.BranchOfficesActivity;
import mx.raldevex.freshdata.activities.NewListActivity;
import mx.raldevex.freshdata.components.DynamicTabBar;
import mx.raldevex.freshdata.components.GalleryDialog;
import mx.raldevex.freshdata.model.Product;
import mx.raldevex.freshdata.model.ShoppingListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewListTest extends Harness {

    /**
     * Reads the badge text on tab 2 of the tab bar, which is the cart's item count as a string.
     */
    private static String badge(NewListActivity activity) {
        return ((TextView) ((DynamicTabBar) activity.findViewById(R.id.new_list_dynamic_tab_bar)).getItem(2).findViewById(R.id.component_tab_bar_item_badge)).getText().toString();
    }

    @Test
    public void theCartIsSentAsAWishListWithItsNameAndCoverAndBranchesOpen() throws Exception {
        logIn("newlist@example.com");
        NewListActivity activity = Robolectric.buildActivity(NewListActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.new_list_view_pager);
        RecyclerView products = page(activity, pager, 1);
        assertEquals(8, products.getAdapter().getItemCount());
        // Positions 0, 2, 1 and 1 are tapped; the second tap on position 1 takes that product out
        // again, so the cart ends with 2 items, which are later sent as ids 1 and 3.
        tap(products, 0);
        tap(page(activity, pager, 1), 2);
        tap(page(activity, pager, 1), 1);
        tap(page(activity, pager, 1), 1);
        assertEquals("2", badge(activity));
        RecyclerView cart = page(activity, pager, 2);
        assertEquals(2, cart.getAdapter().getItemCount());

        activity.findViewById(R.id.new_list_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GalleryDialog gallery = (GalleryDialog) activity.getSupportFragmentManager().findFragmentByTag("GalleryDialog");
        ((EditText) gallery.getDialog().findViewById(R.id.dialog_gallery_edit)).setText("Weekend");
        RecyclerView covers = gallery.getDialog().findViewById(R.id.dialog_gallery_grid);
        // findViewHolderForAdapterPosition returns null until that cell of the cover grid is laid
        // out, so the test waits before tapping it.
        waitUntil(() -> covers.findViewHolderForAdapterPosition(2) != null);
        tap(covers, 2);
        ((AlertDialog) gallery.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button applies the name typed in the dialog as the toolbar title.
        assertEquals("Weekend", ((CollapsingToolbarLayout) activity.findViewById(R.id.new_list_ctlLayout)).getTitle().toString());

        activity.findViewById(R.id.new_list_next).performClick();
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BranchOfficesActivity.class.getName(), next.getComponent().getClassName());
        // The extra is JSON that Gson turns back into a ShoppingListItem.
        ShoppingListItem wishList = new Gson().fromJson(next.getStringExtra("wishList"), ShoppingListItem.class);
        assertEquals("Weekend", wishList.getName());
        // The cover tapped at grid position 2 arrives as image id 3, the server id is 1, and the
        // products keep the catalogue order of ids 1 and 3.
        assertEquals(3, wishList.getImageId());
        assertEquals(1, wishList.getServerId());
        assertEquals(2, wishList.getProducts().size());
        assertEquals(1, wishList.getProducts().get(0).getId());
        assertEquals(3, wishList.getProducts().get(1).getId());
    }

    @Test
    public void anEmptyCartSendsNothing() throws Exception {
        logIn("empty@example.com");
        NewListActivity activity = Robolectric.buildActivity(NewListActivity.class).setup().get();
        // With an empty cart, Next must only show the "Lista vacía" toast: no fragment is tagged
        // "" and no screen is started.
        activity.findViewById(R.id.new_list_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lista vacía", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("") == null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aStoredListOpensWithItsProductsInTheCart() throws Exception {
        logIn("edit@example.com");
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        ShoppingListItem list = new ShoppingListItem();
        list.setId(5);
        list.setName("Stored");
        list.setImageId(3);
        // The stored list refers to the synced catalogue's products with ids 2 and 4, which is why
        // the list is built inside the open transaction.
        list.getProducts().add(realm.where(Product.class).equalTo("id", 2).findFirst());
        list.getProducts().add(realm.where(Product.class).equalTo("id", 4).findFirst());
        realm.copyToRealmOrUpdate(list);
        realm.commitTransaction();

        // The listId extra of 5 makes the editor load the stored list instead of starting a new
        // one.
        NewListActivity activity = Robolectric.buildActivity(NewListActivity.class,
                new Intent(app, NewListActivity.class).putExtra("listId", 5)).setup().get();
        assertEquals("2", badge(activity));
        assertEquals("Stored", ((CollapsingToolbarLayout) activity.findViewById(R.id.new_list_ctlLayout)).getTitle().toString());
        ViewPager pager = activity.findViewById(R.id.new_list_view_pager);
        // Each of the catalogue's 8 products is listed once, the stored ones among them.
        assertEquals(8, page(activity, pager, 1).getAdapter().getItemCount());
        assertEquals(2, page(activity, pager, 2).getAdapter().getItemCount());
        // Position 1 holds one of the stored products, so tapping it takes it out of the cart,
        // leaving 1 item on both the badge and the cart page.
        tap(page(activity, pager, 1), 1);
        assertEquals("1", badge(activity));
        assertEquals(1, page(activity, pager, 2).getAdapter().getItemCount());
        // The list keeps its own cover when it is sent again.
        activity.findViewById(R.id.new_list_next).performClick();
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(3, new Gson().fromJson(shadowOf(activity).getNextStartedActivity().getStringExtra("wishList"), ShoppingListItem.class).getImageId());
    }
}

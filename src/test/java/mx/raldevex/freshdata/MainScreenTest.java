/*
 * Exercises the main screen after a real login through Harness.logIn. The tests cover the drawer
 * header and menu swapping the main_content fragment, a back press that closes the drawer, a
 * location fix being written to the user, the FAQ list, shopping lists read from Realm, and a
 * saved profile picture showing up in the header. showing builds a main activity and selects a
 * drawer item, then idles the main looper so that the fragment change is committed before the test
 * reads it.
 */
package mx.raldevex.freshdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import io.realm.Realm;
import mx.raldevex.freshdata.activities.DetailListActivity;
import mx.raldevex.freshdata.activities.MainActivity;
import mx.raldevex.freshdata.activities.NewListActivity;
import mx.raldevex.freshdata.activities.ProfileActivity;
import mx.raldevex.freshdata.fragments.BranchesMapFragment;
import mx.raldevex.freshdata.fragments.FAQFragment;
import mx.raldevex.freshdata.fragments.ShoppingListFragment;
import mx.raldevex.freshdata.fragments.StatisticsFragment;
import mx.raldevex.freshdata.model.ShoppingListItem;
import mx.raldevex.freshdata.model.User;
import mx.raldevex.freshdata.utils.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends Harness {

    @Test
    public void drawerShowsTheUserAndSwapsTheContent() throws Exception {
        logIn("main@example.com");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs posted work such as pending fragment transactions, so the header and content
        // are in place before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertEquals("Tester", ((TextView) nav.getHeaderView(0).findViewById(R.id.nav_header_profile_name)).getText().toString());
        assertNotNull(((ImageView) nav.getHeaderView(0).findViewById(R.id.nav_header_background_image)).getDrawable());
        // With nothing selected yet, the content starts as the branches map and its menu item is
        // checked.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof BranchesMapFragment);
        assertTrue(nav.getMenu().findItem(R.id.nav_branches).isChecked());

        // The two arrays run in parallel: selecting items[i] must put an instance of exactly
        // fragments[i] in main_content, so their orders must match.
        int[] items = {R.id.nav_statics, R.id.nav_faq, R.id.nav_shopping_lists};
        Class<?>[] fragments = {StatisticsFragment.class, FAQFragment.class, ShoppingListFragment.class};
        for (int i = 0; i < items.length; i++) {
            nav.getMenu().performIdentifierAction(items[i], 0);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(fragments[i], main.getSupportFragmentManager().findFragmentById(R.id.main_content).getClass());
        }

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Opening without animation makes the drawer open at once, so the back press has an open
        // drawer to close.
        drawer.openDrawer(GravityCompat.START, false);
        main.onBackPressed();
        waitUntil(() -> { drawer.computeScroll(); return !drawer.isDrawerOpen(GravityCompat.START); }); // a frame's scroll step
        // The back press must only close the drawer; if the activity began finishing instead, this
        // fails.
        assertFalse(main.isFinishing());

        // Tapping the header's profile picture must start the profile screen.
        nav.getHeaderView(0).findViewById(R.id.nav_header_profile_picture).performClick();
        assertEquals(ProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLocationFixIsSavedToTheUser() throws Exception {
        logIn("where@example.com");
        // The fix is set before the activity is built, so the GPS provider already has a recent
        // last known location when the screen starts up.
        locateAt(19.4326, -99.1332);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Play services are missing here: their dialog shows, and coming back from its resolution
        // (request 24, which has no screen in this host) leads on to the platform providers.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(main).callOnActivityResult(24, Activity.RESULT_OK, null);
        // The coordinates are read back from the stored user and compared with a tolerance of 1e-6
        // degrees.
        User saved = User.getUser(app);
        assertEquals(19.4326, saved.getLatitude(), 1e-6);
        assertEquals(-99.1332, saved.getLongitude(), 1e-6);
    }

    /**
     * Selects the drawer item through performIdentifierAction and idles the looper so the new
     * fragment is in main_content when this returns.
     */
    private MainActivity showing(int item) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void faqShowsEachQuestionWithItsAnswer() throws Exception {
        logIn("faq@example.com");
        // The FAQ fragment's root view is the ListView itself, so its view can be cast directly.
        ListView faq = (ListView) showing(R.id.nav_faq).getSupportFragmentManager().findFragmentById(R.id.main_content).getView();
        String[] questions = app.getResources().getStringArray(R.array.faq_questions);
        // There is one row per question, and row 0 pairs the first question in text1 with the
        // first answer in text2.
        assertEquals(questions.length, faq.getAdapter().getCount());
        View row = faq.getAdapter().getView(0, null, faq);
        assertEquals(questions[0], ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(app.getResources().getStringArray(R.array.faq_answers)[0], ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void shoppingListsOpenEditOrStartAList() throws Exception {
        logIn("lists@example.com");
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Two lists with ids 1 and 2 are saved; copyToRealmOrUpdate replaces any stored list with
        // the same id, so a rerun cannot duplicate them.
        for (int id = 1; id <= 2; id++) {
            ShoppingListItem list = new ShoppingListItem();
            list.setId(id);
            list.setName("List " + id);
            realm.copyToRealmOrUpdate(list);
        }
        realm.commitTransaction();
        MainActivity main = showing(R.id.nav_shopping_lists);
        ListView lists = main.findViewById(R.id.shopping_lists);
        // The adapter items are list names, and position 1 holds "List 2".
        assertEquals("List 2", lists.getAdapter().getItem(1));

        // A click on position 1 opens that list's detail with listId 2; a long click on position 0
        // opens the editor with listId 1.
        lists.performItemClick(null, 1, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailListActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(2, open.getIntExtra("listId", 0));
        lists.getOnItemLongClickListener().onItemLongClick(lists, null, 0, 0);
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(NewListActivity.class.getName(), edit.getComponent().getClassName());
        // The default of -1 here tells a missing extra apart from an id of 0.
        assertEquals(1, edit.getIntExtra("listId", -1));
        main.findViewById(R.id.shopping_lists_new).performClick();
        // The new-list button opens the editor with no listId, which is how a fresh list is
        // started.
        Intent start = shadowOf(main).getNextStartedActivity();
        assertEquals(NewListActivity.class.getName(), start.getComponent().getClassName());
        assertFalse(start.hasExtra("listId"));
    }

    @Test
    public void aSavedPictureWithoutItsHeaderStillOpensTheMainScreen() throws Exception {
        logIn("picture@example.com");
        // Saves an 8×8 bitmap as profile_picture.jpg while no header picture is saved, and the
        // main screen must still open and fill the header picture.
        Util.saveBitmap(app, "profile_picture.jpg", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView picture = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.nav_header_profile_picture);
        // waitUntil pumps the looper until the drawable is set, and fails after its 15-second
        // limit.
        waitUntil(() -> picture.getDrawable() != null);
    }
}

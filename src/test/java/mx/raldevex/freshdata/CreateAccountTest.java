/*
 * Walks through sign-up: picking a profile picture, filling the form, sending it and landing on
 * the main screen with Realm seeded with example data. centreColor decodes a saved JPEG from FILES
 * and reads its middle pixel, so picture changes are checked by colour, not by file name. The
 * second test checks that an invalid form stops before anything is sent or stored.
 */
package mx.raldevex.freshdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;

import io.realm.Realm;
import mx.raldevex.freshdata.activities.CreateAccountActivity;
import mx.raldevex.freshdata.activities.MainActivity;
import mx.raldevex.freshdata.model.Category;
import mx.raldevex.freshdata.model.GalleryImage;
import mx.raldevex.freshdata.model.Product;
import mx.raldevex.freshdata.model.ShoppingListItem;
import mx.raldevex.freshdata.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreateAccountTest extends Harness {

    private static int centreColor(String file) {
        // The file must already exist, as decodeFile returns null for a missing one.
        Bitmap bitmap = BitmapFactory.decodeFile(new File(FILES, file).getPath());
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void signUpWithAPickedPictureStoresTheUserAndTheExampleListAndOpensMain() throws Exception {
        CreateAccountActivity activity = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        // Opening the screen already writes a default avatar and a header, so their centre colour
        // is the baseline for the change below.
        int defaultAvatar = centreColor("profile_picture.jpg");
        assertTrue(new File(FILES, "header_picture.jpg").exists());

        activity.findViewById(R.id.create_account_profile).performClick();
        answerPick(activity, Color.RED);
        // The picker's intent is dropped so the later wait only sees the main screen being
        // started.
        shadowOf(activity).clearNextStartedActivities();
        assertTrue(centreColor("profile_picture.jpg") != defaultAvatar);
        // A uniformly red picture stays red under a box blur, since every average is of equal
        // pixels; the 200 threshold leaves room for JPEG loss.
        assertTrue(Color.red(centreColor("header_picture.jpg")) > 200);

        ((EditText) activity.findViewById(R.id.create_account_name)).setText("Dani Ruiz");
        ((EditText) activity.findViewById(R.id.create_account_email)).setText("dani@example.com");
        ((EditText) activity.findViewById(R.id.input_password_text)).setText("secret4");
        activity.findViewById(R.id.create_account_btn).performClick();
        // Sign-up answers asynchronously, so the wait ends when the next screen is started.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        User user = User.getUser(app);
        assertTrue(user.isLogged());
        assertNotNull(user.getImage());
        Realm realm = Realm.getDefaultInstance();
        // The seed: 3 categories, 4 gallery images, 8 products, and an example list holding all 8
        // with a cover file on disk.
        assertEquals(3, realm.where(Category.class).findAll().size());
        assertEquals(4, realm.where(GalleryImage.class).findAll().size());
        assertEquals(8, realm.where(Product.class).findAll().size());
        ShoppingListItem example = realm.where(ShoppingListItem.class).findFirst();
        assertEquals("Example list", example.getName());
        assertEquals(8, example.getProducts().size());
        assertTrue(new File(example.getImagePath()).exists());
    }

    @Test
    public void anInvalidFormSendsNothing() {
        CreateAccountActivity activity = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.create_account_email)).setText("dani@example");
        activity.findViewById(R.id.create_account_btn).performClick();
        // Runs anything the click posted, so a request started by it would be visible below.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(((EditText) activity.findViewById(R.id.create_account_name)).getError());
        assertNotNull(((EditText) activity.findViewById(R.id.create_account_email)).getError());
        // No fragment was added and the user stays logged out, so nothing went out for the invalid
        // form.
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
        assertFalse(User.getUser(app).isLogged());
    }
}

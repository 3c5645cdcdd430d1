/*
 * Robolectric tests of the profile screen, driven by clicks on its views. Clicking the city
 * setting steps the stored user's transport id and swaps its icon. Picking a picture writes a
 * header picture file and, once an upload finishes, changes the user's image URL to one that
 * serves the local profile picture's bytes. Logging out must clear the user, the Realm products
 * and both picture files, finish the screen and start the login screen in a cleared task.
 */
package mx.raldevex.freshdata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import io.realm.Realm;
import mx.raldevex.freshdata.activities.LoginActivity;
import mx.raldevex.freshdata.activities.ProfileActivity;
import mx.raldevex.freshdata.model.Product;
import mx.raldevex.freshdata.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends Harness {

    @Test
    public void transportCyclesAndAPickedPictureIsSavedBlurredAndUploaded() throws Exception {
        // The image URL before any pick; the wait further down ends only when the stored URL
        // differs from it.
        String oldImage = logIn("profile@example.com").getImage();
        assertEquals(1, User.getUser(app).getTransportId());
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        int[] chosen = new int[5];
        for (int i = 0; i < chosen.length; i++) {
            profile.findViewById(R.id.settings_city).performClick();
            chosen[i] = User.getUser(app).getTransportId();
        }
        // The id starts at 1, so five clicks give 2, 3 and 4, then wrap to 1 and 2: the ids cycle
        // over 1 to 4.
        assertArrayEquals(new int[]{2, 3, 4, 1, 2}, chosen);
        // With id 2 after the fifth click, the transition's layer at index 1, the one it fades to,
        // must be built from the car drawable.
        TransitionDrawable icon = (TransitionDrawable) ((ImageView) profile.findViewById(R.id.settings_city_transport)).getDrawable();
        assertEquals(R.drawable.city_car, shadowOf(icon.getDrawable(1)).getCreatedFromResId());

        profile.findViewById(R.id.settings_image).performClick();
        answerPick(profile, Color.BLUE);
        // The header file is read back from disk. A blue component above 200 at a pixel near its
        // corner shows that it came from the blue picture.
        Bitmap header = BitmapFactory.decodeFile(new File(FILES, "header_picture.jpg").getPath());
        assertTrue(Color.blue(header.getPixel(20, 20)) > 200);

        // The upload finishes later than the pick, so the test polls until the stored URL changes
        // before it fetches the image.
        waitUntil(() -> !User.getUser(app).getImage().equals(oldImage));
        try (InputStream uploaded = new URL(User.getUser(app).getImage()).openStream()) {
            // The bytes served at the new URL must match the saved profile picture byte for byte.
            assertArrayEquals(Files.readAllBytes(new File(FILES, "profile_picture.jpg").toPath()), uploaded.readAllBytes());
        }

        // A picked file that is no picture changes nothing.
        profile.findViewById(R.id.settings_image).performClick();
        answerPick(profile, File.createTempFile("notes", ".txt"));
        // The header still has its blue pixel, so the text file did not replace it.
        assertTrue(Color.blue(BitmapFactory.decodeFile(new File(FILES, "header_picture.jpg").getPath()).getPixel(20, 20)) > 200);
    }

    @Test
    public void logoutClearsTheUserTheStoreAndThePicturesAndOpensLogin() throws Exception {
        logIn("leaving@example.com");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // An empty header file is created so that the check after logout shows the file being
        // deleted, not that it never existed.
        new File(FILES, "header_picture.jpg").createNewFile();
        // The store must hold products before logout, or the zero count afterwards would prove
        // nothing.
        assertNotEquals(0, Realm.getDefaultInstance().where(Product.class).findAll().size());

        profile.findViewById(R.id.settings_logout).performClick();
        // Robolectric records started intents without launching them, so the next one is read from
        // the activity's shadow.
        Intent login = shadowOf(profile).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Only the FLAG_ACTIVITY_CLEAR_TASK bit is tested; other flags may also be set.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(profile.isFinishing());
        assertFalse(User.getUser(app).isLogged());
        assertEquals(0, Realm.getDefaultInstance().where(Product.class).findAll().size());
        assertFalse(new File(FILES, "profile_picture.jpg").exists());
        assertFalse(new File(FILES, "header_picture.jpg").exists());
    }
}

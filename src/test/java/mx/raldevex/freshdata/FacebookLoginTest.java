/*
 * Checks the Facebook button on the login screen, with FacebookSdk.setTestAccount supplying the
 * profile. The first test taps twice with the same account, clearing the user after each run, so
 * the first run signs up and the second logs in; both must reach the main screen with the picture
 * and its blurred header saved. The second test sets no account and expects the login screen to
 * stay.
 */
package mx.raldevex.freshdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.FacebookSdk;

import java.io.File;
import java.time.Duration;

import mx.raldevex.freshdata.activities.LoginActivity;
import mx.raldevex.freshdata.activities.MainActivity;
import mx.raldevex.freshdata.model.User;
import mx.raldevex.freshdata.rest.RestClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest extends Harness {

    private LoginActivity tapFacebook() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_facebook_btn).performClick();
        return login;
    }

    @Test
    public void facebookSignsUpThenLogsInWithThePictureAndItsBlur() throws Exception {
        // The picture is an image on the REST server, so both saved files come from a real
        // download.
        FacebookSdk.setTestAccount(new JSONObject().put("id", "10001").put("name", "Eva Face")
                .put("email", "eva@example.com").put("picture", RestClient.BASE_URL + "images/basket-1.jpeg"));
        for (int run = 0; run < 2; run++) {
            LoginActivity login = tapFacebook();
            waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
            assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
            assertTrue(new File(FILES, "profile_picture.jpg").exists());
            assertTrue(new File(FILES, "header_picture.jpg").exists());
            assertTrue(User.getUser(app).isLogged());
            // The same id "1" on both runs shows the second tap found the existing account rather
            // than creating another.
            assertEquals("1", User.getUser(app).getId());
            // Clearing the user makes the next run start logged out.
            User.getUser(app).clearUser(app);
        }
    }

    @Test
    public void nobodySignedInLeavesTheLoginScreen() throws Exception {
        LoginActivity login = tapFacebook();
        // idleFor runs the main-looper work due within one second; nothing is started and no user
        // is stored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(User.getUser(app).isLogged());
    }
}

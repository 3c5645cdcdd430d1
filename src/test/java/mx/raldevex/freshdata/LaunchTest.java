/*
 * Checks which screen the splash opens: the login screen when the stored user has been cleared,
 * and the main screen once a user marked as logged in has been saved. The class does not extend
 * Harness, so it clears the user itself rather than relying on a shared reset. nextScreen builds a
 * new splash activity for each check and pumps the main looper until that activity starts another
 * one.
 */
package mx.raldevex.freshdata;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mx.raldevex.freshdata.activities.LoginActivity;
import mx.raldevex.freshdata.activities.MainActivity;
import mx.raldevex.freshdata.activities.SplashActivity;
import mx.raldevex.freshdata.model.User;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void splashOpensLoginWhenNobodyIsLoggedInAndMainOnceAUserIs() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        User.getUser(app).clearUser(app);
        assertEquals(LoginActivity.class.getName(), nextScreen().getComponent().getClassName());

        // setLogged alone only changes this object; setUser stores it, and destroySingleton is
        // then called on the instance before the splash is built again.
        User user = User.getUser(app);
        user.setLogged(true);
        User.setUser(user, app);
        user.destroySingleton();
        assertEquals(MainActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    /**
     * Polls for up to five seconds, idling the main looper and sleeping 50 ms between checks, and
     * returns null if the splash started nothing in that time.
     */
    private Intent nextScreen() throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next;
        long end = System.currentTimeMillis() + 5000;
        while ((next = shadowOf(splash).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return next;
    }
}

/*
 * Drives the login screen against the in-process back end that Harness starts. Each test first
 * registers an account straight through the REST client, then fills the form with fillIn and
 * submits it with the button or the keyboard's Done action. Because the login call answers
 * asynchronously, the tests wait on Harness.waitUntil for either a started activity or a toast
 * before they assert. A successful login is checked in the stored User, in the Realm catalogue and
 * in the picture files saved under FILES.
 */
package mx.raldevex.freshdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.io.File;

import io.realm.Realm;
import mx.raldevex.freshdata.activities.LoginActivity;
import mx.raldevex.freshdata.activities.MainActivity;
import mx.raldevex.freshdata.model.Category;
import mx.raldevex.freshdata.model.GalleryImage;
import mx.raldevex.freshdata.model.Product;
import mx.raldevex.freshdata.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends Harness {

    /**
     * Builds a new activity on every call, so the text, field errors and pending intents left by
     * an earlier attempt never carry into the next one.
     */
    private LoginActivity fillIn(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.input_password_text)).setText(password);
        return login;
    }

    @Test
    public void logInStoresTheUserSyncsTheCatalogueAndOpensMain() throws Exception {
        String id = register("Ana", "ana@example.com", "secret1");
        LoginActivity login = fillIn("ana@example.com", "secret1");
        login.findViewById(R.id.login_btn).performClick();

        // peek leaves the intent queued, so the next line can still take it with
        // getNextStartedActivity.
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        User user = User.getUser(app);
        assertTrue(user.isLogged());
        assertEquals(id, user.getId());
        Realm realm = Realm.getDefaultInstance();
        // These counts are those of the catalogue the back end serves: 3 categories, 8 products
        // and 4 gallery images.
        assertEquals(3, realm.where(Category.class).findAll().size());
        assertEquals(8, realm.where(Product.class).findAll().size());
        assertEquals(4, realm.where(GalleryImage.class).findAll().size());
        // Each synced gallery image must also have a file of the same name in FILES, and the name
        // is used as the failure message.
        for (GalleryImage image : realm.where(GalleryImage.class).findAll())
            assertTrue(image.getName(), new File(FILES, image.getName()).exists());
    }

    @Test
    public void invalidFieldsSendNothingAWrongPasswordShowsTheServerErrorAndDoneLogsIn() throws Exception {
        register("Bea", "bea@example.com", "secret2");
        // "bea@" fails the email check and the empty password fails its own check, so both fields
        // should get an error.
        LoginActivity login = fillIn("bea@", "");
        login.findViewById(R.id.login_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(((EditText) login.findViewById(R.id.login_email)).getError());
        assertNotNull(((EditText) login.findViewById(R.id.input_password_text)).getError());
        // An empty fragment list means no dialog fragment was added, which the test takes to mean
        // the request never started.
        assertTrue(login.getSupportFragmentManager().getFragments().isEmpty());
        // The keyboard's Done checks the form as the button does, and showing the password keeps
        // the field a text field.
        LoginActivity invalid = fillIn("bea@", "");
        EditText password = invalid.findViewById(R.id.input_password_text);
        invalid.findViewById(R.id.input_password_toggle).performClick();
        // Masking with TYPE_MASK_CLASS keeps only the class bits, so the variation flag set by the
        // toggle does not matter: TYPE_CLASS_TEXT combined with a visible-password variation still
        // yields TYPE_CLASS_TEXT.
        assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType() & InputType.TYPE_MASK_CLASS);
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(((EditText) invalid.findViewById(R.id.login_email)).getError());
        assertTrue(invalid.getSupportFragmentManager().getFragments().isEmpty());

        login = fillIn("bea@example.com", "wrong");
        login.findViewById(R.id.login_btn).performClick();
        // The server rejects the wrong password asynchronously, so the test waits for the toast;
        // its text is the server's message after an "Error: " prefix.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Error: Wrong email or password", ShadowToast.getTextOfLatestToast());
        // Nothing started and the stored user still not logged in show that a failed login leaves
        // no state behind.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(User.getUser(app).isLogged());

        // With valid credentials, Done on the password field must log in exactly as the button
        // does.
        LoginActivity done = fillIn("bea@example.com", "secret2");
        ((EditText) done.findViewById(R.id.input_password_text)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitUntil(() -> shadowOf(done).peekNextStartedActivity() != null);
        assertTrue(User.getUser(app).isLogged());
    }
}

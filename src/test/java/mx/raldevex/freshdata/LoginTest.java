package mx.raldevex.freshdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends Harness {

    @Test
    public void logInStoresTheUserSyncsTheCatalogueAndOpensMain() throws Exception {
        String id = register("Ana", "ana@example.com", "secret1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText("ana@example.com");
        ((EditText) login.findViewById(R.id.input_password_text)).setText("secret1");
        login.findViewById(R.id.login_btn).performClick();

        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        User user = User.getUser(app);
        assertTrue(user.isLogged());
        assertEquals(id, user.getId());
        Realm realm = Realm.getDefaultInstance();
        assertEquals(3, realm.where(Category.class).findAll().size());
        assertEquals(8, realm.where(Product.class).findAll().size());
        assertEquals(4, realm.where(GalleryImage.class).findAll().size());
        for (GalleryImage image : realm.where(GalleryImage.class).findAll())
            assertTrue(image.getName(), new File(FILES, image.getName()).exists());
    }
}

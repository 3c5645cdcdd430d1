package mx.raldevex.freshdata;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.EditText;

import com.facebook.FacebookSdk;

import java.io.File;
import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.Backend;
import io.realm.Realm;
import mx.raldevex.freshdata.activities.LoginActivity;
import mx.raldevex.freshdata.model.DefaultResponse;
import mx.raldevex.freshdata.model.User;
import mx.raldevex.freshdata.rest.RestClient;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared set-up of the job tests: the back end replacement runs in-process, as the start command
 * runs it, and each test begins with nobody logged in, an empty store and no saved pictures.
 */
public abstract class Harness {
    static final File FILES = new File("/data/data/mx.raldevex.freshdata/files");
    private static Backend backend;
    Application app;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start(URI.create(RestClient.BASE_URL).getPort());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void resetApp() {
        app = RuntimeEnvironment.getApplication();
        User.getUser(app).clearUser(app);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.deleteAll();
        realm.commitTransaction();
        realm.close();
        File[] saved = FILES.listFiles();
        if (saved != null) for (File file : saved) assertTrue(file.delete());
        FacebookSdk.setTestAccount(null);
    }

    /**
     * Lets the app's clock and main thread run until the condition holds, as the app's callbacks
     * come in (Picasso's dispatcher waits on that clock).
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Logs in through the login screen, which syncs the catalogue, and returns the user. */
    User logIn(String email) throws Exception {
        register("Tester", email, "secret");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.input_password_text)).setText("secret");
        login.findViewById(R.id.login_btn).performClick();
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        shadowOf(app).clearNextStartedActivities();
        return User.getUser(app);
    }

    /** Registers an account on the back end, as the sign-up screen does, and returns its id. */
    static String register(String name, String email, String password) throws Exception {
        RequestBody picture = RequestBody.create(MediaType.parse("multipart/form-data"), new byte[]{1, 2, 3});
        DefaultResponse<User> response = RestClient.getClient().register(name, password, email, picture, false, "en").execute().body();
        return response.getData().getId();
    }
}

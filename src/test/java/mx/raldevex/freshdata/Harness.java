package mx.raldevex.freshdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.facebook.FacebookSdk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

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
    /**
     * The app's internal files directory, where saved pictures land; the login test looks for
     * downloaded gallery images here and each test empties it first.
     */
    static final File FILES = new File("/data/data/mx.raldevex.freshdata/files");
    private static Backend backend;
    Application app;

    @BeforeClass
    public static void startBackend() throws Exception {
        // The port comes from the app's own BASE_URL, so the unmodified REST client reaches the
        // in-process back end; one back end serves every test of a class.
        backend = Backend.start(URI.create(RestClient.BASE_URL).getPort());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void resetApp() {
        app = RuntimeEnvironment.getApplication();
        // Clears the stored user, so every test starts logged out.
        User.getUser(app).clearUser(app);
        // Realm only allows deleteAll inside a write transaction; closing releases this thread's
        // instance.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.deleteAll();
        realm.commitTransaction();
        realm.close();
        File[] saved = FILES.listFiles();
        // listFiles returns null while the directory does not exist yet, as before the first save.
        // A file that cannot be deleted fails the test rather than leaking into the next one.
        if (saved != null) for (File file : saved) assertTrue(file.delete());
        FacebookSdk.setTestAccount(null);
    }

    /**
     * Lets the app's clock and main thread run until the condition holds, as the app's callbacks
     * come in (Picasso's dispatcher waits on that clock).
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The wait is capped at 15 s of real time.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Advances the simulated clock by 50 ms and runs the main-thread tasks that fall due,
            // such as delayed posts and Picasso's dispatch. The real sleep lets network threads
            // make progress; both are needed for a callback to land.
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
        // Login counts as finished once the next screen is started.
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        // Clears that start, so a test's own checks of started screens see only what it starts
        // itself.
        shadowOf(app).clearNextStartedActivities();
        return User.getUser(app);
    }

    /** Registers an account on the back end, as the sign-up screen does, and returns its id. */
    static String register(String name, String email, String password) throws Exception {
        // The sign-up call takes a picture part, and three bytes fill it.
        RequestBody picture = RequestBody.create(MediaType.parse("multipart/form-data"), new byte[]{1, 2, 3});
        DefaultResponse<User> response = RestClient.getClient().register(name, password, email, picture, false, "en").execute().body();
        return response.getData().getId();
    }

    /** Grants the location permissions and gives the GPS provider a fresh, accurate fix. */
    void locateAt(double latitude, double longitude) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Stamping the fix with the current time and 5 m accuracy makes it fresh and accurate.
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // The provider must be enabled, or it offers no last known location.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** Shows a page of the activity's pager and returns its product list once it is laid out. */
    static RecyclerView page(FragmentActivity activity, ViewPager pager, int position) throws InterruptedException {
        pager.setCurrentItem(position, false);
        // The tag a FragmentPagerAdapter gives the page it adds, made of the pager's id and the
        // position, for example "android:switcher:2131:1".
        String tag = "android:switcher:" + pager.getId() + ":" + position;
        // Null until the pager has created that page.
        Supplier<RecyclerView> list = () -> activity.getSupportFragmentManager().findFragmentByTag(tag) == null ? null
                : (RecyclerView) activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
        // An empty adapter never lays out a child, so it has to count as ready or the wait would
        // time out.
        waitUntil(() -> list.get() != null && (list.get().getChildCount() > 0 || list.get().getAdapter().getItemCount() == 0));
        return list.get();
    }

    /** Taps the card at a position of a laid-out list. */
    static void tap(RecyclerView list, int position) {
        // The holder is null for positions that are not laid out, so callers first get the list
        // from page or wait on it.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Answers the activity's gallery pick with a picture of one colour, as the gallery would. */
    static void answerPick(android.app.Activity activity, int color) throws IOException {
        File picked = File.createTempFile("picked", ".png");
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // PNG is lossless, so the picked file keeps the exact colour; the quality value has no
            // effect on PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        answerPick(activity, picked);
    }

    /** Answers the activity's gallery pick with that file, as the gallery would. */
    static void answerPick(android.app.Activity activity, File picked) {
        // This takes the pick request off the queue; the action check proves it went to the
        // gallery.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }
}

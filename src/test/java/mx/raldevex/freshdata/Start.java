/*
 * Runs its own test through JUnit from main while the back end listens on the port of
 * RestClient.BASE_URL, then exits with 0 on success and 1 otherwise. The test follows started
 * intents screen by screen, printing each visible text view, and stops once no new screen has
 * started for three seconds.
 */
package mx.raldevex.freshdata;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.net.URI;

import backend.Backend;
import mx.raldevex.freshdata.rest.RestClient;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its host does: first the back end replacement on this machine, then
 * Robolectric launches the manifest's launcher activity, and each screen that comes up is printed
 * with what it shows. Run by `mvn -q test-compile
 * exec:exec@start`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) throws IOException {
        // The port is taken from the app's own base URL, so the app's requests reach this server.
        Backend backend = Backend.start(URI.create(RestClient.BASE_URL).getPort());
        System.out.println("Back end (stubs/backend) on " + RestClient.BASE_URL);
        Result result = new JUnitCore().run(Start.class);
        // JUnitCore.run has no text listener here, so failure traces are printed by hand before
        // the server stops.
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        backend.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // quietUntil starts at 0, so the loop starts only because the launch intent is not null;
        // each screen shown moves the deadline 3000 ms ahead.
        long quietUntil = 0;
        while (intent != null || System.currentTimeMillis() < quietUntil) {
            if (intent != null) {
                Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("Screen: " + screen.getSimpleName());
                print(activity.getWindow().getDecorView(), activity);
                quietUntil = System.currentTimeMillis() + 3000;
                intent = null;
            }
            // Every 100 ms the main looper is drained so posted callbacks run, and any activity
            // started in the meantime becomes the next screen.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
    }

    private static void print(View view, Activity activity) {
        // A hidden view is skipped along with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Views with no positive id print "-" instead of a resource entry name.
            String id = view.getId() > 0 ? activity.getResources().getResourceEntryName(view.getId()) : "-";
            System.out.printf("  %s %s: \"%s\"%s%n", view.getClass().getSimpleName(), id, text.getText(),
                    text.getHint() == null ? "" : " (hint \"" + text.getHint() + "\")");
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), activity);
    }
}

/*
 * Drives the branch map on the main screen: the saved position centres a radius circle, branches
 * inside it appear as markers, and the seek bar widens the radius and refetches. The map is
 * obtained through getMapAsync into a list, since the callback can come later, and markers and
 * circles are read after each wait. dragToTheEnd sends a touch down and up at the bar's right
 * edge; the second test reuses it only to show the bar moves when no position is stored.
 */
package mx.raldevex.freshdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import mx.raldevex.freshdata.activities.BranchDetailActivity;
import mx.raldevex.freshdata.activities.MainActivity;
import mx.raldevex.freshdata.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BranchesMapTest extends Harness {

    @Test
    public void branchesWithinTheRadiusAreMarkedAndOpenTheirDetail() throws Exception {
        User user = logIn("map@example.com");
        user.setLatitude(19.4326);
        user.setLongitude(-99.1332);
        User.setUser(user, app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Holds the map handed to the callback so the lambdas below can read it.
        List<GoogleMap> maps = new ArrayList<>();
        ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.branches_map)).getMapAsync(maps::add);
        // At the starting radius of 5000 m two branches fall inside.
        waitUntil(() -> !maps.isEmpty() && maps.get(0).getMarkers().size() == 2);
        GoogleMap map = maps.get(0);
        assertEquals(5000, map.getCircles().get(0).getRadius(), 0);
        assertEquals(1, map.getCircles().size());

        // Dragging the bar to its end widens the radius to 50 km: the map is cleared and refetched.
        SeekBar bar = dragToTheEnd(main);
        // The markers are cleared as soon as the bar moves, before the new reply arrives.
        assertEquals(0, map.getMarkers().size());
        waitUntil(() -> map.getMarkers().size() == 4);
        // Still one circle after the redraw, so the old circle is replaced rather than stacked.
        assertEquals(1, map.getCircles().size());
        assertEquals(50000, map.getCircles().get(0).getRadius(), 0);

        Marker roma = null;
        // Markers are found by title, since their order is not fixed; clickInfoWindow opens the
        // detail of the clicked branch.
        for (Marker marker : map.getMarkers()) if (marker.getTitle().equals("Roma")) roma = marker;
        map.clickInfoWindow(roma);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(BranchDetailActivity.class.getName(), detail.getComponent().getClassName());
        BranchDetailActivity branch = Robolectric.buildActivity(BranchDetailActivity.class, detail).setup().get();
        TextView name = branch.findViewById(R.id.branch_detail_name);
        // The detail screen fetches the branch by itself, so its name is empty until the reply is
        // bound.
        waitUntil(() -> name.getText().length() > 0);
        assertEquals("Roma", name.getText().toString());
        assertTrue(((TextView) branch.findViewById(R.id.branch_detail_description)).getText().toString().startsWith("Neighbourhood"));
    }

    private static SeekBar dragToTheEnd(MainActivity main) {
        SeekBar bar = main.findViewById(R.id.branches_map_seekbar);
        long now = SystemClock.uptimeMillis();
        // Both events fall at x = bar width, the far end of the track, with the same timestamp as
        // a tap.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth(), 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth(), 5, 0));
        // Progress 50 matches the 50000 m radius asserted after the drag, one step per km.
        assertEquals(50, bar.getProgress());
        return bar;
    }

    @Test
    public void theRadiusBarWaitsForAPosition() throws Exception {
        logIn("nowhere@example.com");
        dragToTheEnd(Robolectric.buildActivity(MainActivity.class).setup().get());
    }
}

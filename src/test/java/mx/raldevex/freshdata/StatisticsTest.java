/*
 * Checks the GHG pie charts. Two shopping lists are stored on the back end for one user. The main
 * screen's statistics menu entry must then show one slice per product, totalled over both lists.
 * StatisticsActivity, given one list's id, must show that list alone. Products whose total is 0
 * get no slice.
 */
package mx.raldevex.freshdata;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.design.widget.NavigationView;

import java.util.ArrayList;
import java.util.List;

import mx.raldevex.freshdata.activities.MainActivity;
import mx.raldevex.freshdata.activities.StatisticsActivity;
import mx.raldevex.freshdata.model.User;
import mx.raldevex.freshdata.rest.API;
import mx.raldevex.freshdata.rest.RestClient;

import org.eazegraph.lib.charts.PieChart;
import org.eazegraph.lib.models.PieModel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest extends Harness {

    /** Stores a shopping list on the back end, as the final list screen does, and returns its id. */
    private static int shoppingList(User user, String products) throws Exception {
        API api = RestClient.getClient();
        // A shopping list is refused unless it names a wish list of the same user, so a wish list
        // is stored first and its id is passed on.
        int wishList = api.putWishList(user.getId(), "0", "Market", "1", "[{\"id\":\"1\"}]").execute().body().getData().getId();
        return api.putShoppingList(user.getId(), wishList, 1, 1, 19.4, -99.1, 1f, products).execute().body().getData().getId();
    }

    private static List<String> slices(PieChart chart) {
        List<String> slices = new ArrayList<>();
        // Each slice becomes "label value", so expectations compare names and totals as strings,
        // for example "Apple 0.8".
        for (PieModel slice : chart.getData()) slices.add(slice.getLegendLabel() + " " + slice.getValue());
        return slices;
    }

    @Test
    public void slicesPerProductWithAPositiveGhgOverAllListsOrOne() throws Exception {
        User user = logIn("stats@example.com");
        // Product 1 is in both lists with 0.4 each, product 4 only in the first with 1.4, and
        // product 7 only in the second with 0.
        shoppingList(user, "[{\"id\": \"1\", \"ghg\": \"0.400000\", \"features\": \"1\"},{\"id\": \"4\", \"ghg\": \"1.400000\", \"features\": \"1,4\"}]");
        int second = shoppingList(user, "[{\"id\": \"1\", \"ghg\": \"0.400000\", \"features\": \"1\"},{\"id\": \"7\", \"ghg\": \"0.000000\", \"features\": \"2\"}]");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_statics, 0);
        waitUntil(() -> main.findViewById(R.id.piechart) != null && !((PieChart) main.findViewById(R.id.piechart)).getData().isEmpty());
        // Over both lists, Apple totals 0.4 + 0.4 = 0.8 and Tomato 1.4; product 7 sums to 0 and
        // has no slice.
        assertEquals(List.of("Apple 0.8", "Tomato 1.4"), slices(main.findViewById(R.id.piechart)));

        Intent one = new Intent(app, StatisticsActivity.class).putExtra("listId", second);
        // A recreated screen keeps its list, and the reply to the first one is dropped.
        StatisticsActivity statistics = Robolectric.buildActivity(StatisticsActivity.class, one).create().start().recreate().resume().visible().get();
        waitUntil(() -> !((PieChart) statistics.findViewById(R.id.piechart)).getData().isEmpty());
        // Only the second list counts here: Apple's 0.4, while product 7's zero gives no slice.
        assertEquals(List.of("Apple 0.4"), slices(statistics.findViewById(R.id.piechart)));
    }
}

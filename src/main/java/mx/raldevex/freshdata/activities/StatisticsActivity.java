package mx.raldevex.freshdata.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import mx.raldevex.freshdata.fragments.StatisticsFragment;

/**
 * The statistics of one shopping list, by its server id in the extra "listId".
 */
public class StatisticsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation. After recreation the fragment manager restores the fragment
        // itself, and adding it again would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new StatisticsFragment(getIntent().getIntExtra("listId", 0)))
                    .commit();
        }
    }
}

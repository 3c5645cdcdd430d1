/*
 * Hosts the app's main screen: a navigation drawer whose menu swaps fragments into one content
 * area, and a drawer header that shows the user's name, profile picture and a header picture.
 * onCreate wires the toolbar, drawer and header, then opens the first menu item's fragment and
 * asks for a location fix. Drawer and header clicks route through selectDrawerItem and
 * closeDrawer, and onResume reloads the pictures so changes made elsewhere appear on return. The
 * location fix is one-shot; its coordinates are written into the stored User.
 */
package mx.raldevex.freshdata.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.yayandroid.locationmanager.LocationBaseActivity;
import com.yayandroid.locationmanager.LocationConfiguration;
import com.yayandroid.locationmanager.LocationManager;
import com.yayandroid.locationmanager.constants.LogType;
import com.yayandroid.locationmanager.constants.ProviderType;

import java.io.File;

import mx.raldevex.freshdata.R;
import mx.raldevex.freshdata.fragments.BranchesMapFragment;
import mx.raldevex.freshdata.fragments.FAQFragment;
import mx.raldevex.freshdata.fragments.ShoppingListFragment;
import mx.raldevex.freshdata.fragments.StatisticsFragment;
import mx.raldevex.freshdata.model.ShoppingListItem;
import mx.raldevex.freshdata.model.User;
import mx.raldevex.freshdata.utils.BlurBitmap;

public class MainActivity extends LocationBaseActivity implements NavigationView.OnNavigationItemSelectedListener, ShoppingListFragment.OnListFragmentInteractionListener {

    /**
     * Header views found once in onCreate and reused by setProfilePics on each resume.
     */
    private ImageView      imageBackground;
    private ImageView      imageProfile;
    private TextView       profileName;
    private User           user;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // The user read here supplies the fallback profile image URL in setProfilePics.
        this.user = User.getUser(this);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        final ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        final View headerView = navigationView.getHeaderView(0);
        this.imageBackground = (ImageView) headerView.findViewById(R.id.nav_header_background_image);
        this.profileName = (TextView)headerView.findViewById(R.id.nav_header_profile_name);
        this.profileName.setText(User.getUser(this).getName());
        this.imageProfile = (ImageView)headerView.findViewById(R.id.nav_header_profile_picture);
        // Must run after the header views are looked up above, since it loads straight into them.
        this.setProfilePics();


        drawer.addDrawerListener(toggle);
        // syncState aligns the toolbar's drawer icon with the drawer's current open or closed
        // state.
        toggle.syncState();

        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setCheckedItem(R.id.nav_branches);
        // Shows the first menu item's fragment at start-up, so the content area is never empty.
        this.selectDrawerItem(navigationView.getMenu().getItem(0));

        this.imageProfile.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v) {
                final Intent intent = new Intent(MainActivity.this, ProfileActivity.class);
                // Request code 1 opens the profile screen; onResume then calls setProfilePics
                // again, so a picture changed there is shown on return.
                startActivityForResult(intent, 1);
                overridePendingTransition(R.anim.smooth_in, R.anim.fade_out);
                closeDrawer();
            }
        });


        LocationManager.setLogType(LogType.GENERAL);
        // Starts a single lookup using getLocationConfiguration; the result arrives in
        // onLocationChanged or onLocationFailed.
        getLocation();

    }

    private void setProfilePics()
    {

        // A picture saved in the app's files folder takes priority over the user's remote image.
        // NO_CACHE makes Picasso read the file again each time, so a replaced file is not masked
        // by a cached bitmap.
        final File profileFile = new File("/data/data/mx.raldevex.freshdata/files/profile_picture.jpg");
        if(profileFile.exists())
            Picasso.with(this).load(profileFile).memoryPolicy(MemoryPolicy.NO_CACHE).resize(80, 80).centerCrop().into(this.imageProfile);
        else
        Picasso.with(this).load(this.user.getImage()).resize(150,150).centerCrop().placeholder(R.drawable.loading).into(this.imageProfile);

        // The header picture follows the same order: a saved file first, else a blurred copy of
        // the profile picture.
        final File headerFile = new File("/data/data/mx.raldevex.freshdata/files/header_picture.jpg");
        if(headerFile.exists())
            Picasso.with(this).load(headerFile).memoryPolicy(MemoryPolicy.NO_CACHE).into(this.imageBackground);
        else if (this.imageProfile.getDrawable() instanceof BitmapDrawable)
        {
            // The blur uses whatever the profile view holds right now. Picasso loads
            // asynchronously, so this can still be the placeholder or the previous image; with no
            // picture there yet, the header stays empty.
            final Bitmap bitmap = ((BitmapDrawable) this.imageProfile.getDrawable()).getBitmap();
            this.imageBackground.setImageBitmap(BlurBitmap.blur(this, bitmap));
        }
    }


    /**
     * Maps a menu id to a fragment class, creates it by reflection and replaces the content area
     * with it. An id not in the switch leaves fragmentClass null; the exception from newInstance
     * is caught and printed, no fragment is swapped, and the drawer still closes.
     */
    private void selectDrawerItem(final MenuItem menuItem)
    {
        Fragment fragment = null;
        Class fragmentClass = null;

        switch (menuItem.getItemId()) {
            case R.id.nav_branches      : fragmentClass = BranchesMapFragment.class;     break;
            case R.id.nav_statics       : fragmentClass = StatisticsFragment.class;      break;
            case R.id.nav_faq           : fragmentClass = FAQFragment.class;             break;
            case R.id.nav_shopping_lists: fragmentClass = ShoppingListFragment.class;    break;
            default: break;
        }
        try
        {
            fragment = (Fragment) fragmentClass.newInstance();
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }
        if(fragment != null)
        {
            final FragmentManager fm = getSupportFragmentManager();
            // replace drops whatever fragment was in main_content, and this transaction is not
            // added to the back stack.
            fm.beginTransaction().replace(R.id.main_content, fragment).commit();
        }
        closeDrawer();
    }

    private void closeDrawer() {
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
    }

    @Override
    public void onBackPressed()
    {
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; only with the drawer closed does it leave the
        // activity.
        if (drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();
    }


    @Override
    public boolean onNavigationItemSelected(final MenuItem item)
    {
        this.selectDrawerItem(item);
        // Returning true marks the tapped item as the selected one in the drawer.
        return true;
    }

    @Override
    public void onListFragmentInteraction(final ShoppingListItem item) {
        // Opens the detail screen for the tapped shopping list, passing its id as the "listId"
        // extra.
        final Intent intent = new Intent(this, DetailListActivity.class)
                .putExtra("listId", item.getId());
        startActivity(intent);
    }


    @Override
    protected void onResume(){
        super.onResume();
        this.setProfilePics();
    }

    /*****************************
     * LOCATION FUNCTIONS
     * **************************/

    @Override
    public LocationConfiguration getLocationConfiguration() {
        // One fix, with no ongoing tracking, and a minimum accuracy of 10. Wait periods in
        // milliseconds: 5000 for Google Play Services, 10000 for GPS and 5000 for network.
        return new LocationConfiguration()
                .keepTracking(false)
                .askForGooglePlayServices(true)
                .setMinAccuracy(10.0f)
                .setWaitPeriod(ProviderType.GOOGLE_PLAY_SERVICES, 5 * 1000)
                .setWaitPeriod(ProviderType.GPS, 10 * 1000)
                .setWaitPeriod(ProviderType.NETWORK, 5 * 1000)
                .setGPSMessage("Would you mind to turn GPS on?")
                .setRationalMessage("Gimme the permission (:");
    }

    @Override
    public void onLocationFailed(final int failType) {
        // Failures are only logged; the user's stored coordinates stay as they were.
        Log.i("PRUEBAS", "Error: " + failType);
    }

    @Override
    public void onLocationChanged(final Location location) {
        // Reads the stored user, sets the new coordinates and saves it back with setUser. It then
        // calls destroySingleton on the user fetched again.
        final User u = User.getUser(this);
        u.setLatitude(location.getLatitude());
        u.setLongitude(location.getLongitude());
        User.setUser(u,this);
        User.getUser(this).destroySingleton();

    }
}

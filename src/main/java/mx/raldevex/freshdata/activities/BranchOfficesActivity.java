/*
 * Shows the branch offices for a wish list that arrives as JSON in the launching intent.
 * getBranches builds a query from the user's id, the selected transport, the active filter
 * buttons, a distance radius and the user's stored coordinates. It runs on create and each time
 * the filter panel's apply button is pressed. Results replace the shown list and are saved into
 * Realm, and tapping a branch opens FinalListActivity with that branch as JSON. An error code of
 * 7400 requests a location, and a new fix stores the coordinates and fetches again unless a
 * location failure was reported before. The action bar's filter item toggles the filter panel with
 * a circular reveal.
 */
package mx.raldevex.freshdata.activities;

import android.animation.Animator;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.roger.catloadinglibrary.CatLoadingView;
import com.yayandroid.locationmanager.LocationBaseActivity;
import com.yayandroid.locationmanager.LocationConfiguration;
import com.yayandroid.locationmanager.LocationManager;
import com.yayandroid.locationmanager.constants.LogType;

import io.codetail.animation.ViewAnimationUtils;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import mx.raldevex.freshdata.R;
import mx.raldevex.freshdata.adapters.BranchOfficeAdapter;
import mx.raldevex.freshdata.components.ButtonFilter;
import mx.raldevex.freshdata.components.DynamicFilterBar;
import mx.raldevex.freshdata.model.BranchOffice;
import mx.raldevex.freshdata.model.DefaultResponse;
import mx.raldevex.freshdata.model.PojoBranchOffice;
import mx.raldevex.freshdata.model.ShoppingListItem;
import mx.raldevex.freshdata.model.User;
import mx.raldevex.freshdata.rest.RestClient;
import mx.raldevex.freshdata.utils.MyCallback;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

import retrofit2.Call;

public class BranchOfficesActivity extends LocationBaseActivity {
    BranchOfficeAdapter adapter;
    RecyclerView recyclerView;
    List<PojoBranchOffice> items;
    CatLoadingView dialog;
    DynamicFilterBar transportFilter;
    /**
     * Wish list parsed in onCreate; its server id is sent with every query and attached to the
     * branch the user picks.
     */
    ShoppingListItem list;
    Realm realm;
    private RelativeLayout filterMenu;
    private Menu menu;
    private TextView tvDistance;
    private DiscreteSeekBar discreteSeekBar;
    private Button filterButton;
    private User user;
    /**
     * Starts true and is set false by onLocationFailed; nothing sets it back, so after one failure
     * new fixes no longer trigger a fetch.
     */
    private boolean gpsEnabled;

    //Discrete Bar Listener
    DiscreteSeekBar.OnProgressChangeListener seekBarListener = new DiscreteSeekBar.OnProgressChangeListener() {
        @Override
        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
            // The km label changes only when dragging stops, not on each progress step.
            tvDistance.setText(Integer.toString(seekBar.getProgress()) + " km");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_branch_offices);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        recyclerView = (RecyclerView) findViewById(R.id.branch_offices_list);
        filterMenu= (RelativeLayout) findViewById(R.id.new_list_filter_container);
        filterButton= (Button) findViewById(R.id.filter_apply_button);
        discreteSeekBar= (DiscreteSeekBar) findViewById(R.id.filter_distance);
        tvDistance= (TextView) findViewById(R.id.filter_distance_text);
        transportFilter= (DynamicFilterBar) findViewById(R.id.filter_transport_bar);
        dialog=new CatLoadingView();
        items=new ArrayList<>();
        realm = Realm.getDefaultInstance();
        user=User.getUser(this);
        gpsEnabled=true;
        Gson gson = new Gson();
        // getBranches reads this object's server id, so the "wishList" extra must hold a parsable
        // list.
        list = gson.fromJson(getIntent().getStringExtra("wishList"), ShoppingListItem.class);
        tvDistance.setText(Integer.toString(discreteSeekBar.getProgress())+" km");
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // This adapter is not attached; the recycler view gets an adapter only when a fetch
        // succeeds.
        adapter=new BranchOfficeAdapter(items);
        // The transport bar starts on the user's saved transport id, which the first query then
        // sends.
        transportFilter.setCurrentOption(User.getUser(this).getTransportId());
        getBranches();
        discreteSeekBar.setOnProgressChangeListener(seekBarListener);
        // Fetches with the current filter values, then closes the panel; toggleFilterMenu needs
        // the options menu to have been created.
        filterButton.setOnClickListener((view) -> {
            getBranches();
            toggleFilterMenu();
        });
        //Setting Logging To True for Location
        LocationManager.setLogType(LogType.GENERAL);
    }

    @Override
    protected void onDestroy() {
        realm.close();
        super.onDestroy();
    }

    private void getBranches() {
        String filtersForAPI="";
        // The filter buttons must sit in the sole child of a HorizontalScrollView that is
        // filterMenu's first child; another layout shape breaks these casts.
        ViewGroup layout= (ViewGroup) ((HorizontalScrollView) filterMenu.getChildAt(0)).getChildAt(0);
        // Skips showing the loading dialog fragment again while it is already added.
        if(!dialog.isAdded()){
            dialog.show(getSupportFragmentManager(),"");
        }
        for(int i=0;i<layout.getChildCount();++i){
            if(layout.getChildAt(i) instanceof ButtonFilter){
                ButtonFilter bf= (ButtonFilter) layout.getChildAt(i);
                // Ids of the active buttons are joined with a trailing comma: ids 3 and 5 give
                // "3,5,", and with none active the string stays empty.
                if(bf.isActive())
                    filtersForAPI+= String.format("%d,",bf.getId());
            }
        }
        // The seek bar value is in km and is sent in metres, so 5 gives 5000; latitude and
        // longitude are the last ones stored on the user.
        Call<DefaultResponse<List<PojoBranchOffice>>> call =RestClient.getClient()
                .getBranchesPerWishList(
                        user.getId(),
                        list.getServerId(),
                        transportFilter.getItem().getId(),
                        filtersForAPI,
                        (discreteSeekBar.getProgress()*1000),
                        user.getLatitude(),
                        user.getLongitude()
                );
        call.enqueue(new MyCallback<List<PojoBranchOffice>>(this) {
            @Override
            public void onSuccess(List<PojoBranchOffice> data) {
                dialog.dismiss();
                // The list is cleared so it holds only the latest response; each branch is also
                // written to Realm in its own transaction, and copyToRealmOrUpdate overwrites a
                // stored row with the same primary key.
                items.clear();
                for(PojoBranchOffice b: data){
                    items.add(b);
                    realm.beginTransaction();
                    realm.copyToRealmOrUpdate(new BranchOffice(b));
                    realm.commitTransaction();
                }
                // A new adapter is built per response, so the click listener is attached to it
                // here.
                adapter=new BranchOfficeAdapter(items);
                recyclerView.setAdapter(adapter);
                adapter.setOnItemClickListener((item) -> {
                    Intent intent=new Intent(BranchOfficesActivity.this,FinalListActivity.class);
                    Gson gson=new Gson();
                    // The wish list's server id goes with the branch, so the final list is stored
                    // for that wish list.
                    item.setWish_list_id(list.getServerId());
                    // The transport id is read when the branch is tapped, from the bar's selection
                    // at that moment.
                    item.setTransport_type(transportFilter.getItem().getId());
                    intent.putExtra("list",gson.toJson(item));
                    startActivity(intent);
                });
            }

            @Override
            public void onFailure(int errorCode) {
                dialog.dismiss();
                // getLocation comes from LocationBaseActivity; its result arrives in
                // onLocationChanged or onLocationFailed.
                if(errorCode == 7400){
                    getLocation();
                }
            }
        });

    }
    private void toggleFilterMenu(){

        // The reveal centre is 80 px in from the right edge and 80 px above the top edge.
        int cx=filterMenu.getRight()-80;
        int cy=filterMenu.getTop()-80;
        int dx = Math.max(cx, filterMenu.getWidth() - cx);
        int dy = Math.max(cy, filterMenu.getHeight() - cy);
        // The radius reaches the farthest corner from the centre: with cx 400, cy 20, width 480
        // and height 300, dx is 400, dy is 280, and the radius is about 488.
        float finalRadius = (float) Math.hypot(dx, dy);
        Animator animator;
        // An invisible panel grows from radius 0; any other visibility makes it shrink to 0.
        if(filterMenu.getVisibility()== View.INVISIBLE){
            animator = ViewAnimationUtils.createCircularReveal(filterMenu,cx,cy,0,finalRadius);
            // Item 0 of the inflated menu is the filter action, whose icon shows close while the
            // panel is open.
            menu.getItem(0).setIcon(R.drawable.ic_close);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Made visible at the start so the growing circle can be seen.
                    filterMenu.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

        }
        else {
            menu.getItem(0).setIcon(R.drawable.ic_filter);
            animator = ViewAnimationUtils.createCircularReveal(filterMenu,cx,cy,finalRadius,0);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Hidden only at the end so the shrinking circle stays visible, and the next
                    // toggle reveals it again.
                    filterMenu.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            // The interpolator and the 500 ms duration are set only for closing; opening uses the
            // animator's defaults.
            animator.setInterpolator(new DecelerateInterpolator());
            animator.setDuration(500);
        }
        animator.start();
    }
    @Override
    public LocationConfiguration getLocationConfiguration() {
        // Asks for a single fix with a minimum accuracy of 10, and lets the library prompt for
        // Google Play Services and for turning GPS on.
        return new LocationConfiguration()
                .keepTracking(false)
                .askForGooglePlayServices(true)
                .setMinAccuracy(10)
                .askForEnableGPS(true)
                .setGPSMessage("Would you mind to turn GPS on?")
                .setRationalMessage("Gimme the permission (:");
    }

    @Override
    public void onLocationFailed(int failType) {
        gpsEnabled=false;
    }

    @Override
    public void onLocationChanged(Location location) {
        // The new coordinates are stored on the user and persisted before the refetch, which reads
        // them from this object.
        user.setLatitude(location.getLatitude());
        user.setLongitude(location.getLongitude());
        User.setUser(user,this);
        User.getUser(this).destroySingleton();
        if(gpsEnabled)
            getBranches();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.branches_menu, menu);
        // Kept so toggleFilterMenu can swap the filter item's icon.
        this.menu=menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Up navigation closes the activity, the filter item toggles the panel, and other items go
        // to the superclass.
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                handled=true;
                break;
            case R.id.action_filter:
                toggleFilterMenu();
                handled=true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;

        }
        return handled;
    }
}

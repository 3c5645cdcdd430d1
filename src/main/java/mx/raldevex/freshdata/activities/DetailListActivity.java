/*
 * Shows one shopping list, read from Realm by the "listId" intent extra: its image, its products
 * in a fragment, a scrolling animation chosen by its transport value, and details of the branch
 * office it belongs to. Branch details come from Realm when they are stored there. Otherwise they
 * are fetched through the REST client, saved to Realm, and then shown. createBranchInfo fills the
 * branch views and requests the map, and onMapReady reads the same branchOffice field, so that
 * field must be set before getMapAsync is called. The Realm instance opened in onCreate is shared
 * by all these steps and closed in onDestroy.
 */
package mx.raldevex.freshdata.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.q42.android.scrollingimageview.ScrollingImageView;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mx.raldevex.freshdata.R;
import mx.raldevex.freshdata.fragments.ProductListFragment;
import mx.raldevex.freshdata.model.BranchOffice;
import mx.raldevex.freshdata.model.DefaultResponse;
import mx.raldevex.freshdata.model.PojoBranchOffice;
import mx.raldevex.freshdata.model.PojoProduct;
import mx.raldevex.freshdata.model.Product;
import mx.raldevex.freshdata.model.ShoppingListItem;
import mx.raldevex.freshdata.model.User;
import mx.raldevex.freshdata.rest.RestClient;
import mx.raldevex.freshdata.utils.MyCallback;

import retrofit2.Call;

public class DetailListActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Local Realm id of the list, distinct from the server id that the statistics click sends.
     */
    private int listId;
    /**
     * Opened in onCreate and closed in onDestroy; the Realm objects held in list and branchOffice
     * can only be read while it is open.
     */
    private Realm realm;
    private ImageView listImage;
    private BranchOffice branchOffice;
    private ShoppingListItem list;
    private SupportMapFragment mapFragment;
    private TextView branchName;
    private CircleImageView branchImage;
    private TextView branchDescription;
    private LinearLayout statistics;
    private ScrollingImageView svBackground1, svBackground2, svBackground3;
    private ImageView svTransport;

    private ImageButton contactPhone, contactMail, contactWeb, contactFacebook, contactTwitter, contactInstagram;
    private TextView productCount,footPrint;

    /**
     * Passes the list's server id, not the local listId, to StatisticsActivity under the same
     * "listId" key.
     */
    View.OnClickListener statisticsClickListener = v -> {
        Intent statistics=new Intent(this,StatisticsActivity.class);
        statistics.putExtra("listId",list.getServerId());
        startActivity(statistics);
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_list);

        realm = Realm.getDefaultInstance();
        // Falls back to 1 when the intent carries no "listId" extra.
        listId = getIntent().getIntExtra("listId", 1);
        listImage = (ImageView) findViewById(R.id.detail_list_image);
        list = realm.where(ShoppingListItem.class).equalTo("id", listId).findFirst();
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.detail_list_map);
        // Looks up the branch by the list's branch id; a null result means the branch is not
        // stored locally, which selects the network path below.
        branchOffice = realm.where(BranchOffice.class).equalTo("id", list.getBranchId()).findFirst();
        branchImage = (CircleImageView) findViewById(R.id.detail_list_branch_image);
        branchName = (TextView) findViewById(R.id.detail_list_branch_name);
        branchDescription = (TextView) findViewById(R.id.detail_list_branch_description);
        statistics = (LinearLayout) findViewById(R.id.detail_list_statistics);
        svBackground1 = (ScrollingImageView) findViewById(R.id.scrolling_background_1);
        svBackground2 = (ScrollingImageView) findViewById(R.id.scrolling_background_2);
        svBackground3 = (ScrollingImageView) findViewById(R.id.scrolling_background_3);
        svTransport = (ImageView) findViewById(R.id.scrolling_transport);

        contactPhone = (ImageButton) findViewById(R.id.detail_list_branch_phone);
        contactMail = (ImageButton) findViewById(R.id.detail_list_branch_email);
        contactWeb = (ImageButton) findViewById(R.id.detail_list_branch_web);
        contactFacebook = (ImageButton) findViewById(R.id.detail_list_branch_fb);
        contactTwitter = (ImageButton) findViewById(R.id.detail_list_branch_twitter);
        contactInstagram = (ImageButton) findViewById(R.id.detail_list_branch_instagram);

        // A non-empty remote URL takes priority over a local file path; when neither is set, the
        // image view keeps whatever the layout gives it.
        if (list.getImageUrl() != null && !list.getImageUrl().isEmpty()) {
            Picasso.with(this).
                    load(list.getImageUrl()).
                    into(listImage);
        }
        else if(list.getImagePath() !=null){
            Picasso.with(this).
                    load(new File(list.getImagePath())).
                    into(listImage);
        }


        // Both paths end in createBranchInfo. On the network path it runs later, from the
        // callback, so the branch views and map stay unfilled until a successful reply arrives.
        if (branchOffice != null) {
            createBranchInfo();
        } else {
            getBranchInfo();
        }
        // The product list and animation depend only on list, so they run without waiting for the
        // branch info.
        createProductsList();
        setScrollingImageView();
        statistics.setOnClickListener(statisticsClickListener);

        Toolbar toolbar = (Toolbar) findViewById(R.id.detail_list_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        CollapsingToolbarLayout ctlLayout = (CollapsingToolbarLayout) findViewById(R.id.ctlLayout);
        ctlLayout.setTitle(list.getName());

        toolbar.setNavigationOnClickListener(view -> {
            onBackPressed();
        });
    }

    private void setContactoInfo(){
        activateButton(branchOffice.getPhone(),contactPhone);
        activateButton(branchOffice.getEmail(),contactMail);
        activateButton(branchOffice.getWeb(),contactWeb);
        activateButton(branchOffice.getFacebook(),contactFacebook);
        activateButton(branchOffice.getTwitter(),contactTwitter);
        activateButton(branchOffice.getInstagram(),contactInstagram);
    }

    /**
     * Only a non-null, non-empty value tints the button with the accent color and attaches a click
     * listener; otherwise the button keeps its layout look and does nothing when tapped. The value
     * is parsed unchanged into an ACTION_VIEW intent, so the app that handles that URI form opens
     * it.
     */
    private void activateButton(final String value, ImageButton button) {
        if(value!=null && !value.isEmpty()) {
            int color = getResources().getColor(R.color.colorAccent);
            button.setColorFilter(color);
            button.setOnClickListener(v -> {
                final Uri uri = Uri.parse(value);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            });
        }
    }

    private void createBranchInfo() {
        setContactoInfo();
        // The map calls back into onMapReady on this activity, which needs branchOffice; both
        // callers set that field before calling here.
        mapFragment.getMapAsync(this);
        branchName.setText(branchOffice.getName());
        branchDescription.setText(branchOffice.getDescription());
        // An empty image string is replaced by a fixed default logo address, and error() shows the
        // bundled branch drawable if loading fails.
        Picasso.with(this).
                load(branchOffice.getImage().isEmpty() ? "https://branding.example/assets/img/default-logo.png" : branchOffice.getImage()).
                error(R.drawable.branch_office).
                into(branchImage);
    }

    private void setScrollingImageView() {
        // Transport codes 1 to 4 each pick an icon and three layer speeds, each layer faster than
        // the one before it; for example, code 2 (car) gives 1.4, 1.6 and 1.8. Any other value
        // matches no case and leaves the layout's image and speeds.
        switch (list.getTransport()){
            case 1:
                svTransport.setImageResource(R.drawable.city_bus);
                svBackground1.setSpeed(1.2f);
                svBackground2.setSpeed(1.4f);
                svBackground3.setSpeed(1.6f);
                break;
            case 2:
                svTransport.setImageResource(R.drawable.city_car);
                svBackground1.setSpeed(1.4f);
                svBackground2.setSpeed(1.6f);
                svBackground3.setSpeed(1.8f);
                break;
            case 3:
                svTransport.setImageResource(R.drawable.city_bicycle);
                svBackground1.setSpeed(.6f);
                svBackground2.setSpeed(.8f);
                svBackground3.setSpeed(1f);
                break;
            case 4:
                svTransport.setImageResource(R.drawable.city_walk);
                svBackground1.setSpeed(.4f);
                svBackground2.setSpeed(.6f);
                svBackground3.setSpeed(.8f);
                break;
        }
    }

    private void getBranchInfo() {
        // Sends the list's branch id together with the id of the user stored for this context.
        Call<DefaultResponse<PojoBranchOffice>> call = RestClient.getClient().branchDetail(list.getBranchId(), User.getUser(this).getId());
        call.enqueue(new MyCallback<PojoBranchOffice>(this) {
            @Override
            public void onSuccess(PojoBranchOffice data) {
                // The result is written to Realm before createBranchInfo runs, so a later visit to
                // this list takes the local path in onCreate. A reply after onDestroy closed the
                // Realm is dropped.
                if (realm.isClosed()) return;
                // Converts the network object into the Realm model; copyToRealmOrUpdate then
                // overwrites any stored row with the same primary key instead of failing on a
                // duplicate.
                branchOffice = new BranchOffice(data);
                // Realm writes must happen inside a transaction, so the begin/copy/commit order is
                // required.
                realm.beginTransaction();
                realm.copyToRealmOrUpdate(branchOffice);
                realm.commitTransaction();
                createBranchInfo();
            }

            // A failed request is ignored, so the branch name, description, image, contact buttons
            // and map stay empty.
            @Override
            public void onFailure(int errorCode) {
            }

        });
    }

    private void createProductsList() {
        List<PojoProduct> products=new ArrayList<>();
        // Each Realm Product is wrapped in a PojoProduct, and the fragment receives that list
        // rather than the Realm results.
        List<Product> listProducts=list.getProducts();
        for(Product p:listProducts){
            products.add(new PojoProduct(p));
        }
        FragmentManager fm = getSupportFragmentManager();
        // The fragment replaces any that a recreated activity restored, so the container keeps
        // one list.
        fm.beginTransaction().replace(R.id.detail_list_products, new ProductListFragment(products)).commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Once the instance is closed, the Realm objects in list and branchOffice can no longer be
        // read, which is why onSuccess checks isClosed first.
        realm.close();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The marker goes at the branch's stored coordinates, and the camera centers on it without
        // changing the zoom. Disabling the map toolbar hides the buttons the map would otherwise
        // show after a marker tap.
        LatLng position = new LatLng(branchOffice.getLatitude(), branchOffice.getLongitude());
        googleMap.addMarker(new MarkerOptions().position(position).title("Marker in Sydney"));
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(position));
        googleMap.getUiSettings().setMapToolbarEnabled(false);
    }
}

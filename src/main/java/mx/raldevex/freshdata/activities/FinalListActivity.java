/*
 * Shows a branch office, received as JSON in the "list" extra, with its products split over three
 * pager pages (wish list, branch products, final list) and its location marked on a map. onCreate
 * must parse branchOffice first, since the map callback, the image load and createProductsList all
 * read it, and createProductsList must run before setupViewPager, which wraps the three lists.
 * Each fragment interaction toggles a product in finalList and rebuilds the pager. The done
 * button, shown only on the third page, sends finalList to the server, stores the returned list in
 * Realm and returns to MainActivity.
 */
package mx.raldevex.freshdata.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.roger.catloadinglibrary.CatLoadingView;
import com.squareup.picasso.Picasso;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import mx.raldevex.freshdata.R;
import mx.raldevex.freshdata.adapters.ViewPagerAdapter;
import mx.raldevex.freshdata.components.DynamicTabBar;
import mx.raldevex.freshdata.components.DynamicTabBarItem;
import mx.raldevex.freshdata.fragments.ProductListFragment;
import mx.raldevex.freshdata.model.DefaultResponse;
import mx.raldevex.freshdata.model.GalleryImage;
import mx.raldevex.freshdata.model.PojoBranchOffice;
import mx.raldevex.freshdata.model.PojoProduct;
import mx.raldevex.freshdata.model.PojoShoppingList;
import mx.raldevex.freshdata.model.Product;
import mx.raldevex.freshdata.model.ShoppingListItem;
import mx.raldevex.freshdata.model.User;
import mx.raldevex.freshdata.rest.RestClient;
import mx.raldevex.freshdata.utils.MyCallback;

import retrofit2.Call;

public class FinalListActivity extends AppCompatActivity implements ProductListFragment.OnListFragmentInteractionListener, OnMapReadyCallback
{
    private FloatingActionButton doneButton;
    private PojoBranchOffice branchOffice;
    private DynamicTabBarItem cartItem;
    private DynamicTabBar dynamicTabBar;
    private NestedScrollView scrollView;
    private SupportMapFragment mapFragment;
    private ImageView listImage;
    private Realm realm;
    private ViewPager viewPager;
    /**
     * All three lists are filled by createProductsList and handed to the fragments. finalList is
     * also what sendShoppingList sends and what the cart counter tracks.
     */
    private List<PojoProduct> wishList, branchList, finalList;
    private CatLoadingView dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_final_list);

        realm = Realm.getDefaultInstance();
        listImage = findViewById(R.id.final_list_image);
        doneButton = findViewById(R.id.final_list_done);
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.final_list_map);
        scrollView = findViewById(R.id.final_list_nested_scroll_view);
        viewPager = findViewById(R.id.final_list_view_pager);
        dynamicTabBar = findViewById(R.id.final_list_dynamic_tab_bar);
        // Index 2 is the third tab, matching the third page, and its counter follows the size of
        // finalList.
        cartItem = dynamicTabBar.getItem(2);
        dialog = new CatLoadingView();

        setDynamicTabBarInfo();
        Gson gson = new Gson();

        branchOffice = gson.fromJson(getIntent().getStringExtra("list"), PojoBranchOffice.class);

        mapFragment.getMapAsync(this);

        // The pager starts on page 0, so the button starts hidden; onPageSelected shows it only on
        // page 2.
        doneButton.hide();

        // An empty image string skips the Picasso load and leaves the layout's own image in place.
        if (!branchOffice.getImage().isEmpty())
        {
            Picasso.with(this).load(branchOffice.getImage()).into(listImage);
        }

        createProductsList();
        setupViewPager();

        scrollView.setFillViewport(true);

        final Toolbar toolbar = findViewById(R.id.final_list_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        final CollapsingToolbarLayout ctlLayout = findViewById(R.id.ctlLayout);
        ctlLayout.setTitle(branchOffice.getName());

        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        viewPager.addOnPageChangeListener(viewPagerListener);
        dynamicTabBar.setOnEventListener((item, position) -> viewPager.setCurrentItem(position, true));
        doneButton.setOnClickListener(v -> sendShoppingList());
    }

    private void sendShoppingList()
    {
        final User user = User.getUser(this);
        // The product array is built as JSON text by string concatenation rather than by
        // serializing objects.
        String products = "[";

        // With an empty final list only a toast is shown: no dialog and no request.
        if (finalList.isEmpty())
        {
            Toast.makeText(this, getString(R.string.list_empty), Toast.LENGTH_SHORT).show();
        }
        else
        {
            dialog.show(getSupportFragmentManager(), "");
            final Gson gson = new Gson();
            for (final PojoProduct p : finalList)
            {
                // Every field is written as a JSON string, including id and ghg. Gson escapes the
                // features, and ghg always takes a decimal point, whatever the device's locale.
                products += String.format(Locale.US, "{\"id\": \"%d\", \"ghg\": \"%f\", \"features\": %s},", p.getId(), p.getGhg(), gson.toJson(String.valueOf(p.getFeatures())));
            }

            // Drops the comma after the last object. This branch always has at least one product,
            // so a comma is always there: "[{a},{b}," becomes "[{a},{b}" and then "[{a},{b}]".
            products = products.substring(0, products.length() - 1);
            products += "]";

            // TODO: Checar valores null de la ubicación
            final Call<DefaultResponse<PojoShoppingList>> call = RestClient.getClient().putShoppingList(
                    user.getId(),
                    branchOffice.getWish_list_id(),
                    branchOffice.getId(),
                    branchOffice.getTransport_type(),
                    user.getLatitude(),
                    user.getLongitude(),
                    branchOffice.getGhg(),
                    products
            );

            // Both outcomes dismiss the loading dialog opened above.
            call.enqueue(new MyCallback<PojoShoppingList>(this) {
                @Override
                public void onSuccess(PojoShoppingList data)
                {
                    dialog.dismiss();
                    // The returned image_id is looked up in the local GalleryImage table. If no
                    // row matches, the list keeps the image path that the server sent.
                    final GalleryImage image = realm.where(GalleryImage.class).equalTo("id", data.getImage_id()).findFirst();
                    if (image != null) data.setImage_path(image.getPath());
                    // The stored list takes its products from the local finalList, not from the
                    // server's reply.
                    data.setProducts(finalList);

                    realm.beginTransaction();
                    // copyToRealmOrUpdate inserts the item or overwrites the row that has the same
                    // primary key.
                    realm.copyToRealmOrUpdate(new ShoppingListItem(data));
                    realm.commitTransaction();

                    final Intent intent = new Intent(FinalListActivity.this, MainActivity.class);
                    // CLEAR_TOP removes the activities above an existing MainActivity, and
                    // finish() ends this one as well.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onFailure(int errorCode)
                {
                    // On failure the list and the screen are left as they were, so pressing done
                    // again repeats the request.
                    dialog.dismiss();
                }
            });
        }
    }

    private void setDynamicTabBarInfo()
    {
        // The labels follow the fragment order in setupViewPager: 0 wish list, 1 branch products,
        // 2 final list.
        dynamicTabBar.getItem(0).setLabel(getString(R.string.my_list));
        dynamicTabBar.getItem(1).setLabel(getString(R.string.branch_products));
        dynamicTabBar.getItem(2).setLabel(getString(R.string.final_list));
    }

    private void setupViewPager()
    {
        // This runs again after every toggle. New fragments wrap the same list objects, so each
        // page shows the lists' current contents.
        final ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new ProductListFragment(wishList), "wishList");
        adapter.addFragment(new ProductListFragment(branchList), "branchList");
        adapter.addFragment(new ProductListFragment(finalList), "finalList");
        viewPager.setAdapter(adapter);
    }

    private void createProductsList()
    {
        wishList = new ArrayList<>();
        branchList = new ArrayList<>();
        finalList = new ArrayList<>();
        // This opens a second Realm instance, closed once the lists are built. The field realm is
        // closed in onDestroy.
        final Realm realm = Realm.getDefaultInstance();

        // Status 1 puts separate copies into wishList and finalList and adds one to the cart,
        // status 2 goes only to branchList, status 3 only to wishList, and any other status is
        // dropped. For statuses 1, 2, 3, 1 this gives wishList 3, branchList 1, finalList 2 and a
        // counter of 2.
        for (final PojoProduct p : branchOffice.getProducts())
        {
            // If no local Product has this id, pRealm is null and is passed on as it is.
            final Product pRealm = realm.where(Product.class).equalTo("id", p.getId()).findFirst();

            switch (p.getStatus())
            {
                case 1:
                    wishList.add(new PojoProduct(pRealm, p.getStatus(), p.getFeatures(), p.getGhg()));
                    finalList.add(new PojoProduct(pRealm, p.getStatus(), p.getFeatures(), p.getGhg()));
                    dynamicTabBar.getItem(2).sumCounter(1);
                    break;
                case 2:
                    branchList.add(new PojoProduct(pRealm, p.getStatus(), p.getFeatures(), p.getGhg()));
                    break;
                case 3:
                    wishList.add(new PojoProduct(pRealm, p.getStatus(), p.getFeatures(), p.getGhg()));
                    break;
            }
        }
        realm.close();
    }

    @Override
    public void onListFragmentInteraction(final PojoProduct item)
    {
        // Toggling flips the product between being added to and removed from finalList. The cart
        // counter moves by one for each entry added or removed, to stay in step with the list size.
        item.setActive(!item.isActive());

        // After the flip, active means the item was just added to the final list.
        if (item.isActive())
        {
            cartItem.sumCounter(1);
            finalList.add(item);
        }
        else
        {
            // Entries are matched by id, not by reference, because finalList holds its own copies
            // made in createProductsList. Every matching entry is removed and lowers the counter
            // by one, so two entries with id 7 drop the counter by 2.
            for (final Iterator<PojoProduct> iter = finalList.iterator(); iter.hasNext(); )
            {
                if (iter.next().getId() == item.getId())
                {
                    cartItem.sumCounter(-1);
                    iter.remove();
                }
            }
        }
        setupViewPager();
        // Setting a new adapter returns the pager to its first page, so the page that the tab bar
        // records is selected again.
        viewPager.setCurrentItem(dynamicTabBar.getCurrentItemPosition());
    }

    ViewPager.OnPageChangeListener viewPagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
        }

        @Override
        public void onPageSelected(int position)
        {
            // This keeps the tab bar in step with swipes. Tab bar events drive the pager in the
            // other direction through the listener set in onCreate.
            dynamicTabBar.setSelectedItem(position);
            if (position == 2)
            {
                doneButton.show();
            }
            else
            {
                doneButton.hide();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state)
        {

        }
    };

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Closes the Realm instance opened in onCreate and used by the upload callback.
        realm.close();
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        // The camera is centred on the branch marker without changing the zoom, and the map
        // toolbar is turned off.
        final LatLng position = new LatLng(branchOffice.getGeo_lat(), branchOffice.getGeo_lng());
        googleMap.addMarker(new MarkerOptions()
                .position(position)
                .title(branchOffice.getName()));
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(position));
        googleMap.getUiSettings().setMapToolbarEnabled(false);
    }
}

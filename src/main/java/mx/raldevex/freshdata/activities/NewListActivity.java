/*
 * Builds or edits a shopping list: products from the local Realm database appear on three pages
 * (by category, all products and the cart), and tapping a product moves it in or out of the cart.
 * A "listId" extra other than -1 loads an existing list first, marking its products as selected.
 * The title and cover image come from a gallery dialog. On "next", the cart is turned into a
 * ShoppingListItem and sent to the server, and the server's id is stored on the list before it is
 * handed to the branch offices screen as JSON. The tab bar and pager keep each other's positions
 * in step.
 */
package mx.raldevex.freshdata.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.roger.catloadinglibrary.CatLoadingView;
import com.squareup.picasso.Picasso;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import mx.raldevex.freshdata.R;
import mx.raldevex.freshdata.adapters.ViewPagerAdapter;
import mx.raldevex.freshdata.components.DynamicTabBar;
import mx.raldevex.freshdata.components.DynamicTabBarItem;
import mx.raldevex.freshdata.components.GalleryDialog;
import mx.raldevex.freshdata.fragments.ProductListFragment;
import mx.raldevex.freshdata.model.DefaultResponse;
import mx.raldevex.freshdata.model.GalleryImage;
import mx.raldevex.freshdata.model.PojoGalleryImage;
import mx.raldevex.freshdata.model.PojoProduct;
import mx.raldevex.freshdata.model.PojoShoppingList;
import mx.raldevex.freshdata.model.Product;
import mx.raldevex.freshdata.model.ShoppingListItem;
import mx.raldevex.freshdata.model.User;
import mx.raldevex.freshdata.rest.RestClient;
import mx.raldevex.freshdata.utils.MyCallback;

import retrofit2.Call;

public class NewListActivity extends AppCompatActivity implements GalleryDialog.GalleryDialogListener, ProductListFragment.OnListFragmentInteractionListener {

    private CollapsingToolbarLayout ctlLayout;
    private DynamicTabBarItem       cartItem;
    private DynamicTabBar           dynamicTabBar;
    private FloatingActionButton    nextButton;
    private ImageView               imageList;
    /**
     * -1 (the intent default) means a new list; any other value is the Realm id of the list being
     * edited.
     */
    private int                     listId;
    private ShoppingListItem        list;
    private NestedScrollView        scrollView;
    private PojoGalleryImage        selectedImage;
    /**
     * The three lists behind the pages. When a list is edited, its products are the same
     * PojoProduct objects in both selectedProducts and products, so an active flag changed through
     * one page is seen on the other.
     */
    private List<PojoProduct>       products;
    private List<PojoProduct>       selectedProducts;
    private List<PojoProduct>       productsByCategory;
    private ViewPager               viewPager;
    private Realm                   realm;


    /**
     * Keeps the tab bar's highlight in step when the user swipes; the tab bar's own listener below
     * moves the pager the other way.
     */
    ViewPager.OnPageChangeListener viewPagerListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(final int position) {
            dynamicTabBar.setSelectedItem(position);
        }

        @Override
        public void onPageScrollStateChanged(final int state) {
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_list);

        dynamicTabBar = (DynamicTabBar) findViewById(R.id.new_list_dynamic_tab_bar);
        nextButton    = (FloatingActionButton) findViewById(R.id.new_list_next);
        imageList     = (ImageView) findViewById(R.id.new_list_image);
        scrollView    = (NestedScrollView) findViewById(R.id.new_list_nested_scroll_view);
        viewPager     = (ViewPager) findViewById(R.id.new_list_view_pager);
        products      = new ArrayList<>();
        selectedProducts = new ArrayList<>();
        productsByCategory = new ArrayList<>();
        realm         = Realm.getDefaultInstance();
        listId        = getIntent().getIntExtra("listId", -1);

        // Tab index 2 is the cart page, whose counter tracks how many products are selected.
        cartItem      = dynamicTabBar.getItem(2);
        // The default cover is the first gallery image in Realm, with its path built from the
        // app's files folder and the image name.
        selectedImage = new PojoGalleryImage(realm.where(GalleryImage.class).findFirst());
        selectedImage.setPath("/data/data/mx.raldevex.freshdata/files/" + selectedImage.getName());

        final Toolbar toolbar = (Toolbar) findViewById(R.id.new_list_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        ctlLayout = (CollapsingToolbarLayout) findViewById(R.id.new_list_ctlLayout);
        ctlLayout.setTitle(getResources().getString(R.string.my_list));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Must run before createProductsLists, so the list's products are already in products and
        // selectedProducts when the rest are added.
        if(listId != -1)
            this.setListInfo();

        this.createProductsLists();
        this.setupViewPager();
        this.scrollView.setFillViewport(true);

        this.imageList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final FragmentManager fm = getSupportFragmentManager();
                // The dialog starts from the current title; the chosen image and name come back in
                // onDialogPositiveClick.
                GalleryDialog.newInstance(ctlLayout.getTitle().toString()).show(fm, "GalleryDialog");
            }
        });

        this.viewPager.addOnPageChangeListener(this.viewPagerListener);

        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                nextActivity();
            }
        });

        this.dynamicTabBar.setOnEventListener(new DynamicTabBar.OnEventListener() {
            @Override
            public void onClick(DynamicTabBarItem item, int position) {
                viewPager.setCurrentItem(position, true);
            }
        });

    }

    /**
     * An empty cart only shows a toast. Otherwise it shows a loading dialog, builds the list with
     * saveList, encodes its product ids as a JSON array string and sends it. Ids 3 and 7 give
     * [{"id":"3"},{"id":"7"}].
     */
    private void nextActivity(){
        if(this.selectedProducts.isEmpty()) {
            Toast.makeText(this, "Lista vacía", Toast.LENGTH_LONG).show();
        }
        else {
            String products = "[";
            final CatLoadingView dialog = new CatLoadingView();
            dialog.show(getSupportFragmentManager(), "");
            this.saveList();
            for(final Product p: this.list.getProducts()) {
                products += String.format("{\"id\":\"%d\"},",p.getId());
            }
            // Drops the comma left after the last element before the closing bracket is added.
            products = products.substring(0, products.length()-1);
            products += "]";

            // The list is sent with the user's id, a fixed "0", the list name, the cover image id
            // as text, and the products string.
            final Call<DefaultResponse<PojoShoppingList>> sendWishList = RestClient.getClient().putWishList(
                    User.getUser(this).getId(),
                    "0",
                    list.getName(),
                    Integer.toString(list.getImageId()),
                    products);
            sendWishList.enqueue(new MyCallback<PojoShoppingList>(this) {
                @Override
                public void onSuccess(final PojoShoppingList data) {
                    final Intent intent = new Intent(NewListActivity.this, BranchOfficesActivity.class);
                    final Gson gson = new Gson();
                    dialog.dismiss();
                    // The server's id is recorded on the list before it is serialized with Gson,
                    // so the next screen gets it in the "wishList" extra.
                    list.setServerId(data.getId());
                    intent.putExtra("wishList", gson.toJson(list));
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                }

                @Override
                public void onFailure(final int errorCode) {
                    // On failure the dialog is closed and the screen stays as it is, so the user
                    // can try again.
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Builds a new ShoppingListItem each time from the current title, cover and cart. The local id
     * is set only when editing, which ties the result to the existing list.
     */
    private void saveList() {
        this.list = new ShoppingListItem();
        this.list.setName(this.ctlLayout.getTitle().toString());
        this.list.setImagePath(this.selectedImage.getPath());
        this.list.setImageId(this.selectedImage.getId());
        this.list.setProductListByPojo(this.selectedProducts);
        if(this.listId != -1)
            this.list.setId(this.listId);
    }

    private void createProductsLists(){
        // Each Realm product is wrapped in a PojoProduct unless products already holds a match,
        // then sorted by PojoProduct's natural order.
        final RealmResults<Product> realmResults = this.realm.where(Product.class).findAll();

        for(final Product p: realmResults)
            if(!this.products.contains(p))
                this.products.add(new PojoProduct(p));

        Collections.sort(this.products);

        this.productsByCategory = new ArrayList<>(this.products);

        // A copy of that sorted list is ordered by category id. Collections.sort is stable, so
        // products sharing a category keep their natural order. Category ids 2, 1, 2 become 1, 2,
        // 2.
        Collections.sort(this.productsByCategory, new Comparator<PojoProduct>() {
            @Override
            public int compare(final PojoProduct lhs, final PojoProduct rhs) {
                return lhs.getCategoryId() - rhs.getCategoryId();
            }
        });
    }

    /**
     * Builds a new adapter over the three current lists. Page order matches the tab bar: 0
     * categories, 1 products, 2 cart.
     */
    private void setupViewPager(){
        final ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        adapter.addFragment(new ProductListFragment(this.productsByCategory), "Categories");
        adapter.addFragment(new ProductListFragment(this.products), "Products");
        adapter.addFragment(new ProductListFragment(this.selectedProducts), "Cart");

        viewPager.setAdapter(adapter);
    }

    private void setListInfo(){
        // Loads the list being edited by its Realm id and takes its name, products and stored
        // image id.
        this.list = realm.where(ShoppingListItem.class).equalTo("id", this.listId).findFirst();
        final List<Product> listItems = this.list.getProducts();

        final String listName      = this.list.getName();
        // The cover shown is the gallery image stored with the list, when it is still in the
        // gallery; else the default one.
        final GalleryImage listImage = realm.where(GalleryImage.class).equalTo("id", this.list.getImageId()).findFirst();
        // When the stored image id has no gallery image, the default cover picked in onCreate
        // stays.
        if (listImage != null) this.selectedImage = new PojoGalleryImage(listImage);
        final String listImagePath = "/data/data/mx.raldevex.freshdata/files/" + this.selectedImage.getName();

        this.setToolbarInfo(listName, listImagePath);
        // The cart counter starts at the list's product count and then moves by one with each
        // toggle.
        this.cartItem.setCounter(this.list.getProducts().size());

        for(final Product p: listItems) {
            final PojoProduct product = new PojoProduct(p);
            // Products already in the list start active, so they show as selected on every page.
            product.setActive(true);
            this.selectedProducts.add(product);
            this.products.add(product);
        }
    }

    private void setToolbarInfo(final String listName, final String imagePath){
        // An empty name falls back to the default "my list" title.
        this.ctlLayout.setTitle(listName.isEmpty() ? getResources().getString(R.string.my_list) : listName);
        if(imagePath != null) {
            // The path is kept on selectedImage so saveList records the image actually shown.
            this.selectedImage.setPath(imagePath);
            Picasso.with(this).load(new File(imagePath)).into(this.imageList);
        }
    }


    @Override
    public void onDialogPositiveClick(final GalleryDialog dialog) {
        this.selectedImage = dialog.getSelectedImage();
        // The dialog's image and name replace the current cover and title; the path is built from
        // the app's files folder and the image name.
        this.setToolbarInfo(dialog.getListName(), "/data/data/mx.raldevex.freshdata/files/" + this.selectedImage.getName());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if(listId != -1)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onListFragmentInteraction(final PojoProduct item) {
        // Toggling flips the active flag, moves the cart counter by one and adds the product to
        // the cart or removes it.
        item.setActive(!item.isActive());
        if(item.isActive()){
            this.cartItem.sumCounter(1);
            this.selectedProducts.add(item);
        }
        else{
            this.cartItem.sumCounter(-1);
            this.selectedProducts.remove(item);
        }
        // The pager is rebuilt so every page shows the changed cart, then returned to the page the
        // tab bar marks as current.
        this.setupViewPager();
        viewPager.setCurrentItem(this.dynamicTabBar.getCurrentItemPosition());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The Realm instance opened in onCreate is closed when the activity is destroyed.
        this.realm.close();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The same Realm instance is also closed when the activity stops.
        this.realm.close();
    }

}

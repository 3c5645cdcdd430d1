/*
 * Collects email, name, password and an optional profile picture, registers the account on the
 * server, then fills the local Realm database before opening the main screen. A successful
 * register stores the returned user and starts a strict chain: getCategories, then
 * getGalleryImages, then savePictures on a background thread, then getProducts, which saves an
 * example shopping list, closes Realm and starts MainActivity. Each request's failure only
 * dismisses the loading dialog, so the form can be sent again. The Realm instance opened in
 * onCreate is shared by every callback in the chain. The chosen picture and a blurred copy are
 * kept as files that register later uploads.
 */
package mx.raldevex.freshdata.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.andreabaccega.widget.FormEditText;
import com.roger.catloadinglibrary.CatLoadingView;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mx.raldevex.freshdata.R;
import mx.raldevex.freshdata.components.InputPassword;
import mx.raldevex.freshdata.model.Category;
import mx.raldevex.freshdata.model.DefaultResponse;
import mx.raldevex.freshdata.model.GalleryImage;
import mx.raldevex.freshdata.model.PojoCategory;
import mx.raldevex.freshdata.model.PojoGalleryImage;
import mx.raldevex.freshdata.model.PojoProduct;
import mx.raldevex.freshdata.model.Product;
import mx.raldevex.freshdata.model.ShoppingListItem;
import mx.raldevex.freshdata.model.User;
import mx.raldevex.freshdata.rest.RestClient;
import mx.raldevex.freshdata.utils.BlurBitmap;
import mx.raldevex.freshdata.utils.MyCallback;
import mx.raldevex.freshdata.utils.Util;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;

public class CreateAccountActivity extends AppCompatActivity {

    /**
     * One request code serves both the permission request and the image picker; onActivityResult
     * does not check it, so any OK result with data is treated as a picked image.
     */
    private static final int WRITE_EXTERNAL_REQUEST = 1;
    private FormEditText formEmail;
    private FormEditText formName;
    private InputPassword formPassword;
    private Button createBtn;
    private CircleImageView imageProfile;
    private CatLoadingView dialog;
    /**
     * Opened in onCreate and closed only in getProducts' success callback, after which the
     * activity finishes.
     */
    private Realm realm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);
        formEmail    = findViewById(R.id.create_account_email);
        formName     = findViewById(R.id.create_account_name);
        formPassword = findViewById(R.id.create_account_password);
        createBtn    = findViewById(R.id.create_account_btn);
        imageProfile = findViewById(R.id.create_account_profile);
        dialog       = new CatLoadingView();
        realm        = Realm.getDefaultInstance();

        // Ensures a default profile picture and its blurred header exist, so a user who never
        // picks an image still has a file for register to upload.
        File f = new File("/data/data/mx.raldevex.freshdata/files/profile_picture.jpg");
        if(!f.exists()){
            Bitmap bp = BitmapFactory.decodeResource(getResources(), R.drawable.profile);
            Util.saveBitmap(this, "profile_picture.jpg", bp);
            Util.saveBitmap(this, "header_picture.jpg", BlurBitmap.blur(this,bp));
        }

        imageProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Permission is asked only when no rationale is due; the picker opens right after
                // either way, and onRequestPermissionsResult opens it once more if the permission
                // is granted.
                if(!ActivityCompat.shouldShowRequestPermissionRationale(CreateAccountActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    ActivityCompat.requestPermissions(CreateAccountActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            WRITE_EXTERNAL_REQUEST);
                }
                Intent intent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, WRITE_EXTERNAL_REQUEST);

            }
        });

        formPassword.getInputForm().setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent event) {
                // Registers on search or done, or on an Enter key-down, but only when the event is
                // non-null; a null event returns false and leaves the key to the default handling.
                if (event != null && (id == EditorInfo.IME_ACTION_SEARCH || id == EditorInfo.IME_ACTION_DONE || event.getAction() == KeyEvent.ACTION_DOWN &&
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // The keyboard is hidden before register so the loading dialog is not covered.
                    Util.hideKeyboard(getCurrentFocus(), getSystemService(INPUT_METHOD_SERVICE));
                    register();
                    return true;
                }
                return false;
            }
        });

        createBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                register();
            }
        });

    }

    private void getGalleryImages(){
        Call<DefaultResponse<List<PojoGalleryImage>>> call = RestClient.getClient().getGallery();
        call.enqueue(new MyCallback<List<PojoGalleryImage>>(this) {
            @Override
            public void onSuccess(final List<PojoGalleryImage> data) {
                // The callback runs inside a transaction; copyToRealmOrUpdate replaces rows with
                // the same primary key instead of duplicating them.
                realm.beginTransaction();
                for(PojoGalleryImage i : data){
                    realm.copyToRealmOrUpdate(new GalleryImage(i));
                }
                realm.commitTransaction();
                // Images are downloaded only after their records are committed, and that step
                // continues the chain to getProducts.
                savePictures(data);

            }

            @Override
            public void onFailure(int errorCode) {
                dialog.dismiss();
            }
        });
    }


    private void savePictures(final List<PojoGalleryImage> items){
        // Picasso's get() loads synchronously and must not run on the main thread, hence the plain
        // thread.
        Thread thread = new Thread(){
            @Override
            public void run() {
                for(PojoGalleryImage i : items){
                    try {
                        // An image that fails with IOException is skipped; the remaining ones are
                        // still saved under their own names.
                        Bitmap bitmap = Picasso.with(CreateAccountActivity.this)
                                .load(i.getPath())
                                .get();
                        Util.saveBitmap(CreateAccountActivity.this, i.getName(), bitmap);
                    } catch (IOException e) {
                    }

                }
                // Called once after every download has been attempted, whatever their outcome.
                getProducts();
            }
        };
        thread.start();
    }

    private void getCategories(){
        Call<DefaultResponse<List<PojoCategory>>> call = RestClient.getClient()
                .getCategories(User.getUser(this).getId());
        call.enqueue(new MyCallback<List<PojoCategory>>(this) {
            @Override
            public void onSuccess(final List<PojoCategory> data) {
                realm.beginTransaction();
                for(PojoCategory c : data){
                    realm.copyToRealmOrUpdate(new Category(c));
                }
                realm.commitTransaction();
                // Gallery images are fetched only after the categories are committed.
                getGalleryImages();
            }

            @Override
            public void onFailure(int errorCode) {
                dialog.dismiss();
            }
        });
    }

    private void getProducts(){
        Call<DefaultResponse<List<PojoProduct>>> call = RestClient.getClient()
                .getProducts(User.getUser(this).getId());
        call.enqueue(new MyCallback<List<PojoProduct>>(this) {
            @Override
            public void onSuccess(List<PojoProduct> data) {
                realm.beginTransaction();

                List<PojoProduct> products = new ArrayList<>();
                for(PojoProduct p : data){
                    realm.copyToRealmOrUpdate(new Product(p));
                    if(p.getId() % 2 == 0) products.add(p);
                }

                //This is a list example
                ShoppingListItem list = new ShoppingListItem();
                // Builds one example shopping list whose picture is a file under the app's files
                // directory, with image id 1.
                list.setImagePath("/data/data/mx.raldevex.freshdata/files/fruits-1.jpeg");
                list.setName("Example list");
                list.setImageId(1);
                products.add(data.get(0));
                // The example list receives every product returned by the server.
                list.setProductListByPojo(data);

                realm.copyToRealmOrUpdate(list);
                realm.commitTransaction();
                // Closed here because the activity finishes right after; no later callback in this
                // class uses Realm.
                realm.close();

                // finish removes this screen, so back from MainActivity does not return to the
                // form.
                startActivity(new Intent(CreateAccountActivity.this, MainActivity.class));
                finish();
            }

            @Override
            public void onFailure(int errorCode) {
                dialog.dismiss();
            }
        });
    }

    private void register(){
        // All three fields are validated together by Util.validForm before anything is sent.
        final FormEditText[] allFields    = {
                formEmail, formName, formPassword.getInputForm()
        };

        // A form sent again while its dialog shows is not sent twice.
        if(Util.validForm(allFields) && !dialog.isAdded()){
            // Showing the dialog also marks the request as in flight, since isAdded() then blocks
            // a second send.
            dialog.show(getSupportFragmentManager(), "");

            File file = new File("/data/data/mx.raldevex.freshdata/files/profile_picture.jpg");

            // The saved profile picture is sent whole as a multipart body, whether default or
            // picked by the user.
            RequestBody requestFile =
                    RequestBody.create(
                            MediaType.parse("multipart/form-data"),
                            file
                    );


            Call<DefaultResponse<User>> register = RestClient.getClient().
                    register(formName.getText().toString(),
                            formPassword.getPassword(),
                            formEmail.getText().toString(),
                            requestFile, false, Util.LANGUAGE);
            register.enqueue(new MyCallback<User>(this) {
                @Override
                public void onSuccess(User user) {
                    // The previous singleton is cleared before the returned user is marked logged
                    // in and stored for the calls that follow.
                    User.getUser(CreateAccountActivity.this).destroySingleton();
                    user.setLogged(true);
                    User.setUser(user, CreateAccountActivity.this);
                    getCategories();
                }

                @Override
                public void onFailure(int errorCode) {
                    // Dismissing lets isAdded() turn false, so the user can fix the form and send
                    // it again.
                    dialog.dismiss();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Fades this screen out instead of using the default transition.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns a result other than OK, leaving both saved images unchanged.
        if(resultCode == RESULT_OK && data != null){
            // The preview is shown from the URI at once, even if the file later fails to decode.
            imageProfile.setImageURI(data.getData());
            String filePath = Util.getRealPathFromURI(this, data.getData());

            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
            // A file that can't be read as a picture keeps the saved ones.
            if (bitmap == null) return;
            Util.saveBitmap(this, "profile_picture.jpg", bitmap);
            // The header picture is always rewritten together with the profile picture, so the two
            // stay matched.
            Util.saveBitmap(this, "header_picture.jpg", BlurBitmap.blur(this,bitmap));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Opens the picker only when the first permission is granted; a denial does nothing here.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, WRITE_EXTERNAL_REQUEST);
        }
    }
}

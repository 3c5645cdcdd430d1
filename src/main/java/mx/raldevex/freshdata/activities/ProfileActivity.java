/*
 * Shows the signed-in user's profile picture and transport type, and offers three actions: change
 * the picture, cycle the transport type, and log out. The user and transportId fields are loaded
 * in onCreate and then updated by setTransportType and by the upload callback. A tap on the
 * picture opens the gallery, and the chosen image returns through onActivityResult into
 * uploadPicture. There the image is saved locally as profile_picture.jpg, saved again blurred as
 * header_picture.jpg, and sent to the server. Logout deletes both files, signs out, wipes stored
 * data and sends the user back to the login screen.
 */
package mx.raldevex.freshdata.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import io.realm.Realm;

import java.io.File;

import mx.raldevex.freshdata.R;
import mx.raldevex.freshdata.model.DefaultResponse;
import mx.raldevex.freshdata.model.User;
import mx.raldevex.freshdata.rest.RestClient;
import mx.raldevex.freshdata.utils.BlurBitmap;
import mx.raldevex.freshdata.utils.MyCallback;
import mx.raldevex.freshdata.utils.Util;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;

public class ProfileActivity extends AppCompatActivity {

    private ImageView profilePic, transport;
    private TextView logout;
    private User user;
    /**
     * Current transport type: 1 bus, 2 car, 3 bicycle, 4 walk. It starts from the stored user's
     * value and changes only through the city tap handler.
     */
    private int transportId;
    private FrameLayout city;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialized here so that LoginManager in logout() works on an initialized
        // SDK.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_profile);


        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        logout = (TextView) findViewById(R.id.settings_logout);
        profilePic = (ImageView) findViewById(R.id.settings_image);
        city = (FrameLayout) findViewById(R.id.settings_city);
        transport = (ImageView) findViewById(R.id.settings_city_transport);
        transportId = User.getUser(this).getTransportId();
        user = User.getUser(this);

        // This is the copy that uploadPicture saves in the app's private files directory.
        File image = new File("/data/data/mx.raldevex.freshdata/files/profile_picture.jpg");

        // The local file is preferred over the server image. NO_CACHE skips Picasso's memory
        // cache, so a newly saved file at this same path is not shown from an older cached bitmap.
        if(image.exists()) {
            Picasso.with(this).load(image)
                    .memoryPolicy(MemoryPolicy.NO_CACHE).resize(80, 80).centerCrop().into(profilePic);
        } else {
            Picasso.with(this).load(user.getImage())
                    .resize(150, 150).centerCrop().placeholder(R.drawable.loading).into(profilePic);
        }

        // Any id outside 1..4, such as 0 for a user with no stored value, shows the bus icon.
        // setTransportType uses the same mapping.
        switch (transportId) {
            case 1:
                transport.setImageResource(R.drawable.city_bus);
                break;

            case 2:
                transport.setImageResource(R.drawable.city_car);
                break;

            case 3:
                transport.setImageResource(R.drawable.city_bicycle);
                break;

            case 4:
                transport.setImageResource(R.drawable.city_walk);
                break;
            default:
                transport.setImageResource(R.drawable.city_bus);
        }

        logout.setOnClickListener(v -> {
            logout();
        });

        profilePic.setOnClickListener( v -> {
            // Storage permission is requested only when Android would not show a rationale. The
            // gallery then opens, and its result arrives in onActivityResult.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(ProfileActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(ProfileActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
            Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(i, 1);
        });

        // Cycle through the four transport types, wrapping back to the first
        city.setOnClickListener( v -> {

            // For example, 4 becomes 1 and 2 becomes 3. An out-of-range stored id such as 7 also
            // resets to 1.
            if (transportId >= 4) {
                transportId = 1;
            } else {
                transportId++;
            }

            setTransportType();
        });
    }

    /**
     * Cross-fades the icon to match transportId over 700 ms and then stores the new id on the
     * user.
     */
    private void setTransportType() {
        int src;
        switch (transportId) {
            case 1:
                src = R.drawable.city_bus;
                break;

            case 2:
                src = R.drawable.city_car;
                break;

            case 3:
                src = R.drawable.city_bicycle;
                break;

            case 4:
                src = R.drawable.city_walk;
                break;
            default:
                src = R.drawable.city_bus;
        }

        // Layer 0 is whatever icon is showing now and layer 1 is the new one. With cross-fade
        // enabled, the old icon fades out as the new one fades in, instead of the new one being
        // drawn over it.
        Drawable[] layers = new Drawable[2];
        layers[0] = transport.getDrawable();
        layers[1] = ContextCompat.getDrawable(this, src);
        TransitionDrawable td = new TransitionDrawable(layers);
        td.setCrossFadeEnabled(true);
        transport.setImageDrawable(td);
        td.startTransition(700);

        // After setUser this calls destroySingleton, the same pair the upload success callback
        // uses.
        user.setTransportId(transportId);
        User.setUser(user, this);
        User.getUser(this).destroySingleton();
    }

    private void setProfilePic(String pic) {
        // An empty URL leaves the current picture in place. Both caches are bypassed, so a new
        // image served at an unchanged URL is fetched fresh.
        if (!pic.isEmpty()) {
            Picasso.with(this).load(pic).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE)
                    .resize(150, 150).centerCrop().placeholder(R.drawable.loading).into(profilePic);
        }
    }

    /**
     * Runs in this order: Facebook sign-out, clearing the stored user, deleting every Realm
     * object, removing the cached picture files, then opening the login screen and closing this
     * one.
     */
    private void logout() {
        LoginManager.getInstance().logOut();
        User.getUser(this).clearUser(this);
        Realm realm = Realm.getDefaultInstance();
        // Realm only allows deleteAll inside a write transaction. close() releases the instance
        // obtained above.
        realm.beginTransaction();
        realm.deleteAll();
        realm.commitTransaction();
        realm.close();
        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TASK with NEW_TASK drops this screen and the main screen from the back stack so
        // Back cannot return to the logged-out user's screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Without this delete, onCreate would find the file and show the previous user's picture
        // to the next one.
        File profile_picture = new File("/data/data/mx.raldevex.freshdata/files/profile_picture.jpg");
        if (profile_picture.exists()) {
            profile_picture.delete();
        }
        File header_picture = new File("/data/data/mx.raldevex.freshdata/files/header_picture.jpg");
        if (header_picture.exists()) {
            header_picture.delete();
        }
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);

        // If the user backs out of the gallery, the result is not RESULT_OK and nothing changes.
        if (res == RESULT_OK && data != null) {
            String pathProfileImg = Util.getRealPathFromURI(this, data.getData());
            uploadPicture(pathProfileImg);
        }
    }

    private void uploadPicture(String pathProfileImg) {
        Bitmap pic = BitmapFactory.decodeFile(pathProfileImg);
        // A file that can't be read as a picture changes nothing.
        if (pic == null) return;
        // The unblurred bitmap is saved before pic is reassigned to the blurred copy. The upload
        // below reads profile_picture.jpg from the files path, so it relies on this save.
        Util.saveBitmap(this, "profile_picture.jpg", pic);
        pic = BlurBitmap.blur(this, pic);
        Util.saveBitmap(this, "header_picture.jpg", pic);

        File profileFile = new File("/data/data/mx.raldevex.freshdata/files/profile_picture.jpg");
        // The whole file becomes the request body, labelled as multipart/form-data.
        RequestBody imageBody = RequestBody.create(MediaType.parse("multipart/form-data"), profileFile);

        Call<DefaultResponse<User>> call = RestClient.getClient().uploadImage(user.getId(), imageBody);
        call.enqueue(new MyCallback<User>(this) {
            @Override
            public void onSuccess(User data) {
                // Only the image URL returned by the server is copied into this screen's user. Its
                // other fields, such as transportId, are kept.
                user.setImage(data.getImage());
                User.setUser(user, ProfileActivity.this);
                user.destroySingleton();
                setProfilePic(data.getImage());
            }
            @Override
            public void onFailure(int status) {}
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            // This is the action bar's up arrow, enabled in onCreate. It closes the screen without
            // the fade used by onBackPressed.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed() so the fade replaces the default close animation.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}

/*
 * Signs a user in with email and password or through Facebook, then downloads that user's data
 * into Realm before opening MainActivity. The Facebook path asks the Graph API for the profile and
 * loads the profile picture with Picasso into a Target. That Target saves the picture and a
 * blurred copy, registers the account with the picture attached, and logs in using the Facebook id
 * as the password. Both paths meet in login, which stores the user and starts a fixed chain:
 * categories, gallery images and their files, products, shopping list, then nextActivity. Each
 * step starts the next only on success, and failed server responses dismiss the shared loading
 * dialog and log out of Facebook.
 */
package mx.raldevex.freshdata.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.andreabaccega.widget.FormEditText;
import com.eftimoff.androipathview.PathView;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.roger.catloadinglibrary.CatLoadingView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import mx.raldevex.freshdata.R;
import mx.raldevex.freshdata.components.InputPassword;
import mx.raldevex.freshdata.model.Category;
import mx.raldevex.freshdata.model.DefaultResponse;
import mx.raldevex.freshdata.model.GalleryImage;
import mx.raldevex.freshdata.model.PojoCategory;
import mx.raldevex.freshdata.model.PojoGalleryImage;
import mx.raldevex.freshdata.model.PojoProduct;
import mx.raldevex.freshdata.model.PojoShoppingList;
import mx.raldevex.freshdata.model.Product;
import mx.raldevex.freshdata.model.ShoppingListItem;
import mx.raldevex.freshdata.model.User;
import mx.raldevex.freshdata.rest.RestClient;
import mx.raldevex.freshdata.utils.BlurBitmap;
import mx.raldevex.freshdata.utils.MyCallback;
import mx.raldevex.freshdata.utils.Util;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView createAccount; //Crear cuenta
    private Button login; //Botón ingresar
    private TextView resetPassword; //Reiniciar contraseña
    private FormEditText formEmail; //Texto del usuario
    private InputPassword formPassword; //Texto del password

    private PathView pathView; //Componente para animar el logo

    private LoginButton fbButton;

    /**
     * Receives Facebook login results; it only sees them because onActivityResult forwards every
     * result to it.
     */
    private CallbackManager mCallbackManager;

    /**
     * Kept in a field because Picasso holds Targets only weakly, so a Target referenced nowhere
     * else could be collected before the picture arrives.
     */
    Target targetFacebook;

    /**
     * Opened in onCreate and closed in nextActivity; every sync step writes through this one
     * instance.
     */
    private Realm realm;

    /**
     * One loading dialog shared by the whole sign-in chain, so any step can dismiss it when
     * something fails.
     */
    CatLoadingView dialog;

    /**
     * Set by the Graph callback before the picture load starts, and read later by the Target to
     * get name, id and email for registration.
     */
    JSONObject fbUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, which inflates the Facebook LoginButton from the layout.
        FacebookSdk.sdkInitialize(getApplicationContext());
        mCallbackManager = CallbackManager.Factory.create();
        setContentView(R.layout.activity_login);

        //Obtenemos los componentes de la vista
        createAccount = (TextView) findViewById(R.id.login_create_account);
        pathView = (PathView) findViewById(R.id.pathView);
        login = (Button) findViewById(R.id.login_btn);
        resetPassword = (TextView) findViewById(R.id.login_reset_password);
        formEmail = (FormEditText) findViewById(R.id.login_email);
        formPassword = (InputPassword) findViewById(R.id.login_password);
        fbButton = (LoginButton) findViewById(R.id.login_facebook_btn);
        realm = Realm.getDefaultInstance();
        dialog = new CatLoadingView();

        createFacebookPictureTarget();

        // Asking for email lets the Graph response carry the email field that the Target reads
        // when registering.
        fbButton.setReadPermissions("public_profile", "email");
        fbButton.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Shown here so that login, which checks isAdded, does not show it a second time
                // on the Facebook path.
                dialog.show(getSupportFragmentManager(), "");

                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        (object, response) -> {
                            fbUser = object;

                            // If no current Profile is available, the NullPointerException ends
                            // the Facebook path here and only the dialog is dismissed.
                            try {
                                Picasso.with(LoginActivity.this)
                                        .load(Profile.getCurrentProfile()
                                                .getProfilePictureUri(600, 600)
                                                .toString())
                                        .into(targetFacebook);
                            } catch (NullPointerException e) {
                                dialog.dismiss();
                            }

                        });

                Bundle parameters = new Bundle();
                // Limits the Graph response to these fields; id, name and email are the ones read
                // later.
                parameters.putString("fields", "id,name,picture,email");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {
                Log.w("Pruebas", error.getMessage());
            }
        });

        //Inicia la animación del logo
        initLogoAnimation();

        //Se asigna un escuchador a los botones
        login.setOnClickListener(this);
        createAccount.setOnClickListener(this);
        resetPassword.setOnClickListener(this);

        // Pressing the keyboard's Done action in the password field behaves exactly like tapping
        // the login button.
        formPassword.getInputForm().setOnEditorActionListener((textView, actionId, event) -> {
            boolean handled = false;
            if(actionId == EditorInfo.IME_ACTION_DONE) {
                onClick(login);
                handled = true;
            }
            return handled;
        });
    }

    /**
     * Timeline: at 400 ms a 1300 ms stroke animation starts and ends at 1700 ms, then at 1800 ms
     * the lines are thinned from 3 to 0.2.
     */
    private void initLogoAnimation() {
        // Declaramos el manejador que se encarga
        // de los procesos en segundo plano
        final Handler handler = new Handler();

        // Indicamos que la animación debe de
        // terminar en la figura final del logotipo
        pathView.setFillAfter(true);

        // Indicamos que grosor de las líneas del
        // logotipo
        pathView.setPathWidth(3f);

        // Después de 400 milisegundos se iniciara
        // la animación
        handler.postDelayed(() -> pathView.getPathAnimator()
                .duration(1300)
                .interpolator(new AccelerateDecelerateInterpolator())
                .start(), 400);

        // A los 1800 ms se cambiara el grosor de las
        // líneas
        handler.postDelayed(() -> pathView.setPathWidth(0.2f), 1800);
    }

    private void createFacebookPictureTarget() {
        // Only onBitmapLoaded does anything; a failed picture load leaves the dialog showing and
        // registration never starts.
        targetFacebook =  new Target() {
            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                try {
                    // The plain picture and a blurred version are saved under separate names, the
                    // second for use as a header image.
                    Util.saveBitmap(LoginActivity.this, "profile_picture.jpg", bitmap);
                    Util.saveBitmap(LoginActivity.this, "header_picture.jpg", BlurBitmap.blur(LoginActivity.this, bitmap));
                    File f = new File("/data/data/mx.raldevex.freshdata/files/profile_picture.jpg");
                    // The upload body is built from profile_picture.jpg at this fixed path under
                    // the app's files directory.
                    RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), f);
                    // The Facebook id fills the password slot, and login later sends the same
                    // value, so the id acts as this account's password.
                    register(LoginActivity.this.fbUser.getString("name"),
                            LoginActivity.this.fbUser.getString("id"),
                            LoginActivity.this.fbUser.getString("email"),
                            requestBody);
                } catch (Exception e) {
                    // Any failure in saving, reading the file or reading fbUser logs out of
                    // Facebook, but the dialog stays shown.
                    Log.e("ERROR", e.getMessage());
                    LoginManager.getInstance().logOut();
                }
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }
        };
    }

    /**
     * Registers the Facebook account and then logs in with fb set to true, so the server treats
     * the id as a Facebook credential.
     */
    private void register(final String name, final String password, final String email, RequestBody requestBody) {
        Call<DefaultResponse<User>> register = RestClient.getClient().register(name, password, email, requestBody, true, Util.LANGUAGE);
        register.enqueue(new MyCallback<User>(this, false) {
            @Override
            public void onSuccess(User user) {
                login(email, password, true);
            }

            @Override
            public void onFailure(int errorCode) {
                // Error code 6002 is handled the same as success and goes on to login; any other
                // code ends the attempt.
                switch(errorCode) {
                    case 6002:
                        login(email, password, true);
                        break;
                    default:
                        dialog.dismiss();
                        LoginManager.getInstance().logOut();
                }
            }
        });
    }

    /**
     * Clears the cached singleton first so the new user replaces whatever user was stored before,
     * then marks it logged in.
     */
    private void saveUser(User user) {
        User.getUser(this).destroySingleton();
        user.setLogged(true);
        User.setUser(user, this);
    }

    /**
     * Shared entry for both sign-in paths; on success it saves the user and starts the data chain
     * with getCategories.
     */
    private void login(String email, final String password, Boolean fb) {
        Call<DefaultResponse<User>> login = RestClient.getClient().login(email, password, Util.LANGUAGE, fb);

        // On the Facebook path the dialog is already showing from the Graph step, so it is only
        // shown when not yet added.
        if(!dialog.isAdded()) {
            dialog.show(getSupportFragmentManager(), "");
        }

        login.enqueue(new MyCallback<User>(this){
            @Override
            public void onSuccess(User user) {
                saveUser(user);
                getCategories();
            }

            @Override
            public void onFailure(int errorCode) {
                dialog.dismiss();
                LoginManager.getInstance().logOut();
            }
        });
    }

    /**
     * Uses plain Retrofit callbacks, so it checks both the HTTP status and the body's success flag
     * itself.
     */
    private void getProducts() {
        Call<DefaultResponse<List<PojoProduct>>> call = RestClient.getClient().getProducts(User.getUser(this).getId());
        call.enqueue(new retrofit2.Callback<DefaultResponse<List<PojoProduct>>>() {
            @Override
            public void onResponse(Call<DefaultResponse<List<PojoProduct>>> call, Response<DefaultResponse<List<PojoProduct>>> response) {
                String error = "";

                if(response.isSuccessful()) {
                    if(response.body().isSuccess()) {
                        dialog.dismiss();
                        // The pattern has no zone field, so the last four characters of the Date
                        // header, for example " GMT", are cut off before parsing.
                        DateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy k:mm:ss", Locale.ENGLISH);
                        Date today = null;
                        try {
                            String date = response.headers().get("Date");
                            today = dateFormat.parse(date.substring(0, date.length()-4));
                            // The server's response time, not the device clock, is stored as the
                            // last sync time; a parse error only logs and the sync continues.
                            User.getUser(LoginActivity.this).setLastSync(today);
                        } catch (ParseException e) {
                            Log.e("ERROR", e.getMessage());
                        }

                        // Every product is written in one transaction, and copyToRealmOrUpdate
                        // replaces rows with the same primary key instead of duplicating them.
                        realm.beginTransaction();
                        for (PojoProduct p : response.body().getData()) {
                            realm.copyToRealmOrUpdate(new Product(p));
                        }
                        realm.commitTransaction();
                        getShoppingList();
                    } else {
                        error = response.body().getMessage();
                    }
                } else {
                    error = response.message();
                }

                // error stays empty on the success branch, so the toast and logout happen only
                // when one of the two failure branches set a message.
                if(!error.isEmpty()) {
                    Toast.makeText(LoginActivity.this, "Error: " + error, Toast.LENGTH_SHORT).show();
                    LoginManager.getInstance().logOut();
                    dialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<DefaultResponse<List<PojoProduct>>> call, Throwable t) {
                dialog.dismiss();
                LoginManager.getInstance().logOut();
            }
        });
    }

    /**
     * The last step of the chain; Realm is closed here because no later callback in this activity
     * writes to it.
     */
    private void nextActivity() {
        // Una vez que se obtienen todos los datos del servidor, se cierra Realm
        // y se inicia la siguiente actividad
        realm.close();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Picasso's synchronous get cannot be called on the main thread, so the downloads run on a
     * separate thread.
     */
    private void savePictures(final List<PojoGalleryImage> items) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                for(PojoGalleryImage i : items) {
                    try {
                        Bitmap bitmap = Picasso.with(LoginActivity.this).load(i.getPath()).get();
                        Util.saveBitmap(LoginActivity.this, i.getName(), bitmap);
                    } catch (IOException e) {}
                }
                // Called after the loop whether or not the downloads succeeded, so the chain never
                // stops at the image step.
                getProducts();
            }
        };
        thread.start();
    }

    /**
     * Saves the gallery records first and then hands the same list to savePictures to download the
     * actual image files.
     */
    private void getGalleryImages() {
        Call<DefaultResponse<List<PojoGalleryImage>>> call = RestClient.getClient().getGallery();
        call.enqueue(new MyCallback<List<PojoGalleryImage>>(this) {
            @Override
            public void onSuccess(List<PojoGalleryImage> data) {
                realm.beginTransaction();
                for (PojoGalleryImage i : data) {
                    realm.copyToRealmOrUpdate(new GalleryImage(i));
                }
                realm.commitTransaction();
                savePictures(data);
            }

            @Override
            public void onFailure(int errorCode) {
                dialog.dismiss();
                LoginManager.getInstance().logOut();
            }
        });
    }

    /**
     * First step after login; it needs the user id that saveUser has just stored.
     */
    private void getCategories() {
        Call<DefaultResponse<List<PojoCategory>>> call = RestClient.getClient().getCategories(User.getUser(this).getId());
        call.enqueue(new MyCallback<List<PojoCategory>>(this) {
            @Override
            public void onSuccess(List<PojoCategory> data) {
                realm.beginTransaction();
                for (PojoCategory c : data) {
                    realm.copyToRealmOrUpdate(new Category(c));
                }
                realm.commitTransaction();
                getGalleryImages();
            }

            @Override
            public void onFailure(int errorCode) {
                dialog.dismiss();
                LoginManager.getInstance().logOut();
            }
        });
    }

    /**
     * After the shopping list is stored, nextActivity opens MainActivity.
     */
    private void getShoppingList() {
        Call<DefaultResponse<List<PojoShoppingList>>> call = RestClient.getClient().getShoppingList(User.getUser(this).getId());
        call.enqueue(new MyCallback<List<PojoShoppingList>>(this) {
            @Override
            public void onSuccess(List<PojoShoppingList> data) {
                realm.beginTransaction();
                for (PojoShoppingList s : data) {
                    realm.copyToRealmOrUpdate(new ShoppingListItem(s));
                }
                realm.commitTransaction();
                nextActivity();
            }

            @Override
            public void onFailure(int errorCode) {
                dialog.dismiss();
                LoginManager.getInstance().logOut();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Se obtiene el ID del Elemento presionado
        switch (v.getId()) {

            case R.id.login_btn:
                Util.hideKeyboard(this.getCurrentFocus(), getSystemService(Context.INPUT_METHOD_SERVICE));
                // Both fields are validated together; login is called only when every field
                // passes.
                FormEditText[] allFields    = {formEmail, formPassword.getInputForm()};

                if(Util.validForm(allFields)){
                    login(formEmail.getText().toString(), formPassword.getPassword(), false);
                }

                break;

            case R.id.login_create_account:
                startActivity(new Intent(LoginActivity.this, CreateAccountActivity.class));
                // Account creation and password reset open over this activity with a fade, without
                // calling finish, so back returns here.
                overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
                break;

            case R.id.login_reset_password:
                startActivity(new Intent(LoginActivity.this, ResetPasswordActivity.class));
                overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result from Facebook's login screen so the callback registered on fbButton
        // runs.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

}

/*
 * Keeps the signed-in user as one JSON string under the key "user" in the private preferences file
 * of the same name. getUser reads and caches it once. setUser writes a user back, clearUser erases
 * the file's contents and the cache, and destroySingleton drops only the cache.
 */
package mx.raldevex.freshdata.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.Date;

/**
 * The signed-in user, stored on the device as JSON in the app's preferences. getUser keeps one
 * cached instance; destroySingleton drops it so the next getUser reads the stored values again.
 */
public class User {
    private static final String PREFERENCES = "user";
    /**
     * Shared by all callers until destroySingleton or clearUser resets it to null.
     */
    private static User singleton;

    private String id;
    private String name;
    private String image;
    private int transportId;
    /**
     * Boxed so an unset position stays null, and getLatitude can return null.
     */
    private Double latitude;
    private Double longitude;
    private boolean logged;
    private Date lastSync;

    public static User getUser(Context context) {
        if (singleton == null) {
            String json = preferences(context).getString(PREFERENCES, null);
            // With nothing stored, a fresh User is returned: logged is false, ids and names are
            // null, and transportId is 0. That instance is cached too, so a later setUser is not
            // seen until the cache is dropped.
            singleton = json == null ? new User() : new Gson().fromJson(json, User.class);
        }
        return singleton;
    }

    public static void setUser(User user, Context context) {
        // Only the preferences change; the cached instance is left as is. apply writes in the
        // background.
        preferences(context).edit().putString(PREFERENCES, new Gson().toJson(user)).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * An instance method that clears the static cache, so it affects every caller.
     */
    public void destroySingleton() {
        singleton = null;
    }

    public void clearUser(Context context) {
        // Clears every key in the "user" preferences file, then drops the cache so the next
        // getUser returns a fresh User.
        preferences(context).edit().clear().apply();
        singleton = null;
    }

    public boolean isLogged() {
        return logged;
    }

    public void setLogged(boolean logged) {
        this.logged = logged;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getTransportId() {
        return transportId;
    }

    public void setTransportId(int transportId) {
        this.transportId = transportId;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setLastSync(Date lastSync) {
        this.lastSync = lastSync;
    }
}

package mx.raldevex.freshdata.rest;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Builds the one client of the REST server. Its URL is a setting, the system property
 * freshdata.server, which defaults to the server on this machine. Callbacks run on the main
 * thread. Plain text parts, such as a password, go in the request body as they are.
 */
public class RestClient {
    /**
     * Read once when the class loads, so the property has to be set before the first call to
     * getClient.
     */
    public static final String BASE_URL = System.getProperty("freshdata.server", "http://localhost:8088/");
    private static API client;

    public static API getClient() {
        // Built on the first call. Every later call returns the same instance, so the URL cannot
        // change afterwards.
        if (client == null) {
            client = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command))
                    .build()
                    .create(API.class);
        }
        return client;
    }
}

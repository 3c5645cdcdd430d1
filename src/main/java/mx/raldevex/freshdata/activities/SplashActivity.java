/*
 * Shows a splash layout for about one second, then opens the main screen if the stored user is
 * logged in, or the login screen otherwise.
 */
package mx.raldevex.freshdata.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import mx.raldevex.freshdata.R;
import mx.raldevex.freshdata.model.User;

public class SplashActivity extends AppCompatActivity {



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splasho);

        Thread splashThread = new Thread() {
            @Override
            public void run() {


                Intent i = new Intent();

                try {
                    // The wait runs off the UI thread so the splash stays drawn. If it is
                    // interrupted, the finally block still navigates.
                    sleep(1000);

                }catch (Exception e) {
                    e.printStackTrace();
                }
                finally {

                    if(!User.getUser(SplashActivity.this).isLogged())
                        i.setClass(SplashActivity.this, LoginActivity.class);
                    else
                        i.setClass(SplashActivity.this, MainActivity.class);
                    startActivity(i);
                    // Finishing here keeps the splash out of the back stack.
                    finish();
                }
            }
        };
        splashThread.start();
    }
}

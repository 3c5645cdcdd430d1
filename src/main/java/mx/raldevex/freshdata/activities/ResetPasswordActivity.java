/*
 * Asks the server to email a password-reset link to the address typed in. testValidity runs the
 * field's own validators, and an invalid address sends no request. A loading dialog covers the
 * screen while the call runs and is dismissed on either outcome. On success a toast confirms the
 * address and the field is cleared.
 */
package mx.raldevex.freshdata.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.Toast;

import com.andreabaccega.widget.FormEditText;
import com.roger.catloadinglibrary.CatLoadingView;

import mx.raldevex.freshdata.R;
import mx.raldevex.freshdata.model.DefaultResponse;
import mx.raldevex.freshdata.model.User;
import mx.raldevex.freshdata.rest.RestClient;
import mx.raldevex.freshdata.utils.MyCallback;

import retrofit2.Call;

public class ResetPasswordActivity extends AppCompatActivity {

    private FormEditText email;
    private Button resetButton;
    private CatLoadingView dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        email = (FormEditText) findViewById(R.id.reset_password_email);
        resetButton = (Button) findViewById(R.id.reset_password_btn);
        dialog = new CatLoadingView();

        resetButton.setOnClickListener(view -> {
            resetPassword();
        });
    }

    private void resetPassword() {
        if (email.testValidity()) {
            // Showing a dialog fragment that is already added throws, so a second tap during a
            // request skips this.
            if(!dialog.isAdded()) {
                dialog.show(getSupportFragmentManager(), "");
            }
            Call<DefaultResponse<User>> call = RestClient.getClient().resetPassword(email.getEditableText().toString());
            call.enqueue(new MyCallback<User>(this) {
                @Override
                public void onSuccess(User data) {
                    dialog.dismiss();
                    // The toast reads the address before the next line clears it.
                    Toast.makeText(ResetPasswordActivity.this, "Link sent to "+email.getEditableText().toString(), Toast.LENGTH_LONG).show();
                    email.setText("");
                }

                @Override
                public void onFailure(int errorCode) {
                    dialog.dismiss();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }


}

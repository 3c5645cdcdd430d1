/*
 * Shows one branch office fetched from the server by the "id" extra and the stored user's id. The
 * title, name and description are filled in when the answer arrives. The image loads only if the
 * server sends a non-empty one.
 */
package mx.raldevex.freshdata.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import mx.raldevex.freshdata.R;
import mx.raldevex.freshdata.model.DefaultResponse;
import mx.raldevex.freshdata.model.PojoBranchOffice;
import mx.raldevex.freshdata.model.User;
import mx.raldevex.freshdata.rest.RestClient;
import mx.raldevex.freshdata.utils.MyCallback;

import retrofit2.Call;

/**
 * One branch office, by its id in the extra "id", as the server describes it.
 */
public class BranchDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_branch_detail);
        final ImageView image = findViewById(R.id.branch_detail_image);
        final TextView name = findViewById(R.id.branch_detail_name);
        final TextView description = findViewById(R.id.branch_detail_description);

        // A missing "id" extra requests branch 0. User.getUser must find the stored user, whose id
        // is sent with the request.
        Call<DefaultResponse<PojoBranchOffice>> call = RestClient.getClient()
                .branchDetail(getIntent().getIntExtra("id", 0), User.getUser(this).getId());
        call.enqueue(new MyCallback<PojoBranchOffice>(this) {
            @Override
            public void onSuccess(PojoBranchOffice branch) {
                setTitle(branch.getName());
                name.setText(branch.getName());
                description.setText(branch.getDescription());
                // An empty image string skips loading and keeps the layout's own image. A failed
                // load shows the branch_office drawable. The image must not be null.
                if (!branch.getImage().isEmpty())
                    Picasso.with(BranchDetailActivity.this).load(branch.getImage()).error(R.drawable.branch_office).into(image);
            }

            // A failed request leaves the views unfilled.
            @Override
            public void onFailure(int errorCode) {
            }
        });
    }
}

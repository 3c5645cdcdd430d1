/*
 * Pie chart of the user's products, with each slice sized by the product's ghg value. When the
 * view is built, it requests either all of the user's products, when listId is 0, or only those of
 * one list, and shows a loading dialog until the reply comes. Each slice gets a random color from
 * a color array resource.
 */
package mx.raldevex.freshdata.fragments;

import android.annotation.SuppressLint;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.roger.catloadinglibrary.CatLoadingView;

import java.util.List;

import mx.raldevex.freshdata.R;
import mx.raldevex.freshdata.model.DefaultResponse;
import mx.raldevex.freshdata.model.PojoProduct;
import mx.raldevex.freshdata.model.User;
import mx.raldevex.freshdata.rest.RestClient;
import mx.raldevex.freshdata.utils.MyCallback;

import org.eazegraph.lib.charts.PieChart;
import org.eazegraph.lib.models.PieModel;

import retrofit2.Call;

public class StatisticsFragment extends Fragment {

    private PieChart chart;
    /**
     * 0 means no list was chosen, and the request then covers all of the user's products.
     */
    private int listId = 0;
    private CatLoadingView dialog;
    private User user;

    public StatisticsFragment() {
    }

    /**
     * The id is also kept in the arguments, which the system gives back to the fragment it
     * recreates with the empty constructor.
     */
    @SuppressLint("ValidFragment")
    public StatisticsFragment(int id) {
        listId = id;
        setArguments(new Bundle());
        getArguments().putInt("listId", id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_statics, container, false);

        // Arguments, when present, override the field; without them listId keeps its value, which
        // is 0 after the empty constructor.
        if (getArguments() != null) listId = getArguments().getInt("listId");
        chart = (PieChart) view.findViewById(R.id.piechart);
        user = User.getUser(getContext());
        dialog = new CatLoadingView();

        getStatistics();

        return view;
    }

    private void getStatistics() {
        Call<DefaultResponse<List<PojoProduct>>> call;

        if (!dialog.isAdded()) dialog.show(getFragmentManager(), "");

        // With listId 0 this calls statistics(userId); with listId 7 it calls
        // statisticsByList(userId, 7).
        if (listId == 0) call = RestClient.getClient().statistics(user.getId());
        else call = RestClient.getClient().statisticsByList(user.getId(), listId);
        call.enqueue(new MyCallback<List<PojoProduct>>(getContext()) {
            @Override
            public void onSuccess(List<PojoProduct> data) {
                // A reply that comes after the fragment left its screen is dropped, here and below.
                if (!isAdded()) return;
                dialog.dismiss();
                for (PojoProduct p : data) {
                    // Products with a ghg of 0 or less are skipped, since a slice's size is that
                    // value. Each slice draws its own random color, so two slices can share one.
                    if (p.getGhg() > 0)
                        chart.addPieSlice(new PieModel(p.getName(), p.getGhg(), getMatColor("500")));
                }
                // The chart animates once, after all slices are added.
                chart.startAnimation();
            }

            @Override
            public void onFailure(int errorCode) {
                if (!isAdded()) return;
                dialog.dismiss();
            }
        });
    }

    /**
     * Looks up the array resource named "mdcolor_" plus typeColor, so "500" finds mdcolor_500. An
     * id of 0 means no such array exists, and black is returned.
     */
    private int getMatColor(String typeColor) {
        int returnColor = Color.BLACK;
        int arrayId = getResources().getIdentifier("mdcolor_" + typeColor, "array", getContext().getPackageName());

        if (arrayId != 0) {
            TypedArray colors = getResources().obtainTypedArray(arrayId);
            // Math.random returns a value in [0, 1), so the index runs from 0 to length minus 1;
            // for example, length 10 and 0.57 give index 5.
            int index = (int) (Math.random() * colors.length());
            returnColor = colors.getColor(index, Color.BLACK);
            // The TypedArray is recycled after its single read, as a TypedArray must be once it is
            // no longer used.
            colors.recycle();
        }
        return returnColor;
    }

}

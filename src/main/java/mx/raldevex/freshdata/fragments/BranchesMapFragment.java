/*
 * Map screen that draws a circle around the user's stored location, with its radius set by a seek
 * bar in kilometres, and shows as markers the branch offices that the REST service returns for
 * that radius. The map fragment is added in onCreateView and reports back through onMapReady,
 * which stores the map. Until then, or while the user has no stored latitude, the seek bar
 * handlers do nothing. markersMap links each marker id to a branch id; it is filled when branches
 * arrive and read when an info window is tapped to open BranchDetailActivity.
 */
package mx.raldevex.freshdata.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.roger.catloadinglibrary.CatLoadingView;

import java.util.HashMap;
import java.util.List;

import mx.raldevex.freshdata.R;
import mx.raldevex.freshdata.activities.BranchDetailActivity;
import mx.raldevex.freshdata.model.DefaultResponse;
import mx.raldevex.freshdata.model.PojoBranchOffice;
import mx.raldevex.freshdata.model.User;
import mx.raldevex.freshdata.rest.RestClient;
import mx.raldevex.freshdata.utils.MyCallback;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

import retrofit2.Call;

public class BranchesMapFragment extends Fragment implements OnMapReadyCallback {

    private GoogleMap gMap;
    private DiscreteSeekBar seekBar;
    private Circle mapCircle;
    private User user;
    private CatLoadingView dialog;
    private HashMap<String, Integer> markersMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_branches_map, container, false);

        // The user's saved location is read once here, and the map and seek bar use this same
        // object afterwards.
        user = User.getUser(getContext());
        seekBar = (DiscreteSeekBar) view.findViewById(R.id.branches_map_seekbar);
        dialog = new CatLoadingView();
        markersMap = new HashMap<>();

        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        SupportMapFragment mapFragment = new SupportMapFragment();
        // The map fragment goes into the branches_map container, and getMapAsync later calls
        // onMapReady on this fragment.
        transaction.add(R.id.branches_map, mapFragment);
        transaction.commit();
        mapFragment.getMapAsync(this);

        seekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                // While dragging, only the circle is redrawn; the branch request waits until the
                // touch ends. Both need the map and the user's position.
                if (gMap == null || user.getLatitude() == null) return;
                // Removes the previous circle so that only one stays on the map while dragging.
                if (mapCircle != null) mapCircle.remove();
                drawCircle();
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                if (gMap == null || user.getLatitude() == null) return;
                // clear removes the circle and every marker, so branches outside a smaller radius
                // do not linger before the new request draws its own.
                gMap.clear();
                drawCircle();
                getBranches();
            }
        });

        return view;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        gMap = map;
        try {
            // Without location permission this call throws SecurityException. It is caught with a
            // toast, so the camera, circle and branches still load.
            gMap.setMyLocationEnabled(true);
        } catch (SecurityException se) {
            Toast.makeText(getContext(), "Location permission required", Toast.LENGTH_SHORT).show();
        }

        // Only latitude is checked, and longitude is read alongside it. The camera opens at zoom
        // 12 on the user.
        if (user.getLatitude() != null) {
            LatLng user_loc = new LatLng(user.getLatitude(), user.getLongitude());
            gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(user_loc, 12f));
            drawCircle();
            getBranches();
        }

        gMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                Intent intent = new Intent(getContext(), BranchDetailActivity.class);
                // The marker id maps to the branch id saved in getBranches, which is sent as the
                // "id" extra.
                intent.putExtra("id", markersMap.get(marker.getId()));
                startActivity(intent);
            }
        });
    }

    /**
     * The radius is the seek bar value times 1000 metres, so progress 5 draws a 5000 m circle. The
     * returned circle is kept so the drag handler can remove it.
     */
    private void drawCircle() {
        mapCircle = gMap.addCircle(new CircleOptions()
                .center(new LatLng(user.getLatitude(), user.getLongitude()))
                .radius(seekBar.getProgress() * 1000)
                .fillColor(Color.argb(80, 242, 120, 75))
                .strokeWidth(2)
                .strokeColor(Color.argb(155, 211, 84, 0)));
    }

    private void getBranches() {
        // The same value times 1000 goes to the request along with the user's coordinates, so
        // progress 5 sends 5000.
        Call<DefaultResponse<List<PojoBranchOffice>>> branches = RestClient.getClient().getBranches(seekBar.getProgress() * 1000, user.getLatitude(), user.getLongitude());
        Bitmap branch_office = BitmapFactory.decodeResource(getResources(), R.drawable.branch_office);
        // One 60 by 60 pixel icon is built per request and shared by every marker.
        Bitmap markerIcon = Bitmap.createScaledBitmap(branch_office, 60, 60, false);

        // The loading dialog is shown only if it is not already up, for example when a new request
        // starts before the last one ends.
        if (!dialog.isAdded()) dialog.show(getFragmentManager(), "");

        branches.enqueue(new MyCallback<List<PojoBranchOffice>>(getContext()) {
            @Override
            public void onSuccess(List<PojoBranchOffice> data) {
                // A reply that comes after the fragment left its screen is dropped, here and below.
                if (!isAdded()) return;
                for (PojoBranchOffice b : data) {
                    Marker marker = gMap.addMarker(new MarkerOptions()
                            .position(new LatLng(b.getGeo_lat(), b.getGeo_lng()))
                            .title(b.getName())
                            .icon(BitmapDescriptorFactory.fromBitmap(markerIcon)));
                    // Saves the marker's id against the branch id so the info-window click can
                    // open that branch.
                    markersMap.put(marker.getId(), b.getId());
                }
                // The loading dialog closes only after all markers are placed; on failure it
                // simply closes.
                dialog.dismiss();
            }

            @Override
            public void onFailure(int errorCode) {
                if (!isAdded()) return;
                dialog.dismiss();
            }
        });
    }
}

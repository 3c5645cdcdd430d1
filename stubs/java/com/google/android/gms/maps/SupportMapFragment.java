/*
 * Stand-in for Google Maps (com.google.android.gms.maps): the map renderer needs Google Play
 * services on a device. Plain stand-in: this fragment shows an empty map area and, once its view
 * exists, hands its GoogleMap to each OnMapReadyCallback on the main thread. The GoogleMap keeps
 * the markers, circles and camera it is given, and lets a marker's info window be clicked.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final List<OnMapReadyCallback> callbacks = new ArrayList<>();
    private GoogleMap map;

    /**
     * Not checked here, but the SDK requires this on the main thread and throws otherwise.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        callbacks.add(callback);
        deliver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (map == null) map = new GoogleMap(inflater.getContext());
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.rgb(224, 232, 216));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliver();
    }

    private void deliver() {
        if (map == null) return;
        for (OnMapReadyCallback callback : callbacks)
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
        callbacks.clear();
    }
}

package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for com.google.android.gms.maps.SupportMapFragment of Google Play services maps: a
 * support-v4 Fragment that shows a plain View in a map's land colour, draws no tiles, and passes
 * touches on it to its GoogleMap.
 */
public class SupportMapFragment extends Fragment {
    private static final int LAND_COLOR = 0xFFE8E4DC;

    private final GoogleMap map = new GoogleMap();

    /**
     * Never null here, whereas the SDK's getMap returns null until the fragment's view and map are
     * ready.
     */
    public GoogleMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map.view = new View(inflater.getContext());
        map.view.setBackgroundColor(LAND_COLOR);
        map.view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return map.onTouch(event);
            }
        });
        return map.view;
    }
}

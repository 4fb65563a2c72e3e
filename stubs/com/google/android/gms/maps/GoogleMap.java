package com.google.android.gms.maps;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for com.google.android.gms.maps.GoogleMap of Google Play services maps, with only the
 * members this project calls. It draws no tiles: it keeps its markers and its camera position,
 * projects points onto the view that SupportMapFragment shows, and answers touches on that view.
 * A camera move takes effect at once (no animation) and is reported to the camera-change
 * listener.
 */
public class GoogleMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        /** Returns true when it handled the click, false for the map's default handling. */
        boolean onMarkerClick(Marker marker);
    }

    /** Only the type is used: the project passes null. */
    public interface CancelableCallback {
    }

    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;

    private final List<Marker> markers = new ArrayList<Marker>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private OnCameraChangeListener onCameraChangeListener;
    private OnMarkerClickListener onMarkerClickListener;
    private float downX;
    private float downY;
    /** The view the map is shown in, set by SupportMapFragment; null until it is made. */
    View view;

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        // The callback is never called; the SDK calls its onFinish or onCancel.
        moveTo(update.position.target, update.position.zoom);
    }

    public Projection getProjection() {
        if (view == null) {
            return new Projection(cameraPosition, 0, 0, 1.0f);
        }
        return new Projection(cameraPosition, view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options, markers);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * The zoom is kept between MIN_ZOOM and MAX_ZOOM.
     */
    private void moveTo(LatLng target, float zoom) {
        cameraPosition = new CameraPosition(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
        if (onCameraChangeListener != null) {
            onCameraChangeListener.onCameraChange(cameraPosition);
        }
    }

    /**
     * A drag, while gestures are enabled, moves the camera by the distance dragged. A tap on a
     * marker (the top-most one under it) goes to the marker-click listener; without one, or when
     * it returns false, the camera centres on the marker.
     */
    boolean onTouch(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            return true;
        }
        if (event.getActionMasked() != MotionEvent.ACTION_UP) {
            return true;
        }

        Projection projection = getProjection();
        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        if (Math.abs(dx) > slop || Math.abs(dy) > slop) {
            if (uiSettings.allGesturesEnabled) {
                // Only a drag pans the camera; the pinch, double-tap and fling zooms that the SDK
                // supports do nothing here.
                moveTo(projection.fromScreenLocation(view.getWidth() / 2.0 - dx, view.getHeight() / 2.0 - dy), cameraPosition.zoom);
            }
            return true;
        }

        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (marker.contains(projection.toScreenLocation(marker.getPosition()), event.getX(), event.getY())) {
                // The SDK's default handling also opens the marker's info window; this stub only
                // centres the camera.
                if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
                    moveTo(marker.getPosition(), cameraPosition.zoom);
                }
                return true;
            }
        }
        return true;
    }
}

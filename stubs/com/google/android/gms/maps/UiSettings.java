package com.google.android.gms.maps;

/**
 * Stand-in for com.google.android.gms.maps.UiSettings of Google Play services maps: whether the
 * stand-in map lets a drag move the camera.
 */
public class UiSettings {
    boolean allGesturesEnabled = true;

    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
    }
}

package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory of Google Play services
 * maps, with only the member this project calls.
 */
public class BitmapDescriptorFactory {
    public static BitmapDescriptor fromBitmap(Bitmap image) {
        // Needs no MapsInitializer call, unlike Play services, which throws until the factory is
        // initialized.
        return new BitmapDescriptor(image);
    }
}

/*
 * Builds the radar overlay image: a dim layer the size of the map view with the mask drawable
 * stamped over the markers of followable users, then alpha-inverted so those spots become holes.
 * Eligible users are returned with the bitmap, and null means none qualified or the map view is
 * missing.
 */
package com.valvobex.features.radar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.valvobex.api.ValvobexUser;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ValvobexRadarOverlay {
    public static class BackgroundResponse {
        public Bitmap bitmap;
        public List<ValvobexUser> users = new ArrayList<ValvobexUser>();
    }
    
    public static BackgroundResponse createBackground(Context context, SupportMapFragment mapFragment, Set<ValvobexUser> allUsers) {
        Bitmap mask = BitmapFactory.decodeResource(context.getResources(), ValvobexResources.getResourceId("drawable/valvobex_radar_mask"));
        
        if (mapFragment == null || mapFragment.getView() == null) {
            return null;
        }

        int width = mapFragment.getView().getMeasuredWidth();
        int height = mapFragment.getView().getMeasuredHeight();
        Canvas c = new Canvas();
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        c.setBitmap(b);
        // Fills the layer with alpha 64, which invert turns into 191, a dark veil over the map.
        c.drawARGB(64, 0, 0, 0);
        
        // Markers must clear the top 80 dp and the bottom 55 dp, which are reserved for the
        // gradient and the bottom buttons.
        int gradientHeight = ValvobexUtils.dpToPx(80, context);
        int markerHeight = ValvobexUtils.dpToPx(55, context);
        int bottomButtons = height - ValvobexUtils.dpToPx(55, context);
        
        BackgroundResponse resp = new BackgroundResponse();
        
        for (ValvobexUser user : allUsers) {
            if (user.isAnonymous() || user.isMe() || user.isFavorite) {
                continue;
            }
            
            LatLng latLng = new LatLng(user.location.latitude, user.location.longitude);
            Point screenPoint = mapFragment.getMap().getProjection().toScreenLocation(latLng);
            int markerTop = screenPoint.y - markerHeight;
            int markerBottom = screenPoint.y;
            
            // With a 720 px wide view and a 110 px marker, x must lie between 55 and 665, and the
            // marker top, y minus 110, must be at least the gradient height.
            if (markerTop >= gradientHeight && markerBottom <= bottomButtons 
                    && (screenPoint.x - (markerHeight/2) >= 0)
                    && (screenPoint.x + (markerHeight/2) <= width)) {
                // The mask is centered horizontally on the point and vertically on the marker's
                // middle, half a marker height above the anchor.
                c.drawBitmap(mask, screenPoint.x-(mask.getWidth()/2), screenPoint.y - (mask.getHeight()/2) - (markerHeight/2), null);
                resp.users.add(user);
            }
        }
        
        if (resp.users.size() == 0) {
            return null;
        }
        
        resp.bitmap = invert(b);
        return resp;
    }
    
    public static Bitmap invert(Bitmap original) {  
        // Create mutable Bitmap to invert, argument true makes it mutable  
        Bitmap inversion = original.copy(Bitmap.Config.ARGB_8888, true);  

        // Get info about Bitmap  
        int width = inversion.getWidth();  
        int height = inversion.getHeight();  
        int pixels = width * height;  

        // Get original pixels  
        int[] pixel = new int[pixels];  
        inversion.getPixels(pixel, 0, width, 0, 0, width, height);  

        // Modify pixels  
        for (int i = 0; i < pixels; i++) {  
            // Keeps RGB and replaces alpha a with 255 minus a; for example, 0x40000000 becomes
            // 0xBF000000.
            int alpha = (pixel[i] >> 24) & 0xFF;
            alpha = ((255 - alpha) & 0xFF) << 24;
            pixel[i] = (pixel[i] & 0xFFFFFF) | alpha;
        }  

        inversion.setPixels(pixel, 0, width, 0, 0, width, height);  

        return inversion;  
    }
}

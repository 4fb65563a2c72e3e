/*
 * Shows nearby users as custom markers on a Google map, with a title-bar button that switches to a
 * list of the same users. Moving the camera far enough from the last fetch center asks the server
 * for users around the new center, sized to the visible region. Each result passes through
 * addUser, which feeds the shared allUsers set and the two marker maps. Once the map has been
 * centered and users have arrived, a one-time overlay can dim the map, leave holes over followable
 * users, and offer to follow them. The activity is also a controller observer, and it redraws the
 * signed-in user's marker when user data arrives.
 */
package com.valvobex.features.radar;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexLocation;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexControllerObserver;
import com.valvobex.events.ValvobexEventLogger;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexTitleBar;
import com.valvobex.features.profile.ValvobexProfileActivity;
import com.valvobex.features.profile.ValvobexUserAdapter;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.service.ValvobexAgent;
import com.valvobex.utils.ValvobexActionUtils;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;
import com.valvobex.utils.ValvobexLocationUtils;
import com.valvobex.utils.ValvobexLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Of the observer callbacks, only gotUserData does anything here; the others are empty.
 */
public class ValvobexRadarActivity extends ValvobexFeatureActivity implements ValvobexControllerObserver {
    
    protected ValvobexAgent valvobexAgent = new ValvobexAgent();
    protected boolean userIsPanning;
    /**
     * Center for which nearby users were last requested. It is null until the first camera change,
     * so that first change always triggers a fetch.
     */
    protected LatLng mapCenter;
    /**
     * Minimum distance, as computed by ValvobexLocationUtils.calculateDistance, that the camera
     * center must move away from mapCenter before another fetch is made.
     */
    private final Double DISTANCE_CHANGE = 0.5;
    protected ValvobexUserAdapter adapter;
    protected ListView listView;
    protected boolean isList = false;
    private ViewGroup markerLayout;
    /**
     * Holds every user passed to addUser with a non-null id. Nothing in this class removes
     * entries, so the set grows over the activity's life and feeds both the list view and the
     * overlay.
     */
    private Set<ValvobexUser> allUsers = new HashSet<ValvobexUser>();
    private ValvobexLocation valvobexLocation; 
    
    private ValvobexTitleBar titleBar;
    /**
     * isInOverlay is true only while the follow overlay is on screen. Once overlayDismissed is
     * set, displayRadarOverlay returns early for the rest of this activity instance.
     */
    private boolean isInOverlay = false;
    private boolean overlayDismissed = false;
    /**
     * Set when a last-known device location has centered the map; displayRadarOverlay waits for
     * it.
     */
    private boolean mapEverCentered;
    private SupportMapFragment mapFragment;
    
    /**
     * Two-way lookup between markers and users, kept in step by addUserMarker and
     * removeUserMarker. Marker taps resolve through markerUserMap, and updates find the old marker
     * through userMarkerMap.
     */
    private HashMap<Marker, ValvobexUser> markerUserMap = new HashMap<Marker, ValvobexUser>();
    private HashMap<ValvobexUser, Marker> userMarkerMap = new HashMap<ValvobexUser, Marker>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ValvobexResources.getResourceId("layout/valvobex_radar"));
        
        // Paired with the unregisterObserver call in onDestroy.
        ValvobexController.registerObserver(this);
        ValvobexEventLogger.instance.addFeatureViewedEvent("radar");
        titleBar = initTitleBar("radar", "Radar");
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(ValvobexResources.getResourceId("id/valvobexRadarMapFragment"));
        ImageView titleIcon = (ImageView) titleBar.findViewById(ValvobexResources.getResourceId("id/valvobexTitleIcon"));
        titleIcon.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_list_icon"));
        
        View toggleButton = findViewById(ValvobexResources.getResourceId("id/valvobexTitleRightButton"));
        toggleButton.setVisibility(View.VISIBLE);
        toggleButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                // The title icon always shows the mode the next tap would switch to: a radar icon
                // while in list mode, a list icon while on the map.
                isList = !isList; 
                
                if (isList) {
                    findViewById(ValvobexResources.getResourceId("id/valvobexRadarMapLayout")).setVisibility(View.GONE);
                    findViewById(ValvobexResources.getResourceId("id/valvobexRadarListLayout")).setVisibility(View.VISIBLE);
                    ImageView titleIcon = (ImageView) titleBar.findViewById(ValvobexResources.getResourceId("id/valvobexTitleIcon"));
                    titleIcon.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_radar_icon"));
                    // The list is rebuilt from allUsers on each switch into list mode, leaving out
                    // the current user and anonymous users.
                    List<ValvobexUser> users = new ArrayList<ValvobexUser>();
                    
                    for (ValvobexUser user : allUsers) {
                        if (!user.isMe() && !user.isAnonymous()) {
                            users.add(user);
                        }
                    }
                    
                    // After the flag-based filter, this also removes the stored signed-in user
                    // object by equality.
                    users.remove(ValvobexPreferences.instance.user);
                    adapter.setUsers(users);
                    adapter.notifyDataSetChanged();
                } else {
                    findViewById(ValvobexResources.getResourceId("id/valvobexRadarMapLayout")).setVisibility(View.VISIBLE);
                    findViewById(ValvobexResources.getResourceId("id/valvobexRadarListLayout")).setVisibility(View.GONE);
                    ImageView titleIcon = (ImageView) titleBar.findViewById(ValvobexResources.getResourceId("id/valvobexTitleIcon"));
                    titleIcon.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_list_icon"));
                }
            }
        });

        LayoutInflater inflater = getLayoutInflater();
        markerLayout = (ViewGroup) inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_radar_item"), null);
        
        // Starts with no users; its contents are filled only when list mode is entered.
        adapter = new ValvobexUserAdapter(null, this);
        adapter.setDisplayCity(true);
        adapter.setDisplayDistance(true);
        adapter.setDisplayFollowers(false);
        
        listView = (ListView) findViewById(ValvobexResources.getResourceId("id/valvobexList"));
        listView.setAdapter(adapter);
        
        mapFragment.getMap().setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            
            @Override
            public void onCameraChange(CameraPosition arg0) {
                LatLng newCenter = mapFragment.getMap().getCameraPosition().target;
                
                // The first change, with mapCenter still null, fetches at once. After that, small
                // pans do nothing until the center has moved more than 0.5 from the last fetch
                // point.
                if (mapCenter == null || ValvobexLocationUtils.calculateDistance(mapCenter, newCenter) > DISTANCE_CHANGE) {
                    mapCenter = newCenter;
                    getNearbyUsers(mapCenter.longitude, mapCenter.latitude);
                }
                
                float zoom = mapFragment.getMap().getCameraPosition().zoom;
                
                // When the app data limits radar zoom, any zoom above 10 is animated back to 10
                // over 100 ms around mapCenter. mapCenter is non-null here because the block above
                // sets it on the first change.
                if (ValvobexPreferences.instance.applicationData.limitRadarZoom && zoom > 10) {
                    mapFragment.getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(mapCenter, 10), 100, null);
                }
            }
        });
        
        mapFragment.getMap().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            
            @Override
            public boolean onMarkerClick(Marker marker) {
                ValvobexUser user = markerUserMap.get(marker);
                
                // Tapping another anonymous user returns false, which leaves the map's default
                // marker handling in place. Tapping your own anonymous marker opens the sign-in
                // dialog instead. Any other user opens that user's profile.
                if (user.isAnonymous() && !user.isMe()) {
                    return false;
                } else if (user.isAnonymous() && user.isMe()) {
                    ValvobexDisplayUtils.displaySignInDialog(ValvobexRadarActivity.this, getString(ValvobexResources.getResourceId("string/valvobex_text_sign_in_action_radar")));
                    return true;
                }
                
                Intent intent = new Intent(ValvobexRadarActivity.this, ValvobexProfileActivity.class);
                intent.putExtra("user", new ValvobexUserIdentifier(user));
                startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
                return true;
            }
        });
        
        // Center the map
        valvobexLocation = centerMap(false);
        
        // centerMap returns null when there is no last-known GPS or network fix, and then the
        // current user is not placed on the map here.
        if (valvobexLocation != null) {
            // Add my user if it exists
            displaySelf(valvobexLocation);
        }
        
        findViewById(ValvobexResources.getResourceId("id/valvobexRadarMapCenter")).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                centerMap(true);
            }
        });
        
        // This button only dismisses the overlay for the current screen. The button below also
        // stores dontShowRadarOverlay, so displayRadarOverlay returns early on later visits.
        findViewById(ValvobexResources.getResourceId("id/scringoRadarOverlay2")).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                dismissOverlay();
            }
        });
        
        findViewById(ValvobexResources.getResourceId("id/scringoRadarOverlay1")).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                ValvobexPreferences.instance.dontShowRadarOverlay = true;
                ValvobexPreferences.instance.write();
                dismissOverlay();
            }
        });
    }

    /**
     * Stamps the device location onto the stored user and adds a marker for it, anonymous or not.
     * This does nothing when no user is stored.
     */
    private void displaySelf(ValvobexLocation valvobexLocation) {
        if (ValvobexPreferences.instance.user == null) {
            return;
        }
        
        ValvobexPreferences.instance.user.location = valvobexLocation;
        addUser(ValvobexPreferences.instance.user);
    }

    /**
     * The search size comes from getMapApproxSize, so the query tracks the visible area. Results
     * are applied on the UI thread because they touch the map and the views. The progress bar is
     * turned on after the request is issued and off when users arrive, after which the overlay
     * gets another chance to show.
     */
    protected void getNearbyUsers(double longitude, double latitude) {
        new ValvobexProtocolWrapper(new ValvobexEventListener() {
            
            @Override
            public void gotUsers(final List<ValvobexUser> users) {
                runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        for (ValvobexUser user : users) {
                            addUser(user);
                        }

                        ValvobexDisplayUtils.setProgressBar(ValvobexRadarActivity.this, false);
                        displayRadarOverlay();
                    }
                });
            }
        }).getNearbyUsers(longitude, latitude, getMapApproxSize());
        
        ValvobexDisplayUtils.setProgressBar(this, true);
    }
    
    /**
     * Each guard must pass, in this order, before the overlay appears; any early return leaves the
     * map fully interactive. The method is called after centering, after every user fetch, and
     * after a configuration change, so a failed guard is retried later.
     */
    private void displayRadarOverlay() {
        if (ValvobexPreferences.instance.user == null || ValvobexPreferences.instance.user.isAnonymous()) {
            return;
        }
        
        if (ValvobexPreferences.instance.dontShowRadarOverlay) {
            return;
        }
        
        if (!mapEverCentered) {
            return;
        }
        
        if (overlayDismissed) {
            return;
        }
        
        if (allUsers.size() == 0) {
            return;
        }
        
        // Returns null when no eligible user's marker fits inside the usable part of the map view.
        final ValvobexRadarOverlay.BackgroundResponse overlayResp = ValvobexRadarOverlay.createBackground(this, mapFragment, allUsers);
        
        if (overlayResp == null) {
            return;
        }
        
        // While the overlay is up, map gestures and the list toggle are disabled and the center
        // button is hidden; dismissOverlay reverses each of these steps.
        isInOverlay = true;
        mapFragment.getMap().getUiSettings().setAllGesturesEnabled(false);
        findViewById(ValvobexResources.getResourceId("id/valvobexTitleRightButton")).setEnabled(false);
        findViewById(ValvobexResources.getResourceId("id/valvobexRadarOverlayLayout")).setVisibility(View.VISIBLE);
        findViewById(ValvobexResources.getResourceId("id/valvobexRadarMapCenter")).setVisibility(View.GONE);
        
        ImageView overlayImageView = (ImageView) findViewById(ValvobexResources.getResourceId("id/valvobexRadarOverlay"));
        
        String thereAreText;
        String followText;
        
        // With one user the follow text names that user. Otherwise both strings are formatted with
        // the count; for example, 3 users gives both messages the number 3.
        if (overlayResp.users.size() == 1) {
            thereAreText = getString(ValvobexResources.getResourceId("string/valvobex_text_radar_one_to_follow_message"));
            followText = String.format(getString(ValvobexResources.getResourceId("string/valvobex_text_radar_follow_one_message")), ValvobexDisplayUtils.getDisplayName(overlayResp.users.get(0)));
            
            
        } else {
            thereAreText = String.format(getString(ValvobexResources.getResourceId("string/valvobex_text_radar_many_to_follow_message")), overlayResp.users.size());
            followText = String.format(getString(ValvobexResources.getResourceId("string/valvobex_text_radar_follow_many_message")), overlayResp.users.size());
        }
        
        Button followButton = (Button) findViewById(ValvobexResources.getResourceId("id/valvobexFollow"));
        followButton.setText(followText);
        
        followButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                // Follows every user highlighted in the overlay, then closes it for good in this
                // instance.
                ValvobexActionUtils.followUsers(overlayResp.users);
                
                dismissOverlay();
            }
        });
        
        TextView overlayTitle = (TextView) findViewById(ValvobexResources.getResourceId("id/valvobexRadarOverlayTitle"));
        overlayTitle.setText(thereAreText);
        
        overlayImageView.setImageBitmap(overlayResp.bitmap);
    }
    
    /**
     * Uses the shorter side of the visible region, in degrees. For example, spans of 0.8 longitude
     * and 0.5 latitude give min 0.5, and 0.5 / 10 * 1,000,000 returns 50000.
     */
    private long getMapApproxSize() {
        VisibleRegion visibleRegion = mapFragment.getMap().getProjection().getVisibleRegion();
        
        double longSpan = Math.abs(visibleRegion.latLngBounds.southwest.longitude - visibleRegion.latLngBounds.northeast.longitude);
        double latSpan = Math.abs(visibleRegion.latLngBounds.southwest.latitude - visibleRegion.latLngBounds.northeast.latitude);
        
        double min = Math.min(longSpan, latSpan);
        // A zero span gives a fixed size of 20000 instead of zero.
        if (min == 0) {
            
            return 20000;
        }
        
        return (long) ((min / 10.0) * 1000000.0);
    }

    private ValvobexLocation centerMap(boolean userGenerated) {
        
        ValvobexLocation location = null;
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        
        if (manager != null) {
            // Prefers the last GPS fix and falls back to the network provider; neither call waits
            // for a new fix.
            Location locationAndroid = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            
            if (locationAndroid == null) {
                locationAndroid = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            
            if (locationAndroid != null) {
                LatLng latLng = new LatLng(locationAndroid.getLatitude(), locationAndroid.getLongitude());
                // Animates to zoom 12 over one second. The resulting camera change reaches the
                // listener set in onCreate, which fetches users around the new center.
                mapFragment.getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12), 1000, null);
                mapEverCentered = true;
                // Returns early while allUsers is still empty, so the overlay normally shows
                // later, once the fetch started by the camera move has delivered users.
                displayRadarOverlay();
                
                location = new ValvobexLocation();
                location.latitude = locationAndroid.getLatitude();
                location.longitude = locationAndroid.getLongitude();
            }
        }

        return location;
    }

    /**
     * Users with no id are ignored. A user seen for the first time gets a new marker. A known user
     * is redrawn only if its id does not start with "test" and it has a location; otherwise its
     * existing marker is left as is.
     */
    private void addUser(ValvobexUser user) {
        if (user == null || user.userId == null) {
            return;
        }
        
        allUsers.add(user);
        
        if (!userMarkerMap.containsKey(user)) {
            addUserMarker(user);
        } else if (user.userId.startsWith("test")) {
            // Do nothing
        } else if (user.location == null) {
            // Do nothing
        } else {
            updateUserMarker(user);
        }
    }

    /**
     * The marker is replaced rather than changed in place, so both position and icon are
     * refreshed. If the user has no location, the old marker is removed and no new one is added.
     */
    private void updateUserMarker(ValvobexUser user) {
        removeUserMarker(user);
        addUserMarker(user);
    }

    private void removeUserMarker(ValvobexUser user) {
        Marker marker = userMarkerMap.get(user);
        
        if (marker == null) {
            return;
        }
        
        marker.remove();
        userMarkerMap.remove(user);
        markerUserMap.remove(marker);
    }

    /**
     * If the map is null, nothing is recorded in the maps, so the next addUser call for this user
     * treats it as new again.
     */
    private void addUserMarker(ValvobexUser user) {
        if (user == null || user.location == null) {
            return;
        }
        
        Bitmap userBitmap = loadBitmapForUser(user);

        LatLng point = new LatLng(user.location.latitude, user.location.longitude);
        MarkerOptions markerOptions = new MarkerOptions().position(point).icon(BitmapDescriptorFactory.fromBitmap(userBitmap));

        GoogleMap map = mapFragment.getMap();

        if (map != null) {
            Marker mapMarker = map.addMarker(markerOptions);
            userMarkerMap.put(user, mapMarker);
            markerUserMap.put(mapMarker, user);
        }
    }
    
    /**
     * A single inflated markerLayout is reused for every marker. The visible sub-view is chosen
     * per call (known user, anonymous self, or other anonymous user), and the layout is then
     * rendered into a fresh bitmap of its measured size.
     */
    private Bitmap loadBitmapForUser(final ValvobexUser user) {
        if (user == null || user.userId == null) {
            return null;
        }
        
        Bitmap bitmap = null;
        Canvas canvas = null;

        if (markerLayout == null) {
            ValvobexLogger.d("UserOverlayItem returning null");
            return null;
        }
        
        if (!user.isAnonymous()) {
            markerLayout.findViewById(ValvobexResources.getResourceId("id/valvobexRadarItemKnownUser")).setVisibility(View.VISIBLE);
            markerLayout.findViewById(ValvobexResources.getResourceId("id/valvobexRadarItemSelfAnonymous")).setVisibility(View.GONE);
            markerLayout.findViewById(ValvobexResources.getResourceId("id/valvobexRadarItemAnonymous")).setVisibility(View.GONE);
            
            ImageView userImage = (ImageView) markerLayout.findViewById(ValvobexResources.getResourceId("id/valvobexRadarItemUserImage"));
            // The picture may arrive later. When it does, the marker is rebuilt on the UI thread
            // so that a new bitmap is drawn with the image in place.
            ValvobexDisplayUtils.getUserImage(user, userImage, new ValvobexImageRepositoryListener() {
                
                @Override
                public void onImageFetched() {
                    runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            updateUserMarker(user);
                        }
                    });
                }
            });
        } else if (user.isMe()) {
            markerLayout.findViewById(ValvobexResources.getResourceId("id/valvobexRadarItemKnownUser")).setVisibility(View.GONE);
            markerLayout.findViewById(ValvobexResources.getResourceId("id/valvobexRadarItemSelfAnonymous")).setVisibility(View.VISIBLE);
            markerLayout.findViewById(ValvobexResources.getResourceId("id/valvobexRadarItemAnonymous")).setVisibility(View.GONE);
        } else {
            markerLayout.findViewById(ValvobexResources.getResourceId("id/valvobexRadarItemKnownUser")).setVisibility(View.GONE);
            markerLayout.findViewById(ValvobexResources.getResourceId("id/valvobexRadarItemSelfAnonymous")).setVisibility(View.GONE);
            markerLayout.findViewById(ValvobexResources.getResourceId("id/valvobexRadarItemAnonymous")).setVisibility(View.VISIBLE);
        }

        // Drawing needs a measured size and a laid-out view, so measure and layout come before
        // draw; the bitmap takes the measured width and height.
        markerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        markerLayout.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        bitmap = Bitmap.createBitmap(markerLayout.getMeasuredWidth(), markerLayout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        markerLayout.layout(0, 0, markerLayout.getMeasuredWidth(), markerLayout.getMeasuredHeight());
        markerLayout.draw(canvas);

        return bitmap;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Re-adds the signed-in, non-anonymous user at the location found in onCreate. Because the
        // user is already known, addUser takes its redraw branch and replaces the marker.
        if (ValvobexPreferences.instance.user != null && !ValvobexPreferences.instance.user.isAnonymous() && valvobexLocation != null) {
            ValvobexPreferences.instance.user.location = valvobexLocation;
            addUser(ValvobexPreferences.instance.user);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ValvobexController.unregisterObserver(this);
    }
    @Override
    public void gotApplicationData() {
        
    }
    
    @Override
    public void gotUserData(boolean isConnect) {
        // Observer callbacks may arrive off the UI thread, so the marker work is posted to it.
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                if (ValvobexPreferences.instance.user != null) {
                    updateUserMarker(ValvobexPreferences.instance.user);
                }
            }
        });
    }
    @Override
    public void closeButtonClicked() {
        
    }
    @Override
    public void userCreated() {
        
    }
    @Override
    public void userScoreCoinsUpdated() {
        
    }
    
    @Override
    public void onBackPressed() {
        // While the overlay is shown, Back closes it instead of leaving the activity.
        if (isInOverlay) {
            dismissOverlay();
        } else {
            super.onBackPressed();
        }
    }

    private void dismissOverlay() {
        // Setting overlayDismissed makes every later displayRadarOverlay call return early.
        overlayDismissed = true;
        isInOverlay = false;
        findViewById(ValvobexResources.getResourceId("id/valvobexTitleRightButton")).setEnabled(true);
        findViewById(ValvobexResources.getResourceId("id/valvobexRadarOverlayLayout")).setVisibility(View.GONE);
        findViewById(ValvobexResources.getResourceId("id/valvobexRadarMapCenter")).setVisibility(View.VISIBLE);
        mapFragment.getMap().getUiSettings().setAllGesturesEnabled(true);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // The overlay bitmap was sized to the old map view. After the next layout pass, it is
        // rebuilt for the new size.
        if (isInOverlay) {
            ViewTreeObserver vto = mapFragment.getView().getViewTreeObserver();
            
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    displayRadarOverlay();
                    // Removing the listener after its first run keeps the rebuild from repeating
                    // on every layout.
                    mapFragment.getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        }
    }
}

/*
 * Keeps the SDK's state in one shared instance. It reads local properties and preferences, then
 * asks the server for application data and user data through ValvobexProtocolWrapper listeners,
 * and retries failed requests after a delay. Once both answers have arrived it fires the
 * completion handlers once and marks the client as synced. It also registers for push, schedules
 * the welcome popup, and notifies three observer lists. init must run first, because it sets the
 * context that push registration and broadcasts use. The Handler is bound to the looper of the
 * thread that first loads the class.
 */
package com.valvobex.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.provider.Settings;

import com.google.android.gcm.GCMRegistrar;
import com.valvobex.Valvobex;
import com.valvobex.ValvobexEventHandler;
import com.valvobex.api.ValvobexApplicationData;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.features.keyboard.ValvobexStickerController;
import com.valvobex.general.ValvobexConstants;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexProperties;
import com.valvobex.general.ValvobexResources;
import com.valvobex.panel.ValvobexWelcomePopup;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexLocationUtils;
import com.valvobex.utils.ValvobexLogger;
import com.valvobex.utils.ValvobexSignUpUtils;
import com.valvobex.utils.ValvobexUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Keep track of the model, manage flows and logic not displayed directly to the user.
 */
public class ValvobexController {
    
    /**
     * Measured in seconds; getAppData divides the age of the app data in milliseconds by 1000
     * before comparing it with this.
     */
    private static final int ONE_HOUR = 3600;
    /**
     * Created eagerly; every static method here reads or writes this one instance.
     */
    public static ValvobexController instance = new ValvobexController();
    
    /**
     * Set at the end of a full init; after that, init without forceInit only reports completion.
     */
    public boolean initialized = false;
    /**
     * Created while the class initializes, so it posts to the looper of the thread that first
     * touches ValvobexController.
     */
    private Handler handler = new Handler();
    /**
     * Replaced on every init call, including the early-return path.
     */
    public Context context;
    
    /**
     * Set by the first application data answer and never cleared here; callInitCompletionHandler
     * needs this and gotUserData both true.
     */
    protected boolean gotApplicationData = false;
    protected boolean gotUserData = false;
    
    /**
     * Plain ArrayLists iterated by for-each in the notify methods, so an observer must not
     * register or unregister itself during a notification, or the loop throws
     * ConcurrentModificationException.
     */
    private List<ValvobexControllerObserver> controllerObservers = new ArrayList<ValvobexControllerObserver>();
    private List<ValvobexWelcomeObserver> welcomeObservers = new ArrayList<ValvobexWelcomeObserver>();
    private List<ValvobexLoginObserver> loginObservers = new ArrayList<ValvobexLoginObserver>();
    
    public boolean debugMode;
    /**
     * Read and written only inside the synchronized initPush; it stays false until a registration
     * id exists or registration has been requested.
     */
    private boolean pushInitialized;
    /**
     * Stored by initData, fired at most once and then set to null.
     */
    public ValvobexEventHandler initCompletionHandler = null;
    /**
     * Fired under the same conditions as initCompletionHandler during the first sync, then
     * cleared.
     */
    public ValvobexEventHandler internalInitCompletionHandler = null;
    /**
     * Only the most recently added handler receives menu events.
     */
    private List<ValvobexEventHandler> eventHandlers = new ArrayList<ValvobexEventHandler>();
    /**
     * Filled by firePostEvent and handed to the next handler passed to addEventHandler.
     */
    private List<String> pendingActionIds = new ArrayList<String>();
    public Valvobex.ValvobexIcon icon = Valvobex.ValvobexIcon.THREE_DOTS_IN_CIRCLE;
    public ValvobexWelcomePopup welcomePopup;
    
    /**
     * Stays null until the background thread in initAndroidIdHash finishes, and for good if the
     * device has no Android ID.
     */
    private String androidIdHash;
    
    /** Number of retries for the create user request */
    protected int createUserRetries = 0;
    /** Last create user error */
    protected String lastCreateUserError;
    
    /**
     * Turns true once both server answers have arrived; nothing here resets it.
     */
    public boolean isSyncedWithServer;
    
    /**
     * Initializes the SDK; when already initialized and not forced, only reports completion.
     */
    public static void init(Context context, boolean forceInit, ValvobexEventHandler initCompletionHandler) {
        // Stored before the early return, so even a repeated init updates the context.
        instance.context = context;
        if (instance.initialized && !forceInit) {
            // On this path the handler is not stored, so it is never called if data was never
            // received.
            if (initCompletionHandler != null && (ValvobexPreferences.instance.everGotValvobexData)) {
                initCompletionHandler.onInitCompleted();
            }
            return;
        }
        ValvobexLogger.i("Valvobex version: " + ValvobexConstants.VALVOBEX_BUILD);
        
        ValvobexProperties.instance.read(context);
        // A non-empty app id already in preferences wins over the properties file. A missing key
        // throws an Error and stops init.
        if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("")) {
            String appId = (String) ValvobexProperties.instance.properties.get("valvobex.app.id");
            if (appId == null) {
                ValvobexLogger.e("valvobex.app.id not set in assets/valvobex.properties file");
                throw new Error("valvobex.app.id not set in assets/valvobex.properties file");
            }
            ValvobexPreferences.appId = appId;
        }
        ValvobexResources.instance.initResourceIds(context);
        ValvobexPreferences.packageName = context.getPackageName();
        ValvobexPreferences.instance.hasLocationPermissions = ValvobexLocationUtils.hasLocationPermissions(context);

        // Loads the persisted state and starts both server requests; their answers arrive later
        // through listeners.
        instance.initData(initCompletionHandler);
        
        instance.initAndroidIdHash(context);
        
        // Set before the server answers, so a second init without forceInit does not send the
        // requests again.
        instance.initialized = true;
        
        // After an earlier successful sync has been persisted, the handler stored by initData
        // fires here at once, without waiting for the server.
        callCompletionHandlerIfNecessary();
    }

    private static void callCompletionHandlerIfNecessary() {
        if (instance.initCompletionHandler != null && ValvobexPreferences.instance.everGotValvobexData) {
            instance.initCompletionHandler.onInitCompleted();
            instance.initCompletionHandler = null;
        }
    }

    public String getAndroidIdHash() {
        return androidIdHash;
    }
    
    public void initAndroidIdHash(final Context context) {
        if (androidIdHash != null) {
            return;
        }
        new Thread(new Runnable() {        
            @Override
            public void run() {
                final char[] HEX_CHARS = "0123456789abcdef".toCharArray();
                String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                // Some devices and emulators have none: then the hash stays null.
                if (androidId == null) {
                    return;
                }
                // Trimming and lowercasing make ids that differ only in case or surrounding spaces
                // give the same hash.
                final String normalizedAndroidId = androidId.trim().toLowerCase();
                MessageDigest digest = null;
                try {
                    // SHA-1 yields 20 bytes, which the loop below turns into 40 hex characters.
                    digest = MessageDigest.getInstance("SHA-1");
                    digest.update(normalizedAndroidId.getBytes("UTF-8"));
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                
                if (digest == null) {
                    return;
                }
                
                final byte[] messageDigest = digest.digest();
                final char[] chars = new char[2 * messageDigest.length];
                for (int i = 0; i < messageDigest.length; i += 1) {
                    // Each byte gives two characters, high nibble first. For example, 0xA7 gives
                    // (0xA7 & 0xF0) >>> 4 = 10 -> 'a' and 0x07 -> '7', so "a7". The masks keep the
                    // sign of a negative byte out of the index.
                    chars[2 * i] = HEX_CHARS[(messageDigest[i] & 0xF0) >>> 4];
                    chars[2 * i + 1] = HEX_CHARS[messageDigest[i] & 0x0F];
                }
                // Written from the background thread, so a reader on another thread may still see
                // null for a while.
                ValvobexController.instance.androidIdHash = new String(chars);
            }
        }).start();
    }
    
    private void initData(ValvobexEventHandler initCompletionHandler) {
        // Cached preferences, user sets and stickers are loaded before any request, so the cached
        // data is usable while the server answers are pending.
        ValvobexPreferences.instance.read(context);
        ValvobexPreferences.instance.userInfo.readNewMessagesMap();
        ValvobexPreferences.instance.userInfo.readLikedFeedsSet();
        ValvobexPreferences.instance.userInfo.readLikedItemsSet();
        ValvobexPreferences.instance.userInfo.readLikedTopicsSet();
        ValvobexPreferences.instance.userInfo.readLikedTopicCommentsSet();
        ValvobexStickerController.instance.read(context);
        
        // A null argument leaves any handler already stored in place.
        if (initCompletionHandler != null) {
            this.initCompletionHandler = initCompletionHandler;
        }
        
        // Both requests run at the same time and may answer in either order. This is why both
        // listeners call callInitCompletionHandler.
        initAppData();
        initUserData();
    }

    /**
     * Assumes init has already made appId non-null; an empty id stops here, with no retry.
     */
    private void initAppData() {
        
        // Verify that the Valvobex App ID is not empty
        if (ValvobexPreferences.appId.equals(""))
        {
            ValvobexLogger.e("valvobex.app.id is empty, don't forget to set it to your own App ID on the valvobex.properties file. You can get one at http://developer-portal.example");
            return;
        }

        ValvobexEventListener listener = new ValvobexEventListener() {
            @Override
            public void gotApplicationData(final ValvobexApplicationData data) {
                // The panel counts its rows from the app data on the main thread, so the data is
                // replaced there.
                if (ValvobexUtils.postedToMainThread(new Runnable() {
                    public void run() {
                        gotApplicationData(data);
                    }
                })) {
                    return;
                }
                // Set even when data is null, which marks the answer as received.
                gotApplicationData = true;
                // A null answer keeps the cached application data and skips the observers and
                // push.
                if(data != null){
                    ValvobexPreferences.instance.applicationData = data;
                    notifyAppDataObservers();
                    // The push sender id comes with the app data, so push may only become possible
                    // at this point.
                    initPush();
                }
                // This timestamp drives the one-hour refresh check in getAppData.
                ValvobexPreferences.instance.applicationData.lastUpdateTime = new Date();
                ValvobexPreferences.instance.write();
                
                // Preload application icon
                if (ValvobexPreferences.instance.applicationData != null && 
                        ValvobexPreferences.instance.applicationData.appImage != null) {
                    ValvobexDisplayUtils.preLoadImage(ValvobexPreferences.instance.applicationData.appImage, true);
                }
                ValvobexAppAdsController.instance.initNativeAppAds();
                callInitCompletionHandler();
            }

            @Override
            public void onError(String message) {
                // Retries every 3 seconds, with no limit on attempts.
                retryInitData();
            }
        };
        
        ValvobexProtocolWrapper wrapper = new ValvobexProtocolWrapper(listener);
        wrapper.getApplicationData();
        
    }
    
    /**
     * A welcomePopupMode below 1 turns the popup off. It is also skipped once the welcome has been
     * displayed or the panel has ever been shown. The welcome observers are told after the popup
     * is created.
     */
    protected void displayWelcomePopup(Activity activity) {
        if (ValvobexPreferences.instance.applicationData.welcomePopupMode < 1 
                || ValvobexPreferences.instance.welcomeDisplayed || ValvobexPreferences.instance.everDisplayedValvobex) {
            return;
        }
        welcomePopup = new ValvobexWelcomePopup(activity);
        
        notifyWelcomeObservers();
    }

    private void initUserData() {
        // A null or empty user id means no user exists yet, so one is created before user data is
        // fetched.
        if(ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")){
            //create new user
            ValvobexEventListener listener = new ValvobexEventListener() {
                @Override
                public void onUserCreated(String userId) {
                    // The new id is stored both as the user id and as the device id, and written
                    // at once.
                    ValvobexPreferences.instance.userInfo.userId = userId;
                    ValvobexPreferences.instance.userInfo.deviceId = userId;
                    ValvobexPreferences.instance.write();
                    
                    for(ValvobexControllerObserver observer : controllerObservers){
                        observer.userCreated();
                    }
                    
                    // Fetches the new user's data without persisting it and without the connect
                    // flag.
                    getUserData(false, false);
                }

                @Override
                public void onError(String message) {
                    // The retry count and the last error go to the server with the next createUser
                    // call. Retries run every 3 seconds with no limit.
                    createUserRetries++;
                    lastCreateUserError = message;
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            initUserData();
                        }
                    }, 3000);
                }
            };
            ValvobexProtocolWrapper wrapper = new ValvobexProtocolWrapper(listener);
            wrapper.createUser(createUserRetries, lastCreateUserError);
            
        }else{
            getUserData(false, false);
        }
    }
    
    public void getUserData(final boolean persist, final boolean isConnect) {
        
        ValvobexLogger.i("Your Valvobex user token is: " + ValvobexPreferences.instance.userInfo.userId);
        
        ValvobexEventListener listener = new ValvobexEventListener() {
            
            @Override
            public void gotUser(ValvobexUser user, Date serverTime) {
                gotUserData = true;
                
                ValvobexPreferences.instance.user = user;
                
                if (persist) {
                    ValvobexPreferences.instance.write();
                }
                
                // Difference between the local clock and the server clock
                if (serverTime != null) {
                    long serverMillis = serverTime.getTime();
                    long localMillis = System.currentTimeMillis();
                    // Positive when the local clock runs ahead. For example, local 1,000,000 ms
                    // and server 998,000 ms give a timeDiff of 2000.
                    ValvobexPreferences.instance.timeDiff = localMillis - serverMillis;
                }
                
                // Must follow storing the user, since the migration check reads
                // ValvobexPreferences.instance.user.
                checkSignUpBackComp();
                notifyUserObservers(isConnect);
                // A user id exists by now, so push can register if the sender id has also arrived.
                initPush();
                callInitCompletionHandler();
                
                updateStickerPacks(user.stickerPackIds);
            }
            
            @Override
            public void onError(String message) {
                // Retries with the same persist and isConnect flags, every 3 seconds, without
                // limit.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        getUserData(persist, isConnect);                        
                    }
                }, 3000);
            }
        };
        
        ValvobexProtocolWrapper wrapper = new ValvobexProtocolWrapper(listener);
        wrapper.getUserData();
    }
    
    protected void updateStickerPacks(List<Integer> stickerPackIds) {
        ValvobexStickerController.instance.update(stickerPackIds);
    }
    
    /**
     * Runs until performed2_2Migration is set. An anonymous user only sets the flag and writes it.
     * Otherwise a signUpBackComp request is sent: a created-user answer resets the user with the
     * new id, and a created-device answer stores the device id.
     */
    protected void checkSignUpBackComp() {
        if (ValvobexPreferences.instance.performed2_2Migration) {
            return;
        }
        if (ValvobexPreferences.instance.user.isAnonymous()) {
            ValvobexPreferences.instance.performed2_2Migration = true;
            ValvobexPreferences.instance.write();
            return;
        }
        ValvobexEventListener listener = new ValvobexEventListener() {
            
            @Override
            public void onUserCreated(String userId) {
                ValvobexPreferences.instance.performed2_2Migration = true;
                ValvobexSignUpUtils.resetUser(userId, false, 1);
            }
            
            @Override
            public void onDeviceCreated(String deviceId) {
                ValvobexPreferences.instance.userInfo.deviceId = deviceId;
                ValvobexPreferences.instance.performed2_2Migration = true;
                ValvobexPreferences.instance.write();
            }
        };
        ValvobexProtocolWrapper wrapper = new ValvobexProtocolWrapper(listener);
        wrapper.signUpBackComp();
    }
    
    
    public static boolean getDebugMode() {
        return instance.debugMode;
    }
    
    public static void setDebugMode(boolean value) {
        instance.debugMode = value;
    }
    
    public void initWelcomePopup(final Activity activity){
        
        // Checks again every 2 seconds until the application data has arrived.
        if (!gotApplicationData) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    initWelcomePopup(activity);
                }
            }, 2000);
        } else {
            double tmpWelcomePopupDelay = ValvobexPreferences.instance.applicationData.welcomePopupDelay;
            // A delay of zero falls back to 3 seconds. A delay of 1.5 becomes 1500 ms, because the
            // value is in seconds.
            if (tmpWelcomePopupDelay == 0) {
                tmpWelcomePopupDelay = 3;
            }
            final double welcomePopupDelay = tmpWelcomePopupDelay;
            handler.postDelayed(new Runnable() {
                public void run() {
                    displayWelcomePopup(activity);
                }
            }, (int)(welcomePopupDelay * 1000));
        }    
    }
    
    /**
     * Each early return leaves pushInitialized false, so a later call from either server answer
     * tries again.
     */
    private synchronized void initPush() {
        if (pushInitialized) {
            return;
        }
        if (ValvobexPreferences.instance.userInfo.userId == null) {
            return;
        }
        // Push registration needs the GCM receive permission in the host app.
        int res = context.checkCallingOrSelfPermission("com.google.android.c2dm.permission.RECEIVE");
        if (res != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        String regId = GCMRegistrar.getRegistrationId(this.context);
        // An empty registration id means this app is not yet registered with GCM.
        if (regId.equals("")) {
            if(ValvobexPreferences.instance.applicationData.pushSenderId != null){
                
                // Only the request is made here; the flag below is set without waiting for the
                // registration result.
                GCMRegistrar.register(this.context, ValvobexPreferences.instance.applicationData.pushSenderId);
                
            } else {
                // The app data with the sender id has not arrived yet; its arrival calls this again.
                return;
            }
        } else {
            ValvobexLogger.d("GCM Id already exists: " + regId);
        }

        pushInitialized = true;
    }
    
    public static boolean isGotApplicationData(){
        return instance.gotApplicationData;
    }
    
    public static void registerObserver(ValvobexControllerObserver observer){
        instance.controllerObservers.add(observer);
    }
    
    public static void unregisterObserver(ValvobexControllerObserver observer){
        instance.controllerObservers.remove(observer);
    }
    
    public static void registerLoginObserver(ValvobexLoginObserver observer){
        instance.loginObservers.add(observer);
    }

    public static void registerWelcomeObserver(ValvobexWelcomeObserver observer) {
        instance.welcomeObservers.add(observer);
    }
    
    public static void unregisterWelcomeObserver(ValvobexWelcomeObserver observer) {
        instance.welcomeObservers.remove(observer);
    }

    
    public static void notifyWelcomeObservers() {
        for (ValvobexWelcomeObserver observer : instance.welcomeObservers) {
            observer.onWelcome();
        }
    }
    
    public static void notifyResetStartedObservers(){
        for(ValvobexLoginObserver observer : instance.loginObservers){
            observer.onResetStarted();
        }
    }
    
    public static void notifyUserObservers(boolean isConnect){
        for(ValvobexControllerObserver observer : instance.controllerObservers){
            observer.gotUserData(isConnect);
        }
    }

    public static void notifyPanelObservers(){
        for(ValvobexControllerObserver observer : instance.controllerObservers){
            observer.closeButtonClicked();
        }
    }
    
    public static void notifyUserScoreCoinsObservers(){
        for(ValvobexControllerObserver observer : instance.controllerObservers){
            observer.userScoreCoinsUpdated();
        }
    }
    
    /**
     * Observers hear about the close before the activity finishes with RESULT_OK.
     */
    public static void closePanel(Activity activity){
        notifyPanelObservers();
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    /**
     * Changes only the cached user count, and writes nothing to preferences.
     */
    public void addFeed() {
        ValvobexPreferences.instance.user.numFeeds += 1;
        notifyUserObservers(false);
    }

    public void addEventHandler(ValvobexEventHandler eventHandler) {
        // A null handler is ignored and leaves the queued ids in place.
        if (eventHandler == null) {
            return;
        }
        eventHandlers.add(eventHandler);
        
        // If there is pending actionIds, give it to the handler
        for(String id : pendingActionIds){
            eventHandler.onPostItemClicked(id);
        }
        pendingActionIds.clear();
    }

    public void removeEventHandler(ValvobexEventHandler eventHandler) {
        eventHandlers.remove(eventHandler);
    }

    /**
     * With no handler the event is dropped; otherwise only the last-added handler receives it.
     */
    public void fireMenuEvent(String eventId) {
        if (eventHandlers.size() == 0) {
            return;
        }
        eventHandlers.get(eventHandlers.size() - 1).onMenuItemClicked(eventId);
    }

    public void firePostEvent(String actionId) {
        // Only queues the id, even when handlers are already registered; delivery happens on the
        // next addEventHandler.
        pendingActionIds.add(actionId);
    }

    private void retryInitData(){
        handler.postDelayed(new Runnable() {
            public void run() {
                initAppData();                    
            }
        }, 3000);
    }
    
    public void getAppData(){
        //check if the data is outdated and fetch new one if necessary
        if(ValvobexPreferences.instance.applicationData == null || ValvobexPreferences.instance.applicationData.lastUpdateTime == null){
            // Until the first app data answer arrives, the first init's requests are still pending.
            if (gotApplicationData) {
                init(context, true, null);
            }
        }else{
            // For example, an age of 3,700,000 ms gives 3700 s, which is more than 3600, so the
            // data is fetched again. An age of exactly 3600 s is not.
            long diff = System.currentTimeMillis() - ValvobexPreferences.instance.applicationData.lastUpdateTime.getTime();
            if(((diff / 1000) > ONE_HOUR)){
                initAppData();    
            }
        }
    }

    public void setIcon(Valvobex.ValvobexIcon icon) {
        this.icon = icon;
    }

    public void hideWelcomePopup() {
        if(welcomePopup != null){
            welcomePopup.hidePopup();
        }
    }

    private static void notifyAppDataObservers() {
        for(ValvobexControllerObserver observer : instance.controllerObservers){
            observer.gotApplicationData();
        }        
    }
    
    /**
     * On the first sync, both responses are required. Each handler fires once and is cleared, and
     * everGotValvobexData is persisted so later launches complete through
     * callCompletionHandlerIfNecessary.
     */
    private void callInitCompletionHandler() {
        // Skipped once everGotValvobexData has been persisted; those handlers are then fired by
        // callCompletionHandlerIfNecessary instead.
        if (!ValvobexPreferences.instance.everGotValvobexData) {
            if (initCompletionHandler != null && gotUserData && gotApplicationData) {
                initCompletionHandler.onInitCompleted();
                initCompletionHandler = null;
            }
            if (internalInitCompletionHandler != null && gotUserData && gotApplicationData) {
                internalInitCompletionHandler.onInitCompleted();
                internalInitCompletionHandler = null;
            }
            if (gotUserData && gotApplicationData) {
                ValvobexPreferences.instance.everGotValvobexData = true;
                ValvobexPreferences.instance.write();
            }
        }
        
        // Evaluated on every call, so the synced flag is set on each launch once both answers have
        // arrived.
        if (gotUserData && gotApplicationData) {
            isSyncedWithServer = true;
        }        
    }
    
    public static void refreshAppData() {
        instance.initAppData();
    }

    public static void sendBadgeBroadcast(Valvobex.ValvobexFeature feature) {
        // Does nothing before init has set a context.
        if (instance.context == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction("com.valvobex.BadgeBroadcast");
        // Adding the host package name as a category limits the broadcast to receivers whose
        // filter includes that category.
        intent.addCategory(instance.context.getPackageName());
        intent.putExtra("feature", feature);
        instance.context.sendBroadcast(intent);
    }
}

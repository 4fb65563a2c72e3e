package me.kiip.sdk;

import android.app.Application;

/**
 * Stand-in for me.kiip.sdk.Kiip of the Kiip SDK, with only the members this project calls. It
 * calls no reward host: every session and moment call finishes at once with no reward (a null
 * Poptart).
 */
public class Kiip {
    public interface Callback {
        void onFailed(Kiip kiip, Exception exception);

        void onFinished(Kiip kiip, Poptart poptart);
    }

    private static Kiip instance;

    /**
     * The app key and secret would identify the app to the reward host, which is not called.
     */
    public static Kiip init(Application application, String appKey, String appSecret) {
        // Ignores the application, key and secret and does not set the shared instance.
        return new Kiip();
    }

    public static void setInstance(Kiip kiip) {
        instance = kiip;
    }

    public static Kiip getInstance() {
        return instance;
    }

    public void startSession(Callback callback) {
        // Calls back at once on the calling thread, unlike the Kiip SDK, which first asks its
        // server.
        callback.onFinished(this, null);
    }

    public void endSession(Callback callback) {
        callback.onFinished(this, null);
    }

    public void saveMoment(String momentId, Callback callback) {
        callback.onFinished(this, null);
    }
}

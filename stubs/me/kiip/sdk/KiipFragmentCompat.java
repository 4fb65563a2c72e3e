package me.kiip.sdk;

import android.support.v4.app.Fragment;

import java.util.List;

/**
 * Stand-in for me.kiip.sdk.KiipFragmentCompat of the Kiip SDK: a support-v4 Fragment with no
 * view. It shows nothing: a reward handed to showPoptart waits in the default queue.
 */
public class KiipFragmentCompat extends Fragment {
    private static List<Poptart> defaultQueue;

    public static void setDefaultQueue(List<Poptart> queue) {
        defaultQueue = queue;
    }

    /**
     * A null poptart (no reward) is ignored.
     */
    public void showPoptart(Poptart poptart) {
        // With no queue set, the reward is dropped.
        if (poptart != null && defaultQueue != null) {
            defaultQueue.add(poptart);
        }
    }
}

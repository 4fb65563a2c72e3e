/*
 * Reports whether the Google Play Services utility class can be loaded. It probes with
 * Class.forName on the first call and caches the answer in two static flags for later calls.
 */
package com.valvobex.features.radar;

import com.valvobex.Valvobex;

public class ValvobexGooglePlayServicesChecker {
    
    private static boolean isChecked = false;
    private static boolean isValidValue = false;
    
    public static boolean isValid() {
        if (isChecked) {
            return isValidValue;
        }
        
        isChecked = true;
        
        try {
            // Passing false loads the class without running its static initializer.
            Class.forName("com.google.android.gms.common.GooglePlayServicesUtil", false, Valvobex.class.getClassLoader());
            isValidValue = true;
        } catch (ClassNotFoundException e) {}
        
        return isValidValue;
    }
}

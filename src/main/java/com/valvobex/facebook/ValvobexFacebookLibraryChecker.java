/*
 * Reports whether the Facebook SDK is present by looking up com.facebook.Session once, then caches
 * the answer in static fields for later calls.
 */
package com.valvobex.facebook;

import com.valvobex.Valvobex;

public class ValvobexFacebookLibraryChecker
{
        private static boolean isChecked = false;
        private static boolean isValidValue = false;
        
        public static boolean isValid()
        {
                if( isChecked )
                        return isValidValue;
                else
                        isChecked = true;
               
                try
                {
                        // Passing false loads the class without running its static initialisers.
                        Class.forName( "com.facebook.Session", false, Valvobex.class.getClassLoader() );
                        isValidValue = true;
                }
                catch( ClassNotFoundException e )
                {
                }
                
                return isValidValue;
        }
}

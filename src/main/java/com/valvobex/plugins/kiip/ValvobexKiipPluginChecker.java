/*
 * Reports whether the Kiip SDK is on the classpath, checking only once.
 */
package com.valvobex.plugins.kiip;

import com.valvobex.Valvobex;

public class ValvobexKiipPluginChecker {

  private static boolean isChecked = false;
  private static boolean isValidValue = false;

    public static boolean isValid() {
      if (isChecked) {
        return isValidValue;
      }
      
      isChecked = true;

      try {
        // Passing false only checks that the class exists, without running its static
        // initializers.
        Class.forName("me.kiip.sdk.Kiip", false, Valvobex.class.getClassLoader());
        isValidValue = true;
      } catch (ClassNotFoundException e) {
      }

      return isValidValue;
    }
}

/*
 * Registers one view property for LinearLayout, keyed by a decoded constant, whose handler wraps a
 * new ListenerHolder.
 */
package com.apptimize;

import android.widget.LinearLayout;

public class LayoutRegistrar {
  private static final String registryKey = decode("");

  static final String TAG = LayoutRegistrar.class.getSimpleName();

  /**
   * Each call builds a fresh ListenerHolder and property before handing them to the registry.
   */
  public static void registerLinearLayout(ViewPropertyRegistry registry) {
    registry.registerAndBind(ViewProperty.create(registryKey, ViewHandlers.wrap(new ListenerHolder()), LinearLayout.class));
  }

  // Reverses the XOR masking applied to the string constants.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int key;
      // Cycles five keys by index; index 6 uses 6 % 5 = 1, key 83.
      switch (index % 5) {
        case 0:
          key = 97;
          break;
        case 1:
          key = 83;
          break;
        case 2:
          key = 96;
          break;
        case 3:
          key = 42;
          break;
        default:
          key = 76;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    return new String(chars).intern();
  }
}

/*
 * Static helpers shared by the SDK's controls: looking up this package's resource ids by name, and
 * debug logging.
 */
package com.norratia.android;

import android.util.Log;

/**
 * The SDK's entry point, with what its controls use: resource ids by name, and logging.
 */
public class Norratia {
  /**
   * Gives the id of resource name of the given type ("color", "id", ...) from this package's R,
   * or 0 when there is none.
   */
  public static int getResourceIdByName(String type, String name) {
    try {
      // For example, type "color" loads R$color by reflection and reads name as a static int
      // field; a missing class or field ends in the catch.
      return Class.forName(R.class.getName() + "$" + type).getField(name).getInt(null);
    } catch (ReflectiveOperationException e) {
      return 0;
    }
  }

  public static class Logger {
    public static void log(String tag, String message) {
      Log.d(tag, message);
    }
  }
}

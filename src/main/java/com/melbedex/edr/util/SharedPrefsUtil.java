/*
 * Stores and reads single values in the private preferences file "share_date", choosing the typed
 * call from the simple class name of the value or default. The preferences and editor are cached
 * in static fields on first use, so later calls ignore their context argument.
 */
package com.melbedex.edr.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Save or load local setting data tool.
 */

public class SharedPrefsUtil {

  private static SharedPreferences prefs;
  private static SharedPreferences.Editor editor;

  public static void put(Context context, String key, Object object) {
    String classType = object.getClass().getSimpleName();
    if (prefs == null) {
      prefs = context.getSharedPreferences("share_date", Context.MODE_PRIVATE);
    }
    if (editor == null) {
      editor = prefs.edit();
    }

    // Types other than String, Integer, Boolean, Float and Long store nothing, though commit still
    // runs.
    if ("String".equals(classType)) {
      editor.putString(key, (String) object);
    } else if ("Integer".equals(classType)) {
      editor.putInt(key, (Integer) object);
    } else if ("Boolean".equals(classType)) {
      editor.putBoolean(key, (Boolean) object);
    } else if ("Float".equals(classType)) {
      editor.putFloat(key, (Float) object);
    } else if ("Long".equals(classType)) {
      editor.putLong(key, (Long) object);
    }

    // commit writes synchronously and returns a success flag, which this method does not return to
    // the caller.
    editor.commit();
  }

  /**
   * The default's runtime type picks the getter and the type returned, so a default of 0 yields an
   * Integer. Unsupported types return null.
   */
  public static Object get(Context context, String key, Object defaultObject) {
    String classType = defaultObject.getClass().getSimpleName();
    if (prefs == null) {
      prefs = context.getSharedPreferences("share_date", Context.MODE_PRIVATE);
    }
    if ("String".equals(classType)) {
      return prefs.getString(key, (String) defaultObject);
    } else if ("Integer".equals(classType)) {
      return prefs.getInt(key, (Integer) defaultObject);
    } else if ("Boolean".equals(classType)) {
      return prefs.getBoolean(key, (Boolean) defaultObject);
    } else if ("Float".equals(classType)) {
      return prefs.getFloat(key, (Float) defaultObject);
    } else if ("Long".equals(classType)) {
      return prefs.getLong(key, (Long) defaultObject);
    }
    return null;
  }
}

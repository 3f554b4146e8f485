/*
 * Caches typefaces loaded from the app's assets, keyed by asset path, so each font file is read
 * once; a failed load returns null and is not cached, so the next call tries again.
 */
package com.melrario.android;

import android.graphics.Typeface;

import java.util.Hashtable;

public class FontCache
{
  private static Hashtable<String, Typeface> fontCache = new Hashtable<>();

  public static Typeface get(String name, MainActivity mainActivity)
  {
    Typeface tf = fontCache.get(name);
    if(tf == null)
    {
      try
      {
        tf = Typeface.createFromAsset(mainActivity.getAssets(), name);
      }
      catch (Exception e)
      {
        return null;
      }
      fontCache.put(name, tf);
    }
    return tf;
  }
} // end FontCache

/*
 * Holds the app's C2D_MESSAGE permission name as a constant, reached as
 * Manifest.permission.C2D_MESSAGE.
 */
package com.melrario.android;

//*****************************************************************************************
//*****************************************************************************************
public final class Manifest
{
  public static final class permission
  {
    public static final String C2D_MESSAGE = "com.melrario.android.permission.C2D_MESSAGE";
  }
} // end Manifest class

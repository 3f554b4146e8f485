package com.melrario.android;

import android.graphics.drawable.Drawable;

/**
 * One row of the apps lists: an installed app, or a received APK (or .app record) that still
 * needs installing. regularTransferMode rows are picked for sending; the others are offered for
 * install (ScreenImportApps, ScreenTransferComplete).
 */
public class AppsListItem
{

  public String appName = "";
  public String publisherName = "";
  public String appPath = "";
  public String packageName = "";
  public Drawable icon = null;
  public long sizeBytes = 0;
  public int uid = 0;

  public boolean selected = false;
  public boolean needsInstall = false;
  public boolean regularTransferMode = true;

  // set once the user (or the auto-advance) has launched this row's install
  public boolean installButtonClicked = false;
  public boolean autoAdvanced = false;

  // false when the app store does not list the package of a .app record
  public boolean inAppStore = true;

}

package com.melrario.android;

import android.graphics.drawable.Drawable;

/**
 * One row of the contacts list. id is the contact's _ID and hasPhoneNumber is "1" when the
 * contact has at least one number; icon stays null until the list loads the contact's photo.
 */
public class ContactListItem
{

  public String lookupKey = "";
  public String name = "";
  public String hasPhoneNumber = "0";
  public String id = "";
  public Drawable icon = null;

  public boolean selected = false;

}

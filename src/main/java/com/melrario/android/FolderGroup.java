package com.melrario.android;

import java.util.ArrayList;
import java.util.Date;

//**************************************************************
// Represents a folder. One item in the folder screen list view
//**************************************************************
public class FolderGroup
{
  private static final String  TAG                             = "FolderGroup";


  public String    name                  = "";
  public boolean   selected              = false;

  public ArrayList<DateGroup> dateGroupList   = new ArrayList<>();

  //-------------------------------------------------------------------------------------------------------
  public FolderGroup(String name_)
  {
    this.name = name_;
  }
  //-------------------------------------------------------------------------------------------------
  public
  boolean
  getIsAllPhotosFolder()
  {
    // Exact, case-sensitive match, unlike the adapter, which trims the name before comparing.
    return name.equals("AllPhotos");
  }
  //-------------------------------------------------------------------------------------------------
  // If this folder represents a set of date bundles it has one or more date bundles in there
  // for example the Camera bundle could have one or more days worth of references to photos in the MediaSore DB
  //-------------------------------------------------------------------------------------------------
  public
  void
  setSelectedState(boolean newState_, boolean alsoSetFolderContents_)
  {
    selected = newState_;

    // When the flag is false only the folder's flag changes, and its date groups keep their own
    // selection.
    if (alsoSetFolderContents_) for (DateGroup dg : dateGroupList) dg.setAllPhotosSelectedState(newState_);
  }
  //--------------------------------------------------------------------------------------------------
  public
  int
  getNumPhotosInFolder()
  {
    int num = 0;

    // The total is the sum of the group counts, so it matches the ranges used by
    // getAtComputedPosition.
    for (DateGroup dg : dateGroupList) num += dg.getNumPhotosInThisGroup();

    return num;
  }
  //--------------------------------------------------------------------------------------------------
  //------------------------------------------------------------
  // Given a new photo position in this folder, add it to the list of photos in the group with
  // the same date, create a new group if needed
  //------------------------------------------------------------
  //--------------------------------------------------------------------------------------------------
  public
  void
  insertNewPhotoPos(PhotoPos pp_)
  {
    // Linear scan for a group on the same day; the first match wins, so a photo never goes into
    // two groups.
    for (DateGroup dg: dateGroupList)
    {
      if (dg.getIsSameDay(pp_.date))
      {
        dg.addPhotoPos(pp_);
        return;
      }
    }

    DateGroup dg = new DateGroup(pp_.date);
    dg.addPhotoPos(pp_);
    addNewDateGroup(dg);
  }
  private
  void
  addNewDateGroup(DateGroup dg_)
  {
    // New groups go to the front, so the list is not sorted by date; the newest inserted day is
    // listed first.
    dateGroupList.add(0, dg_);
  }
  //-------------------------------------------------------------------------------------------------
  public
  int
  getCountNumSelected()
  {
    int num = 0;
    for (DateGroup dg : dateGroupList) num += dg.getCountNumSelected();

    return num;
  }
  //-------------------------------------------------------------------------------------
  //    Get the photo at the given position in the folder, null if none
  //-------------------------------------------------------------------------------------
  public
  PhotoPos
  getAtComputedPosition(int position_)
  {
    // Stays null when the position is past the last photo or the group's list is shorter than its
    // reported count.
    PhotoPos pos = null; // Need a default here or else won't compile

    int count = 0, previousCount = 0;
    for (DateGroup dg: dateGroupList )
    {
      count += dg.getNumPhotosInThisGroup();
      if (count > position_)
      {
        // correct date
        int overshot = count - position_;
        // This reduces to position minus the photos in earlier groups. Example: groups of 3 and 5,
        // position 4: count becomes 8, overshot 4, index 8-3-4 = 1.
        int indexInGroup = count - previousCount - overshot;
        if (dg.photoList.size() > indexInGroup) pos = dg.photoList.get(indexInGroup);
        break;
      } else
      {
        previousCount = count;
      }
    } // next date Group

    return pos;
  }
  public
  int
  getCountDateGroups()
  {
    return dateGroupList.size();
  }
  public
  String[]
  getDateGroupNames()
  {
    // An empty folder returns null rather than an empty array, so callers must check for null.
    String[] names = dateGroupList.size() == 0 ? null : new String[dateGroupList.size()];
    for (int i = 0; i < dateGroupList.size(); i++) names[i] = dateGroupList.get(i).getName();

    return names;
  }

  public
  DateGroup
  getDateGroup(int idx_)
  {
    return dateGroupList.get(idx_);
  }

  public
  DateGroup
  getDateGroupByName(String name_)
  {
    for (int i = 0; i < dateGroupList.size(); i++)
    {
      // Names are assumed not null; the first match is returned if two groups share a name.
      if (dateGroupList.get(i).getName().equals(name_)) return dateGroupList.get(i);
    }

    return null;
  }
  //-------------------------------------------------------------------------------------------------------
  // Get the total disk size used by the photos in all or only selected bundles (depending on param)
  //-------------------------------------------------------------------------------------------------------
  public
  long
  getSizeBytes(boolean onlyCountSelectedPhotos_)
  {
    long size = 0;

    for (DateGroup dg : dateGroupList)
    {
      if (onlyCountSelectedPhotos_)
      {
        // Only groups with every photo selected are counted; a partly selected group adds nothing.
        if (dg.getAreAllSelected()) size += dg.getSizeBytes();
      }
      else size += dg.getSizeBytes();
    }

    return size;
  }
  //-------------------------------------------------------------------------------------------------------
  // Select all bundles that are within the x days from today
  //-------------------------------------------------------------------------------------------------------
  public
  void
  selectLastXDays(int numDaysBack_)
  {
    // First, unselect this folder and all bundles
    setSelectedState(false, true);

    // Each day is taken as exactly 86,400,000 ms, so days that are not that long shift the cutoff
    // slightly.
    final long MILLIS_IN_A_DAY = 86400000;
    // The multiply is done in long because the constant is long, so large day counts don't
    // overflow int.
    long       xDaysInMillis   = numDaysBack_ * MILLIS_IN_A_DAY;
    long       xDaysAgoMillis  = System.currentTimeMillis() - xDaysInMillis;
    Date       xDaysAgo        = new Date(xDaysAgoMillis);
    // See what bundles are within x days from today, select them
    for (DateGroup dg : dateGroupList)
    {
      // Strictly after the cutoff; a group dated exactly at the cutoff instant is not selected.
      // The folder's own flag stays false.
      if (dg.getDateThisGroup().after(xDaysAgo)) dg.setAllPhotosSelectedState(true);
    }
  }
} // end class FolderGroup

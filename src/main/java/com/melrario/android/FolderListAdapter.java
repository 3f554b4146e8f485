/*
 * Binds a list of FolderGroup objects to the rows of the folder list, one row per folder. Each row
 * shows a placeholder thumbnail, the folder name (the AllPhotos folder gets a localized label),
 * its photo count and its selection state. A tap on the selection area hands the change to the
 * file picker screen, redraws every row and refreshes the selected count. A tap anywhere else on
 * the row opens that folder. The two typefaces are fetched once in the constructor and shared by
 * all rows.
 */
package com.melrario.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

//*****************************************************************************
//*****************************************************************************
public class FolderListAdapter extends ArrayAdapter<FolderGroup>
{
  private static String TAG = "VideoListAdapter";

  private final MainActivity mainActivity;
  private       ArrayList<FolderGroup> values;   // folders

  Typeface folderNameTF, numPhotosTF;

  public FolderListAdapter(MainActivity mainActivity_, ArrayList<FolderGroup> values_)
  {
    // The -1 layout id is never used to build rows, because getView inflates list_item_folder
    // itself.
    super(mainActivity_, -1, values_);

    this.mainActivity   = mainActivity_;
    this.values     = values_;

    // FontCache keeps each loaded font in a static table, so creating further adapters does not
    // read the font files again.
    folderNameTF   = FontCache.get("fonts/OpenSans-Semibold.ttf", mainActivity);
    numPhotosTF   = FontCache.get("fonts/OpenSans-Regular.ttf", mainActivity);
  }

  //-------------------------------------------------------------------------------------------------------
  public void setValues(ArrayList<FolderGroup> values_)
  {
    // Only this adapter's reference changes; the base ArrayAdapter still holds the list given to
    // the constructor, so getCount is overridden to follow values.
    values = values_;
  }
  //-------------------------------------------------------------------------------------------------------
  @Override
  public int getCount()
  {
    return values.size();
  }
  //-------------------------------------------------------------------------------------------------------
  @Override
  public View getView(int position, View convertView, ViewGroup parent)

  {
    // A recycled row keeps the text, images, background and click listeners of the folder it last
    // showed, so every one of them is set again below.
    View         rowView    = convertView;

    // reuse views
    // layout
    if (rowView == null)
    {
      LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      rowView = inflater.inflate(R.layout.list_item_folder, parent, false);
    }

    // folder icon - load placeholder
    final FolderGroup folderListItem  = values.get(position);
    ImageView          iconIV         = (ImageView) rowView.findViewById(R.id.folder_icon);

    // Both sizes come from folder_thumb_width, so the placeholder is square.
    Bitmap image = mainActivity.viewManager.screenFilePicker.thumbnails.getPlaceHolderBitmap(position, (int) mainActivity.getResources().getDimension(R.dimen.folder_thumb_width), (int) mainActivity.getResources().getDimension(R.dimen.folder_thumb_width), mainActivity.viewManager.screenFilePicker.getCurrentFolderIndex(), null);

    iconIV.setImageBitmap(image);

    // folder name
    TextView nameTV = (TextView) rowView.findViewById(R.id.folder_name);
    nameTV.setTypeface(folderNameTF);

    String folderNameStr = folderListItem.name;

    // The name is trimmed before the test, so "AllPhotos" with surrounding spaces still gets the
    // localized label; any other name is shown as stored.
    if (folderListItem.name != null && folderListItem.name.trim().equals("AllPhotos"))
    {
      folderNameStr = mainActivity.getFSString(R.string.ALL_PHOTOS);
    }

    nameTV.setText(folderNameStr);

    // num photos
    TextView numTV = (TextView) rowView.findViewById(R.id.folder_num_photos);
    numTV.setTypeface(numPhotosTF);
    // The count is summed over the folder's date groups on every bind, so it reflects photos added
    // since the last draw.
    numTV.setText(folderListItem.getNumPhotosInFolder() + "");

    // background - selected or not
    RelativeLayout background = (RelativeLayout) rowView.findViewById(R.id.folder_row_layout);

    ImageView selectionIV    = (ImageView) rowView.findViewById(R.id.folder_selection);

    // Both branches set the selection icon and the background, so a recycled row never keeps the
    // look of a folder with a different selection state.
    if (folderListItem.selected)
    {
      selectionIV.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.select_on_2d));
      background.setBackground(ContextCompat.getDrawable(mainActivity, R.drawable.background_list_item_selected));

    }
    else
    {
      selectionIV.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.select_circle));
      background.setBackground(ContextCompat.getDrawable(mainActivity, R.drawable.background_list_item_unselected));
    }
    // Go arrow
    TextView folderArrowTV = (TextView) rowView.findViewById(R.id.folder_go_arrow);
    folderArrowTV.setTypeface(numPhotosTF);

    RelativeLayout selectionRL = (RelativeLayout) rowView.findViewById(R.id.folder_selection_layout);

    //-----------------------------------------------------------------
    //        deal with user tap on selection of folder
    //-----------------------------------------------------------------
    selectionRL.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // The selection change comes first, then invalidateViews redraws every visible row so the
        // new state shows, and the selected total is updated last.
        mainActivity.viewManager.screenFilePicker.userTappedSelectFolder(position);
        mainActivity.viewManager.screenFilePicker.folderListView.invalidateViews();
        mainActivity.viewManager.updateNumSelected();
      }
    });
    //-----------------------------------------------------------------------
    // user tapped on folder row, go into folder
    //-----------------------------------------------------------------------
    rowView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // position is the value captured when this row was bound; a recycled row gets a new
        // listener with its new position on its next bind.
        mainActivity.viewManager.screenFilePicker.goIntoFolder(position);
      }
    });

    return rowView;
  } // end getView

} // end FolderListAdapter class

/*
 * Builds one list row per AppsListItem and either lets the user toggle the row's selection or
 * shows an install status with an optional install button, depending on the item's
 * regularTransferMode. The adapter and its base class share one list, so a position given to
 * getView indexes the same item the base class counts. Row views are recycled, so every branch
 * sets or clears each image, visibility and click listener it touches. Clicks change the item in
 * place and then call back into MainActivity to update the selected count or to start an install.
 */
package com.melrario.android;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * App rows. In regular transfer mode a tap toggles the row's selection; otherwise (apps just
 * received) the row offers to install the app and shows no selection.
 */
public class AppsListAdapter extends ArrayAdapter<AppsListItem>
{
  private static final String TAG = "AppsListAdapter";
  private final MainActivity mainActivity;
  private ArrayList<AppsListItem> values;

  Typeface nameTF;
  Typeface sizeTF;

  public AppsListAdapter(MainActivity mainActivity_, ArrayList<AppsListItem> values_)
  {
    // The resource id is -1 because getView always inflates list_item_apps itself, so the base
    // class never inflates a layout. Passing values_ makes getCount follow this same list.
    super(mainActivity_, -1, values_);
    this.mainActivity = mainActivity_;
    this.values = values_;

    //load fonts
    nameTF = FontCache.get("fonts/OpenSans-Semibold.ttf", mainActivity);
    sizeTF = FontCache.get("fonts/OpenSans-Italic.ttf", mainActivity);
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent)
  {
    View rowView = convertView;

    if (rowView == null)
    {
      LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      rowView = inflater.inflate(R.layout.list_item_apps, parent, false);
    }

    final AppsListItem appsListItem = values.get(position);

    // Icon; .app records have none
    ImageView iconIV = (ImageView) rowView.findViewById(R.id.apps_list_icon);
    // Both branches set the icon, because a recycled row would otherwise keep the previous item's
    // icon.
    if (appsListItem.icon != null)
    {
      iconIV.setImageDrawable(appsListItem.icon);
    }
    else
    {
      iconIV.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.w_apps));
    }

    // Name
    TextView nameTV = (TextView) rowView.findViewById(R.id.apps_list_name);
    nameTV.setText(appsListItem.appName);
    nameTV.setTypeface(nameTF);

    // Size
    TextView sizeTV = (TextView) rowView.findViewById(R.id.apps_list_size);
    sizeTV.setText(mainActivity.utils.convertBytesToReadableString(appsListItem.sizeBytes));
    sizeTV.setTypeface(sizeTF);

    RelativeLayout background = (RelativeLayout) rowView.findViewById(R.id.apps_row_layout);
    ImageView selectionIV = (ImageView) rowView.findViewById(R.id.apps_list_selection);
    TextView installTV = (TextView) rowView.findViewById(R.id.apps_list_install);

    // Each branch sets the visibility of both the install text and the selection image, because a
    // recycled row may come from a row in the other mode.
    if (appsListItem.regularTransferMode)
    {
      installTV.setVisibility(View.GONE);
      selectionIV.setVisibility(View.VISIBLE);

      if (appsListItem.selected)
      {
        selectionIV.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.select_on_2d));
        background.setBackground(ContextCompat.getDrawable(mainActivity, R.drawable.background_list_item_selected));
      }
      else
      {
        selectionIV.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.select_circle));
        background.setBackground(ContextCompat.getDrawable(mainActivity, R.drawable.background_list_item_unselected));
      }

      //handle click on the row, for selection
      rowView.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          // The item is read again by position when the click happens, not taken from the row that
          // was bound.
          AppsListItem item = values.get(position);
          item.selected = !item.selected;
          // the ad adapter wrapping this one hears the change through its observer
          notifyDataSetChanged();
          mainActivity.viewManager.updateNumSelected();
        }
      });
    }
    else
    {
      selectionIV.setVisibility(View.GONE);
      installTV.setVisibility(View.VISIBLE);
      installTV.setTypeface(nameTF);
      background.setBackground(ContextCompat.getDrawable(mainActivity, R.drawable.background_list_item_unselected));

      // The order of the tests decides the label. A row with inAppStore false shows UNAVAILABLE
      // even when needsInstall is true, and only a store-listed row that needs installing gets a
      // working button.
      if (!appsListItem.inAppStore)
      {
        installTV.setText(mainActivity.getFSString(R.string.UNAVAILABLE));
        // The listener is cleared because a recycled TextView may still hold an INSTALL listener
        // from another row.
        installTV.setOnClickListener(null);
      }
      else if (appsListItem.needsInstall)
      {
        installTV.setText(mainActivity.getFSString(R.string.INSTALL));
        installTV.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            AppsListItem item = values.get(position);
            Log.d(TAG, "install tapped: " + item.appPath);
            // ScreenImportApps' auto-advance skips rows already launched
            item.installButtonClicked = true;
            mainActivity.installAPKFromFile(true, item.appPath, position, item.packageName);
          }
        });
      }
      else
      {
        installTV.setText(mainActivity.getFSString(R.string.INSTALLED));
        installTV.setOnClickListener(null);
      }

      // Whole-row clicks are turned off in install mode, because a view recycled from a selection
      // row would otherwise still toggle selection.
      rowView.setOnClickListener(null);
    }

    return rowView;
  }
}

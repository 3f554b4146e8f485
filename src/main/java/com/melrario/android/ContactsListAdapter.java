package com.melrario.android;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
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

import com.melrario.lightning.MelraRioSDK;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Contact rows. The list is loaded without photos; a row's photo is looked up once, the first
 * time the row is shown, on a background thread.
 */
public class ContactsListAdapter extends ArrayAdapter<ContactListItem>
{
  private static final String TAG = "ContactsListAdapter";
  private final MainActivity mainActivity;
  private ArrayList<ContactListItem> values;

  // ids of the contacts whose photo has been looked up
  private HashSet<String> iconLookupsStarted = new HashSet<String>();

  Typeface nameTF;

  public ContactsListAdapter(MainActivity mainActivity_, ArrayList<ContactListItem> values_)
  {
    super(mainActivity_, -1, values_);
    this.mainActivity = mainActivity_;
    this.values = values_;

    nameTF = FontCache.get("fonts/OpenSans-Semibold.ttf", mainActivity);
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent)
  {
    View rowView = convertView;

    if (rowView == null)
    {
      LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      rowView = inflater.inflate(R.layout.list_item_contacts, parent, false);
    }

    final ContactListItem contactListItem = values.get(position);

    // Icon: the contact's photo once loaded, else the plain contact icon
    ImageView iconIV = (ImageView) rowView.findViewById(R.id.contacts_list_icon);
    if (contactListItem.icon != null)
    {
      iconIV.setImageDrawable(contactListItem.icon);
    }
    else
    {
      iconIV.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.w_contacts));
      if (iconLookupsStarted.add(contactListItem.id))
      {
        startGettingIcon(contactListItem);
      }
    }

    // Name
    TextView nameTV = (TextView) rowView.findViewById(R.id.contacts_list_name);
    nameTV.setText(contactListItem.name);
    nameTV.setTypeface(nameTF);

    // Selection
    RelativeLayout background = (RelativeLayout) rowView.findViewById(R.id.contacts_row_layout);
    ImageView selectionIV = (ImageView) rowView.findViewById(R.id.contacts_list_selection);

    if (contactListItem.selected)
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
        ContactListItem item = values.get(position);
        item.selected = !item.selected;
        // the ad adapter wrapping this one hears the change through its observer
        notifyDataSetChanged();
        mainActivity.viewManager.updateNumSelected();
      }
    });

    return rowView;
  }

  /**
   * Finds the contact's row by its _ID and lets ScreenFilePicker read the photo into the item;
   * redraws the list when a photo was found.
   */
  private void startGettingIcon(final ContactListItem item_)
  {
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        Cursor cur = null;
        try
        {
          ContentResolver cr = mainActivity.getContentResolver();
          cur = cr.query(ContentUris.withAppendedId(MelraRioSDK.CONTACT_RETRIEVE_URI, Long.parseLong(item_.id)),
                  null, null, null, null);
          if (cur != null && cur.moveToFirst())
          {
            mainActivity.viewManager.screenFilePicker.fillOutIconForContact(cr, cur, item_);
          }
          if (item_.icon != null)
          {
            mainActivity.runOnUiThread(new Runnable()
            {
              @Override
              public void run()
              {
                notifyDataSetChanged();
              }
            });
          }
        }
        catch (Exception ex)
        {
          Log.d(TAG, "startGettingIcon: " + ex);
        }
        finally
        {
          if (cur != null)
          {
            cur.close();
          }
        }
      }
    }).start();
  }
}

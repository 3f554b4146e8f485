/*
 * Turns FilesListItem objects into list rows, each showing name, last-modified date, size, a
 * category icon and a selection marker. Rows are read from the adapter's own values list, which
 * setValues can swap, and getCount sizes that same list. The typefaces and the date formatter are
 * created once in the constructor and reused for every row.
 */
package com.melrario.android;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/* Used to create row views in the listview.*/
public class FilesListAdapter extends ArrayAdapter<FilesListItem>
{
  private final MainActivity mainActivity;
  private ArrayList<FilesListItem> values;
  private SimpleDateFormat fmt;
  Typeface nameTF;
  Typeface   dateTF;
  Typeface   sizeTF;


  public FilesListAdapter(MainActivity mainActivity, ArrayList<FilesListItem> objects)
  {
    // The -1 resource id is never used, because getView is overridden and inflates its own layout.
    super(mainActivity, -1, objects);
    this.mainActivity = mainActivity;
    values = objects;
    // yyyyMMdd gives an eight-digit year-month-day string in the device's default time zone.
    // getView passes that string to DateGroup.getFormattedDate.
    fmt = new SimpleDateFormat("yyyyMMdd");

    // The fonts are fetched once here, so every row shares the same three Typeface objects.
    nameTF =   FontCache.get("fonts/OpenSans-Semibold.ttf", mainActivity);
    dateTF =   FontCache.get("fonts/OpenSans-Regular.ttf",  mainActivity);
    sizeTF =   FontCache.get("fonts/OpenSans-Italic.ttf",   mainActivity);

  }


  /**
   * This does not call notifyDataSetChanged, and the ArrayAdapter base keeps the list passed to
   * the constructor. getCount follows values, so the caller should notify after changing it.
   */
  public void setValues(ArrayList<FilesListItem> newValues)
  {
    values = newValues;
  }


  /**
   * Counts values rather than the base list, so after setValues the row count follows the new
   * list.
   */
  @Override
  public int getCount()
  {
    return values.size();
  }


@Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
      LayoutInflater inflater =
          (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      // A fresh row is inflated on every call and convertView is not used, so nothing from an
      // earlier row carries over.
      View rowView = inflater.inflate(R.layout.list_item_files, parent, false);

      // position indexes values, the same list getCount sizes.
      FilesListItem filesListItem = values.get(position);

      // Name
    TextView textView = (TextView) rowView.findViewById(R.id.files_list_name);
          textView.setText(filesListItem.displayName);
    textView.setTypeface(nameTF);

    // Date
    TextView dateTV = (TextView) rowView.findViewById(R.id.files_list_date);

    // lastModified is in milliseconds since the epoch. The default of 0 formats as the epoch's
    // date.
    Date dd = new Date(filesListItem.lastModified);
    String formattedDateStr = fmt.format(dd);

    // The eight-digit string goes through DateGroup, and its result is the text shown.
    String readableDateStr = DateGroup.getFormattedDate(formattedDateStr);
    dateTV.setText(readableDateStr);
    dateTV.setTypeface(dateTF);

    // Size
    TextView sizeTV = (TextView) rowView.findViewById(R.id.files_list_size);
    // sizeBytes is turned into display text by the activity's utils helper.
    sizeTV.setText(mainActivity.utils.convertBytesToReadableString(filesListItem.sizeBytes));
    sizeTV.setTypeface(sizeTF);

    // Icon
          ImageView iconIV = (ImageView) rowView.findViewById(R.id.files_list_icon);


          // fileCat must not be null, because a switch on a null enum throws NullPointerException.
          // MSC and NONE share the misc icon, and default leaves whatever icon the layout has.
          switch (filesListItem.fileCat)
          {
            case TEXT:
                iconIV.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.icon_text));
                break;
            case DATA:
                    iconIV.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.icon_data));
                break;
            case AUDIO:
                    iconIV.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.icon_audio));
                    break;
            case VIDEO:
                    iconIV.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.icon_video));
                break;
            case IMAGE3D:
                    iconIV.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.icon_3d));
                break;
            case RASTER:
                    iconIV.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.icon_raster));
                break;
            case VECTOR:
                    iconIV.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.icon_vector));
                break;
            case PAGE:
                    iconIV.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.icon_pagelayout));
                break;
            case SHEET:
                    iconIV.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.icon_spreadsheet));
                break;
            case DB:
                iconIV.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.icon_database));
                break;
            case EXE:
                    iconIV.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.icon_exe));
                break;
            case GAME:
                iconIV.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.icon_game));
                break;
            case CAD:
                iconIV.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.icon_cad));
                break;
            case GIS:
                iconIV.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.icon_gis));
                break;
            case WEB:
                iconIV.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.icon_web));
                break;
            case PLUGIN:
                    iconIV.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.icon_plugin));
                break;
            case FONT:
                    iconIV.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.icon_font));
                break;
            case SYSTEM:
                    iconIV.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.icon_system));
                break;
            case SETTINGS:
                    iconIV.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.icon_settings));
                break;
            case ENCODED:
                    iconIV.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.icon_encoded01));
                break;
            case COMPRESSED:
                    iconIV.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.icon_archive));
                break;
            case DISK:
                    iconIV.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.icon_disk02));
                break;
            case DEV:
                    iconIV.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.icon_code));
                break;
            case BAK:
                    iconIV.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.icon_backup01));
                break;
            case MSC:
                    iconIV.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.icon_misc));
                break;
            case NONE:
                    iconIV.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.icon_misc));
                break;
            default:
                break;
          } // end of switch

    // Selection
    ImageView selectionIV = (ImageView) rowView.findViewById(R.id.files_list_selection);
    RelativeLayout background = (RelativeLayout) rowView.findViewById(R.id.files_row_layout);

         // Each branch sets both the marker and the background, so a redrawn row always matches
         // the item's current selected flag.
         if (filesListItem.selected)
    {
             selectionIV.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.select_on_2d));
              background.setBackground(ContextCompat.getDrawable(mainActivity, R.drawable.background_list_item_selected));

         }
         else
    {
           selectionIV.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.select_circle));
           background.setBackground(ContextCompat.getDrawable(mainActivity, R.drawable.background_list_item_unselected));
    }

      return rowView;
  }



}

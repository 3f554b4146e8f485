/*
 * Builds a row for each audio FilesListItem, showing its icon, display name, optional artist,
 * modified date, size and selection state. The first time an item is bound, a worker thread fills
 * in its tag metadata and then posts notifyDataSetChanged to the UI thread, so the row is drawn
 * again with the new fields. A row click flips the item's selected flag in the shared list and
 * hands the follow-up to the file picker screen.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Audio file rows. A row's title and artist are read from the file's tags the first time the row
 * is shown, on a background thread; until then the row shows the file name.
 */
public class AudioListAdapter extends ArrayAdapter<FilesListItem>
{
  private static final String TAG = "AudioListAdapter";
  private final MainActivity mainActivity;
  private ArrayList<FilesListItem> values;
  private SimpleDateFormat fmt;

  Typeface nameTF;
  Typeface dateTF;
  Typeface sizeTF;

  public AudioListAdapter(MainActivity mainActivity_, ArrayList<FilesListItem> values_)
  {
    // The base class gets the same list but no usable resource id, because getView inflates
    // list_item_audio itself.
    super(mainActivity_, -1, values_);
    this.mainActivity = mainActivity_;
    this.values = values_;
    // yyyyMMdd, which DateGroup.getFormattedDate turns into display text
    fmt = new SimpleDateFormat("yyyyMMdd");

    nameTF = FontCache.get("fonts/OpenSans-Semibold.ttf", mainActivity);
    dateTF = FontCache.get("fonts/OpenSans-Regular.ttf", mainActivity);
    sizeTF = FontCache.get("fonts/OpenSans-Italic.ttf", mainActivity);
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent)
  {
    View rowView = convertView;

    if (rowView == null)
    {
      LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      rowView = inflater.inflate(R.layout.list_item_audio, parent, false);
    }

    final FilesListItem audioItem = values.get(position);

    // The flag is set before the thread starts, so redraws that happen while the lookup runs do
    // not start a second lookup for the same item.
    if (!audioItem.hasStartedGettingAudioInfo)
    {
      audioItem.hasStartedGettingAudioInfo = true;
      startGettingAudioInfo(audioItem);
    }

    ImageView iconIV = (ImageView) rowView.findViewById(R.id.audio_list_icon);
    iconIV.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.icon_audio));

    // Name
    TextView nameTV = (TextView) rowView.findViewById(R.id.audio_list_name);
    nameTV.setText(audioItem.displayName);
    nameTV.setTypeface(nameTF);

    // Artist, when the tags have one
    TextView authorTV = (TextView) rowView.findViewById(R.id.audio_list_author);
    // The author view is hidden when there is no artist, because a recycled row could otherwise
    // show another item's artist.
    if (audioItem.author != null)
    {
      authorTV.setText(audioItem.author);
      authorTV.setTypeface(dateTF);
      authorTV.setVisibility(View.VISIBLE);
    }
    else
    {
      authorTV.setVisibility(View.GONE);
    }

    // Date; lastModified is in milliseconds
    TextView dateTV = (TextView) rowView.findViewById(R.id.audio_list_date);
    // The millisecond timestamp is first turned into a yyyyMMdd string in the device's time zone,
    // and DateGroup then turns that string into the display text.
    String formattedDateStr = fmt.format(new Date(audioItem.lastModified));
    dateTV.setText(DateGroup.getFormattedDate(formattedDateStr));
    dateTV.setTypeface(dateTF);

    // Size
    TextView sizeTV = (TextView) rowView.findViewById(R.id.audio_list_size);
    sizeTV.setText(mainActivity.utils.convertBytesToReadableString(audioItem.sizeBytes));
    sizeTV.setTypeface(sizeTF);

    // Selection
    RelativeLayout background = (RelativeLayout) rowView.findViewById(R.id.audio_row_layout);
    ImageView selectionIV = (ImageView) rowView.findViewById(R.id.audio_list_selection);

    // Both the selection image and the background are set in each branch, so a recycled row never
    // shows a mix of states.
    if (audioItem.selected)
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
        FilesListItem item = values.get(position);
        // Only the flag is flipped here. The adapter is not notified in this listener; the only
        // other call is updateAudioAfterSelection.
        item.selected = !item.selected;
        mainActivity.viewManager.screenFilePicker.updateAudioAfterSelection();
      }
    });

    return rowView;
  }

  /**
   * Reads title and artist off the UI thread, then redraws the list.
   */
  private void startGettingAudioInfo(final FilesListItem item_)
  {
    // A new thread is started for each item the first time it is shown. No pool or limit is used.
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          mainActivity.viewManager.screenFilePicker.fileHelper.fillOutAudioSpecificMetadata(item_);

          // notifyDataSetChanged is posted to the UI thread because the worker thread must not
          // redraw the list itself.
          mainActivity.runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              notifyDataSetChanged();
            }
          });
        }
        catch (Exception ex)
        {
          // On failure the error is only logged. The started flag stays true, so the lookup is
          // never retried and the row keeps its file name.
          Log.d(TAG, "startGettingAudioInfo: " + ex);
        }
      }
    }).start();
  }
}

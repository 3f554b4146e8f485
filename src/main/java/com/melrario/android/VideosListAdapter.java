/*
 * Binds video items to list rows that show a thumbnail, duration, date, size and a selection mark,
 * and turns taps into play or select actions. Thumbnails load lazily: getView asks getThumb, which
 * returns the cached bitmap from icons, or starts a TaskGetThumb and returns null when fewer than
 * 3 loader threads are running. The loader writes its bitmap into icons and, when the
 * running-thread count drops to zero, posts notifyDataSetChanged so rows are rebound with the new
 * images. Once 45 or more icons are cached, starting a new load first drops the cached icon
 * farthest from the requested position.
 */
package com.melrario.android;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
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

public class VideosListAdapter extends ArrayAdapter<VideosListItem>
{
  private static String TAG = "VideoListAdapter";
  private final MainActivity mainActivity;
  private ArrayList<VideosListItem> values;
  private SimpleDateFormat fmt;

  /**
   * TaskGetThumb reads row cur_position of the video table sorted by this column, so an item's
   * media_store_position must have been counted in the same order.
   */
  private final String orderByForVideos = MediaStore.Video.Media.DATE_ADDED;

  Typeface dateTF;
  Typeface sizeTF;

  /**
   * Thumbnail cache indexed by media_store_position, not by list position; it is sized once from
   * the initial list, so every item's media_store_position must be below that size.
   */
  Bitmap[] icons;
  /**
   * One reusable task per index; getThumb fills in its fields before each thread start.
   */
  TaskGetThumb[] myTask;

  /**
   * Count of loader threads started and not yet finished, read and changed only through the
   * synchronized methods below.
   */
  int runningThreads = 0;
  int maxThumbnails = 45;

  public VideosListAdapter(MainActivity mainActivity_, ArrayList<VideosListItem> values_)
  {
    super(mainActivity_, -1, values_);
    this.mainActivity = mainActivity_;
    this.values = values_;
    // Turns the item's millisecond date into a yyyyMMdd key that DateGroup converts to display
    // text.
    fmt = new SimpleDateFormat("yyyyMMdd");

    //load font
    dateTF = FontCache.get("fonts/OpenSans-Regular.ttf", mainActivity);
    sizeTF = FontCache.get("fonts/OpenSans-Italic.ttf", mainActivity);

    icons = new Bitmap[values_.size()];
    myTask = new TaskGetThumb[values_.size()];
    for (int i = 0; i < myTask.length; i++)
    {
      myTask[i] = new TaskGetThumb();
      icons[i] = null;
    }
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent)
  {
    View rowView = convertView;

    if (rowView == null)
    {
      LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      rowView = inflater.inflate(R.layout.videos_list_item, parent, false);
    }

    // Each call rebinds every field and both click listeners, because a recycled row still carries
    // the previous item's values and position.
    final VideosListItem videosListItem = values.get(position);

    //
    //Set properties of the listview item
    //
    ImageView iconIV = null;
    try
    {
      //get a reference to the imageview to return
      iconIV = (ImageView) rowView.findViewById(R.id.videos_list_icon);

      // Null while the thumbnail is still loading or when no thread slot is free; the image
      // appears after a later redraw. getDimension gives pixels, truncated by the int cast.
      Bitmap icon = getThumb(
              videosListItem.media_store_position,
              (int) mainActivity.getResources().getDimension(R.dimen.video_thumb_width),
              (int) mainActivity.getResources().getDimension(R.dimen.video_thumb_height),
              videosListItem.path,
              videosListItem);

      iconIV.setImageBitmap(icon);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }

    //get a reference to the text and set the text
    TextView durTV = (TextView) rowView.findViewById(R.id.videos_duration_text);
    String durStr = videosListItem.duration;
    durTV.setText(durStr);
    durTV.setTypeface(dateTF);

    TextView dateTV = (TextView) rowView.findViewById(R.id.videos_list_date);
    // SimpleDateFormat.format accepts a Number as milliseconds since the epoch, so date must hold
    // milliseconds.
    String formattedDateStr = fmt.format(Long.valueOf(videosListItem.date));
    String readableDateStr = DateGroup.getFormattedDate(formattedDateStr);
    dateTV.setText(readableDateStr);
    dateTV.setTypeface(dateTF);

    String formattedSize = mainActivity.utils.convertBytesToReadableString(videosListItem.sizeBytes);
    TextView sizeTV = (TextView) rowView.findViewById(R.id.videos_list_size);
    sizeTV.setText(formattedSize);
    sizeTV.setTypeface(sizeTF);

    RelativeLayout background = (RelativeLayout) rowView.findViewById(R.id.videos_row_layout);
    ImageView selectionIV = (ImageView) rowView.findViewById(R.id.videos_list_selection);

    if (videosListItem.selected)
    {
      selectionIV.setImageDrawable(mainActivity.getResources().getDrawable(R.drawable.select_on_2d));
      background.setBackground(mainActivity.getResources().getDrawable(R.drawable.background_list_item_selected));
    }
    else
    {
      selectionIV.setImageDrawable(mainActivity.getResources().getDrawable(R.drawable.select_circle));
      background.setBackground(mainActivity.getResources().getDrawable(R.drawable.background_list_item_unselected));
    }

    if (iconIV != null)
    {
      // Tapping the thumbnail plays the video at this item's path, while a tap elsewhere in the
      // row toggles selection.
      iconIV.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          try
          {
            VideosListItem item = values.get(position);
            mainActivity.viewManager.screenFilePicker.showUserVideo(item.path);
          }
          catch (Exception ex)
          {
            ex.printStackTrace();
          }
        }
      });
    }

    //handle click on the row, for selection
    rowView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        VideosListItem item = values.get(position);
        item.selected = !item.selected;
        // Only the item's flag is changed here; redrawing the row backgrounds is left to the file
        // picker.
        mainActivity.viewManager.screenFilePicker.updateVideosAfterSelection();
      }
    });

    return rowView;
  }

  /**
   * A cache hit returns the bitmap at once. On a miss with fewer than 3 threads running, it may
   * evict one icon, counts a new thread and starts the task for pos. On a miss with 3 running,
   * nothing is queued, and a later getView call retries.
   */
  private Bitmap getThumb(int pos, int viewW_, int viewH_, String path_, VideosListItem item_)
  {
    Bitmap bm = null;
    if (icons[pos] != null)
    {
      bm = icons[pos];
    }
    else if (icons[pos] == null)
    {
      //this will limit the number of threads:
      if (getNumRunningThreads() < 3)
      {
        //if we have already allocated too many, then find the icon farthest
        //from the current position and deallocate it's icon to make room:
        if (getNumAllocatedIcons() >= maxThumbnails)
        {
          // Example: requesting index 10 with icons cached at 2 and 30 drops index 30, because
          // distance 20 beats 8.
          int index = getFarthestIndex(pos);
          if (index != -1)
          {
            icons[index] = null;
          }
        }
        // Counted before the thread starts, so the next getThumb call sees the slot as taken even
        // if this thread has not run yet.
        incrNumRunningThreads();

        //setup the task that will actually load this icon:
        myTask[pos].cur_position = pos;
        myTask[pos].icons_position = pos;
        // Always true here, so tasks started from getThumb use the system thumbnail.
        myTask[pos].okToUseSystemThumb = true;
        myTask[pos].filenameToMakeOurOwn = path_;
        myTask[pos].thumbW = viewW_;
        myTask[pos].thumbH = viewH_;
        myTask[pos].item = item_;

        //launch thread to load this icon:
        Thread loadIconThread = new Thread(myTask[pos]);
        loadIconThread.setPriority(Thread.MAX_PRIORITY);
        loadIconThread.start();
      }
    }
    return bm;
  }

  private synchronized int getNumRunningThreads()
  {
    return runningThreads;
  }

  private synchronized void incrNumRunningThreads()
  {
    runningThreads++;
  }

  private synchronized void decrNumRunningThreads()
  {
    runningThreads--;
  }

  public int getNumAllocatedIcons()
  {
    int res = 0;
    for (int i = 1; i < icons.length; i++)
    {
      if (icons[i] != null)
      {
        res++;
      }
    }
    return res;
  }

  /**
   * Returns the cached index with the largest distance from curpos_, keeping the first one on ties
   * because the comparison is strict, or -1 when no index from 1 up holds an icon.
   */
  private int getFarthestIndex(int curpos_)
  {
    int far = 0;
    int index = -1;
    for (int i = 1; i < values.size(); i++)
    {
      if (icons[i] != null && (Math.abs(curpos_ - i) > far))
      {
        far = Math.abs(curpos_ - i);
        index = i;
      }
    }
    return index;
  }

  /**
   * Loads one thumbnail on a background thread into icons[icons_position], falling back to an
   * error frame when no bitmap is produced.
   */
  class TaskGetThumb implements Runnable
  {
    //position in the media store cursor to read the thumbnail from
    int cur_position;
    int icons_position;
    private Utils myUtils;

    /**
     * When true, the system thumbnail is used; when false, we build our own thumb
     * from filenameToMakeOurOwn.
     */
    public boolean okToUseSystemThumb = true;

    /**
     * If we need to make our own thumb, then this string will be used as the filename
     * of the path to the video
     */
    public String filenameToMakeOurOwn = "";

    private VideosListItem item = null;

    //this is true until the background thread has finished running:
    public boolean isRunning = false;
    private int thumbW = 100;
    private int thumbH = 100;

    @Override
    public void run()
    {

      try
      {
        isRunning = true;
        Bitmap bm = null;

        myUtils = new Utils(mainActivity);

        if (okToUseSystemThumb)
        {
          String[] proj = {MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID};

          // Only DATA and _ID are requested; the row at cur_position supplies the _ID used for the
          // MINI_KIND thumbnail lookup.
          Cursor imagecursor = mainActivity.getContentResolver().query(
                  MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, null,
                  null, orderByForVideos);

          try
          {
            int image_column_index = imagecursor.getColumnIndex(MediaStore.Video.Media._ID);
            int dataColumnIndex = imagecursor.getColumnIndex(MediaStore.Video.Media.DATA);
            imagecursor.moveToPosition(cur_position);
            int imageID = imagecursor.getInt(image_column_index);
            imagecursor.getString(dataColumnIndex);
            bm = MediaStore.Video.Thumbnails.getThumbnail(mainActivity.getContentResolver(), imageID, MediaStore.Video.Thumbnails.MINI_KIND, null);
          }
          finally
          {
            if (imagecursor != null)
            {
              imagecursor.close();
            }
          }
        }
        else
        {
          Log.d(TAG, "TaskGetThumb: Making our own thumb: " + filenameToMakeOurOwn);
          // Halves the target size, so 100x100 becomes 50x50; extractThumbnail below then scales
          // the result to the full thumbW x thumbH.
          bm = mainActivity.appG.shrinkBitmap(filenameToMakeOurOwn, (thumbW >> 1), (thumbH >> 1));
        }

        if (item != null)
        {
          if (item.duration != null)
          {
            // Duration is read again from the file at filenameToMakeOurOwn, which getThumb sets to
            // the item's path.
            item.duration = mainActivity.utils.getDurationOfVideo(filenameToMakeOurOwn);
          }
        }

        if (bm != null)
        {
          // Center-crops and scales to thumbW x thumbH; OPTIONS_RECYCLE_INPUT recycles the source
          // bitmap when a new one is returned.
          bm = ThumbnailUtils.extractThumbnail(bm, thumbW, thumbH, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
          icons[icons_position] = bm;
        }
        else
        {
          // A missing thumbnail is cached as the error frame, so that video is not loaded again on
          // every bind.
          Bitmap bmWithTransparentBorder = myUtils.makeTransparentBorderAroundThumb(mainActivity.appG.frameerror, thumbW / 2, 0.0F);
          icons[icons_position] = bmWithTransparentBorder;
        }

      }
      catch (Exception ex)
      {
        System.out.println("Thumbnails::Task: !!! Exception " + ex);
        ex.printStackTrace();
      }
      finally
      {
        // Runs in finally so a failed load still frees its thread slot; without it, three failures
        // would stop all later loading.
        decrNumRunningThreads();

        //when the last thread is finishing up, make sure we force a screen refresh to show the new icons:
        if (getNumRunningThreads() == 0)
        {
          // Only the thread that brings the count to zero posts the redraw, so a burst of loads
          // ends in one refresh. It is posted to the UI thread because this code runs on a loader
          // thread.
          mainActivity.runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              mainActivity.viewManager.screenFilePicker.videosListAdapter.notifyDataSetChanged();
            }
          });
        }
      }
      isRunning = false;
    }
  }
}

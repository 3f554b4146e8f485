/*
 * Shows one thumbnail in the file picker grid and turns touches on it into selection and zoom
 * actions. Touches go through a GestureDetector. A single tap toggles a photo's selection through
 * the picker's thumbnails. A long press, or a second tap on the same position within
 * TAP_THRESHOLD, opens the zoom view when the picker is below folder level. The last tap's time
 * and position are kept on mainActivity, so every placeholder shares them. onDraw adds a video bar
 * and a selection checkmark and frame over the image, only for views that are not folders.
 */
package com.melrario.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

//***********************************************************************************************************
// ROles
//    A) image represents the filepath to display
//    B) if the user taps on the image, set the current photo position in the photo selection data structure
//    C) draw the frame of the sub level photos, need to override onDraw to do this
//
//***********************************************************************************************************
public class PhotoPlaceHolderView extends AppCompatImageView
{
  private static final String TAG                    = "PhotoPlaceHolderView";
  /**
   * Milliseconds allowed between two taps on the same position for them to count as a double tap.
   */
  private static final long   TAP_THRESHOLD          = 400;
  /**
   * Also used by MovingPhotoFrameView to size its frame.
   */
  public  static final float  SELECT_FRAME_THICKNESS_PERCENT = 0.06F;

  private int                 margin                 = 0;
  public boolean              isEmpty;      // if true there is no photo for this position, empty space, ignore touches

  public String               path;
  public int                  position;
  public boolean              selected;
  public String               folderName;
  public Context              _context;
  public Activity             _activity;
  public AppG                 _appG;

  private                     Paint paintSelectionFrame;

  private MainActivity        mainActivity;

  /**
   * The layout-inflation constructors leave mainActivity null, so onDraw returns before drawing
   * anything for such views.
   */
  public PhotoPlaceHolderView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public PhotoPlaceHolderView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  private GestureDetector gestureDetector;


  //-----------------------------------------------------------------------------------------------------
  public PhotoPlaceHolderView(Context context, MainActivity callBack_, int position_, AppG appG, int backgroundColor_)
  {
    super(context);

    _context      = context;
    _activity     = (Activity) _context;
    mainActivity  = callBack_;

    position = position_;

    _appG = appG;

    folderName = "";

    selected = false;

    paintSelectionFrame = new Paint();
    paintSelectionFrame.setColor(mainActivity.getResources().getColor(R.color.border_selected_photo));
    paintSelectionFrame.setStyle(Paint.Style.STROKE);

    // Every touch is passed to this detector, and the detector's return value becomes the touch
    // listener's result.
    gestureDetector = new GestureDetector(mainActivity, new SimpleGestureListener());

    this.setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View v, MotionEvent event)
      {
        return gestureDetector.onTouchEvent(event);
      }
    });

    // recomputeThumbSize reads mainActivity, which must already be set above before this call.
    recomputeThumbSize();

    setBackgroundColor(backgroundColor_);
  }
  //------------------------------------------------------------------------------------------------------
  public
  void
  recomputeThumbSize()
  {
    // Both terms multiply by 0.0f, so margin is 0 and the video bar spans the full thumbnail
    // width.
    margin = (int) (mainActivity.thumbWidthSubLevel * 0.0f) + (int) (mainActivity.thumbWidthSubLevel * 0.0f);

    // videobar
    int h = (int) (mainActivity.thumbHeightSubLevel * 0.2f);
    int x = margin;
    int y = mainActivity.thumbHeightSubLevel - margin - h;
    int w = mainActivity.thumbWidthSubLevel - margin - margin;
    // The bar covers the bottom fifth of the thumbnail; with a 200 by 160 thumbnail, h is 32 and
    // the bar is (0, 128, 200, 160).
    areaVideoBar = new Rect(x, y, x + w, y + h);
  }
  //------------------------------------------------------------------------------------------------------
  private Rect areaVideoBar;
  //------------------------------------------------------------------------------------------------------
  @Override
  public void onDraw(Canvas canvas)
  {
    try
    {
      if (mainActivity == null)
      {
        Log.d(TAG, "onDraw: mainActivity is null!");
        return;
      }
      super.onDraw(canvas);
      // Videobar
      if (1 == mainActivity.getUIMediaState() && !isFolder())
      {
        // Drawn only when getUIMediaState returns 1; the video time is read at this view's
        // position, so position must be a valid index into thumbMetaDataArray.
        mainActivity.utils.drawVideoBar(canvas, areaVideoBar, mainActivity.viewManager.screenFilePicker.thumbnails.thumbMetaDataArray[position].videoTime, mainActivity.appG.bmVideoIcon);
      }

      // selection checkmark and frame
      if (selected && !isFolder())
      {
        drawSelectionCheckmarkAndFrame(canvas);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  } // end onDraw

  //-----------------------------------------------------------------------------------------------------
  private void drawSelectionCheckmarkAndFrame(Canvas canvas)
  {
    try
    {
      // With a 100 by 100 view and a 20 by 20 check bitmap, the inset is 2, so the check is drawn
      // at (78, 78), and frameW is 6.
      int checkW = _appG.bmCheck.getWidth();
      int checkH = _appG.bmCheck.getHeight();

      // draw checkmark in the lower right corner
      int checkLeft = getWidth() - checkW - (int) (checkW * 0.1f);
      int checkTop  = getHeight() - checkH - (int) (checkH * 0.1f);

      canvas.drawBitmap(_appG.bmCheck, checkLeft, checkTop, null);

      // Selection highlight frame around image
      int frameW = (int) (getWidth() * SELECT_FRAME_THICKNESS_PERCENT);
      mainActivity.utils.drawBox(canvas, 0, 0, getWidth(), getHeight(), frameW, paintSelectionFrame);
    } catch (Exception e)
    {
    }
  } //end drawSelectionCheckmarkAndFrame
  //------------------------------------------------------------------------------------------------------------------------------------------------
  class SimpleGestureListener extends GestureDetector.SimpleOnGestureListener
  {
    @Override
    public boolean onDown(MotionEvent e)
    {
      // Returning true on down lets the detector go on to report the single tap and the long press
      // for this gesture.
      return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
      // in folder mode
      if (mainActivity.viewManager.screenFilePicker.getIsAtFolderLevel())
      {
        // At folder level the tapped position is a folder index, so that folder becomes current
        // and its first item, position 0, is toggled.
        mainActivity.viewManager.screenFilePicker.setPositionFolder(0, position);
        mainActivity.viewManager.screenFilePicker.setCurrentFolderIndex(position);
        singleTapSubLevel(0);
      }
      else  // in sub level with photos/videos
      {
        mainActivity.viewManager.screenFilePicker.setPositionFolder(position, mainActivity.viewManager.screenFilePicker.getCurrentFolderIndex());
        singleTapSubLevel(position);

        // check for double tap
        // double tap to zoom
        long timeNow = System.currentTimeMillis();
        // The test uses the time and position saved by the previous tap, which are overwritten
        // just below; a second tap on the same position 100 ms later zooms, one 500 ms later does
        // not.
        if (position == mainActivity.positionLastTap && mainActivity.timeLastTap + TAP_THRESHOLD > timeNow)
        {
          doZoom();
        }
        mainActivity.timeLastTap   = timeNow;
        mainActivity.positionLastTap  = position;
      }
      return true;
    }

    @Override
    public
    void
    onLongPress(MotionEvent e)
    {
      // doZoom does nothing at folder level, so a long press there only reaches the default
      // handler.
      doZoom();
      super.onLongPress(e);
    }

    private
    void
    doZoom()
    {
      if (!mainActivity.viewManager.screenFilePicker.getIsAtFolderLevel())
      {
        mainActivity.zoomManager.createAndAddZoomViewBackground();
        mainActivity.zoomManager.zoomAnimating = false;
        mainActivity.zoomManager.createZoomViewCloseX();
        mainActivity.zoomManager.createZoomView   (mainActivity.viewManager.screenFilePicker.getCurrentFolderIndex(), position, false, false);
      }
    }
  }
  //------------------------------------------------------------------------------------------------------
  public void singleTapSubLevel(int curpos)
  {
    try
    {
      int currentFolderIdx = mainActivity.viewManager.screenFilePicker.getCurrentFolderIndex();
      // Unselecting a photo first clears only the folder's own selected flag, leaving the folder's
      // other photos as they are; selecting a photo leaves the folder flag unchanged.
      if (mainActivity.viewManager.screenFilePicker.thumbnails.isSelected(curpos, currentFolderIdx))
      {
        mainActivity.viewManager.screenFilePicker.thumbnails.setFolderSelectedStateOnly(currentFolderIdx, false);
      }
      mainActivity.viewManager.screenFilePicker.thumbnails.toggleSelectedState(curpos, currentFolderIdx);

      mainActivity.timeLastPhotoSelected = System.currentTimeMillis();

      // The date list refresh is posted to the UI thread, so it runs there whichever thread called
      // this method.
      mainActivity.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          mainActivity.viewManager.screenFilePicker.dateViewAdapter.notifyDataSetChanged();
        }
      });

    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public boolean isFolder()
  {
    // The main constructor sets folderName to "", so a view counts as a folder only after a
    // non-empty name has been assigned.
    if (folderName != null && folderName.length() > 0)
    {
      return true;
    }
    else
    {
      return false;
    }
  }
} // end PhotoPlaceHolderView class

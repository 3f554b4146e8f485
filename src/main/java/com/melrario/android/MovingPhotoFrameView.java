/*
 * Draws a single photo frame in a separate view that is repositioned by changing its layout
 * margins. The constructor centres the view on the given point. moveTo recentres it a quarter of
 * its height above the given point and records that raised centre in pointCenter. onDraw paints
 * the frame, then draws either thumbnailForUpload scaled into the inner photo area or, when no
 * thumbnail is set, a translucent black fill.
 */
package com.melrario.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatImageView;
import android.widget.RelativeLayout;

//*************************************************************************************************
// Draws a frame for simulating the physical movement of a photo to upload, need to have this
// separate view so its easy to move around and 'upload'
//*************************************************************************************************
public class MovingPhotoFrameView extends AppCompatImageView
{
  private   Paint               paintPhotoFrame;
  private   Rect                areaPhoto;
  private   int                 frameW;

  public    Bitmap              thumbnailForUpload = null; // holds thumbnail bitmap for this photo

  public    int                 ViewWidth, ViewHeight;

  public    Point               pointCenter;

  public    int offsetY;

  public MainActivity mainActivity;

  //------------------------------------------------------------------------------------------------------
  public MovingPhotoFrameView(MainActivity mainActivity_, int widthInludingFrame, int heightIncludingFrame, int centerX, int centerY)
  {
    super(mainActivity_);
    mainActivity = mainActivity_;

    pointCenter = new Point(centerX, centerY);

    paintPhotoFrame = new Paint();
    paintPhotoFrame.setStyle(Paint.Style.FILL);
    paintPhotoFrame.setColor(Color.BLACK);
    paintPhotoFrame.setAntiAlias(true);
    paintPhotoFrame.setAlpha(180);

    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(widthInludingFrame, heightIncludingFrame);
    // Margins place the top-left corner, so half the size is subtracted to centre the view; unlike
    // moveTo, no offsetY is applied here.
    params.setMargins(centerX - widthInludingFrame / 2, centerY - heightIncludingFrame / 2, 0, 0);
    setLayoutParams(params);

    this.getLayoutParams().width  = widthInludingFrame;
    this.getLayoutParams().height = heightIncludingFrame;

    ViewWidth   = widthInludingFrame;
    ViewHeight  = heightIncludingFrame;

    // For a 200-pixel-high view, offsetY is 50, so moveTo draws the frame 50 pixels above the
    // given point.
    offsetY     = (int) (heightIncludingFrame * 0.25f);

    frameW = (int) (ViewWidth * PhotoPlaceHolderView.SELECT_FRAME_THICKNESS_PERCENT);

    // The inner area starts half a frame width in from the top and left and ends a full frame
    // width in from the right and bottom; for a 200 by 200 view, frameW is 12 and areaPhoto is (6,
    // 6, 188, 188).
    areaPhoto = new Rect((frameW>>1)+0, (frameW>>1)+0, ViewWidth - frameW, ViewHeight - frameW);
  }
  //------------------------------------------------------------------------------------------------------
  public
  void
  moveTo(int centerX, int centerY)
  {
    try
    {
      // New layout params are set on each call so the parent lays the view out again at the new
      // margins.
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewWidth, ViewHeight);
      params.setMargins(centerX - ViewWidth / 2, centerY - ViewHeight / 2 - offsetY, 0, 0);
      setLayoutParams(params);

      this.getLayoutParams().width  = ViewWidth;
      this.getLayoutParams().height = ViewHeight;

      pointCenter.x = centerX;
      pointCenter.y = centerY - offsetY;
    }
    catch (Exception e)
    {
    }
  }
  //------------------------------------------------------------------------------------------------------
  @Override
  public
  void
  onDraw(Canvas canvas)
  {
    super.onDraw(canvas);

    try
    {
      if (thumbnailForUpload != null)
      {
        mainActivity.appG.drawPhotoFrame(canvas, ViewWidth>>1, ViewHeight>>1, ViewWidth, ViewHeight, false, true);
        // The whole thumbnail is scaled into areaPhoto, so its aspect ratio is kept only if it
        // already matches that area.
        canvas.drawBitmap(thumbnailForUpload, new Rect(0, 0, thumbnailForUpload.getWidth(), thumbnailForUpload.getHeight()), areaPhoto, null);
      } else
      {
        mainActivity.appG.drawPhotoFrame(canvas, ViewWidth>>1, ViewHeight>>1, ViewWidth, ViewHeight, false, true);
        canvas.drawRect(areaPhoto, paintPhotoFrame);
      }
    } catch (Exception e) { e.printStackTrace(); }
  }
  public void freeMemory()
  {
    try
    {
      // Any exception from recycling is swallowed.
      mainActivity.utils.recycleBitmap(thumbnailForUpload);
    }
    catch (Exception e) {}
  }
} // end MovingPhotoFrameView class

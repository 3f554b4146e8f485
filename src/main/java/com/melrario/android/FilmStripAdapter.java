/*
 * Supplies square thumbnails for a RecyclerView strip of photo or video paths and handles taps on
 * them. The media type fixed in the constructor decides both how a thumbnail is built and what a
 * tap does. Photos open the zoom viewer over the whole path array, and videos go to
 * screenFilePicker.showUserVideo. The tile size is set in the constructor before any holder
 * exists, and each holder sizes its image from it.
 */
package com.melrario.android;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melrario.lightning.MelraRioSDK;

public class FilmStripAdapter extends RecyclerView.Adapter<FilmStripAdapter.ViewHolder>
{
    private String[] paths     = null;
    private int imgW = 0;
    private int imgH = 0;

    private Bitmap bmVideoIcon;

    private MainActivity mainActivity;
    private MelraRioSDK.MEDIA_TYPE mediaType;



    public class ViewHolder extends RecyclerView.ViewHolder
    {
        ImageView vPic;

        public ViewHolder(View view)
        {
            super(view);

            vPic = (ImageView) view.findViewById(R.id.customimageView1);

            // The image is sized to one tile, using the imgW and imgH values the adapter's
            // constructor already set.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imgW, imgH);
            vPic.setLayoutParams(params);
        }
    }


    public FilmStripAdapter(MainActivity ma, MelraRioSDK.MEDIA_TYPE mediaTypeIn)
    {
        mainActivity = ma;
        mediaType    = mediaTypeIn;

        // Tiles are square, a quarter of the screen width on each side; a 1080-pixel-wide screen
        // gives 270 by 270.
        imgW = mainActivity.utils.getScreenWidth() / 4;
        imgH = imgW;
    }


    /**
     * Copies element by element, so later changes to the caller's array do not reach the adapter.
     * A null argument keeps the current paths. No change notification is sent.
     */
    public void setPaths(String [] newPaths)
    {
        if (newPaths != null)
        {
            paths = new String[newPaths.length];
            for (int i = 0; i < paths.length; i++)
            {
                paths[i] = newPaths[i];
            }
        }
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup container, int viewType)
    {
        View sView = LayoutInflater.from(container.getContext()).inflate(R.layout.strip_item, container, false);
        return new ViewHolder(sView);
    }



    @Override
    public void onBindViewHolder(ViewHolder holder, final int position)
    {
        Bitmap bmThumb = null;

        try
        {
            if (MelraRioSDK.MEDIA_TYPE.PHOTOS == mediaType)
            {
                // A ready tiny thumbnail is tried first. Only when that returns null is the full
                // image shrunk and cropped here.
                bmThumb = mainActivity.utils.createTinyThumb(paths[position], mediaType, 3);

                if (bmThumb == null)
                {
                    Bitmap origBM = mainActivity.appG.shrinkBitmap(paths[position], imgW, imgH);

                    // Center-crop to a square
                    int width = origBM.getWidth();
                    int height = origBM.getHeight();
                    // Takes the centered square of the shorter side. A 300 by 200 bitmap gives
                    // cropSize 200, an x offset of 50 and a y offset of 0.
                    int cropSize = Math.min(width, height);
                    Bitmap resized1 = Bitmap.createBitmap(origBM, (width - cropSize) / 2, (height - cropSize) / 2, cropSize, cropSize);

                    // Call copy() to create a mutable copy.
                    Bitmap bmCopy = resized1.copy(Bitmap.Config.ARGB_8888, true);
                    // resized1 is freed once its pixels have been copied into bmCopy.
                    resized1.recycle();

                    bmThumb = bmCopy;

                    if (bmThumb != null)
                    {
                        bmThumb = mainActivity.utils.adjustRotation(bmThumb, paths[position]);
                    }
                }
            } // end of handling PHOTOS
            else if (MelraRioSDK.MEDIA_TYPE.VIDEOS == mediaType)
            {
                // MICRO_KIND asks the platform for a small video frame. A null result falls back
                // to createTinyThumb, and either way the bitmap is then scaled to the tile size.
                bmThumb = ThumbnailUtils.createVideoThumbnail(paths[position], MediaStore.Video.Thumbnails.MICRO_KIND);

                if (bmThumb == null)
                {
                    bmThumb = mainActivity.utils.createTinyThumb(paths[position], mediaType, 3);
                }

                bmThumb = mainActivity.appG.resizeBitmap(bmThumb, imgW, imgH);
            }
        }
        catch (Exception ee)
        {
            ee.printStackTrace();
            // Any failure ends here, including a null bitmap from shrinkBitmap reaching getWidth,
            // and leaves a blank tile below.
            bmThumb = null;
        }

        try
        {
            if (bmThumb == null)
            {
                // A blank ARGB bitmap of tile size keeps the strip's spacing when no thumbnail
                // could be made.
                bmThumb = Bitmap.createBitmap(imgW, imgH, Bitmap.Config.ARGB_8888);
            }

            holder.vPic.setImageBitmap(bmThumb);

            holder.vPic.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (MelraRioSDK.MEDIA_TYPE.PHOTOS == mediaType)
                    {
                        mainActivity.zoomManager.createAndAddZoomViewBackground();
                        // The zoom viewer gets the whole paths array and the index this holder was
                        // bound with.
                        mainActivity.zoomManager.setMode(1, paths, position);
                        mainActivity.zoomManager.createZoomViewCloseX();
                        mainActivity.zoomManager.createZoomView(paths[position], false, false);
                        mainActivity.zoomManager.zoomAnimating = false;
                    }
                    else if (MelraRioSDK.MEDIA_TYPE.VIDEOS == mediaType)
                    {
                        mainActivity.viewManager.screenFilePicker.showUserVideo(paths[position]);
                    }
                }
            });
        }
        catch (Exception ee)
        {
            // If setting the image or the listener fails, the tile shows the error frame instead.
            holder.vPic.setBackgroundResource(R.drawable.framegalleryerror);
        }
    }


    @Override
    public int getItemCount()
    {
        // With no paths set yet, the strip is empty.
        return (paths == null) ? 0 :paths.length;
    }
}

package com.melrario.android;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;

import com.davemorrissey.labs.subscaleview.ImageSource;

/**
 * The zoom view ZoomManager shows: the library's SubsamplingScaleImageView, loading a file path, and
 * sliding in from the side ZoomManager asks for once the new picture is ready.
 */
public class SubsamplingScaleImageView extends com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView {

    private static final String TAG = "SubsamplingScaleImageView";

    public boolean animateInFromLeft = false;
    public boolean animateInFromRight = false;
    // False while a slid-in picture waits for its slide to start, so it doesn't flash in place first.
    // The library gets the picture ready in its own onDraw, so only a ready picture is held back.
    public boolean okToShowNextImage = false;

    public SubsamplingScaleImageView(final Context context_, AppG appG_) {
        super(context_);
        setOnImageEventListener(new DefaultOnImageEventListener() {
            @Override
            public void onReady() {
                if (animateInFromLeft || animateInFromRight) {
                    ((MainActivity) context_).zoomManager.animateZoomViewOnScreen(animateInFromLeft);
                }
            }
        });
    }

    public void setImageFile(String path_) {
        Log.d(TAG, "setImageFile: " + path_);
        setImage(ImageSource.uri(path_));
    }

    public void freeMemory() {
        recycle();
    }

    @Override
    protected void onDraw(Canvas canvas_) {
        if ((animateInFromLeft || animateInFromRight) && !okToShowNextImage && isReady()) {
            return;
        }
        super.onDraw(canvas_);
    }
}

/*
 * Shows one picture full screen over the main layout, together with a close button, left and right
 * arrow buttons and an optional background view, all added to the same parent layout. The picture
 * comes from one of two sources chosen by modeForSwiping: a folder, where folderIdx and photoIdx
 * are turned into a path by the thumbnails object, or a copied list of paths indexed by
 * currentPathIdx. A swipe or an arrow tap first moves the index, then slides the current view off
 * screen, and when that animation ends the same zoom view is reloaded with the picture at the new
 * index. createZoomViewCloseX has to run before createZoomView, because the close button is shown
 * only when it already exists. The flags zoomed and zoomAnimating are public so callers can see
 * whether a picture is open or a slide is running.
 */
package com.melrario.android;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class ZoomManager {

    private static final String TAG = "ZoomManager";

    MainActivity mainActivity;

    /**
     * The one zoom view. It is null while no picture is open, is created by the first
     * createZoomView, is reused for every later picture, and is freed and set back to null by
     * dismissZoomView.
     */
    SubsamplingScaleImageView zoomView2;

    /**
     * Built by createZoomViewCloseX and left in the layout as GONE. createZoomView makes it
     * visible, and dismissZoomView hides it again.
     */
    public ImageView zoomCloseXView;
    /**
     * Set by createAndAddZoomViewBackground. removeZoomViewBackground takes it out of the layout
     * but keeps the reference.
     */
    public ImageView zoomBkgView;
    /**
     * Both arrows are built again on every createZoomView call and removed again by
     * dismissZoomView.
     */
    public ImageView viewLeftSideArrow;
    public ImageView viewRightSideArrow;

    /**
     * Chooses the index source: folder mode uses folderIdx and photoIdx, and list mode uses paths
     * and currentPathIdx.
     */
    public int modeForSwiping = MODE_FOLDER_BROWSING;
    public static final int MODE_FOLDER_BROWSING = 0;
    public static final int MODE_LIST_BROWSING = 1;
    /**
     * Set only in list mode. Folder mode sets it back to null.
     */
    String[] paths = null;
    public boolean zoomed = false;// whether or not the picture is currently zoomed into
    public boolean zoomAnimating = false;// whether or not the zooming view is currently animating

    /**
     * Both stay at -1 until the first folder-based createZoomView.
     */
    public int folderIdx = -1;
    public int photoIdx = -1;

    public int currentPathIdx = 0;

    public ZoomManager(MainActivity m)
    {
        this.mainActivity = m;
    }

    /**
     * Folder mode clears paths but leaves currentPathIdx as it was. List mode copies the array, so
     * later changes to the caller's array do not change what is browsed. currentIndex is stored
     * without a check against the array length.
     */
    public void setMode(int mode, String[] paths, int currentIndex) {
        if(mode == MODE_FOLDER_BROWSING)
            this.paths = null;
        else if(MODE_LIST_BROWSING == mode) {
            // With a null argument in list mode the field keeps its old value, which is null after
            // folder mode. With null paths both arrows stay hidden.
            if(null != paths) {// create a copy of the list of paths
                this.paths = new String[paths.length];
                System.arraycopy(paths, 0, this.paths, 0, this.paths.length);
            }
            this.currentPathIdx = currentIndex;
        }
        // Any mode value is stored. A value other than the two constants matches neither branch
        // here or in the swipe methods.
        modeForSwiping = mode;
    }

    //
    // createZoomView() makes a full screen picture view with a clickable
    // "X" (close) object on the upper right
    //
    public void createZoomView(int folderIndex, int curpos, boolean animateInFromLeft, boolean animateInFromRight)
    {
        folderIdx = folderIndex;
        photoIdx = curpos;
        String path =
                mainActivity.viewManager.screenFilePicker.thumbnails.getFullPath(curpos, folderIndex);
        Log.d(TAG, "createZoomView: folderIdx, curpos, path = " + folderIndex + ", " + curpos + ", " + path);
        // This must come before the delegation, because the arrow visibility at the end of the
        // path overload reads modeForSwiping.
        setMode(MODE_FOLDER_BROWSING, null, 0);
        createZoomView(path, animateInFromLeft, animateInFromRight);
    }

    public void createZoomView(String path, boolean animateInFromLeft, boolean animateInFromRight)
    {
        try {
            Log.d(TAG, "createZoomView with : " + path);

            boolean addit = false;// whether or not we have to add the view to the main view hierarchy
            // A new view gets no animateInFromLeft or animateInFromRight values. The flags are
            // assigned only when an existing view is reused for a swipe.
            if (zoomView2 == null) { // first-time creating the zoom view
                System.gc();
                zoomView2 = new SubsamplingScaleImageView(this.mainActivity, mainActivity.appG);
                zoomView2.setOrientation(-1);
                zoomView2.setImageFile(path);
                zoomView2.setBackgroundColor(mainActivity.getResources().getColor(R.color.background_zoom));
                addit = true;
            } else {
                System.gc();
                zoomView2.animateInFromLeft = animateInFromLeft;
                zoomView2.animateInFromRight = animateInFromRight;
                zoomView2.setOrientation(-1);
                zoomView2.setImageFile(path);
                zoomView2.setBackgroundColor(mainActivity.getResources().getColor(R.color.background_zoom));
                addit = false;
            }

            // main_layout is the shared parent for the picture, the arrows, the close button and
            // the background.
            ViewGroup layout = (ViewGroup) mainActivity.findViewById(R.id.main_layout);

            //TODO: check if this should be height or width based, or width and height based
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mainActivity.utils.getScreenWidth(), mainActivity.utils.getScreenHeight());

            Log.d(TAG, "createZoomView: width: " + mainActivity.utils.getScreenWidth());
            Log.d(TAG, "createZoomView: height: " + mainActivity.utils.getScreenHeight());

            // The size is the full screen in pixels, as reported by mainActivity.utils, and it is
            // applied on every call.
            zoomView2.setLayoutParams(params);

            // A new view is added to the layout once. A reused view is still attached, because
            // dismissZoomView nulls the field, so here it only needs to be made visible.
            if (addit) layout.addView(zoomView2);
            else zoomView2.setVisibility(View.VISIBLE);

            // The picture is raised first and the close button after it, so the close button ends
            // up on top of the picture.
            zoomView2.bringToFront();

            zoomed = true;

            if (null != zoomCloseXView) {
                zoomCloseXView.setVisibility(View.VISIBLE);

                zoomCloseXView.bringToFront();
            }

            // The vertical centre is half the screen height: a height of 1920 gives centerY 960.
            // The visibility checks below need the new arrow views to exist. runOnUiThread runs
            // the builder at once only when this is called on the UI thread.
            createLeftAndRightScrollArrows(mainActivity.utils.getScreenHeight() >> 1);

            if (modeForSwiping == MODE_FOLDER_BROWSING) {
                int numPicsInFolder =
                        mainActivity.viewManager.screenFilePicker.thumbnails.getCountOfPicsInThisFolder(folderIdx);

                // Example: a folder of 5 pictures with photoIdx 0 hides the left arrow and shows
                // the right one. With photoIdx 4 it shows the left arrow and hides the right one.
                // A folder with a single picture hides both.
                if (numPicsInFolder > 1) {
                    if (photoIdx == 0) viewLeftSideArrow.setVisibility(View.INVISIBLE);
                    else viewLeftSideArrow.setVisibility(View.VISIBLE);

                    if (photoIdx < numPicsInFolder - 1) {
                        viewRightSideArrow.setVisibility(View.VISIBLE);
                    } else viewRightSideArrow.setVisibility(View.INVISIBLE);
                } else {
                    viewLeftSideArrow.setVisibility(View.INVISIBLE);
                    viewRightSideArrow.setVisibility(View.INVISIBLE);
                }
            } else if (MODE_LIST_BROWSING == modeForSwiping) {
                try {
                    // len stays 0 when paths is null, so the else branch hides both arrows.
                    int len = 0;

                    if(null != paths)
                        len = paths.length;

                    if (len > 1) {
                        if (currentPathIdx == 0)
                            viewLeftSideArrow.setVisibility(View.INVISIBLE);
                        else viewLeftSideArrow.setVisibility(View.VISIBLE);

                        // Example: 3 paths with currentPathIdx 2 show only the left arrow.
                        if (currentPathIdx < len - 1) {
                            viewRightSideArrow.setVisibility(View.VISIBLE);
                        } else viewRightSideArrow.setVisibility(View.INVISIBLE);
                    } else {
                        viewLeftSideArrow.setVisibility(View.INVISIBLE);
                        viewRightSideArrow.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        catch (Exception e)
        {
            // Any failure is printed and swallowed, which can leave the view half set up; for
            // example zoomed may already be true while the arrows are missing.
            e.printStackTrace();
        }
    }

    /**
     * Both branches run the same steps: hide the view, detach it, free its memory, null it, hide
     * the close button and remove the background. After that the arrows are removed. If zoomView2
     * is already null the first call throws, the exception is printed and none of the later steps
     * run.
     */
    public void dismissZoomView()
    {
        try {
            if (modeForSwiping == MODE_FOLDER_BROWSING) {
                zoomView2.setVisibility(View.GONE);
                ((ViewGroup) mainActivity.findViewById(R.id.main_layout)).removeView(zoomView2);
                zoomView2.freeMemory();
                zoomView2 = null;
                // Once zoomed is false, any slide animation that is still running only clears
                // zoomAnimating when it ends and does not reload a picture.
                zoomed = false;
                if(null != zoomCloseXView)
                    zoomCloseXView.setVisibility(View.GONE);
                removeZoomViewBackground();
            } else {// TODO: MODE_LIST_BROWSING etc.
                zoomed = false;
                zoomView2.setVisibility(View.GONE);
                ((ViewGroup) mainActivity.findViewById(R.id.main_layout)).removeView(zoomView2);
                zoomView2.freeMemory();
                zoomView2 = null;
                if(null != zoomCloseXView)
                    zoomCloseXView.setVisibility(View.GONE);
                removeZoomViewBackground();
            }
            dismissLeftAndRightScrollArrows();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call creates and adds a new view and points zoomBkgView at it. Calling it twice without
     * removing the first leaves the earlier view in the layout with no reference to it.
     */
    public void createAndAddZoomViewBackground()
    {
        // full-screen background shown behind the zoomed picture:
        zoomBkgView = new ImageView(mainActivity);
        zoomBkgView.setBackgroundColor(mainActivity.getResources().getColor(R.color.background_zoom));
        LinearLayout.LayoutParams zoomBkgParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        zoomBkgView.setLayoutParams(zoomBkgParams);

        ViewGroup mainlayout = (ViewGroup) mainActivity.findViewById(R.id.main_layout);
        mainlayout.addView(zoomBkgView);

        zoomBkgView.bringToFront();
    }
    public void removeZoomViewBackground()
    {
        final ViewGroup mainlayout = (ViewGroup) mainActivity.findViewById(R.id.main_layout);
        if(zoomBkgView != null)
        {
            mainlayout.removeView(zoomBkgView);
        }

    }

    /**
     * Only detaches the arrows. The fields keep their old views until
     * createLeftAndRightScrollArrows replaces them.
     */
    private void dismissLeftAndRightScrollArrows()
    {
        try {
            final ViewGroup mainlayout = (ViewGroup) mainActivity.findViewById(R.id.main_layout);
            if (null != viewLeftSideArrow)
                mainlayout.removeView(viewLeftSideArrow);
            if (null != viewRightSideArrow)
                mainlayout.removeView(viewRightSideArrow);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * This runs before the runnable is posted, so the old arrows are gone before new ones are
     * built. Arrow width is 0.28 of thumbWidthSubLevel and the height is that width times the
     * ratio. Example: a thumb width of 250 gives arrowW 70 and arrowH (int)118.46 = 118. With
     * centerY 960 the top margin is 960 - 59 = 901, so each arrow is centred vertically.
     */
    private void createLeftAndRightScrollArrows(final int centerY)
    {
        dismissLeftAndRightScrollArrows();
        mainActivity.runOnUiThread(new Runnable() {

            @Override
            public void run()
            {
                int arrowW = (int) (mainActivity.thumbWidthSubLevel * 0.28f);
                float ratio = 1.6923077f;
                int arrowH = (int)(arrowW * ratio);

                ViewGroup layout = (ViewGroup) mainActivity.findViewById(R.id.main_layout);

                viewLeftSideArrow = new ImageView(mainActivity);
                viewLeftSideArrow.setImageResource(R.drawable.arrow_point_left);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(arrowW, arrowH);
                // The left arrow has no left margin. Its right margin is the screen width minus
                // the arrow width, which keeps it at the left edge.
                params.setMargins(0, centerY - (arrowH >> 1), mainActivity.utils.getScreenWidth() - arrowW, 0);
                viewLeftSideArrow.setLayoutParams(params);
                layout.addView(viewLeftSideArrow);

                viewRightSideArrow = new ImageView(mainActivity);
                viewRightSideArrow.setImageResource(R.drawable.arrow_point_right);
                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(arrowW, arrowH);
                // A left margin of the screen width minus the arrow width places the right arrow
                // flush with the right screen edge.
                params2.setMargins(mainActivity.utils.getScreenWidth() - arrowW, centerY - (arrowH >> 1), 0, 0);
                viewRightSideArrow.setLayoutParams(params2);
                layout.addView(viewRightSideArrow);

                // The left arrow goes back to the previous picture and the right arrow moves on to
                // the next one. Each does so through the same methods that swipes use.
                viewLeftSideArrow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        swipeLeftToRight();
                    }
                });
                viewRightSideArrow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        swipeRightToLeft();
                    }
                });

            }
        });
    }

    /**
     * Each call adds a new square button whose side is 0.40 of thumbWidthSubLevel, for example 100
     * pixels for a thumb width of 250. Its left margin is the screen width minus that side, which
     * places it in the top-right corner. It starts GONE and dismisses the zoom view when tapped.
     */
    public void createZoomViewCloseX()
    {
        mainActivity.runOnUiThread(new Runnable() {

            @Override
            public void run()
            {
                zoomCloseXView = new ImageView(mainActivity);
                zoomCloseXView.setImageResource(R.drawable.close);

                int closeW = (int)(mainActivity.thumbWidthSubLevel * 0.40f);

                RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(closeW, closeW);
                closeParams.setMargins(mainActivity.utils.getScreenWidth() - closeW, 0, 0, 0);
                zoomCloseXView.setLayoutParams(closeParams);

                ViewGroup layout = (ViewGroup) mainActivity.findViewById(R.id.main_layout);
                layout.addView(zoomCloseXView);
                zoomCloseXView.setVisibility(View.GONE);

                zoomCloseXView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        dismissZoomView();
                    }
                });
            }
        });
    }
    /**
     * Called from animateZoomViewOnScreen when its animation ends in folder mode. It has no body.
     */
    public void showAppropriateSelectedStateGraphic()
    {
    }

    /**
     * The index must already be moved before this is called, because the end handler reloads
     * whatever index it finds. The view slides off to the left and then comes back with
     * animateInFromRight set. zoomView2 must not be null here.
     */
    public void animateTransitionRightToLeft()
    {

        zoomAnimating = true;

        Animation animOffScreen = android.view.animation.AnimationUtils.loadAnimation(mainActivity, R.anim.zoom_slide_off_to_left);
        animOffScreen.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!zoomed) {
                    zoomAnimating = false;
                    return;
                }
                if(modeForSwiping == MODE_FOLDER_BROWSING) {
                    createZoomView(folderIdx, photoIdx, false, true);
                } else if(MODE_LIST_BROWSING == modeForSwiping) {
                    // paths[currentPathIdx] is read only when the animation ends, so the value
                    // used is the index as it stands at that moment.
                    createZoomView(paths[currentPathIdx], false, true);
                }
                zoomAnimating = false;
                // The reused view starts out not allowed to show the next image.
                // animateZoomViewOnScreen sets the flag back to true when its animation starts.
                zoomView2.okToShowNextImage = false;
            }
        });
        zoomView2.startAnimation(animOffScreen);

        // true selects the slide-off-to-left resource.
        animateSelectButtonOffScreen(true);
    }

    /**
     * This mirrors animateTransitionRightToLeft. The view slides off to the right and reloads with
     * animateInFromLeft set.
     */
    public void animateTransitionLeftToRight()
    {
        zoomAnimating = true;

        Animation animOffScreen = android.view.animation.AnimationUtils.loadAnimation(mainActivity, R.anim.zoom_slide_off_to_right);
        animOffScreen.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!zoomed) {
                    zoomAnimating = false;
                    return;
                }
                if(modeForSwiping == MODE_FOLDER_BROWSING) {
                    createZoomView(folderIdx, photoIdx, true, false);
                } else if(MODE_LIST_BROWSING == modeForSwiping) {
                    createZoomView(paths[currentPathIdx], true, false);
                }
                zoomAnimating = false;
                zoomView2.okToShowNextImage = false;

            }
        });
        zoomView2.startAnimation(animOffScreen);

        animateSelectButtonOffScreen(false);
    }

    /**
     * left picks the slide-off-to-left resource and anything else picks slide-off-to-right. The
     * loaded animation gets a listener with empty callbacks, and nothing here starts it on a view.
     */
    public void animateSelectButtonOffScreen(boolean left) {
        int dirID = left ? R.anim.zoom_slide_off_to_left_btn : R.anim.zoom_slide_off_to_right_btn;

        Animation animOffScreenSelectButton = android.view.animation.AnimationUtils.loadAnimation(mainActivity,
                dirID);
        animOffScreenSelectButton.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
    }

    public void animateSelectButtonOnScreen(boolean left) {
        // The direction is named from the motion on screen: left picks the slide-on-to-right
        // resource.
        int dirID = left ? R.anim.zoom_slide_on_to_right_btn : R.anim.zoom_slide_on_to_left_btn;

        Animation animOnScreenSelectButton = android.view.animation.AnimationUtils.loadAnimation(mainActivity,
                dirID);
        animOnScreenSelectButton.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(final Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
    }

    /**
     * Reads the selection state from the thumbnails object, passing the photo index first and then
     * the folder index. The answer means something only in folder mode, because list mode does not
     * update these indices.
     */
    public boolean isSelected()
    {
        return this.mainActivity.viewManager.screenFilePicker.thumbnails.isSelected(
                photoIdx, folderIdx);
    }

    /**
     * Moves to the next picture only when one exists, then starts the slide. Example: in a folder
     * of 3 pictures with photoIdx 2 nothing changes and no animation runs.
     */
    public void swipeRightToLeft()
    {
        if (modeForSwiping == MODE_FOLDER_BROWSING) {
            int numPicsInFolder =
                    this.mainActivity.viewManager.screenFilePicker.thumbnails.getCountOfPicsInThisFolder(folderIdx);

            // The index is raised before the animation starts, because the animation's end handler
            // reloads the picture from it.
            if (photoIdx < numPicsInFolder - 1) {
                photoIdx++;
                animateTransitionRightToLeft();// we need to animate the transition
            }
        } else if(MODE_LIST_BROWSING == modeForSwiping) {
            // A null list disables swiping in list mode.
            if(null != this.paths) {
                if (currentPathIdx < this.paths.length - 1) {
                    currentPathIdx++;
                    animateTransitionRightToLeft();// we need to animate the transition
                }
            }
        }
    }

    /**
     * Moves to the previous picture only when the index is above 0, and lowers the index before
     * the slide starts, just as swipeRightToLeft does.
     */
    public void swipeLeftToRight()
    {
        if (modeForSwiping == MODE_FOLDER_BROWSING) {
            if (photoIdx > 0) {
                photoIdx--;
                animateTransitionLeftToRight();// we need to animate the transition
            }
        } else if(MODE_LIST_BROWSING == modeForSwiping) {
            if(currentPathIdx > 0) {
                currentPathIdx--;
                animateTransitionLeftToRight();// we need to animate the transition
            }
        }
    }
    /**
     * left picks the slide-on-to-right resource. When the animation starts the view may show the
     * next image. When it ends in folder mode, the selected-state hook is called through
     * mainActivity.zoomManager. Nothing runs when zoomView2 is null.
     */
    public void animateZoomViewOnScreen(boolean left)
    {

        int dirID = left ? R.anim.zoom_slide_on_to_right : R.anim.zoom_slide_on_to_left;

        Animation animOnScreen = android.view.animation.AnimationUtils.loadAnimation(mainActivity, dirID);
        animOnScreen.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                zoomView2.okToShowNextImage = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(modeForSwiping == MODE_FOLDER_BROWSING)
                    mainActivity.zoomManager.showAppropriateSelectedStateGraphic();
            }
        });
        if(null != zoomView2)
            zoomView2.startAnimation(animOnScreen);
    }

}

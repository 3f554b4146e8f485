/*
 * Redraws the visible cells of MainActivity's grid view by posting a pass to the UI thread that
 * invalidates each child view.
 */
package com.melrario.android;

import android.view.View;

public class RotatingArrowRunnable implements Runnable {

	private MainActivity mainActivity;
	private GridViewImageAdapter _adapter;
	private AppG _appG;
	
	public RotatingArrowRunnable(MainActivity activity, GridViewImageAdapter adapter, AppG appG) {
		mainActivity = activity;
		_adapter = adapter;
		_appG = appG;
	}
	
	@Override
	public void run() {
		try {

			// Views are touched only on the UI thread, so this runnable itself may run on any
			// thread. The try block covers only the posting, so an exception inside the posted
			// pass is not reported here.
			mainActivity.runOnUiThread(new Runnable() {
			     public void run() {
			    	    // The grid's children are only the cells currently laid out, so only those
			    	    // are redrawn.
			    	    int numViews = mainActivity.gridView.getChildCount();

			    	    for (int i = 0;i<numViews;i++) {
			    	        View v = mainActivity.gridView.getChildAt(i);
			    	            if (v != null) {
			    	            	v.invalidate();
			    	            }
			    	    }
			     }
			});
			

		}
		catch(Exception e) {
			mainActivity.utils.reportException(e, "RotatingArrowRunnable", "run");
		}

	}

}

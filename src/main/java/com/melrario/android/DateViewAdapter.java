/*
 * Flattens the photos of one folder into list rows: each date group with photos gets a header row
 * followed by rows of numberOfCols thumbnails. getCount rebuilds the header positions and each
 * group's row range and offset; isHeaderPosition, getItem and getItemTypeAtPosition read those
 * maps, so they depend on getCount having run for the current folder. getView picks a header or
 * photo row for a position. Tapping a header flips the selection of the whole group and refreshes
 * the list and the selected count.
 */
package com.melrario.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DateViewAdapter  extends BaseAdapter {

	private static final String TAG = "DateViewAdapter";
	/**
	 * Row positions of header rows, kept as strings.
	 */
	List<String> headerPositions = new ArrayList<String>();
	/**
	 * Group key to "start,end": the header position and the last photo row position of that group.
	 */
	Map<String, String> itemTypePositionsMap = new LinkedHashMap<String, String>();
	/**
	 * Group key to the position of its header row.
	 */
	Map<String, Integer> offsetForItemTypeMap = new LinkedHashMap<String, Integer>();
	/**
	 * Filled by setFolder with group names keyed by their index as text.
	 */
	Map<String, String> sectionHeaderTitles = new HashMap<String, String>();
	private Activity _activity;
	private Typeface tfBold, tfReg;
	private Paint paintCheckOutline;
	private Paint paintCheckInsideUnselected;
	private Paint paintCheckOutlineUnselected;
	public int iFolderIndex;
	private AppG _appG;
	Bitmap bmSelectedButton;
	Bitmap bmUnSelectedButton;

	int numberOfCols;
	public boolean bFolder;
	LayoutInflater layoutInflater;
	private MainActivity mainActivity;

	public DateViewAdapter(Activity activity_, MainActivity callBack_, AppG appG_, int numberOfCols_) {
		_activity = activity_;
		mainActivity = callBack_;
		_appG = appG_;
		tfBold = FontCache.get("fonts/OpenSans-Semibold.ttf", mainActivity);
		tfReg = FontCache.get("fonts/OpenSans-Regular.ttf", mainActivity);
		
		//  paint for border outlining selected check
		paintCheckOutline = new Paint();
		paintCheckOutline.setColor(mainActivity.getResources().getColor(R.color.checkmark_outline));
		paintCheckOutline.setStyle(Paint.Style.STROKE);
		paintCheckOutline.setStrokeWidth(3.0f);
		paintCheckOutline.setAntiAlias(true);
		
		// UNselected Outline paint
		paintCheckOutlineUnselected = new Paint();
		paintCheckOutlineUnselected.setColor(0x44000000);
		paintCheckOutlineUnselected.setStyle(Paint.Style.STROKE);
		paintCheckOutlineUnselected.setStrokeWidth(3.0f);
		paintCheckOutlineUnselected.setAntiAlias(true);
		
		// UNselected interior background paint
		paintCheckInsideUnselected = new Paint();
		paintCheckInsideUnselected.setColor(0x44000000);
		paintCheckInsideUnselected.setStyle(Paint.Style.FILL);
		paintCheckInsideUnselected.setAntiAlias(true);
		
		float buttonHPixels = mainActivity.getResources().getDimension(R.dimen.select_icon_height);
		float paddingPixels = mainActivity.getResources().getDimension(R.dimen.select_icon_padding);
		// The button fits inside the icon height less padding on both sides; for example, 48 with
		// padding 8 gives 32.
		int buttonH = (int) (buttonHPixels - 2.0f * paddingPixels);
		
		bmSelectedButton = createSelectButton(true, buttonH);
		bmUnSelectedButton = createSelectButton(false, buttonH);
		
		numberOfCols = numberOfCols_;

		layoutInflater = (LayoutInflater) _activity
				.getSystemService(_activity.LAYOUT_INFLATER_SERVICE);
		
		// Toggles selection of every photo in the tapped date group
		mItemClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				try {
					int folderIdx =  (Integer) v.getTag(R.id.folder_idx);
					String dgName = (String) v.getTag(R.id.date_group_name);
					FolderGroup fg = mainActivity.viewManager.screenFilePicker.thumbnails.getFolder(folderIdx);
					DateGroup dg = fg.getDateGroupByName(dgName);
					boolean allAreSelected = dg.getAreAllSelected();
					// A fully selected group is cleared; a partly selected or unselected group
					// becomes fully selected.
					if(allAreSelected) {
						dg.setAllPhotosSelectedState(false);
					}
					else {
						dg.setAllPhotosSelectedState(true);	
					}
				}
				catch(Exception e) {
					e.printStackTrace();
				}
				// Posted even when the toggle failed, so the list and the selected count always
				// redraw after a tap.
				mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							mainActivity.viewManager.screenFilePicker.dateViewAdapter.notifyDataSetChanged();
							mainActivity.viewManager.screenFilePicker.listView.invalidateViews();
							mainActivity.viewManager.updateNumSelected();
						}
						catch(Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		};

	}
	View.OnClickListener mItemClickListener;

	public void setFolder(int folderIdx_)
	{
		// Resets bFolder and reloads the header titles for the new folder.
		bFolder = false;
		iFolderIndex = folderIdx_;
		sectionHeaderTitles.clear();
		// populate my section headers
		String[] names = mainActivity.viewManager.screenFilePicker.thumbnails.getDateGroupNames(iFolderIndex);
		if(names != null) {
			for(int i = 0; i < names.length; i++) {
				sectionHeaderTitles.put(""+i, names[i]);
			}
		}
	}

	public View getViewForHeader(int position, View convertView, ViewGroup parent)
	{
		// A new view is inflated for every header; convertView is not reused.
		View view =  layoutInflater.inflate(R.layout.grid_header_view2, null);
		FolderGroup fg = mainActivity.viewManager.screenFilePicker.thumbnails.getFolder(mainActivity.viewManager.screenFilePicker.getCurrentFolderIndex());
		// Finds the group whose row range holds this position, which is its key.
		String section = getItemTypeAtPosition(position);
		DateGroup dg = fg.getDateGroupByName(section);
		// Set the date
		{
			TextView headerText = (TextView) view.findViewById(R.id.headerText);
			String readableDateStr = DateGroup.getFormattedDate(section);
			headerText.setText(readableDateStr);
			headerText.setTypeface(tfBold);
		}
		// set the text pics info
		{
			TextView headerTextNumPhotos = (TextView) view.findViewById(R.id.headerTextNumPhotos);
			int num = dg.getNumPhotosInThisGroup();
			String numStr;
			if (1 == num)
				numStr = mainActivity.getFSString(R.string.HEADER_PHOTOS_ONE);
			else {
				numStr = mainActivity.getFSString(R.string.HEADER_PHOTOS_MANY);
				// The "999" placeholder in the plural text is replaced by the real count.
				numStr = numStr.replace("999", "" + num);
			}
			headerTextNumPhotos.setText(numStr);
			headerTextNumPhotos.setTypeface(tfReg);
		}
		// Set other views
		{
			ImageView selectIV = (ImageView) view.findViewById(R.id.header_select_icon);
			if(selectIV != null) {
				// The header icon shows whether every photo in the group is selected.
				boolean bAllAreChecked = dg.getAreAllSelected();
				if(bAllAreChecked) {
					selectIV.setImageDrawable(mainActivity.getResources().getDrawable(R.drawable.select_on_2d));
				}
				else {
					selectIV.setImageDrawable(mainActivity.getResources().getDrawable(R.drawable.select_circle));
				}
			}
		}
		// Set header click listener
		{
			// These tags are what mItemClickListener uses to find the group.
			view.setTag(R.id.date_group_name, section);
			view.setTag(R.id.folder_idx, mainActivity.viewManager.screenFilePicker.getCurrentFolderIndex());
			view.setOnClickListener(mItemClickListener);
		}
		return view;
	}

	public View getViewForPhotos(int position, View convertView,	ViewGroup parent)
	{
		
		LinearLayout row = (LinearLayout) layoutInflater.inflate(R.layout.row_item, null);
		// Prevent the row from being clickable.
		row.setClickable(false);
		row.setFocusable(false);

		// Null here means the position is a header, so every cell takes the invisible branch.
		PhotoPos[] rowOfPics = getItem(position);

		for (int i = 0; i < numberOfCols; i++) {
			FrameLayout grid = (FrameLayout) layoutInflater.inflate(
					R.layout.grid_item, row, false);

			// Cells past the photos in a short last row stay in place but invisible, so the
			// columns keep their widths; 7 photos in 3 columns leave 2 blank cells in the third
			// row.
			if (rowOfPics != null && i < rowOfPics.length) {
				// overrides image view so we can change onDraw to add icons to
				// the image
				PhotoPlaceHolderView imageView = new PhotoPlaceHolderView(_activity,
						mainActivity, rowOfPics[i].positionInFolder, _appG, rowOfPics[i].backgroundColor);
				grid.addView(imageView);
				
				int folderIdx = mainActivity.viewManager.screenFilePicker.getCurrentFolderIndex();
				PhotoPos photoPos = mainActivity.viewManager.screenFilePicker.thumbnails.getPhotoPos(rowOfPics[i].positionInFolder, folderIdx);

				// determine where to go for this image, cache, etc.
				Bitmap image = mainActivity.viewManager.screenFilePicker.thumbnails.getPlaceHolderBitmap(rowOfPics[i].positionInFolder, mainActivity.thumbWidthSubLevel, mainActivity.thumbWidthSubLevel, folderIdx, imageView);
				// With no bitmap yet the view is marked empty and gets no selection state or path.
				if (image == null) {
					imageView.isEmpty = true;
				} else {
					imageView.isEmpty = false;
					imageView.selected = (photoPos.selected);
					imageView.path = (photoPos.path);
					imageView.setImageBitmap(image);
				}
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setLayoutParams(new FrameLayout.LayoutParams(
						mainActivity.thumbWidthSubLevel, mainActivity.thumbHeightSubLevel));
				// Row and column tags let later code map a cell back to a photo.
				grid.setTag(R.id.row, position);
				grid.setTag(R.id.col, i);
				
				// The cells, like the row, are not clickable.
				grid.setClickable(false);
				grid.setFocusable(false);
			} else {
				// set null
				Log.e(TAG, "null rowOfPics");
				grid.setVisibility(View.INVISIBLE);
				grid.setOnClickListener(null);
			}
			// Add this grid to the row
			row.addView(grid);
		}
		return row;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// Any exception while building the row is printed and the method returns null.
		try {
			if(isHeaderPosition(position)) {
				view = getViewForHeader(position, convertView, parent);
			}
			else {
				view = getViewForPhotos(position, convertView, parent);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return view;
	}

	public int getCount() {
		// Rebuilds every position map from scratch, since the folder's groups may have changed.
		headerPositions.clear();
		int totalItems = 0;

		offsetForItemTypeMap.clear();
		itemTypePositionsMap.clear();

		FolderGroup fg = mainActivity.viewManager.screenFilePicker.thumbnails.getFolder(iFolderIndex);
		int numGroups = fg.getCountDateGroups();

		for (int i = 0; i < numGroups; i++) {
			DateGroup dg = fg.getDateGroup(i);
			int numPhotos = dg.getNumPhotosInThisGroup();

			// Rounds up to whole rows, for example 7 photos in 3 columns give 3 rows.
			int sectionCount = 0;
			if (numPhotos % numberOfCols == 0)
				sectionCount = numPhotos / numberOfCols;
			else
				sectionCount = (numPhotos / numberOfCols) + 1;
			// A group with 0 pics gives 0 rows and gets no header
			if (sectionCount > 0) {
				// store where header is
				headerPositions.add(String.valueOf(totalItems));
			
				offsetForItemTypeMap.put(dg.getName(), totalItems);
				int start = totalItems;
				// 1 extra for the header row
				totalItems++;
				int end = start + sectionCount;

				itemTypePositionsMap.put(dg.getName(), (start + "," + (end)));
			}
			// all the photo rows
			totalItems += sectionCount;
		}

		return totalItems;
	}

	public PhotoPos[] getItem(int position) {
		if(isHeaderPosition(position)) return null;

		String itemType = getItemTypeAtPosition(position);

		FolderGroup fg = mainActivity.viewManager.screenFilePicker.thumbnails.getFolder(iFolderIndex);
		DateGroup dg = fg.getDateGroupByName(itemType);
		if(dg == null) return null;
		
		int numInGroup = dg.getNumPhotosInThisGroup();

		// -1 For the header row
		int rowOffset = position - getOffsetForItemType(itemType) - 1;

		int low = rowOffset*numberOfCols;
		int hi = low + numberOfCols;
		// Clips the last row; position 3 with offset 0 and 7 photos in 3 columns gives low 6 and
		// hi 7, so one photo.
		if(hi>=numInGroup)
		{
			hi = numInGroup;
		}
		PhotoPos[] poss = new PhotoPos[hi-low];

		for(int i=0; i< poss.length; i++)
		{
			poss[i] = dg.photoList.get(low+i);
		}

		return poss;
	}

	public long getItemId(int position) {
		return 0;
	}


	public String getItemTypeAtPosition(int position) {
		// Returned when no group range contains the position.
		String itemType = "Unknown";
		Set<String> set = itemTypePositionsMap.keySet();
		Iterator<String> it = set.iterator();
		while (it.hasNext()) {
			String key = it.next();
			String[] bounds = itemTypePositionsMap.get(key).split(",");
			int lowerBound = Integer.valueOf(bounds[0]);
			int upperBoundary = Integer.valueOf(bounds[1]);
			// Both bounds are inclusive, so the header position and the last photo row both belong
			// to the group.
			if (position >= lowerBound && position <= upperBoundary) {
				itemType = key;
				break;
			}
		}
		return itemType;
	}

	public int getOffsetForItemType(String itemType) {
		// Unboxes the stored Integer; a key that getCount did not store throws.
		return offsetForItemTypeMap.get(itemType);
	}

	public boolean isHeaderPosition(int position) {
		return headerPositions.contains(String.valueOf(position));
	}

	private String getHeaderForSection(String section) {
		String sectionHeader = null;
		if (sectionHeaderTitles != null) {
			sectionHeader = sectionHeaderTitles.get(section);
		} else {
			sectionHeader = section;
		}
		return sectionHeader;
	}
	
	private Bitmap createSelectButton(boolean selected_, int buttonH_)
	{
		int buttonW = buttonH_;
		Bitmap.Config conf = Bitmap.Config.ARGB_8888;
		Bitmap button = Bitmap.createBitmap(buttonW, buttonH_, conf); // this creates a MUTABLE bitmap
		Canvas canvas = new Canvas(button);

		// The rim is inset 2 pixels so the 3-pixel stroke is not clipped at the bitmap edge.
		int left=0, top=0, right=buttonW, bottom=buttonH_;
		// Scales the whole check icon into the square button.
		Rect src = new Rect(0, 0, 
				mainActivity.appG.bmFolderCheckSelected.getWidth(),
				mainActivity.appG.bmFolderCheckSelected.getHeight()
				);
		Rect dst = new Rect(left, top, right, bottom);
		int x=2,y=2;
		if(selected_)
		{

			// Draw the icon
			canvas.drawBitmap(mainActivity.appG.bmFolderCheckSelected, src, dst, mainActivity.appG.paintAntialias);
	
			// Draw the circle rim around the icon
			RectF rf = new RectF(x, y, right-x, bottom-y);
			Paint p_ = paintCheckOutline;
			canvas.drawArc(rf, 0, 360, true, p_);

		}
		else
		{
			// Draw the icon
			canvas.drawBitmap(mainActivity.appG.bmFolderCheckUnselected, src, dst, mainActivity.appG.paintAntialias);
		}
		
		return button;
		
	}
}

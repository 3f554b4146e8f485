/*
 * Holds one media item's path, timestamp, UID, selection flag and background color, and reads the
 * file's size from disk when the item is built.
 */
package com.melrario.android;

import java.io.File;
import java.util.Date;

public class PhotoPos
{
	public String videoMinutesStr = "";
	public boolean okToUseSystemThumb = true;
	public int backgroundColor = 0xFFFFFFFF;            // default white
	public long sizeBytes = 0;
	public int thumbnail_position;
	public String path;
	public String UID;
	public boolean selected;
	public long dateAsLong;
	public Date date;
	public int positionInFolder;


	public PhotoPos( int masterThumbPosition_, String apath, long date_, String aUID, int backgroundColor_ )
	{
		thumbnail_position = masterThumbPosition_;
		path = apath;
		UID = aUID;
		selected = false;
		videoMinutesStr = "";
		dateAsLong = date_;
		date = new Date(dateAsLong);
		backgroundColor = backgroundColor_;

		// With a null path, sizeBytes stays 0. File.length() also returns 0 for a missing file, so
		// a bad path never stops construction.
		if( path != null ) {
			File ff = new File(path);
			if( ff != null ) {
				sizeBytes = ff.length();
			}
		}
	}

}

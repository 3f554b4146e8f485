/*
 * Groups photos taken on one calendar day and turns the day's "yyyyMMdd" key into a header label.
 * Each group holds its date, the key made from it and a list of photo entries. That list feeds
 * selection toggling, selected counts and total byte size. The static helpers parse the key back
 * to a date and pick a relative, month-day or month-day-year label from its distance to today.
 */
package com.melrario.android;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateGroup
{
	public static final String TAG = "DateGroup";
	/**
	 * Day this group stands for; the key and the same-day test both come from it.
	 */
	Date dateThisGroup;

	ArrayList<PhotoPos> photoList = new ArrayList<PhotoPos>();
	/**
	 * Key in "yyyyMMdd" form, set once in the constructor and returned by getName.
	 */
	String formattedDateStr = "";
	private static final String dateFormatKey = "yyyyMMdd";
	private SimpleDateFormat fmt;
	
	public DateGroup(Date date_)
	{
		this.dateThisGroup = date_;
		fmt = new SimpleDateFormat(dateFormatKey);  
		formattedDateStr = fmt.format(dateThisGroup);
	}
	public void setAllPhotosSelectedState(boolean newState_) {
		for(PhotoPos pp:photoList)
		{
			pp.selected=newState_;
		}
	}
	public boolean getAreAllSelected() {
		// An empty group counts as all selected, since 0 equals 0.
		return (getNumPhotosInThisGroup() == getCountNumSelected());
	}
	public int getNumPhotosInThisGroup() {
		return photoList.size();
	}
	public boolean getIsSameDay(Date date_) {
		// Compares era, year and day of year in the default time zone, so the time of day is
		// ignored and equal day numbers in different years do not match.
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(date_);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(this.dateThisGroup);
		boolean res = (
				(cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA)) &&
				(cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) &&
				(cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR))
			);
		return res;
				
	}
	public void addPhotoPos(PhotoPos pp_) {
		// Inserts at the front, so the last photo added is at index 0 and heads the group.
		photoList.add(0, pp_);
	}
	public int getCountNumSelected() {

		int num = 0;
		for(PhotoPos pp:photoList)
			if(pp.selected)
				num++;
		return num;
	}
	public String getName() {
		return formattedDateStr;
	}
	public Date getDateThisGroup() {
		return dateThisGroup;
	}
	
	
	private static Date convertFormattedDateStrToDate(String formattedDate_) {
		
		SimpleDateFormat formatter = new SimpleDateFormat(dateFormatKey);
		// Stays null when the text does not match "yyyyMMdd"; the error is only printed.
		Date date = null;
		try {
			date = formatter.parse(formattedDate_);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	private static boolean isThisYear(String formattedDate_) {
		SimpleDateFormat fmt = new SimpleDateFormat(dateFormatKey);
		Date dateToday = new Date();
		String dateTodayStr = fmt.format(dateToday);
		// The first four characters of a "yyyyMMdd" key are the year, so years compare as text.
		String thisYearStr = dateTodayStr.substring(0, 4);
		String givenDateYear = formattedDate_.substring(0, 4);
		return thisYearStr.equals(givenDateYear);
	}
	public static String getFormattedDate(String formattedDate_) {
		
	    // Parsing gives local midnight of the key's day.
	    Date d = convertFormattedDateStrToDate(formattedDate_);

		String relativeDay = "";
		// Determine relative day from today
		Calendar cal = Calendar.getInstance();
	    cal.setTime(d);
		Calendar today = Calendar.getInstance(Locale.getDefault());
		
		Calendar todayStart = (Calendar) today.clone();
		todayStart.set(Calendar.HOUR_OF_DAY, 0);
		todayStart.set(Calendar.MINUTE, 0);
		todayStart.set(Calendar.SECOND, 0);
		todayStart.set(Calendar.MILLISECOND, 0);
		// Whole days between the group's date and the start of today, across year boundaries.
		long dayDiff = Math.round((cal.getTimeInMillis() - todayStart.getTimeInMillis()) / (double) DateUtils.DAY_IN_MILLIS);
		// Only -1, 0 and 1 (yesterday, today, tomorrow) get a relative wording; farther days get a
		// month-day label, with the year added outside the current year.
		if(Math.abs(dayDiff) < 2) {
			relativeDay = getRelativeDay(today, cal);
		}
		else {
			if(isThisYear(formattedDate_)) {
		        SimpleDateFormat dayFormat = new SimpleDateFormat("MMM dd");
				relativeDay = dayFormat.format(cal.getTimeInMillis());
			} else {
		        SimpleDateFormat dayFormat = new SimpleDateFormat("MMM dd, yyyy");
				relativeDay = dayFormat.format(cal.getTimeInMillis());
			}
		}
		return relativeDay;
	}
	
	
	private static String getRelativeDay(Calendar today_, Calendar dateGroupDay_)
	{
		// Passing DAY_IN_MILLIS as the resolution makes the span count in whole days.
		CharSequence relativeDay = DateUtils.getRelativeTimeSpanString (
				dateGroupDay_.getTimeInMillis(),
				today_.getTimeInMillis(),
				DateUtils.DAY_IN_MILLIS,
				DateUtils.FORMAT_SHOW_WEEKDAY
		). toString();
		
		return relativeDay.toString();
		
	}
	public long getSizeBytes() {
		long size = 0;
		for(PhotoPos pp:photoList)
			size = size + pp.sizeBytes;
		return size;
	}
}

/*
 * Builds an in-memory gallery model from the device MediaStore, reading images or videos depending
 * on the state passed in. Each item is added twice: once to a folder group named after its parent
 * directory and once to the AllPhotos group. The folders are then ordered. Grid views ask
 * getPlaceHolderBitmap for a slot. If that slot has no cached icon, a background TaskGetThumb (at
 * most MAX_THREADS at once) fetches or builds a thumbnail, crops it square, wraps it as a folder
 * tile at folder level, stores it in thumbMetaDataArray and posts a UI refresh. Selection flags
 * live on the folder and PhotoPos objects and are read or changed by folder index and position.
 */
package com.melrario.android;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class Thumbnails {
	
	/**
	 * Selects which MediaStore collection is queried; getState is compared against these in the
	 * count query, in initAllFolders and as the fileType of each TaskGetThumb.
	 */
	public static final int				STATE_PHOTOS					= 0;												// globals for both activity and video activity
	public static final int				STATE_VIDEOS					= 1;												// globals for both activity and video activity
	/**
	 * Key of the synthetic folder that collects every item; insertFolderIntoList, getFolderIndex
	 * and sortFolderList match it by exact string.
	 */
	public static final String	ALL_PHOTOS_FOLDER_NAME				= "AllPhotos";										// make sure this string does not match any real folder name ...
	private Context				_context								= null;
	/**
	 * Used both as the query sort order and as a projected column, so queryPhotoData can read the
	 * value it sorts by; it is read as seconds and scaled to milliseconds there.
	 */
	private final String		orderByForPhotos						= "date_added";
	private final String		orderByForVideos						= "date_added";
	private int					state									= STATE_PHOTOS;

	public static final int				MAX_THREADS						= 4;
	
	/**
	 * Cap on icons held in thumbMetaDataArray; once numAllocatedIcons reaches it,
	 * getPlaceHolderBitmapForPhotoNotInFolder evicts the icon farthest from the requested position
	 * before starting another load.
	 */
	public int							maxThumbnails					= 5 * 9;											// max thumbs kept in memory

	public static final int				MAX_THUMBNAILS_FOR_2_COLS		= 5 * 4;											// 20
	public static final int				MAX_THUMBNAILS_FOR_3_COLS		= 5 * 5 + 2;										// 27
	public static final int				MAX_THUMBNAILS_FOR_5_COLS		= 5 * 9;											// 45

	private static final String			TAG								= "Thumbnails";
	private MainActivity				mainActivity;
	private AppG						appG;
	private int							reqWidth;
	private Paint						paintPlaceholder;
	private Paint						paintWhite;

	private Paint						paintBlack;															// to draw the squares that indicate folder
	public int							numPhotosInGallery;
	/**
	 * Count of TaskGetThumb threads launched and not yet finished; changed only through the
	 * synchronized incr/decr methods so the worker threads and the caller agree on it.
	 */
	private int							runningThreads;
	/**
	 * Indexed by grid position (curpos), not by media id: one slot per gallery item plus two, each
	 * holding a reusable load task and the cached icon for that position.
	 */
	ThumbMetaData						thumbMetaDataArray[];
	/**
	 * Replaced on every createFolderThumb call by a square as wide as the folder tile, anchored at
	 * its top-left corner.
	 */
	Rect								areaFolderThumbPic				= new Rect();
	private static final int			NUM_MANDATORY_FOLDERS			= 2;												// melrario & AllPhotos

	/**
	 * One of these is picked at random for each PhotoPos created in initAllFolders.
	 */
	int									backgroundColors[]				=
																		{
			0xFFFFFFE6, 0xFFFFF5E6, 0xFFFFEBE6, 0xFFE6F0FF, 0xFFF2FFE6
																		};
	// These are the folders holding all the photos
	ArrayList<FolderGroup>				folderList						= new ArrayList<FolderGroup>();
	/**
	 * Cached by sortFolderList from getFolderIndex, so each is -1 if that folder is absent and is
	 * only valid until folderList changes again.
	 */
	private int							melraRioFolderIdx;
	private int							allPhotosFolderIdx;
	/**
	 * Raised by every non-null store and lowered by every null store in setIconInMetaData, never
	 * below zero; resetIcons sets it back to zero.
	 */
	private int							numAllocatedIcons				= 0;

	public Thumbnails(Context context_, MainActivity mainActivity_, AppG global_, int state_, int pixRequiredForWidth_) {
		super();
		_context = context_;
		mainActivity = mainActivity_;
		appG = global_;
		state = state_;
		reqWidth = pixRequiredForWidth_;

		paintPlaceholder = new Paint();
		paintPlaceholder.setColor(mainActivity.getResources().getColor(R.color.background_gridview_thumb));

		paintWhite = new Paint();
		paintWhite.setColor(mainActivity.getResources().getColor(R.color.background_gridview_thumb));
		paintWhite.setAntiAlias(true);

		paintBlack = new Paint();
		paintBlack.setColor(0xff000000);
		paintBlack.setAntiAlias(true);

		// Initial count from a separate query; initAllFolders later overwrites it with the count
		// of the cursor it actually reads.
		numPhotosInGallery = getThumbnailsCount();
		runningThreads = 0;

		// Must run last: it relies on state, mainActivity and the paints already being set, and it
		// fills folderList and thumbMetaDataArray, which every other method indexes into.
		initAllFolders();
	}

	public String[] getDateGroupNames(int folderIdx_) {
		return folderList.get(folderIdx_).getDateGroupNames();
	}
	public int getNumFolders() {
		return folderList.size();
	}

	public int getNumPhotosInFolder(int idx_) {
		return folderList.get(idx_).getNumPhotosInFolder();
	}
	
	/**
	 * Returns "--" when the index is out of range because the exception is caught. At the
	 * AllPhotos index it returns the ALL_PHOTOS resource string rather than the internal folder
	 * name, in either state.
	 */
	public String getFolderName(int idx_) {
		String s = "--";
		try {
			if (getAllPhotosFolderIdx() == idx_) {
				if (getState() == Thumbnails.STATE_PHOTOS) {
					s = mainActivity.getFSString(R.string.ALL_PHOTOS);
				} else if (Thumbnails.STATE_VIDEOS == getState()) {
					s = mainActivity.getFSString(R.string.ALL_PHOTOS);
				} else {
					s = folderList.get(idx_).name;
				}
			} else {
				s = folderList.get(idx_).name;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	public void setFolderSelectedStateOnly(int idx_, boolean flag_) {
		folderList.get(idx_).selected = flag_;
	}

	/**
	 * Linear scan by exact name; adds an empty folder only when no match exists, which guarantees
	 * the mandatory folders exist even when no item lives in them.
	 */
	public void createFolderGroupIfNeeded(String folderName_) {
		boolean exist = false;
		for (FolderGroup folder : folderList) {
			if (folder.name.compareTo(folderName_) == 0)
				exist = true;
		}
		if (!exist) {
			folderList.add(new FolderGroup(folderName_));
		}
	}

	public int getMelraRioFolderIdx() {
		return melraRioFolderIdx;
	}

	public int getAllPhotosFolderIdx() {
		return allPhotosFolderIdx;
	}

	/**
	 * The first folder with an equal name receives the item. A new folder is appended at the end;
	 * its final place is decided later by sortFolderList.
	 */
	public void addPhotoPosToFolder(PhotoPos pp_, String folderName_) {
		// find the folder
		for (FolderGroup folder : folderList) {
			if (folder.name.equals(folderName_)) {
				folder.insertNewPhotoPos(pp_);
				return;
			}
		}
		FolderGroup f = new FolderGroup(folderName_);
		f.insertNewPhotoPos(pp_);
		folderList.add(f);
	}
	
	/**
	 * Sorting must come last because it fixes the cached MelraRio and AllPhotos indices; any
	 * later insert into folderList makes those indices stale.
	 */
	private void sortFolderList() {
		// sort by number of photos in each folder
		ArrayList<FolderGroup> tmpFolderList = new ArrayList<FolderGroup>();
		// Each folder is placed by insertFolderIntoList into a fresh list, so the result is built
		// one insertion at a time.
		for (FolderGroup fg : folderList) {
			insertFolderIntoList(tmpFolderList, fg);
		}
		// Copies back into the same list object rather than replacing the field, so anything
		// holding folderList keeps a valid reference.
		folderList.clear();
		for (FolderGroup fg : tmpFolderList) {
			folderList.add(fg);
		}

		tmpFolderList.clear();
		
		// Indices are taken only after the final order is fixed; an index read before sorting
		// would point at the wrong folder.
		melraRioFolderIdx = getFolderIndex("MelraRio");
		allPhotosFolderIdx = getFolderIndex(Thumbnails.ALL_PHOTOS_FOLDER_NAME);
	}

	/**
	 * Insertion sort rule: AllPhotos always goes to the front, MelraRio right after AllPhotos if
	 * that is first, otherwise to the front; other folders go before the first regular folder with
	 * fewer photos, so ties keep arrival order.
	 */
	private void insertFolderIntoList(ArrayList<FolderGroup> list_, FolderGroup fg_) {
		// Example with list [AllPhotos(100), A(60), B(30)] and new folder C(40): at i=0 100<40
		// fails, at i=1 60<40 fails, at i=2 30<40 holds and B is a regular folder, so C goes in at
		// 2, giving [AllPhotos, A, C, B]. A mandatory folder with fewer photos is never displaced.
		if (list_.size() == 0) {
			list_.add(fg_);
		} else if (fg_.name.equals(ALL_PHOTOS_FOLDER_NAME)) {
			list_.add(0, fg_);  //add to front
		} else if (fg_.name.equals("MelraRio")) {
			if (list_.get(0).name.equals(ALL_PHOTOS_FOLDER_NAME)) {
				list_.add(1, fg_);   //add just after AllPhotos folder
			} else {
				// no All Photos at all
				list_.add(0, fg_);
			}
		} else {
			int numInNewFolder = fg_.getNumPhotosInFolder();

			boolean added = false;
			for (int i=0; i<list_.size(); i++) {
				FolderGroup tmpFg = list_.get(i);
				if (tmpFg.getNumPhotosInFolder() < numInNewFolder) {
					if ((tmpFg.name.equals(Thumbnails.ALL_PHOTOS_FOLDER_NAME) == false) &&
							(tmpFg.name.equals("MelraRio") == false)) {
						list_.add(i, fg_);
						added = true;
						break;
					}
				}		
			}
			// No regular folder had fewer photos, so the new folder goes last.
			if (added == false) {
				list_.add(fg_);
			}
		}
	}

	public FolderGroup getFolder(int idx_) {
		return folderList.get(idx_);
	}
	
	public FolderGroup getMelraRioFolder() {
		int melraRioIdx = getMelraRioFolderIdx();
		return getFolder(melraRioIdx);
	}
	
	/**
	 * Numbers photos 0..n-1 across date groups in list order; for example, date groups of 3 and 2
	 * photos get positions 0,1,2 and then 3,4.
	 */
	public void setPositionPhotosInFolder(FolderGroup folder_) {
		int idx = 0;
		for (DateGroup dg : folder_.dateGroupList) {
			for (int i=0; i<dg.getNumPhotosInThisGroup(); i++) {
				dg.photoList.get(i).positionInFolder = idx;
				idx++;
			}
		}
	}

	/**
	 * An empty or null path yields the current time. getFileStreamPath accepts only a bare file
	 * name and throws for a name containing a path separator, so full paths fall through to new
	 * File. lastModified returns 0 when the file does not exist.
	 */
	private long getDateModifiedFromFile(String path_) {
		long date = 0;
		
		if (path_ == null || path_.trim().length() == 0) {
			date = System.currentTimeMillis();
		} else {
			try {
				File fff = mainActivity.getFileStreamPath(path_);
				date = fff.lastModified();
			} catch (Exception e) {
				try {
					File ff = new File(path_);
					date = ff.lastModified();
				} catch (Exception e1) {
				}
			}
		}
		
		return date;
	}
	
	/**
	 * The default of 2 remains when the query returns no cursor; paths and dates then stay null,
	 * and initAllFolders skips sorting items into folders.
	 */
	class PathData {
		String [] paths = null;
		long [] dates = null;	// in milli seconds
		int numPhotosPlusExtra = 2;  // see thumbMetaDataArray alloc
	};
	/**
	 * Side effects beyond the returned data: numPhotosInGallery is overwritten and a new
	 * thumbMetaDataArray of empty slots is allocated, which initAllFolders then fills. The cursor
	 * is closed in the finally block even when reading fails.
	 */
	private PathData queryPhotoData(String dataColumnIdx_, String mediaIDColumnIdx, String sortOrder_, Uri uri_) {

		PathData pathData = new PathData();
		
		String path;
		String[] img = {
				dataColumnIdx_,
				mediaIDColumnIdx,
				sortOrder_
		};
		Cursor actualimagecursor = null;
		
		try{
			actualimagecursor = _context.getContentResolver().query(
					uri_, img, null, null, sortOrder_);

			if (actualimagecursor != null) {
				numPhotosInGallery = actualimagecursor.getCount();

				// Two extra slots beyond the photo count so both mandatory folders (MelraRio and
				// AllPhotos) get a metadata slot at folder level, e.g. 100 photos gives 102 slots.
				pathData.numPhotosPlusExtra = numPhotosInGallery + NUM_MANDATORY_FOLDERS;
				thumbMetaDataArray = new ThumbMetaData[pathData.numPhotosPlusExtra];
				
				pathData.paths = new String[numPhotosInGallery];
				pathData.dates = new long[numPhotosInGallery];

				int dataColumnIndex = actualimagecursor.getColumnIndex(dataColumnIdx_);
				int dateColumnIndex2 = actualimagecursor.getColumnIndex(sortOrder_);
				for (int i = 0; i < numPhotosInGallery; i++) {
					// Random access by row index, so row i of this sorted cursor becomes item i in
					// pathData.
					actualimagecursor.moveToPosition(i);
					path = actualimagecursor.getString(dataColumnIndex);
					pathData.paths[i] = path;
					// The sort column is in seconds; multiplying by 1000L converts it to
					// milliseconds in long arithmetic, for example 5 becomes 5000.
					pathData.dates[i] = actualimagecursor.getLong(dateColumnIndex2) * 1000L;
					
					// A missing or zero date falls back to the file's modification time, so date
					// grouping still has a value.
					if (pathData.dates[i] <= 0) {
						pathData.dates[i] = getDateModifiedFromFile(pathData.paths[i]);
					}
				}
			}
			
		}catch(Exception e){
			e.printStackTrace();
		} finally {
			if (actualimagecursor != null) {
				actualimagecursor.close();
				actualimagecursor = null;
			}
		}
		
		return pathData;
	} 

	void initAllFolders() {
		// load all photos into appropriate folder groups->date groups
		PathData pathData = null;
		try {
			if (getState() == Thumbnails.STATE_PHOTOS) {
				pathData = queryPhotoData(MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, orderByForPhotos, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			} else if (Thumbnails.STATE_VIDEOS == getState()) {
				pathData = queryPhotoData(MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID, orderByForVideos, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// create thumbArray after you know how many pix you have
		try {
			// Slots are created only after the query has sized the array; each holds its own
			// TaskGetThumb that the loader reuses.
			if (thumbMetaDataArray != null) {
				for (int i = 0; i < pathData.numPhotosPlusExtra; i++) {
					thumbMetaDataArray[i] = new ThumbMetaData();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Free all data before reloading
		try {
			// Photo lists are emptied before the folders are dropped so reloading starts from an
			// empty model.
			for (FolderGroup f : folderList) {
				for (DateGroup dg : f.dateGroupList) {
					dg.photoList.clear();
				}
			}
			folderList.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// sort into groups
		try {
			// Each item gets two separate PhotoPos objects with the same row index and path, one
			// in its directory folder and one in AllPhotos, so their selected flags are
			// independent.
			if (pathData != null && pathData.paths != null) {
				for (int i = 0; i < pathData.paths.length; i++) {
					// The immediate parent directory name; for example, ".../DCIM/Camera/a.jpg"
					// yields "Camera".
					String folderName = extractFolder(pathData.paths[i]);
					
					// Add to folder group id
					PhotoPos pp = new PhotoPos(i, pathData.paths[i], pathData.dates[i], mainActivity.utils.randomString(), 
							backgroundColors[mainActivity.utils.rndInt(0, backgroundColors.length - 1)]);
					addPhotoPosToFolder(pp, folderName);
					
					// Also add to all folders folder
					PhotoPos ppForAllPhotos = new PhotoPos(i, pathData.paths[i], pathData.dates[i], mainActivity.utils.randomString(), 
							backgroundColors[mainActivity.utils.rndInt(0, backgroundColors.length - 1)]);
					addPhotoPosToFolder(ppForAllPhotos, Thumbnails.ALL_PHOTOS_FOLDER_NAME);
				}
				// Positions are assigned only after every item is inserted, so each folder's
				// numbering covers all its date groups.
				for (FolderGroup folder : folderList) {
					setPositionPhotosInFolder(folder);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// create the melrario folder group
		try {
			// Added after the items so both mandatory folders exist, possibly empty, before
			// sorting and before their indices are cached.
			createFolderGroupIfNeeded("MelraRio");
			createFolderGroupIfNeeded(Thumbnails.ALL_PHOTOS_FOLDER_NAME);  // The folder itself (at folder level)
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// sort folders by number of photos, descending
		try {
			// Must be the last step because it fixes the cached MelraRio and AllPhotos indices.
			sortFolderList();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getThumbnailsCount() {
		String[] img = {
				MediaStore.Images.Media._ID
		};
		Cursor imageCursor = null;
		int num = 0;
		try{
			// Returns 0 when the state matches neither constant or the query throws; the cursor is
			// closed in either case.
			if (getState() == Thumbnails.STATE_PHOTOS) {
				imageCursor = _context.getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, img, null,
						null, orderByForPhotos);
				num = imageCursor.getCount();
			} else if (Thumbnails.STATE_VIDEOS == getState()) {
				imageCursor = _context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
						img, null, null, orderByForVideos);
				num = imageCursor.getCount();
			}
		}catch(Exception e){
			e.printStackTrace();
		} finally {
			if (imageCursor != null) {
				imageCursor.close();
				imageCursor = null;
			}
		}
		
		return num;
	}
	
	private PhotoPos getPhotoPlaceholderExists(String uniqueID_) {
		if (uniqueID_ != null) {
			for (FolderGroup f : folderList) {
				for (DateGroup dg : f.dateGroupList) {
					for(PhotoPos pos : dg.photoList) {
						if (pos.UID != null && pos.UID.compareTo(uniqueID_) == 0) {
							return pos;
						}
					}
				}
			}
		}
		return null;
	}

	public void downloadComplete(String sDownloadFullPath, String uniqueID, boolean okToUseSystemThumb_) {
	}

	/**
	 * Clears every folder's selection like unsetEachFolder, then also refreshes the on-screen
	 * selected count.
	 */
	public void resetAllSelected() {
		for (FolderGroup group : folderList) {
			group.setSelectedState(false, true);
		}
		
		mainActivity.viewManager.updateNumSelected();
	}

	public void unsetEachFolder() {
		for (FolderGroup group : folderList) {
			group.setSelectedState(false, true);
		}
	}

	/**
	 * Sums the per-folder selected counts over every folder in folderList.
	 */
	public int getCountOfNumPhotosSelected() {
		Log.d("Brad", "Iterating Over All Photos");
		int num = 0;
		for (FolderGroup f : folderList) {
			num += f.getCountNumSelected();
		}
		return num;
	}

	/**
	 * Searches in folder, then date group, then photo order and returns the first match, or null
	 * when nothing is selected.
	 */
	public String getPathOfFirstSelectedPhoto() {
		for (FolderGroup f : folderList) {
			for (DateGroup dg : f.dateGroupList) {
				for(PhotoPos pp : dg.photoList) {
					if (pp.selected) {
						return pp.path;
					}
				}
			}
		}
		return null;
	}

	/**
	 * With false, every path is collected but folders reporting getIsAllPhotosFolder are skipped,
	 * so items are not listed once per folder and again for AllPhotos. With true, selected paths
	 * from every folder are returned, AllPhotos included.
	 */
	public ArrayList<String> getPathsOfFiles(boolean onlyGetSelected_) {
		ArrayList<String> paths = new ArrayList<String>();
		for (FolderGroup f : folderList) {
			if (onlyGetSelected_ == false) {
				if (f.getIsAllPhotosFolder())
					continue;
			}
			for (DateGroup dg : f.dateGroupList) {
				for(PhotoPos pp : dg.photoList) {
					if (onlyGetSelected_) {
						if (pp.selected) {
							paths.add(pp.path);
						}
					} else {
						paths.add(pp.path);
					}
				}
			}
		}
		return paths;
	}

	/**
	 * Reads the current flag and writes its inverse, then refreshes the count. An invalid index
	 * leaves nothing changed, because setSelected and isSelected swallow the exception.
	 */
	public void toggleSelectedState(int position, int iFolderIndex) {
		boolean selection = isSelected(position, iFolderIndex);
		setSelected(position, iFolderIndex, !selection);
		mainActivity.viewManager.updateNumSelected();
	}

	public void setSelected(int position_, int iFolderIndex_, boolean value_) {
		try {
			FolderGroup f = folderList.get(iFolderIndex_);
			f.getAtComputedPosition(position_).selected = value_;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false when the folder or position cannot be resolved.
	 */
	public boolean isSelected(int position_, int iFolderIndex_) {
		boolean selected = false;
		try {
			FolderGroup f = folderList.get(iFolderIndex_);
			selected = f.getAtComputedPosition(position_).selected;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return selected;
	}
	public PhotoPos getPhotoPos(int position_, int iFolderIndex_) {
		FolderGroup f = folderList.get(iFolderIndex_);
		return f.getAtComputedPosition(position_);
	}
	public boolean getFolderSelectedState(int position) {
		return folderList.get(position).selected;
	}

	/**
	 * Example: with only folder 2 selected, passing 2 returns false and passing 0 returns true.
	 */
	public boolean isAnyFolderSelectedExceptGiven(int givenFolderIdx_) {
		// are any other folders selected than the given folder?
		for (int fIdx=0; fIdx<folderList.size(); fIdx++) {
			FolderGroup f = folderList.get(fIdx);
			if (f.selected && fIdx != givenFolderIdx_) {
				return true;
			}
		}
		return false;
	}

	public void setFolderSelectedState(int folderIndex_, boolean newState, boolean updateBannerNumSelected_) {
		try {
			folderList.get(folderIndex_).setSelectedState(newState, true);
			if (updateBannerNumSelected_) {
				mainActivity.viewManager.updateNumSelected();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getCountOfPicsInThisFolder(int apos) {
		return folderList.get(apos).getNumPhotosInFolder();
	}

	/**
	 * Every slot is cleared through setIconInMetaData so the counter follows along; it is then
	 * zeroed outright.
	 */
	public void resetIcons() {
		for (int i = 0; i < thumbMetaDataArray.length; i++) {
			setIconInMetaData(i, null);
		}

		numAllocatedIcons = 0;
	}

	public int getNumAllocatedIcons() {
		return numAllocatedIcons;
	}

	public String getFullPath(int curpos, int folderIndex) {

		String path = "";
		try {
			FolderGroup f = folderList.get(folderIndex);
			path = f.getAtComputedPosition(curpos).path;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return path;
	}

	/**
	 * Each slot owns one TaskGetThumb; launchLoadThumb reconfigures that same object and starts a
	 * new Thread on it for every load.
	 */
	class ThumbMetaData {
		TaskGetThumb myTask = new TaskGetThumb();
		String videoTime = "";
		Bitmap icon = null;
	}

	/**
	 * The counter is raised on the caller's thread before the thread starts, so the MAX_THREADS
	 * check in the next request already sees this load. Setting isRunning here, not only inside
	 * run, makes a second request for the slot before the thread starts get rejected.
	 */
	private void launchLoadThumb(int thumbnailPos_, int curpos_, String path_, boolean OKToUseSystemThumb_, PhotoPlaceHolderView imageView_, int fileType) {
	
		incrNumRunningThreads();
		thumbMetaDataArray[curpos_].myTask.cur_position = thumbnailPos_;
		thumbMetaDataArray[curpos_].myTask.icons_position = curpos_;
		thumbMetaDataArray[curpos_].myTask.okToUseSystemThumb = OKToUseSystemThumb_;
		thumbMetaDataArray[curpos_].myTask.filenameToMakeOurOwn = path_;
		thumbMetaDataArray[curpos_].myTask.imageViewReference = new WeakReference<PhotoPlaceHolderView>(imageView_);
		thumbMetaDataArray[curpos_].myTask.fileType = fileType;
		thumbMetaDataArray[curpos_].myTask.isRunning = true;

		Thread LoadIconThread = new Thread(thumbMetaDataArray[curpos_].myTask);
		LoadIconThread.start();
	}

	private void freeUpFarthestBitmapFrom(int position) {
		int index = getFarthestIndexWithIconAwayFromPosition(position);
		// -1 means no slot in range holds an icon, so nothing is freed.
		if (index != -1) {
			setIconInMetaData(index, null);
		}
	}

	/**
	 * At folder level, curpos is a folder index and also the thumbMetaDataArray slot. An empty
	 * folder gets a plain tile drawn and cached right away. Otherwise the first photo of the first
	 * date group is loaded in the background, and null is returned until TaskGetThumb updates the
	 * view. When the thread cap is reached nothing starts, and a later call retries.
	 */
	public Bitmap getPlaceHolderBitmapForFolderThumbnail(int curpos, int folderIndex, PhotoPlaceHolderView imageView_) {
	
		Bitmap emptyBitmap = null;
		if (curpos >= getNumFolders()) {
			Log.d(TAG, "getPlaceHolderBitmap: cupos bigger than num folders: curpos: " + curpos + ", " + getNumFolders());
		} else if (folderList.get(curpos).getNumPhotosInFolder() == 0) {
			emptyBitmap = createFolderThumb(null, false);
			setIconInMetaData(curpos, emptyBitmap);
			Log.d(TAG, "EMPTY FOLDER ICON");
		} else if (getNumRunningThreads() < Thumbnails.MAX_THREADS) {
			if (thumbMetaDataArray[curpos].myTask.isRunning) {
				Log.d(TAG, "Task already running!!!!!!" + curpos);
			} else {
				PhotoPos pp = folderList.get(curpos).dateGroupList.get(0).photoList.get(0);
				launchLoadThumb(pp.thumbnail_position, curpos, pp.path, true, imageView_, getState());
			}
		}
	

		return emptyBitmap;
	}

	/**
	 * Always returns null; the icon arrives through TaskGetThumb. A null PhotoPos means the
	 * position is past the folder's photo count, and only a log line is written.
	 */
	public Bitmap getPlaceHolderBitmapForPhotoNotInFolder(int curpos, int folderIndex, PhotoPlaceHolderView imageView_) {
		PhotoPos pp = folderList.get(folderIndex).getAtComputedPosition(curpos);
		if (pp == null) {
			Log.e(TAG, "getPlaceHolderBitmap: curpos > numPhotos " + curpos + ", " + folderList.get(folderIndex).getNumPhotosInFolder());
		} else {
			// Pressure is on: don't allow too many allocated icons. If we are at max, free up the farthest away
			if (getNumAllocatedIcons() >= maxThumbnails) {
				freeUpFarthestBitmapFrom(curpos);
			}
			if (getNumRunningThreads() < Thumbnails.MAX_THREADS && !thumbMetaDataArray[curpos].myTask.isRunning) {
				launchLoadThumb(pp.thumbnail_position, curpos, pp.path, pp.okToUseSystemThumb, imageView_, getState());
			}
		} 
		
		return null;
	}

	/**
	 * Synchronized on this instance, like setIconInMetaData and the thread counters, so icon
	 * stores and counter reads are serialized with it. reqWidth is updated from each call and
	 * later sizes the icons the tasks build. A cached icon is returned directly; otherwise the
	 * folder-level flag decides whether curpos means a folder or a photo.
	 */
	public synchronized Bitmap getPlaceHolderBitmap(int curpos, int width, int height, int folderIndex, PhotoPlaceHolderView imageView_) {
	
		Bitmap bitmap = null;

		try {
			reqWidth = width;

			if (thumbMetaDataArray[curpos].icon != null) {
				bitmap = thumbMetaDataArray[curpos].icon;
			} else if (mainActivity.viewManager.screenFilePicker.getIsAtFolderLevel()) {
				bitmap = getPlaceHolderBitmapForFolderThumbnail(curpos, folderIndex, imageView_);
			} else {
				bitmap = getPlaceHolderBitmapForPhotoNotInFolder(curpos, folderIndex, imageView_);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	/**
	 * Example: with curpos 10 and icons at slots 3 and 25, the distances are 7 and 15, so 25 is
	 * returned. The strict comparison keeps the lower index on a tie.
	 */
	private int getFarthestIndexWithIconAwayFromPosition(int curpos_) {
		int far = 0;
		int index = -1;
		for (int i = 1; i < numPhotosInGallery; i++) {
			if (thumbMetaDataArray[i].icon != null) {
				if (Math.abs(curpos_ - i) > far) {
					far = Math.abs(curpos_ - i);
					index = i;
				}
			}
		}
		return index;
	}

	public int getFolderIndex(String folderName_) {
		int i;
		for (i = 0; i < folderList.size(); i++) {
			FolderGroup fg = folderList.get(i);
			if (fg.name.compareTo(folderName_) == 0) {
				return i;
			}
		}
		return -1;
	}
	/**
	 * Only the segment between the last two slashes is kept. A path with no slash, or with a
	 * single slash such as "x/a.jpg" or "/a.jpg", yields "", so such items share a folder with an
	 * empty name.
	 */
	String extractFolder(String path) {
		String res = "";
		try {
			if (path != null) {
				int index = path.lastIndexOf("/");
				if (index != -1) {
					res = path.substring(0, index);
					index = res.lastIndexOf("/");
					if (index != -1) {
						res = res.substring(index + 1);
					} else {
						res = "";
					}
				}
			}
		} catch (Exception e) {
			;
		}
		return res;
	}

	public int getState() {
		return state;
	}

	public String getPath(int position_, int folderIdx_) {
		String path = "";
		try {
			FolderGroup f = folderList.get(folderIdx_);
			path = f.getAtComputedPosition(position_).path;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return path;
	}

	/**
	 * The count is read from the caller's thread and changed from worker threads, so access goes
	 * through this instance's lock.
	 */
	public synchronized int getNumRunningThreads() {
		return runningThreads;
	}
	public synchronized void incrNumRunningThreads() {
		runningThreads++;
	}
	public synchronized void decrNumRunningThreads() {
		runningThreads--;
	}


	/**
	 * cur_position is the row in a freshly run media query; icons_position is the
	 * thumbMetaDataArray slot the result goes to. Both are set by launchLoadThumb before the
	 * thread starts.
	 */
	class TaskGetThumb implements Runnable {
		int cur_position;
		int icons_position;
		public boolean okToUseSystemThumb = true; // false when we build the thumb from the file ourselves
		public String filenameToMakeOurOwn = "";
		private WeakReference<PhotoPlaceHolderView> imageViewReference;
		public boolean isRunning = false;
		private int fileType;
		private Utils myUtils;

		@Override
		public void run() {
			boolean countDecremented = false;
			
			try {
				
				isRunning = true;
				final String[] img;
				final String[] img2;
				Bitmap b = null;
				String filename = "";
				
				// Created fresh on each run.
				myUtils = new Utils(mainActivity);
				
				// Read once at the start, so the result's shape (folder tile or plain square)
				// matches the view mode in effect when the load began.
				boolean isAtFolderLevel =  mainActivity.viewManager.screenFilePicker.getIsAtFolderLevel();
				if (!okToUseSystemThumb) {
					Log.d(TAG, "TaskGetThumb: Making our own thumb: " + filenameToMakeOurOwn);
					// The requested size is half the last requested width; for example, reqWidth
					// 300 asks for 150 by 150.
					b = appG.shrinkBitmap(filenameToMakeOurOwn, reqWidth >> 1, reqWidth >> 1);
				} else 
					if (fileType == Thumbnails.STATE_PHOTOS) {
						img = new String[] {
								MediaStore.Images.Media.DATA,
								MediaStore.Images.Media._ID
						};
						Cursor imagecursor = _context.getContentResolver().query(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI, img, null,
								null, orderByForPhotos);
						int imageID;
						try {
							int image_column_index = imagecursor.getColumnIndex(MediaStore.Images.Media._ID);
							int imagecolumnIndex = imagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
							// A new query with the same sort order as initAllFolders, so
							// cur_position only points at the same item while the collection is
							// unchanged since then.
							imagecursor.moveToPosition(cur_position);
							imageID = imagecursor.getInt(image_column_index);
							
							filename=imagecursor.getString(imagecolumnIndex);
						} finally {
							imagecursor.close();
						}
						
						// MINI_KIND asks MediaStore for its small system thumbnail of that id,
						// which may be null.
						b = MediaStore.Images.Thumbnails.getThumbnail(_context.getContentResolver(),
										imageID,
										MediaStore.Images.Thumbnails.MINI_KIND, null);
					} else if (Thumbnails.STATE_VIDEOS == fileType) {
						img2 = new String[] {
								MediaStore.Video.Media.DATA,
								MediaStore.Video.Media._ID
						};
						Cursor imagecursor = _context.getContentResolver().query(
								MediaStore.Video.Media.EXTERNAL_CONTENT_URI, img2, null,
								null, orderByForVideos);
						int imageID;
						try {
							int image_column_index = imagecursor.getColumnIndex(MediaStore.Video.Media._ID);
							int imagecolumnIndex2 = imagecursor.getColumnIndex(MediaStore.Video.Media.DATA);
							imagecursor.moveToPosition(cur_position);
							imageID = imagecursor.getInt(image_column_index);
							
							filename=imagecursor.getString(imagecolumnIndex2);
						} finally {
							imagecursor.close();
						}
						
						b = MediaStore.Video.Thumbnails.getThumbnail(_context.getContentResolver(),
										imageID,
										MediaStore.Video.Thumbnails.MINI_KIND, null);
						
						// The video's duration is stored in the slot alongside its icon.
						thumbMetaDataArray[icons_position].videoTime = mainActivity.utils.getDurationOfVideo(filename);
					}
				
	
				// A missing bitmap is replaced by the error frame; at folder level it is drawn as
				// the bad-image tile. b stays null here, so only the full-grid refresh below can
				// show it.
				if (b == null) {
					Log.d(TAG, "TaskGetThumb: System gave us NULL BITMAP!!!!!!!");
	
					Bitmap bmWithTransparentBorder = myUtils.makeTransparentBorderAroundThumb(appG.frameerror, reqWidth / 2, 0.0f);
					
					if (isAtFolderLevel) {
						setIconInMetaData(icons_position, createFolderThumb(bmWithTransparentBorder, true));
					} else {
						setIconInMetaData(icons_position, bmWithTransparentBorder);
					}
				} else {
					b = getBitmapCroppedToThumbnailAndHandleThumbnailCache(b, isAtFolderLevel, filename);
				}
					
				// wait for more threads to finish before re-drawing
				decrNumRunningThreads();
				countDecremented = true;
				if (getNumRunningThreads() == 0) {
					mainActivity.runOnUiThread(new Runnable() {
						public void run() {
							Log.d("Brad", "Refreshing entire view individually");
							mainActivity.viewManager.screenFilePicker.notifyDataSetChangedGridViews();
						}
					});
				} else {
					Log.d("Brad", "Launching UI Update individually");
					launchUIUpdateToThumbnail(b);
				}
	
			} catch (Exception e) {
				System.out.println("Thumbnails::Task: !!! Exception " + e);
				e.printStackTrace();
				// Avoids a second decrement when the exception happens after the count was already
				// lowered.
				if (!countDecremented) {
					decrNumRunningThreads();
				}
			}
			// Also reached after an exception, so the slot can load again; the running count is
			// reduced on that path too.
			isRunning = false;
		}

		/**
		 * extractThumbnail takes a centered square of the shorter side, for example 640x480
		 * becomes 480x480, and OPTIONS_RECYCLE_INPUT lets it recycle the source. Rotation is
		 * corrected for photos using the file the pixels came from. At folder level the square is
		 * drawn into a new tile, stored, and the intermediate square recycled.
		 */
		private Bitmap getBitmapCroppedToThumbnailAndHandleThumbnailCache(Bitmap bitmap_, boolean isAtFolderLevel, String filename) {
			int min = Math.min(bitmap_.getWidth(), bitmap_.getHeight());
			Bitmap bitmap = null;
			bitmap =  ThumbnailUtils.extractThumbnail(bitmap_, min, min, ThumbnailUtils.OPTIONS_RECYCLE_INPUT); 

			if (fileType == Thumbnails.STATE_PHOTOS) {
	
				if (okToUseSystemThumb)
					bitmap = myUtils.adjustRotation(bitmap, filename);
				else
					bitmap = myUtils.adjustRotation(bitmap, filenameToMakeOurOwn);
			}

			if (isAtFolderLevel) {
				Bitmap folderThumbnailBitmap = createFolderThumb(bitmap, false);
				setIconInMetaData(icons_position, folderThumbnailBitmap);
				myUtils.recycleBitmap(bitmap);
				bitmap = folderThumbnailBitmap;
			} else {
				setIconInMetaData(icons_position, bitmap);
			}
			
			return bitmap;
		}

		/**
		 * The view is held weakly, so it may be gone by the time this runs; each null check simply
		 * skips the update.
		 */
		private void launchUIUpdateToThumbnail(Bitmap bitmap_) {
			final Bitmap bitmapFinal = bitmap_;
			mainActivity.runOnUiThread(new Runnable() {
				public void run() {
					if (bitmapFinal != null) {
						if (imageViewReference != null) {
							final PhotoPlaceHolderView imageView = imageViewReference.get();
							if (imageView != null) {
								imageView.setImageBitmap(bitmapFinal);
								imageView.isEmpty = false;
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Draws onto a new ARGB_8888 bitmap the size of a folder tile. The picture area is a square as
	 * wide as the tile at its top-left corner. With no usable image, the tile is filled and an
	 * outline box is drawn in that area instead. Returns null if creation or drawing throws.
	 */
	private Bitmap createFolderThumb(Bitmap squareThumb_, boolean badImage_) {
	
		Bitmap mutableBitmap = null;
		try{
			Bitmap.Config conf = Bitmap.Config.ARGB_8888;
			mutableBitmap = Bitmap.createBitmap(mainActivity.thumbWidthFolderLevel, mainActivity.thumbHeightFolderLevel, conf);
			Canvas c1 = new Canvas(mutableBitmap);
	
			int left = 0;
			int y = 0;
			int picW = mainActivity.thumbWidthFolderLevel;
			areaFolderThumbPic = new Rect(left, y, left + picW , y + picW );

			if (badImage_ || squareThumb_ == null) {
				// draw a square
				c1.drawRect(new Rect(0, 0, mainActivity.thumbWidthFolderLevel, mainActivity.thumbHeightFolderLevel), paintWhite);
				mainActivity.utils.drawBox(c1, areaFolderThumbPic.left, areaFolderThumbPic.top, areaFolderThumbPic.width(), areaFolderThumbPic.height(), 2, paintBlack);
			} else {
				c1.drawBitmap(squareThumb_, new Rect(0, 0, squareThumb_.getWidth(), squareThumb_.getHeight()), areaFolderThumbPic, null);
			}
		} catch(Exception e){
			e.printStackTrace();
			mutableBitmap = null;
		}
		return mutableBitmap;
	}

	public boolean getAllPhotosFolderSelectedState() {
		int iFolder = getAllPhotosFolderIdx();
		return getFolderSelectedState(iFolder);
	}

	/**
	 * Synchronized because worker threads and the UI-side request path both store icons and move
	 * the counter.
	 */
	synchronized void setIconInMetaData(int idx_, Bitmap bm_) {
		try {
			thumbMetaDataArray[idx_].icon = bm_;
			if (bm_ == null) {
				if (getNumAllocatedIcons() > 0)
					numAllocatedIcons--;
			} else {
				numAllocatedIcons++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getNumPhotosInAllPhotos() {
		return getNumPhotosInFolder(getAllPhotosFolderIdx());
	}

}

/*
 * Builds the picker's file lists by walking external storage and the app's own files directory,
 * then sorting each file into a category by its extension. getFilesList drives the flow.
 * getFilesObjectsInDir gathers files recursively, buildFileItemsList turns them into FilesListItem
 * objects and moves audio into the audioListItems field, and sortFileAndAudioArrays puts both
 * lists newest first. The returned list holds only non-audio items, so callers read audio from
 * audioListItems after getFilesList returns. Category lookup treats a row index of the extensions
 * table as a FILE_CAT ordinal.
 */
package com.melrario.android;

import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.util.Log;

import com.melrario.android.ScreenFilePicker.FILE_CAT;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;

public class FileHelper
{
    private String TAG = "FileHelper";
    public ArrayList<FilesListItem> filesListItems;
    public ArrayList<FilesListItem>         audioListItems;
    public MainActivity mainActivity = null;

    /**
     * Each row lists upper-case extensions for one category. getFileCategory returns
     * FILE_CAT.values()[row], so the rows must stay in the same order as the FILE_CAT constants.
     * Inserting, removing or moving a row shifts every later category.
     */
    public String[][] extensions =
    {
        {".DOC", ".DOCX", ".LOG", ".MSG", ".ODT", ".PAGES", ".RTF", ".TEX", ".TXT", ".WPD", ".WPS", ".MEMO"}, // TEXT
        {".CSV", ".DAT", ".GED", ".KEY", ".KEYCHAIN", ".PPS", ".PPT", ".PPTX", ".SDF", ".TAR", ".TAX2014", ".TAX2015", ".XML"}, // DATA
        {".AIF", ".IFF", ".M3U", ".M4A", ".MID", ".MP3", ".MPA", ".WAV", ".WMA"}, // AUDIO
        {".3G2", ".3GP", ".ASF", ".AVI", ".FLV", ".M4V", ".MOV", ".MP4", ".MPG", ".RM", ".SRT", ".SWF", ".VOB", ".WMV"}, // VIDEO
        {".3DM", ".3DS", ".MAX", ".OBJ"}, // IMAGE3D
        {".BMP", ".DDS", ".GIF", ".JPG", ".PNG", ".PSD", ".PSPIMAGE", ".TGA", ".THM", ".TIF", ".TIFF", ".YUV"}, // RASTER
        {".AI", ".EPS", ".PS", ".SVG"}, // VECTOR
        {".INDD", ".PCT", ".PDF"}, // PAGE
        {".XLR", ".XLS", ".XLSX"}, // SHEET
        {".ACCDB", ".DB", ".DBF", ".MDB", ".PDB", ".SQL"}, // DB
        {".APK", ".APP", ".BAT", ".CGI", ".COM", ".EXE", ".GADGET", ".JAR", ".WSF"}, // EXE
        {".DEM", ".GAM", ".NES", ".ROM", ".SAV"}, // GAME
        {".DWG", ".DXF"}, // CAD
        {".GPX", ".KML", ".KMZ"}, // GIS
        {".ASP", ".ASPX", ".CER", ".CFM", ".CSR", ".CSS", ".HTM", ".HTML", ".JS", ".JSP", ".PHP", ".RSS", ".XHTML"}, // WEB
        {".CRX", ".PLUGIN"}, // PLUGIN
        {".FNT", ".FON", ".OTF", ".TTF"}, // FONT
        {".CAB", ".CPL", ".CUR", ".DESKTHEMEPACK", ".DLL", ".DMP", ".DRV", ".ICNS", ".ICO", ".LNK", ".SYS", ".OGG"}, // SYSTEM
        {".CFG", ".INI", ".PRF"}, // SETTINGS
        {".HQX", ".MIM", ".UUE"}, // ENCODED
        {".7Z", ".CBR", ".DEB", ".GZ", ".PKG", ".RAR", ".RPM", ".SITX", ".TAR.GZ", ".ZIP", ".ZIPX"}, // COMPRESSED
        {".BIN", ".CUE", ".DMG", ".ISO", ".MDF", ".TOAST", ".VCD"}, // DISK
        {".C", ".CLASS", ".CPP", ".CS", ".DTD", ".FLA", ".H", ".JAVA", ".LUA", ".M", ".PL", ".PY", ".SH", ".SLN", ".SWIFT", ".VB", ".VCXPROJ", ".XCODEPROJ"}, // DEV
        {".BAK", ".TMP"}, // BAK
        {".CRDOWNLOAD", ".ICS", ".MSI", ".PART", ".TORRENT"}, // MSC
        {".VCF"},
        {".CLL"},
        {".SMS"},
        {"123none"}  // NONE
    };



    /**
     * ma must not be null, because later calls read its utils helper and its files directory.
     */
    public FileHelper(MainActivity ma)
    {
        mainActivity = ma;
    }


    public ArrayList<FilesListItem> getFilesList()
    {
        ArrayList<FilesListItem> fullFileList = new ArrayList<FilesListItem>();

      ArrayList<File> filesOnDevice = new ArrayList<File>();

            // Starts at the external storage root. The list returned here is then extended in
            // place with the app's private files.
            filesOnDevice = getFilesObjectsInDir(Environment.getExternalStorageDirectory());

            Log.d("Quinn", "getFilesObjectsInDir");

            // Also add in any files in the MelraRio internal storage
            filesOnDevice.addAll(getFilesObjectsInDir(mainActivity.getFilesDir()));

            Log.d("Quinn", "addAllFilesObjectsInDirMelraRio");

            // Items for both sources are built in one pass. This also replaces audioListItems with
            // a fresh list, which the sort below needs.
            ArrayList<FilesListItem> fullFileList2 = buildFileItemsList(filesOnDevice);

            fullFileList = fullFileList2;

            Log.d(TAG, "getFilesList(): num items is " + fullFileList.size());

            // Sorting comes after the build, so both the returned list and audioListItems end up
            // newest first.
            sortFileAndAudioArrays(fullFileList);

                    Log.d("Quinn", "Sorted list of files and audio");
                    Log.d("Quinn", "Filled out audio specific metadata");

                    // Only non-audio items are returned. Audio items stay in audioListItems.
                    return fullFileList;
    }


    /**
     * Must run after buildFileItemsList has created audioListItems. While that field is still null
     * the second sort throws, which is caught here, and the first list stays sorted.
     */
    private void sortFileAndAudioArrays(ArrayList<FilesListItem> fullFileList2)
    {
        try
        {
            Collections.sort(fullFileList2);
            Collections.sort(audioListItems);
        }
        catch (Exception mee)
        {
            mee.printStackTrace();
        }

    }


    /**
     * Compares the extension with every table entry using endsWith and scans rows in order, so the
     * first row with a hit wins. For example, an extension ending in .WAV first matches in row
     * index 2 and yields FILE_CAT.values()[2]. The entries are upper case, so the test is
     * case-sensitive against whatever getExtension returns.
     */
    public FILE_CAT getFileCategory(String fileName)
    {
        String ext = mainActivity.utils.getExtension(fileName);

        if (ext != null)
        {
            for (int cat = 0; cat < extensions.length; cat++)
            {
                for (int i = 0; i < extensions[cat].length; i++)
                {
                    if (ext.endsWith(extensions[cat][i]))
                    {
                        return FILE_CAT.values()[cat];
                    }
                }
            }

            // An extension with no table entry gets NONE, and so does a null extension in the else
            // branch.
            return FILE_CAT.NONE;
        }
        else
        {
            return FILE_CAT.NONE;
        }
    }



    /**
     * Skipped or unclassified files arrive as null and are not added.
     */
    private void addAudioListItem(FilesListItem itemToInsert)
    {
        if (itemToInsert != null)
        {
            audioListItems.add(itemToInsert);
        }
    }


    /**
     * Applies the same null filter as addAudioListItem, but the target list is passed in rather
     * than held in a field.
     */
    private void addNonAudioFileListItem(FilesListItem itemToInsert, ArrayList<FilesListItem> fullFileList)
    {
        if (itemToInsert != null)
        {
            fullFileList.add(itemToInsert);
        }
    }


       /**
        * Expects an already lower-cased name, since the matches are case-sensitive.
        * buildFileItemsList leaves out names that match here, and .apk is grouped with images and
        * video.
        */
       private boolean isImageOrVideoFileName(String test)
       {
           boolean isImgVid = test.endsWith(".gif") ||
                              test.endsWith(".jpg") ||
                              test.endsWith(".mp4") ||
                              test.endsWith(".png") ||
                              test.endsWith(".apk");

           return isImgVid;
       }



    /** Build list of FilesListItem objects. */
    private ArrayList<FilesListItem> buildFileItemsList(ArrayList<File> fileList)
    {
        // audioListItems is replaced on every build, so items from an earlier scan are dropped.
        ArrayList<FilesListItem> fullFileList = new ArrayList<FilesListItem>();
        audioListItems = new ArrayList<FilesListItem>();

        for (File file : fileList)
        {
            try
            {
                // Lower-casing and trimming lets the explicit checks below use only lower-case
                // suffixes. For example, " Report.DOCX" becomes "report.docx".
                String test = file.getName().toLowerCase().trim();

        boolean isAudio = false;
        FilesListItem itemToInsert = null;

        boolean isExcludedFile = mainActivity.utils.isExcludedFile(test);

        // Skip excluded files
        if (isExcludedFile)
        {
          // An excluded file leaves the item null, so nothing is added for it below.
          itemToInsert = null;
        }
        else if (test.endsWith(".docx") || test.endsWith(".doc"))
        {
                // These common extensions get fixed categories before the table is consulted. So
                // .ppt is filed as DATA here whatever the table says.
                itemToInsert = createFilesListItem(file, FILE_CAT.TEXT);
        }
        else if (test.endsWith(".mp3"))
        {
       // .mp3 is the only explicit audio case. Other audio extensions reach the table lookup in
       // the else branch.
       isAudio = true;
    itemToInsert = createFilesListItem(file, FILE_CAT.AUDIO);
        }
        else if (test.endsWith(".pdf"))
            {
              itemToInsert = createFilesListItem(file, FILE_CAT.PAGE);
        }
        else if (test.endsWith(".ppt"))
            {
              itemToInsert = createFilesListItem(file, FILE_CAT.DATA);
        }
        else if (test.endsWith(".xls"))
            {
              itemToInsert = createFilesListItem(file, FILE_CAT.SHEET);
        }
        else if (test.endsWith(".zip"))
        {
            itemToInsert = createFilesListItem(file, FILE_CAT.COMPRESSED);
        }
        else if (isImageOrVideoFileName(test))
        {
            // Images and video are not listed here
        }
        else
        {
                // Any name not caught above is classified by the extension table. A NONE result
                // leaves the item null, so the file is not listed.
                FILE_CAT category = getFileCategory(test);

                if (FILE_CAT.NONE != category)
                {
                  if (FILE_CAT.AUDIO == category)
                    {
                        isAudio = true;
                    }

                  itemToInsert = createFilesListItem(file, category);
              }
          }


          // Audio items go only to audioListItems, never to the returned list.
          if (isAudio)
        {
          addAudioListItem(itemToInsert);
      }
      else
        {
               addNonAudioFileListItem(itemToInsert, fullFileList);
        }
    }
    catch (Exception e)
    {
        // A failure on one file is logged and the loop goes on with the next.
        e.printStackTrace();
    }
}

    return fullFileList;
}


    /**
     * Reads tags for each audio item in turn, opening a new retriever per file.
     */
    private void fillOutAllAudioSpecificMetadata()
    {
        for (FilesListItem item : audioListItems)
        {
            fillOutAudioSpecificMetadata(item);
        }
    }



    /**
     * Opens item.path with MediaMetadataRetriever. The title tag replaces displayName and the
     * artist tag replaces author, each only when the tag is present and not blank, so an untagged
     * file keeps its file name. A failure is logged and keeps whatever was set before it. The
     * retriever is released in finally either way.
     */
    public void fillOutAudioSpecificMetadata(FilesListItem item)
    {
        MediaMetadataRetriever mmr = null;
        try
        {
            mmr = new MediaMetadataRetriever();
            mmr.setDataSource(item.path);

            String name = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            if (name != null)
            {
                if (name.trim().length() > 0)
                {
                    item.displayName = name;
                }
            }

            String artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            if (artist != null)
            {
                if (artist.trim().length() > 0)
                {
                    item.author = artist;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (mmr != null)
            {
                try
                {
                    mmr.release();
                }
                catch (Exception re)
                {
                    re.printStackTrace();
                }
            }
        }
    }



    /**
     * Copies path, name, size and modification time from the File. For a missing file,
     * java.io.File reports 0 for both length and lastModified. The item is returned even if a step
     * throws, with only the fields set before the failure.
     */
    private FilesListItem createFilesListItem(File file, FILE_CAT category)
    {
        FilesListItem itemToInsert = new FilesListItem();

    try
    {
        itemToInsert.path = file.getAbsolutePath();
      itemToInsert.displayName = file.getName();
        itemToInsert.fileCat = category;
    itemToInsert.lastModified = file.lastModified();
    itemToInsert.sizeBytes = file.length();
    }
    catch(Exception ee)
    {
        ee.printStackTrace();
    }

      return itemToInsert;
    }


    /**
     * Runs a case-sensitive substring test on the whole absolute path. So a folder is skipped when
     * any part of its path contains one of these names, e.g. /storage/emulated/0/DCIM/Camera, or a
     * folder merely named MyDCIMBackup.
     */
    private boolean shouldIgnoreFolderInPath(String path)
    {
        boolean ignorePath = false;

        final String[] foldersToIgnore =
        {
            "TMMFOLDER",
            "DCIM",
            "SncrOtgResponderMTP",
            "avatarCache",
            "albumthumbs",
            "com.android.gallery3d",
            "TMMDUP"
        };

        for (int i = 0; i < foldersToIgnore.length; i++)
        {
            if (path.contains(foldersToIgnore[i]))
            {
                ignorePath = true;
                break;
            }
        }

        return ignorePath;
    }


    /** Create list of all files in a directory (including subfolders). */
    private ArrayList<File> getFilesObjectsInDir(File parentDir)
    {
        // Recurses depth-first into every subfolder that shouldIgnoreFolderInPath lets through. It
        // returns one flat list of regular files.
        ArrayList<File> inFiles = new ArrayList<File>();

        try
        {
            // The filter drops plain .jpg files of any case before the loop sees them. It keeps
            // directories, even ones whose names end in .jpg, so recursion can still enter them.
            File[] files = parentDir.listFiles(
                new FileFilter()
                {
                    public boolean accept(File file)
                    {
                        String testName = file.getName().toLowerCase();

                        if (testName.endsWith(".jpg") && (! file.isDirectory()))
                        {
                            return false;
                        }
                        else
                        {
                            return true;
                        }
                    }
                }
            );

            // listFiles returns null when parentDir is not a directory or cannot be read, and the
            // method then returns an empty list.
            if (files != null)
            {
                for (File file : files)
                {
                    String filePath = file.getAbsolutePath();

                    if (file.isDirectory())
                    {
                        if (! shouldIgnoreFolderInPath(filePath))
                        {
                            inFiles.addAll(getFilesObjectsInDir(file));
                        }
                    }
                    else
                    {
                        // Zero-length files are left out.
                        if ((file != null) && (file.length() > 0))
                        {
                            inFiles.add(file);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // On an exception, the files gathered so far are still returned.
            e.printStackTrace();
        }

        return inFiles;
    }

}

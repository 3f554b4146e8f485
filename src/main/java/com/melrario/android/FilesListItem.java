/*
 * Holds one file's display and sort data for the picker lists, and orders items by modification
 * time.
 */
package com.melrario.android;

public class FilesListItem implements Comparable
{
    public String displayName = "";
    public ScreenFilePicker.FILE_CAT fileCat;

    public boolean hasStartedGettingAudioInfo = false;

    public String author    = null;
    public String path      = "";
    public boolean selected = false;

    public long lastModified = 0;

    public boolean hasTriedToRetrieveAudioInfoFromDisk = false;


    // Size in bytes
    public long sizeBytes = 0;




    // Newer items sort first
    @Override
    public int compareTo(Object comparesTo)
    {
        int returnValue = 0;

        FilesListItem f2;

        try
        {
            f2 = (FilesListItem) comparesTo;

            // The comparison is reversed: this at 200 against another at 100 gives -1, so the
            // newer item sorts ahead. A non-FilesListItem argument fails the cast and compares as
            // equal.
            if (f2.lastModified < this.lastModified)
            {
                returnValue = -1;
            }
            else if (f2.lastModified > this.lastModified)
            {
                returnValue = 1;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return returnValue;
    }



}

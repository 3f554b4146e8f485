/*
 * Derives a display name from a file path. An APK is named by the app label read from the archive.
 * A .vcf contact is named by its base name without the extension. Anything else is named by the
 * text after the last slash.
 */
package com.melrario.android;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class ResultsFileListItem
{
    public String path = "";
    public String filename = "";

    public ResultsFileListItem( MainActivity mainActivity_, String path_ ) {
        path = path_;
        if( path.endsWith(".apk") ) {
            try {
                PackageManager pm = mainActivity_.getPackageManager();
                PackageInfo pi = pm.getPackageArchiveInfo(path_, 0);
                // Both source dirs point at the archive so loadLabel can read the label from it.
                // On any failure, including a null PackageInfo, the name falls back to the text
                // after the last slash.
                pi.applicationInfo.sourceDir = path_;
                pi.applicationInfo.publicSourceDir = path_;
                filename = (String)pi.applicationInfo.loadLabel(pm);
            } catch( Exception e ) {
                e.printStackTrace();
                int lastSlashIdx = path.lastIndexOf('/');
                if( lastSlashIdx >= 0 )
                    filename = path.substring( lastSlashIdx+1 );
            }

        } else if( path.toLowerCase().endsWith(".vcf") ) {
            try {
                int lastSlashIdx = path.lastIndexOf('/');
                // The check is case-insensitive, so the extension is cut by its length. For
                // example, "/sd/Bob.VCF" gives slash 3, cut 7 and name "Bob".
                int lastDotIdx = path.length() - ".vcf".length();
                if( lastDotIdx > lastSlashIdx ) {
                    String name = path.substring(lastSlashIdx + 1, lastDotIdx);
                    filename = name;
                } else
                    filename = path.substring(0,lastDotIdx);
                // A blank base name, such as "/sd/.vcf" (slash 3, cut 4, empty substring), becomes
                // "contact".
                if( filename.trim().length() == 0 )
                    filename = "contact";
            } catch( Exception e ) {
                e.printStackTrace();
                filename = "contact";
            }
        } else {
            int lastSlashIdx = path.lastIndexOf('/');
            // A path with no slash leaves filename as the empty string.
            if( lastSlashIdx >= 0 )
                filename = path.substring( lastSlashIdx+1 );
        }
    }

}

/*
 * Stores a count for each of eight media categories. Callers can read or write one count by
 * MelraRioSDK.MEDIA_TYPE, or sum all eight. BundleMetaData converts these counts to and from its
 * breakdown map.
 */
package com.melrario.lightning;

public class BundleNumEachMediaType
{
    public long numContacts = 0;
    public long numPhotos = 0;
    public long numVideos = 0;
    public long numApps = 0;
    public long numAudio = 0;
    public long numFiles = 0;
    public long numCallLogs = 0;
    public long numSMSLogs = 0;

    public BundleNumEachMediaType(){}
    /**
     * Copies all eight counts; a null source leaves every count at 0.
     */
    public BundleNumEachMediaType(BundleNumEachMediaType bb)
    {
        if(null!= bb)
        {
            numContacts = bb.numContacts;
            numPhotos = bb.numPhotos;
            numVideos = bb.numVideos;
            numApps = bb.numApps;
            numAudio = bb.numAudio;
            numFiles = bb.numFiles;
            numCallLogs = bb.numCallLogs;
            numSMSLogs = bb.numSMSLogs;
        }
    }

    /**
     * Maps each listed type to its field; a type not listed returns 0, and a null type throws when
     * switched on.
     */
    public long getNumMedia(MelraRioSDK.MEDIA_TYPE media_type_)
    {
        long ret = 0;
        switch (media_type_)
        {
            case CONTACTS:  ret=numContacts; break;
            case PHOTOS:    ret=numPhotos; break;
            case VIDEOS:    ret=numVideos; break;
            case APPS:      ret=numApps; break;
            case AUDIO:     ret=numAudio; break;
            case FILES:     ret=numFiles; break;
            case CALL_LOGS: ret=numCallLogs; break;
            case SMS:       ret=numSMSLogs; break;
            default:break;
        }
        return ret;
    }

    /**
     * Uses the same mapping as getNumMedia; an unlisted type changes nothing.
     */
    public void setNumMedia(MelraRioSDK.MEDIA_TYPE media_type_, long num_)
    {
        switch (media_type_)
        {
            case CONTACTS:  numContacts = num_;break;
            case PHOTOS:    numPhotos = num_;break;
            case VIDEOS:    numVideos = num_;break;
            case APPS:      numApps = num_;break;
            case AUDIO:     numAudio = num_;break;
            case FILES:     numFiles = num_;break;
            case CALL_LOGS: numCallLogs = num_;break;
            case SMS:       numSMSLogs = num_;break;
            default:break;
        }
    }

    /**
     * E.g. 3 photos and 2 videos with every other count 0 gives 5.
     */
    public long getTotalMediaAllCategories()
    {
        return (numContacts + numPhotos + numVideos + numApps + numAudio + numFiles + numCallLogs + numSMSLogs);
    }
}

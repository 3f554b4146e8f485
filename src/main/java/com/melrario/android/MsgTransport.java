/*
 * Downloads the images of incoming messages one group at a time and attaches each file path to its
 * message. consumeNextDownloadGroup takes the oldest queued group, records a placeholder for each
 * unique ID, which maps it to a message ID and a participant string, and then starts
 * downloadMediaFromAWS on the UI thread. Each call to updateMessageWithPathToImage attaches one
 * path, saves the conversation and drops that placeholder. Once no placeholders remain, it removes
 * the transfer status view and starts the next group, so the queue moves forward only when a
 * group's images have all been reported. cancelAllDownloads empties both the queue and the
 * placeholders.
 */
package com.melrario.android;

import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.HashMap;

public class MsgTransport
{
    public static final int MSG_SEND_TYPE_SEND_BUTTON = 0;
    public static final int MSG_SEND_TYPE_SWIPE = 1;
    public static final int MSG_SEND_TYPE_CONVERSATION = 2;

    /**
     * downloadMediaFromAWS replaces this for each group; updateMessageWithPathToImage uses it, so
     * a download must have started before the last image arrives.
     */
    private Transport downloadTransport;

    // maps the unique ID of each incoming image to the message
    // it will be added to once downloaded
    private HashMap<String, ImagePlaceHolder> hmIncomingImageData = new HashMap<String, ImagePlaceHolder>();

    private ArrayList<DownloadGroup> downloadGroups = new ArrayList<DownloadGroup>();

    MainActivity mainActivity = null;

    public MsgTransport(MainActivity mainActivity_)
    {
        mainActivity = mainActivity_;
    }


    public void addDownloadGroup(ParseObject po_, String[] UIDs_, String participantsString_, String messageID_)
    {
        DownloadGroup group = new DownloadGroup(po_, UIDs_, participantsString_, messageID_);

        downloadGroups.add(group);
    }

    public void consumeNextDownloadGroup()
    {
        // An empty queue makes this a no-op, which ends the chain started from
        // updateMessageWithPathToImage.
        if(downloadGroups == null || downloadGroups.size() == 0) return;

        final DownloadGroup group = downloadGroups.get(0);

        // Placeholders are registered before the download starts, so that arriving images can find
        // their message.
        for(int i=0; i<group.UIDs.length; i++){
            addDownloadPlaceHolder(group.UIDs[i], group.messageID, group.participantsString);
        }

        // from a background thread, hand the download start to the UI thread
        Thread downloadThread = new Thread(new Runnable()
        {
            public void run()
            {
                mainActivity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        // The group is captured as final, so the removal below does not affect
                        // this pending download.
                        downloadMediaFromAWS(group.po, group.UIDs.length, group.UIDs);
                    }
                });
            }
        });

        downloadThread.start();

        // The group leaves the queue as soon as its download has been scheduled.
        downloadGroups.remove(0);
    }


    /**
     * A repeated unique ID replaces the earlier placeholder.
     */
    public void addDownloadPlaceHolder(String uniqueID_, String messageID_, String participantsString_)
    {
        ImagePlaceHolder iph = new ImagePlaceHolder(participantsString_, messageID_, false);
        hmIncomingImageData.put(uniqueID_, iph);
    }

    public void cancelAllDownloads()
    {
        if(downloadGroups!= null){
            downloadGroups.clear();
        }

        clearAllDownloadPlaceHolders();
    }

    public void removeDownloadPlaceHolder(String uniqueID_)
    {
        hmIncomingImageData.remove(uniqueID_);
    }

    public void clearAllDownloadPlaceHolders()
    {
        hmIncomingImageData.clear();
    }

    /**
     * True while any image of the current group has not been reported yet.
     */
    public boolean waitingForImage()
    {
        return hmIncomingImageData.size() > 0;
    }

    /**
     * Reads the device ID, OS, filenames and bucket from the Parse object and builds a new
     * Transport for every call.
     */
    public void downloadMediaFromAWS(ParseObject po_, int multifiles_, String[] UIDs)
    {

        // details of the upload from the sending device
        String deviceIDOfSendingDevice = po_.getString("deviceid");
        String osTypeOfSendingDevice = po_.getString("os");
        String objectID = po_.getObjectId();

        String spaceSeparatedFilenames = po_.getString("filename");

        String bucketStr = po_.getString("bucket");

        downloadTransport = new Transport(mainActivity, mainActivity.appG, true);
        downloadTransport.startParse(mainActivity);
        downloadTransport.Initialize(mainActivity);
        downloadTransport.sBucket = bucketStr;
        mainActivity.appG.thumbnailForDownload = null;
        downloadTransport.myLoc = mainActivity.myLoc;

        // UIDs must hold at least one entry, or this throws.
        mainActivity.incomingUID = UIDs[0];
        downloadTransport.uniqueIDs = UIDs;

        // Now kick off the download of the media.
        downloadTransport.downloadStuff(po_, objectID,
                deviceIDOfSendingDevice, osTypeOfSendingDevice, spaceSeparatedFilenames, multifiles_, true);

    }

    /**
     * An unknown unique ID is only logged, and the queue does not advance.
     */
    public void updateMessageWithPathToImage(String uniqueID_, String pathToImage_)
    {
        ImagePlaceHolder iph = hmIncomingImageData.get(uniqueID_);

        if (iph != null) {
            MsgConversation conv = mainActivity.msgConversationManager.getConversationMatchingParticipantString(iph.conversationParticipantsString);

            if(conv != null){
                MsgMessage msg = conv.getMessage(iph.messageID);

                if(msg != null){
                    msg.addPathToImage(pathToImage_);
                }

                // The conversation is saved even when the message was not found, and the
                // placeholder is dropped either way.
                mainActivity.msgConversationManager.saveConversation(conv);
            }
            removeDownloadPlaceHolder(uniqueID_);

            if(waitingForImage()){
                // still waiting
                System.out.println("updateMessageWithPathToImage: still waiting: " + hmIncomingImageData.size());
            } else {
                // we have all our files

                downloadTransport.removeTransferStatusView(0, "msg", "");

                // Pauses the calling thread for 300 ms before the next group starts; an interrupt
                // is ignored.
                try{Thread.sleep(300);} catch (Exception e){};

                consumeNextDownloadGroup();
            }

        } else {
            System.out.println("MsgTransport::updateMessageWithPathToImage: no message found for that uniqueID: " + uniqueID_);
        }
    }

    /**
     * One queued download: the Parse object, its image IDs and the message that the images belong
     * to.
     */
    private class DownloadGroup
    {
        public ParseObject po = null;
        public String[] UIDs = null;
        public String participantsString = "";
        public String messageID = "";

        DownloadGroup(ParseObject po_, String[] UIDs_, String participantsString_, String messageID_){
            po = po_;
            UIDs = UIDs_;
            participantsString = participantsString_;
            messageID = messageID_;
        }
    }

    // links an incoming image to the message it belongs to
    private class ImagePlaceHolder
    {
        public String conversationParticipantsString = "";
        public String messageID = "";

        ImagePlaceHolder(String conversationParticipantsString_, String messageID_,  boolean dummy)
        {
            conversationParticipantsString = conversationParticipantsString_;
            messageID = messageID_;
        }
    }
}

/*
 * Declares the callbacks through which an implementer is told about initialization, invites,
 * bundles, transfer progress, SMS import and data connections. Every method is void except
 * getContactIDForPhoneNumber.
 */
package com.melrario.lightning;

import java.util.ArrayList;

public interface MelraRioSDKInterface
{
    void onInit(Error error);
    /**
     * The only method that returns a value: the implementer maps a phone number to a contact ID.
     */
    String getContactIDForPhoneNumber(String number_);
    void onInviteCreated(String code_, boolean countLimitReached_);
    void onNewFileAvailable(String bundleId_);
    /**
     * Overload of the bundle-ID form that takes a file name and its number instead.
     */
    void onNewFileAvailable(String fileName_, int fileNumber);
    void onNewInviteFriendAdded(String uniqueUserID_, String deviceName_);
    void onInvalidCode(String code_, boolean isMySelf_);
    void onBundleAvailable(BundleMetaData bundleMetaData_, FBInviteTable receiver_);
    void onPairingBundleForOngoingDupSendQueryResult(BundleMetaData bundleMetaData_);
    void onTransferDownloadFileStarted(String filePath_);
    void onTransferSendFileStarted(String filePath_, String deviceID_, long currentIndex_, long total_);
    void onTransferProgressPaused(int seconds_to_resume_);
    void onTransferProgressResumed();
    void onBundleISentAcknowledged(boolean isExperiencingNetworkError_, BundleMetaData bundleMetaData_, boolean isDuplicate_);
    /**
     * isSender_ tells which side is reporting, and the trailing flags say whether the bundle was
     * real time, used the cloud, or was a duplicate.
     */
    void onTransferComplete(boolean isSender_, boolean isError_, int fileIndex_, int currentIndex_, String device_receiver_id_, String bundleID_, ArrayList<Device> deviceList_, boolean isBundleMetaRealTime_, boolean isUsingCloud_, boolean isDuplicate_);
    /**
     * The remaining time arrives as a String, not a number.
     */
    void onTransferProgress(boolean isSender_, String bundleID_, long bytesSent_, long totalBytes_, int currentIndex_, int total_, String remainingTimeInMilliseconds_);
    void onSMSImportStart(int total_, int duplicatesSkipped_);
    void onSMSImportProgress(int total_, int complete_, boolean isSuccess_);
    void onSMSImportComplete(int total_, int complete_, boolean isSuccess_);
    void onTransferTypeDecided(MelraRioSDK.TRANSFER_TYPE transferType_);
    void onDuplicateFinished(boolean isSender_);
    void onOtherDeviceCanceled(boolean isMediaBundle_, boolean isSender_, boolean isDuplicate_);
    void onDataConnection(boolean isRealTime_, String ssid_, String port_, BundleMetaData bundleMetaData_);
    void onDataConnectionClosed();
}

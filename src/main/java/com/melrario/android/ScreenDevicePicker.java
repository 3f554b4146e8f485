/*
 * Keeps two lists of DeviceListItem, friends and non-friends, behind adapters that are built once
 * and attached again each time showScreen inflates the layout. The SDK's onDeviceListChanged
 * callback rebuilds both lists on the UI thread and keeps the selection by device ID. The file
 * paths must be set with setPathsOfFilesToSend before sendToDevices or startSendWithCode reads
 * them. Sending resets the selection, and registerDeviceListener must be called before any list
 * updates arrive.
 */
package com.melrario.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrario.lightning.BundleNumEachMediaType;
import com.melrario.lightning.Device;
import com.melrario.lightning.DeviceListListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the devices the SDK reports (friends online and offline; devices on the same Wi-Fi or nearby)
 * and sends the chosen files to them, with a code, or through an invite.
 */
public class ScreenDevicePicker implements DeviceListListener {

    private static final String TAG = "ScreenDevicePicker";

    private MainActivity mainActivity;

    ListView listFriends;
    ListView listNonFriends;
    private ArrayList<DeviceListItem> friendItems = new ArrayList<DeviceListItem>();
    private ArrayList<DeviceListItem> nonFriendItems = new ArrayList<DeviceListItem>();
    private DeviceListAdapter friendsAdapter;
    private DeviceListAdapter nonFriendsAdapter;

    private ArrayList<String> pathsOfFilesToSend = null;
    private boolean askTutorialFlag = true;

    public ScreenDevicePicker(MainActivity mainActivity_) {
        mainActivity = mainActivity_;
        // The adapters hold the item lists themselves. fillItems changes those lists in place
        // rather than replacing them, so the adapters stay valid.
        friendsAdapter = new DeviceListAdapter(mainActivity, friendItems);
        nonFriendsAdapter = new DeviceListAdapter(mainActivity, nonFriendItems);
    }

    public void showScreen() {
        // setContentView replaces every view, so the lists, adapters and click listeners are bound
        // again on each call.
        mainActivity.setContentView(R.layout.screen_device_picker);

        ImageView backIV = (ImageView) mainActivity.findViewById(R.id.banner_back);
        backIV.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        TextView titleTV = (TextView) mainActivity.findViewById(R.id.banner_text);
        titleTV.setTypeface(mainActivity.appG.tfBold);

        listFriends = (ListView) mainActivity.findViewById(R.id.device_picker_friends);
        listFriends.setAdapter(friendsAdapter);
        listNonFriends = (ListView) mainActivity.findViewById(R.id.device_picker_nearby);
        listNonFriends.setAdapter(nonFriendsAdapter);

        RelativeLayout codeRL = (RelativeLayout) mainActivity.findViewById(R.id.device_picker_send_with_code);
        codeRL.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startSendWithCode(ScreenSendWithCode.MODE.ADD_DEVICE, null);
            }
        });
        RelativeLayout inviteRL = (RelativeLayout) mainActivity.findViewById(R.id.device_picker_invite);
        inviteRL.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mainActivity.createInvite(true);
            }
        });
        RelativeLayout sendBarRL = (RelativeLayout) mainActivity.findViewById(R.id.device_picker_send_bar);
        sendBarRL.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Passing null devices makes sendToDevices use whatever is selected in the two
                // lists.
                sendToDevices(null, null, null);
            }
        });

        // determineSendBar looks the bar up by id, so it has to run after setContentView.
        determineSendBar();
        // A first-time user with nobody to send to is walked through sending with a code.
        if (askTutorialFlag && mainActivity.getIsShowingTutorials()) {
            mainActivity.utils.showAlertMessage(mainActivity.getFSString(R.string.DEVICE_PICKER_TUTORIAL));
        }
        // The flag goes back to true after every showing, so setAskTutorialFlag(false) skips the
        // tutorial check for the next showScreen only.
        askTutorialFlag = true;
    }

    public void onBackPressed() {
        mainActivity.viewManager.setScreen(ViewManager.SCREEN.FILE_PICKER);
    }

    public void registerDeviceListener() {
        mainActivity.melraRioSDK.setDeviceListListener(this);
    }

    /**
     * Called by the SDK on any thread; the lists are rebuilt on the UI thread, keeping the selection
     * of devices still listed.
     */
    @Override
    public void onDeviceListChanged(final HashMap<String, ArrayList<Device>> devices_) {
        Log.d(TAG, "onDeviceListChanged");
        // This call runs on the SDK's calling thread with the raw same-Wi-Fi list, before the list
        // rebuild is posted to the UI thread.
        mainActivity.viewManager.screenWizardPickRecvDevice.setDevicesSameWiFi(listOrEmpty(devices_, KEY_ANYBODY_SAME_WIFI));
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Friends are filled first because the non-friend pass skips every ID already in
                // friendItems.
                fillItems(friendItems, true, listOrEmpty(devices_, KEY_FRIENDS_ONLINE), listOrEmpty(devices_, KEY_FRIENDS_OFFLINE));
                fillItems(nonFriendItems, false, listOrEmpty(devices_, KEY_ANYBODY_SAME_WIFI), listOrEmpty(devices_, KEY_NOT_FRIENDS_NEARBY));
                friendsAdapter.notifyDataSetChanged();
                nonFriendsAdapter.notifyDataSetChanged();
                // The bar belongs to this screen's layout, so it is only updated while the device
                // picker is the current screen.
                if (ViewManager.SCREEN.DEVICE_PICKER == mainActivity.viewManager.getCurrentScreen()) {
                    determineSendBar();
                }
            }
        });
    }

    private static ArrayList<Device> listOrEmpty(HashMap<String, ArrayList<Device>> devices_, String key_) {
        // A null map or a missing key gives an empty list, so fillItems never receives null.
        ArrayList<Device> list = devices_ == null ? null : devices_.get(key_);
        return list == null ? new ArrayList<Device>() : list;
    }

    private void fillItems(ArrayList<DeviceListItem> items_, boolean friends_, ArrayList<Device> first_, ArrayList<Device> second_) {
        // Selection is saved by deviceID because the old items are replaced by new ones. For
        // example, if A is selected and the update lists A and B, the new A item is selected and B
        // is not; if A is no longer listed, its selection is dropped.
        ArrayList<String> selectedIDs = new ArrayList<String>();
        for (DeviceListItem item : items_) {
            if (item.selectedFlag) selectedIDs.add(item.device.deviceID);
        }
        items_.clear();
        // Entries from first_ come before those from second_, so when a device appears in both,
        // the first_ copy is the one kept.
        ArrayList<Device> all = new ArrayList<Device>(first_);
        all.addAll(second_);
        ArrayList<String> listedIDs = new ArrayList<String>();
        // A friend on the same Wi-Fi is listed among the friends only.
        if (!friends_) {
            // For the non-friend list, the seen set starts with the friend IDs, so friends are
            // never listed again here.
            for (DeviceListItem item : friendItems) listedIDs.add(item.device.deviceID);
        }
        for (Device dd : all) {
            // A device on the same Wi-Fi can be nearby as well: it is listed once.
            if (listedIDs.contains(dd.deviceID)) continue;
            listedIDs.add(dd.deviceID);
            DeviceListItem item = new DeviceListItem(dd);
            item.friendFlag = friends_;
            item.selectedFlag = selectedIDs.contains(dd.deviceID);
            items_.add(item);
        }
    }

    /**
     * Friends come before non-friends, and sendToDevices uses the first device's name for the
     * progress screen.
     */
    private ArrayList<Device> getSelectedDevices() {
        ArrayList<Device> devices = new ArrayList<Device>();
        for (DeviceListItem item : friendItems) {
            if (item.selectedFlag) devices.add(item.device);
        }
        for (DeviceListItem item : nonFriendItems) {
            if (item.selectedFlag) devices.add(item.device);
        }
        return devices;
    }

    /**
     * The send bar shows while at least one device is selected.
     */
    public void determineSendBar() {
        View sendBar = mainActivity.findViewById(R.id.device_picker_send_bar);
        if (sendBar != null) {
            sendBar.setVisibility(getSelectedDevices().size() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sends the paths set by setPathsOfFilesToSend to devices_, or, when it is null, to the devices
     * selected in the lists; with an invite node the files go to the invite instead.
     */
    public void sendToDevices(String inviteNodeID_, BundleNumEachMediaType bundleNumEachMediaType_, ArrayList<Device> devices_) {
        ArrayList<Device> devices = devices_ != null ? devices_ : getSelectedDevices();
        // Without an invite and with no devices, nothing is sent and the current selections are
        // kept.
        if (inviteNodeID_ == null && devices.size() == 0) {
            return;
        }
        // A send is real-time only with no invite and exactly one online device. Two online
        // devices, or one offline device, count as non-real-time.
        boolean realTime = inviteNodeID_ == null && devices.size() == 1 && devices.get(0).online;
        mainActivity.rememberSendType(realTime ? AppTracker.TRANSFER_TYPE.DEVICE_REALTIME : AppTracker.TRANSFER_TYPE.DEVICE_NON_REALTIME, devices.size());

        // When an invite node is given, null is passed instead of the devices, so the files go to
        // the invite.
        mainActivity.melraRioSDK.startSendWithDevices(pathsOfFilesToSend, inviteNodeID_ == null ? devices : null,
                mainActivity.appRMS.getPrefSendCompressed(), inviteNodeID_, bundleNumEachMediaType_);

        if (inviteNodeID_ == null) {
            // Null paths count as zero files. The list here is non-empty because of the earlier
            // check, so get(0) is safe.
            mainActivity.viewManager.screenProgress.setNumFilesThisTransfer(pathsOfFilesToSend == null ? 0 : pathsOfFilesToSend.size());
            mainActivity.viewManager.screenProgress.setInitiator(true);
            mainActivity.viewManager.setScreen(ViewManager.SCREEN.PROGRESS);
            // Only the first device's name is passed; the boolean tells the progress screen
            // whether there were more.
            mainActivity.viewManager.screenProgress.setOtherDeviceName(true, devices.get(0).deviceName, devices.size() > 1, false);
        }
        // Selections are cleared in both lists after the send starts. The adapters are not
        // notified here.
        for (DeviceListItem item : friendItems) item.selectedFlag = false;
        for (DeviceListItem item : nonFriendItems) item.selectedFlag = false;
    }

    /**
     * Shows a new code on the send-with-code screen and waits at that code for the receiver.
     */
    public void startSendWithCode(ScreenSendWithCode.MODE mode_, BundleNumEachMediaType bundleNumEachMediaType_) {
        // The code is fetched once, so the same value is shown on screen and given to the SDK.
        String code = mainActivity.melraRioSDK.getSendCode();
        mainActivity.rememberSendType(AppTracker.TRANSFER_TYPE.CODE, 0);
        mainActivity.viewManager.setScreen(ViewManager.SCREEN.SEND_WITH_CODE);
        mainActivity.viewManager.screenSendWithCode.setMode(mode_);
        mainActivity.viewManager.screenSendWithCode.setCode(code);
        mainActivity.melraRioSDK.startSendWithRTCode(pathsOfFilesToSend, code,
                mainActivity.appRMS.getPrefSendCompressed(), bundleNumEachMediaType_);
    }

    public void askConfirmDeleteDevice(final Device device_) {
        new AlertDialog.Builder(mainActivity)
                .setTitle(mainActivity.getFSString(R.string.ARE_YOU_SURE))
                .setMessage(device_.deviceName)
                .setPositiveButton(mainActivity.getFSString(R.string.YES), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The delete happens only on YES; the local lists are not changed here.
                        mainActivity.melraRioSDK.deleteFriendDevice(device_.deviceID);
                    }
                })
                .setNegativeButton(mainActivity.getFSString(R.string.NO), null)
                .show();
    }

    public void setPathsOfFilesToSend(ArrayList<String> paths_) {
        // The list is kept by reference and read later by both send paths.
        pathsOfFilesToSend = paths_;
    }

    public ArrayList<String> getPathsOfFilesToSend() {
        return pathsOfFilesToSend;
    }

    public void clearPathsOfFilesToSend() {
        pathsOfFilesToSend = null;
    }

    public void setAskTutorialFlag(boolean flag_) {
        askTutorialFlag = flag_;
    }

    /**
     * This counts the nearby list after de-duplication against friends, not the raw SDK lists.
     */
    public int getNumNearbyDevices() {
        return nonFriendItems.size();
    }

    public int getNumPastDevices() {
        return friendItems.size();
    }
}

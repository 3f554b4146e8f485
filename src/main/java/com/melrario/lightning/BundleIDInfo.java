package com.melrario.lightning;

//IDs needed to reference a pairing bundle's location in firebase
public class BundleIDInfo {
    public String bundleID;
    public String code;
    public String recipientID;
    public String senderID;

    public BundleIDInfo(String bundleID_, String code_, String recipientID_, String senderID_) {
        bundleID = bundleID_;
        code = code_;
        recipientID = recipientID_;
        senderID = senderID_;
    }
}

/*
 * Subclasses EditTextPreference so that, when its dialog closes, the typed text and whether the
 * dialog was confirmed are passed to an AppPreferences callback set by setCallback.
 */
package com.melrario.android;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * The password entry of AppPreferences: hands the typed text to AppPreferences when its dialog closes.
 */
public class MyEditTextPreference extends EditTextPreference {

    private AppPreferences callback;

    public MyEditTextPreference(Context context_, AttributeSet attrs_) {
        super(context_, attrs_);
    }

    public void setCallback(AppPreferences callback_) {
        callback = callback_;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult_) {
        // The superclass runs first, so its normal handling of a confirmed dialog happens before
        // the callback is called.
        super.onDialogClosed(positiveResult_);
        if (callback != null) {
            // The text is passed even when the dialog is cancelled, so the callback must check
            // positiveResult_ before using it.
            callback.onPasswordDialogDismissed(positiveResult_, getEditText().getText().toString());
        }
    }
}

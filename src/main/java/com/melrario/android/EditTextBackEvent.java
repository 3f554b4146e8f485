/*
 * Subclasses EditText so that a listener hears about a back-key release that arrives before the
 * IME handles it, and passes it the field's current text.
 */
package com.melrario.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * An EditText that tells its EditTextImeBackListener when the back key closes the soft keyboard.
 */
public class EditTextBackEvent extends EditText {

    private EditTextImeBackListener onImeBack;

    public EditTextBackEvent(Context context_, AttributeSet attrs_) {
        super(context_, attrs_);
    }

    @Override
    public boolean onKeyPreIme(int keyCode_, KeyEvent event_) {
        // Only ACTION_UP is checked, so one press notifies the listener once rather than on both
        // key down and key up.
        if (keyCode_ == KeyEvent.KEYCODE_BACK && event_.getAction() == KeyEvent.ACTION_UP && onImeBack != null) {
            onImeBack.onImeBack(this, getText().toString());
        }
        // The event still goes to the superclass, so the keyboard closes as usual; the listener
        // only observes the key.
        return super.onKeyPreIme(keyCode_, event_);
    }

    public void setOnEditTextImeBackListener(EditTextImeBackListener listener_) {
        onImeBack = listener_;
    }
}

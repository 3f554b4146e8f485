/*
 * Callback that takes an EditTextBackEvent control and a text string.
 */
package com.melrario.android;

public interface EditTextImeBackListener { 
	public abstract void onImeBack(EditTextBackEvent ctrlEditText, String text);
}

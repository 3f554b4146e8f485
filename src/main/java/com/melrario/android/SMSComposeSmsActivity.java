/*
 * An activity class that adds nothing to AppCompatActivity.
 */
package com.melrario.android;

import android.support.v7.app.AppCompatActivity;

@SuppressWarnings("unused")
public class SMSComposeSmsActivity extends AppCompatActivity
{
}

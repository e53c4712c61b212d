/*
 * Base activity that gives subclasses a self reference, a log tag set to the runtime subclass's
 * simple name, and short toasts.
 */
package com.minonix.iportal;

import android.app.Activity;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class SudyActivity extends AppCompatActivity {
    protected Activity activity = this;
    protected final String TAG = getClass().getSimpleName();

    public void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}

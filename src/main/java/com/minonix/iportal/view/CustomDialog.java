/*
 * Base for dialogs with the app's dialog style: onCreate sets the layout given to the constructor
 * and then calls initViews.
 */
package com.minonix.iportal.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.minonix.iportal.R;

/** Dialog showing a layout; subclasses wire its views in initViews. */
public abstract class CustomDialog extends Dialog {

    private final int layout;

    public CustomDialog(Context context, int layout) {
        super(context, R.style.dialog);
        this.layout = layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set first so that findViewById in initViews can find the subclass's views.
        setContentView(layout);
        initViews();
    }

    /**
     * Called from onCreate, which Dialog runs the first time the dialog is shown.
     */
    public abstract void initViews();

    public void closeDialog() {
        dismiss();
    }
}

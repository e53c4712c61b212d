package com.minonix.iportal.util;

import android.app.Activity;
import android.view.ViewGroup;

/** Resizes the content view to the visible frame, so a soft keyboard does not cover inputs. */
public class AndroidBug5497Workaround {

    public static void assistActivity(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        AndroidBottomVirtualNav.assistActivity(content.getChildAt(0), activity);
    }
}

package com.minonix.iportal.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/** Keeps a view as tall as the window's visible frame (virtual navigation bar shown or hidden). */
public class AndroidBottomVirtualNav {

    public static void assistActivity(View content, Activity activity) {
        content.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect r = new Rect();
            content.getWindowVisibleDisplayFrame(r);
            ViewGroup.LayoutParams lp = content.getLayoutParams();
            if (r.height() > 0 && lp.height != r.height()) {
                lp.height = r.height();
                content.requestLayout();
            }
        });
    }
}

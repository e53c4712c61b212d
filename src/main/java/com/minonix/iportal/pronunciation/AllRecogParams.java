/*
 * Behaves exactly like CommonRecogParams; the constructor takes an activity and adds nothing.
 */
package com.minonix.iportal.pronunciation;

import android.app.Activity;

public class AllRecogParams extends CommonRecogParams {
    public AllRecogParams(Activity activity) {
    }
}

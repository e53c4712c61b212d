/* Stand-in for the terminal vendor's utility library (com.hzsun), which no registry serves. */
package com.hzsun.utility;

import android.util.Log;

public class Utility {
    public static void printLog(String message) {
        Log.i("Utility", message);
    }
}

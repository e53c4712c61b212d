/*
 * Holds the app's folder paths on external storage and reads a whole file as text.
 */
package com.minonix.iportal.util;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class FileUtil {
    /**
     * Built once at class load from the external storage root; the picture folder below derives
     * from it.
     */
    public static String PERSONAL_PATH = Environment.getExternalStorageDirectory() + "/iportal";
    public static String WEBVIEW_PICTURE_SOURCE = PERSONAL_PATH + "/picture";

    /** The whole file as UTF-8 text; "" when it cannot be read. */
    public static String read(File file) {
        // The buffer is sized from the file length at call time. A missing file makes the stream
        // constructor throw, and a file that shrinks makes readFully throw EOFException; both
        // return "".
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        } catch (IOException e) {
            SeuLogUtil.error(e);
            return "";
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }
}

package com.minonix.iportal.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.InputStream;
import java.net.URL;

/** QR check of an image: isQR and result describe the last image checked. */
public class ImageUtil {

    public static boolean isQR;
    public static Result result;

    /** Downloads the image at url and decodes a QR code from it; blocking. */
    public static void checkQR(String url) {
        try (InputStream in = new URL(url).openStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))));
            isQR = true;
        } catch (Exception e) {
            isQR = false;
        }
    }
}

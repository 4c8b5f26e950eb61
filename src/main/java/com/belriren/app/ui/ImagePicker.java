package com.belriren.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads the picture a gallery pick returned and keeps a JPEG copy of it for upload.
 */
public class ImagePicker {
    /** Pictures are scaled down by powers of two until neither side exceeds this. */
    private static final int MAX_IMAGE_SIDE = 2048;
    private static final String IMAGE_FILE_NAME = "picked_image.jpg";

    /**
     * The picked picture, or null when the pick was cancelled, returned no data or cannot be read.
     */
    public static Bitmap getImageFromResult(Context context, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return null;
        }
        Uri uri = data.getData();
        try {
            // First pass reads only the size, to pick a sample size that keeps the bitmap small.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(context, uri, options);

            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_IMAGE_SIDE) {
                options.inSampleSize *= 2;
            }
            return decode(context, uri, options);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the bitmap as a JPEG in the app's cache and returns the file's absolute path, or null
     * when there is no bitmap or it cannot be written. Each call replaces the previous file.
     */
    public static String saveImageToFile(Bitmap bitmap, Context context) {
        if (bitmap == null) {
            return null;
        }
        File file = new File(context.getCacheDir(), IMAGE_FILE_NAME);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                    return null;
                }
            } finally {
                out.close();
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}

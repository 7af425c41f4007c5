package com.selrilin.sdk.utils;

import android.media.ExifInterface;

import java.io.IOException;

/**
 * Image helpers of the SDK.
 */
public class ImageUtil {

    private static final MyLogger sLogger = MyLogger.getLogger("ImageUtil");

    private ImageUtil() {
    }

    /**
     * The clockwise rotation, in degrees, that the EXIF orientation of a JPEG asks for: 0, 90,
     * 180 or 270. Files without EXIF data, or that cannot be read, give 0.
     */
    public static int readPictureDegree(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            sLogger.w("readPictureDegree failed: " + e.getMessage());
            return 0;
        }
    }
}

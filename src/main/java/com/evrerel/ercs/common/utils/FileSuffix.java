package com.evrerel.ercs.common.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.evrerel.ercs.R;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * What the app does with a file by its suffix: the icon shown for it, whether the server can
 * preview it, and opening a local copy in another app.
 */
public class FileSuffix {

    /** Suffixes the server's document preview (type "doc") accepts. */
    private static final String[] PREVIEW_SUFFIXES = {
            "doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "txt"
    };

    /** Image suffixes (upper case, no dot), read from R.array.fileEndingImage by initData. */
    private static final Set<String> IMAGE_SUFFIXES = new HashSet<String>();

    /** Reads the image suffix list from the resources; called once at app start. */
    public static void initData(Context context) {
        synchronized (IMAGE_SUFFIXES) {
            IMAGE_SUFFIXES.clear();
            for (String ending : context.getResources().getStringArray(R.array.fileEndingImage)) {
                IMAGE_SUFFIXES.add(ending.replace(".", "").toUpperCase(Locale.US));
            }
        }
    }

    /**
     * Icon for a file with this suffix (e.g. "PDF", any case, no dot).
     */
    public static int getDrawableBySuffix(String suffix) {
        String key = suffix == null ? "" : suffix.toUpperCase(Locale.US);
        synchronized (IMAGE_SUFFIXES) {
            if (IMAGE_SUFFIXES.contains(key)) {
                return R.drawable.public_image_default;
            }
        }
        return R.drawable.cloud_doc;
    }

    /** True if the server can show this file as a web page (documents, PDF, text). */
    public static boolean canPreview(String fileName, Context context) {
        String suffix = suffixOf(fileName);
        for (String s : PREVIEW_SUFFIXES) {
            if (s.equals(suffix)) {
                return true;
            }
        }
        return false;
    }

    /** True if the name ends with one of the endings (ignoring case), e.g. ".png". */
    public static boolean checkEndsWithInStringArray(String fileName, String[] endings) {
        if (fileName == null || endings == null) {
            return false;
        }
        String name = fileName.toLowerCase(Locale.US);
        for (String ending : endings) {
            if (name.endsWith(ending.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /** Opens the local file in an app that can view its type. */
    public static void OpenFileIntent(File file, Context context) {
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffixOf(file.getName()));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), mime != null ? mime : "*/*");
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "没有可以打开该文件的应用", Toast.LENGTH_SHORT).show();
        }
    }

    /** Lower-case text after the last dot, or "". */
    private static String suffixOf(String fileName) {
        if (fileName == null || fileName.lastIndexOf('.') < 0) {
            return "";
        }
        return fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US);
    }
}

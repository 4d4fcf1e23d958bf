package com.example.admin.thermalprinter.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

public class FilePathUtil {
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * A document id such as primary:Pictures/a.png names a volume and a path on it; the primary
     * volume is the external storage directory, another one is mounted under /storage.
     */
    public static String getPath(Context context, Uri uri) {
        String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
        String volume = "primary".equalsIgnoreCase(split[0]) ? Environment.getExternalStorageDirectory().getPath() : "/storage/" + split[0];
        return volume + "/" + split[1];
    }
}

// Stand-in for the NetEase IM chat kit (com.netease.nim.uikit), over the IM SDK stand-in.
package com.netease.nim.uikit.common.util.file;

import java.util.Locale;

public class FileUtil {
    /** For example 512B, 1.5KB, 2.0MB. */
    public static String formatFileSize(long size) {
        String[] units = {"B", "KB", "MB", "GB"};
        double v = size;
        int u = 0;
        while (v >= 1024 && u < units.length - 1) {
            v /= 1024;
            u++;
        }
        return u == 0 ? size + "B" : String.format(Locale.US, "%.1f%s", v, units[u]);
    }

    /** The text after the last dot of the file name, or "". */
    public static String getExtensionName(String filename) {
        int slash = filename == null ? -1 : filename.lastIndexOf('/');
        int dot = filename == null ? -1 : filename.lastIndexOf('.');
        return dot > slash ? filename.substring(dot + 1) : "";
    }
}

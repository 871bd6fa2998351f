// Stand-in for the NetEase IM chat kit (com.netease.nim.uikit), over the IM SDK stand-in.
package com.netease.nim.uikit.common.util.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.netease.nim.uikit.common.util.storage.StorageType;
import com.netease.nim.uikit.common.util.storage.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;

public class ImageUtil {
    private static final int THUMB_SIZE = 350;

    public static boolean isGif(String extension) {
        return "gif".equalsIgnoreCase(extension);
    }

    /** Writes a JPEG at most THUMB_SIZE px a side to the thumb dir, same file name; its path, or null. */
    public static String makeThumbnail(File imageFile) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getPath(), o);
        if (o.outWidth <= 0 || o.outHeight <= 0) return null;
        int sample = 1;
        while (Math.max(o.outWidth, o.outHeight) / (sample * 2) >= THUMB_SIZE) sample *= 2;
        o.inJustDecodeBounds = false;
        o.inSampleSize = sample;
        Bitmap b = BitmapFactory.decodeFile(imageFile.getPath(), o);
        if (b == null) return null;
        String path = StorageUtil.getWritePath(imageFile.getName(), StorageType.TYPE_THUMB_IMAGE);
        try (FileOutputStream out = new FileOutputStream(path)) {
            b.compress(Bitmap.CompressFormat.JPEG, 80, out);
            return path;
        } catch (Exception e) {
            return null;
        } finally {
            b.recycle();
        }
    }
}

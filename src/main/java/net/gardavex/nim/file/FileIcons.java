package net.gardavex.nim.file;

import com.netease.nim.uikit.common.util.file.FileUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.gardavex.nim.R;

/** Icons of files by their name's extension. */
public class FileIcons {
    private static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");

    /** The picture icon for image files, the file icon for any other. */
    public static int smallIcon(String fileName) {
        String ext = FileUtil.getExtensionName(fileName).toLowerCase(Locale.ROOT);
        return IMAGES.contains(ext) ? R.drawable.ic_image_holder : R.drawable.icon_file_chat;
    }
}

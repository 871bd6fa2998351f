// Stand-in for the NetEase IM SDK (a closed cloud service): in-memory, one device.
package com.netease.nimlib.sdk.msg.attachment;

import com.netease.nimlib.sdk.misc.DirCacheFileType;

import java.io.File;

public class ImageAttachment extends FileAttachment {
    public ImageAttachment(File file, String displayName, String fileName) {
        super(file, displayName, fileName);
    }

    @Override
    protected DirCacheFileType dirType() {
        return DirCacheFileType.IMAGE;
    }
}

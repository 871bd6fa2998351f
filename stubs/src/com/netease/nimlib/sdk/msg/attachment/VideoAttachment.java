// Stand-in for the NetEase IM SDK (a closed cloud service): in-memory, one device.
package com.netease.nimlib.sdk.msg.attachment;

import com.netease.nimlib.sdk.misc.DirCacheFileType;

import java.io.File;

public class VideoAttachment extends FileAttachment {
    private final long duration;

    public VideoAttachment(File file, String displayName, String fileName, long duration) {
        super(file, displayName, fileName);
        this.duration = duration;
    }

    @Override
    protected DirCacheFileType dirType() {
        return DirCacheFileType.VIDEO;
    }

    /** Milliseconds. */
    public long getDuration() {
        return duration;
    }
}

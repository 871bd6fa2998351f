// Stand-in for the NetEase IM SDK (a closed cloud service): in-memory, one device.
package com.netease.nimlib.impl;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.misc.DirCacheFileType;
import com.netease.nimlib.sdk.misc.MiscService;

import java.io.File;
import java.util.List;

final class MiscServiceImpl implements MiscService {
    @Override
    public InvocationFuture<Long> getSizeOfDirCache(List<DirCacheFileType> types, long startTime, long endTime) {
        long size = 0;
        for (DirCacheFileType t : types) for (File f : Core.files(t)) if (in(f, startTime, endTime)) size += f.length();
        return Future.ok(size);
    }

    @Override
    public InvocationFuture<Void> clearDirCache(List<DirCacheFileType> types, long startTime, long endTime) {
        for (DirCacheFileType t : types) for (File f : Core.files(t)) if (in(f, startTime, endTime)) f.delete();
        return Future.ok(null);
    }

    private static boolean in(File f, long start, long end) {
        return f.lastModified() >= start && (end == 0 || f.lastModified() <= end);
    }
}

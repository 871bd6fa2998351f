// Stand-in for the NetEase IM SDK (a closed cloud service): in-memory, one device.
package com.netease.nimlib.sdk.msg.attachment;

import com.netease.nimlib.impl.Core;
import com.netease.nimlib.sdk.misc.DirCacheFileType;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * A file sent with a message. The sender holds it at path; sending puts a copy under the SDK dir
 * (url, a file: URI), and a receiver gets it at getPathForSave() through MsgService.downloadAttachment.
 */
public class FileAttachment implements MsgAttachment {
    private String path;
    private final long size;
    private final String displayName;
    private final String extension;
    private final String fileName;
    private String url;

    public FileAttachment(File file, String displayName, String fileName) {
        path = file.getPath();
        size = file.length();
        this.displayName = displayName;
        String n = file.getName();
        extension = n.lastIndexOf(".") > 0 ? n.substring(n.lastIndexOf(".") + 1) : "";
        this.fileName = fileName;
    }

    protected DirCacheFileType dirType() {
        return DirCacheFileType.OTHER;
    }

    public String getPath() {
        return path != null && new File(path).exists() ? path : null;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPathForSave() {
        return Core.dir(dirType()) + "/" + fileName + (extension.isEmpty() ? "" : "." + extension);
    }

    public String getThumbPathForSave() {
        return Core.dir(DirCacheFileType.THUMB) + "/" + fileName;
    }

    /** The thumbnail fetched by downloadAttachment(message, true), if any. */
    public String getThumbPath() {
        return new File(getThumbPathForSave()).exists() ? getThumbPathForSave() : null;
    }

    public long getSize() {
        return size;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getExtension() {
        return extension;
    }

    public String getFileName() {
        return fileName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toJson(boolean send) {
        try {
            return new JSONObject().put("name", displayName).put("size", size).put("ext", extension)
                    .put("url", url).put("path", send ? null : path).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}

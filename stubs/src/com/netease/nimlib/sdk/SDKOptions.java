// Stand-in for the NetEase IM SDK (a closed cloud service): in-memory, one device.
package com.netease.nimlib.sdk;

public class SDKOptions {
    /** Root of the SDK files (attachments, thumbnails); null: the app cache dir + "/nim". */
    public String sdkStorageRootPath;
    public StatusBarNotificationConfig statusBarNotificationConfig;
}

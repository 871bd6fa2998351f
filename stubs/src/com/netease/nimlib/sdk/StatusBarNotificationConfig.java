// Stand-in for the NetEase IM SDK (a closed cloud service): in-memory, one device.
package com.netease.nimlib.sdk;

import android.app.Activity;

import java.io.Serializable;

/** Kept by NIMClient; this stand-in posts no notifications (no other device sends to it). */
public class StatusBarNotificationConfig implements Serializable {
    public boolean ring = true;
    public boolean vibrate = true;
    public boolean hideContent;
    public int notificationSmallIconId;
    public Class<? extends Activity> notificationEntrance;
}

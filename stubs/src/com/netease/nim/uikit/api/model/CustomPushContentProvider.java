// Stand-in for the NetEase IM chat kit (com.netease.nim.uikit), over the IM SDK stand-in.
package com.netease.nim.uikit.api.model;

import com.netease.nimlib.sdk.msg.model.IMMessage;

/** Push text of a message; kept by NimUIKit (the SDK stand-in sends no pushes). */
public interface CustomPushContentProvider {
    String getPushContent(IMMessage message);
}

// Stand-in for the NetEase IM chat kit (com.netease.nim.uikit), over the IM SDK stand-in.
package com.netease.nim.uikit.api.model;

/** The online state line shown under a P2P chat title. */
public interface OnlineStateContentProvider {
    String getDetailDisplay(String account);
}

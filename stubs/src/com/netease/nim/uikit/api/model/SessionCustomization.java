// Stand-in for the NetEase IM chat kit (com.netease.nim.uikit), over the IM SDK stand-in.
package com.netease.nim.uikit.api.model;

import com.netease.nim.uikit.business.session.actions.BaseAction;

import java.util.ArrayList;

/** What the chat window adds to the text box: one button per action. */
public class SessionCustomization {
    public ArrayList<BaseAction> actions;
}

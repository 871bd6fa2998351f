// Stand-in for the NetEase IM chat kit (com.netease.nim.uikit), over the IM SDK stand-in.
package com.netease.nim.uikit.common.ui.drop;

/** The drag-to-clear unread bubble. */
public class DropCover {
    public interface IDropCompletedListener {
        /** id: the dragged item (a RecentContact, or "0" for all); explosive: dropped to clear. */
        void onCompleted(Object id, boolean explosive);
    }
}

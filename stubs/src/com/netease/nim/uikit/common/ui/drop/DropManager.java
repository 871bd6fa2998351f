// Stand-in for the NetEase IM chat kit (com.netease.nim.uikit), over the IM SDK stand-in.
package com.netease.nim.uikit.common.ui.drop;

import java.util.ArrayList;
import java.util.List;

/** While a bubble is dragged the list is not touchable; the drop end is reported to listeners. */
public class DropManager {
    private static final DropManager instance = new DropManager();
    private final List<DropCover.IDropCompletedListener> listeners = new ArrayList<>();
    private boolean touchable = true;

    public static DropManager getInstance() {
        return instance;
    }

    public boolean isTouchable() {
        return touchable;
    }

    /** A drag started. */
    public void down() {
        touchable = false;
    }

    /** The drag ended; explosive: the item was dropped to clear it. */
    public void up(Object id, boolean explosive) {
        touchable = true;
        for (DropCover.IDropCompletedListener l : new ArrayList<>(listeners)) l.onCompleted(id, explosive);
    }

    public void addDropCompletedListener(DropCover.IDropCompletedListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeDropCompletedListener(DropCover.IDropCompletedListener listener) {
        listeners.remove(listener);
    }
}

// Stand-in for the NetEase IM chat kit (com.netease.nim.uikit), over the IM SDK stand-in.
package com.netease.nim.uikit.business.session.helper;

import java.util.ArrayList;
import java.util.List;

/** Passes "the user picked question menuid" from a message item to whoever answers it. */
public class MessageListPanelHelper {
    public interface AnswerObserver {
        void onAnswer(int menuid);
    }

    private static final MessageListPanelHelper instance = new MessageListPanelHelper();
    private final List<AnswerObserver> observers = new ArrayList<>();

    public static MessageListPanelHelper getInstance() {
        return instance;
    }

    public void registerObserver(AnswerObserver observer, boolean register) {
        observers.remove(observer);
        if (register) observers.add(observer);
    }

    public void notifyAnswer(int menuid) {
        for (AnswerObserver o : new ArrayList<>(observers)) o.onAnswer(menuid);
    }
}

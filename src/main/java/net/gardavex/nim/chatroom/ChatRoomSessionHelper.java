package net.gardavex.nim.chatroom;

/** Customizes the kit's chat room window; the app opens no chat rooms, so there is nothing to set. */
public class ChatRoomSessionHelper {
    public static void init() {
    }
}

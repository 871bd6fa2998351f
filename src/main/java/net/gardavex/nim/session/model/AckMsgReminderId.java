/*
 * Integer ids that tell the read-member list (1) from the unread one (0).
 */
package net.gardavex.nim.session.model;

public class AckMsgReminderId {

	/**
	 * 对应已读人员消息id
	 */
	public final static int READ = 1;
	/**
	 * 对应未读人员消息id
	 */
	public final static int UNREAD = 0;
}

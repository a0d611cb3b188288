/*
 * Abstract serializable base for items in a chat. It carries the window the item belongs to, its
 * direction, a group window id, a time value and a chat id. The fields are protected, so
 * subclasses can read and write them directly as well as through the accessors.
 */
package com.synozo.android.beans;

import java.io.Serializable;

public abstract class ChatElement implements Serializable {

    private static final long serialVersionUID = 8587942061966107788L;

    protected long chatWindowId;

    protected boolean outgoing;

    protected long groupChatWindowId;

    /**
     * Stored as a double; nothing here fixes its unit or origin.
     */
    protected double time;

    protected long chatId;



    public long getChatWindowId() {
        return chatWindowId;
    }

    public void setChatWindowId(long chatWindowId) {
        this.chatWindowId = chatWindowId;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public void setOutgoing(boolean outgoing) {
        this.outgoing = outgoing;
    }

    public long getGroupChatWindowId() {
        return groupChatWindowId;
    }

    public void setGroupChatWindowId(long groupChatWindowId) {
        this.groupChatWindowId = groupChatWindowId;
    }

    /**
     * @return the time
     */
    public double getTime() {
        return time;
    }

    /**
     * @param time
     *            the time to set
     */
    public void setTime(double time) {
        this.time = time;
    }

    /**
     * @return the chatId
     */
    public long getChatId() {
        return chatId;
    }

    /**
     * @param chatId the chatId to set
     */
    public void setChatId(long chatId) {
        this.chatId = chatId;
    }
}

/*
 * Holds a ChatWindow and a separate per-person message counter. print writes the window's
 * nickname, source jid and status to the debug log, or the word "blank" when no window is set.
 */
package com.synozo.android.beans;

import com.synozo.android.utils.LogUtility;

public class Person {

        private static String TAG = "Person";

        public enum PresenceStatus {OFFLINE,ONLINE,AWAY,BUSY};
        private int messageCount;

        public Person() {

        }

        /**
         * Same as the empty constructor followed by setChatWindow. A null window is accepted and
         * only changes what print logs.
         */
        public Person(ChatWindow chatWindow) {
            setChatWindow(chatWindow);

        }

        private ChatWindow chatWindow;

        public void print() {
            if (chatWindow != null) {
                LogUtility.debug(TAG, "Name: " + chatWindow.getNickname());
                LogUtility.debug(TAG, "jitid: " + chatWindow.getSourceJid());
                LogUtility.debug(TAG, "status: " + chatWindow.getStatus());
            } else
                LogUtility.debug(TAG, "blank ");
        }

        public int getMessageCount() {
            return messageCount;
        }

        public void setMessageCount(int messageCount) {
            this.messageCount = messageCount;
        }

        public ChatWindow getChatWindow() {
            return chatWindow;
        }

        public void setChatWindow(ChatWindow chatWindow) {
            this.chatWindow = chatWindow;
        }

    }

package com.synozo.android.adpaters;

/**
 * The interface Types ef list items in chat area
 */
public interface ListViewItem {

    /**
     * Gets item type.
     *
     * @return the item type
     */
    int getItemType();

    /**
     * The constant UNREAD_MESSAGE.
     */
    int UNREAD_MESSAGE = 0;
    /**
     * The constant CHAT_MESSAGE_SEND.
     */
    int CHAT_MESSAGE_SEND = 1;
    /**
     * The constant ChatMessage.
     */
    int ChatMessage = 1;
    /**
     * The constant CHAT_MESSAGE_RCV.
     */
    int CHAT_MESSAGE_RCV = 3;
    /**
     * The constant NewSeparatorMessage.
     */
    int NewSeparatorMessage = 4;
    /**
     * The constant CHAT_MESSAGE_SEND_AUDIO.
     */
    int CHAT_MESSAGE_SEND_AUDIO = 5;
    /**
     * The constant CHAT_MESSAGE_RCV_AUDIO.
     */
    int CHAT_MESSAGE_RCV_AUDIO = 6;
    /**
     * The constant CHAT_MESSAGE_SEND_LOCATION.
     */
    int CHAT_MESSAGE_SEND_LOCATION = 7;
    /**
     * The constant postHeader.
     */
    int postHeader = 8;
    /**
     * The constant CHAT_MESSAGE_SEND_PHOTO.
     */
    int CHAT_MESSAGE_SEND_PHOTO = 9;
    /**
     * The constant CHAT_MESSAGE_RCV_PHOTO.
     */
    int CHAT_MESSAGE_RCV_PHOTO = 10;
    /**
     * The constant CHAT_MESSAGE_SEND_CONTACT.
     */
    int CHAT_MESSAGE_SEND_CONTACT = 11;
    /**
     * The constant CHAT_MESSAGE_RCV_CONTACT.
     */
    int CHAT_MESSAGE_RCV_CONTACT = 12;
    /**
     * The constant CHAT_MESSAGE_SEND_POST.
     */
    int CHAT_MESSAGE_SEND_POST = 13;
    /**
     * The constant CHAT_MESSAGE_RCV_POST.
     */
    int CHAT_MESSAGE_RCV_POST = 14;
    /**
     * The constant CHAT_MESSAGE_RCV_LOCATION.
     */
    int CHAT_MESSAGE_RCV_LOCATION = 15;
    /**
     * The constant postMessage.
     */
    int postMessage = 16;
    /**
     * The constant spamMessage.
     */
    int spamMessage = 32;
    /**
     * The constant CHAT_MESSAGE_SEND_VIDEO.
     */
    int CHAT_MESSAGE_SEND_VIDEO = 17;
    /**
     * The constant CHAT_MESSAGE_RCV_VIDEO.
     */
    int CHAT_MESSAGE_RCV_VIDEO = 18;
    /**
     * The constant NoteMessage.
     */
    int NoteMessage = 64;
    /**
     * The constant SIZE.
     */
    int SIZE = 65;
    /**
     * The constant SeparatorMessage.
     */
    int SeparatorMessage = 2;
}

/*
 * Immutable event carrying one RenvetoMessage, set at construction; the getter returns the same
 * reference it was given.
 */
package com.synozo.android.events;

import com.synozo.android.beans.RenvetoMessage;

public class MessageUpdateEvent {

    private final RenvetoMessage renvetoMessage;

    public MessageUpdateEvent(RenvetoMessage renvetoMessage) {
        this.renvetoMessage = renvetoMessage;
    }

    public RenvetoMessage getRenvetoMessage() {
        return renvetoMessage;
    }
}

/*
 * Immutable event carrying whether a call is in progress, fixed once at construction.
 */
package com.synozo.android.events;

public class CallStateEvent {

    private final boolean callInProcess;

    public CallStateEvent(boolean callInProcess) {
        this.callInProcess = callInProcess;
    }

    public boolean isCallInProcess() {
        return callInProcess;
    }
}

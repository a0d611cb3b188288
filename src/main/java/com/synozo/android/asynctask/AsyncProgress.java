package com.synozo.android.asynctask;

/**
 * One progress update of a task: a percentage (-1 when only the status changes) and a status
 * text (null to keep the current one).
 */
public class AsyncProgress {

    private final int progress;
    private final String status;

    public AsyncProgress(String status) {
        this(-1, status);
    }

    public AsyncProgress(int progress, String status) {
        this.progress = progress;
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public String getStatus() {
        return status;
    }
}

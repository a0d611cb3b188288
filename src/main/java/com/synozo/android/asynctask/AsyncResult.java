/*
 * Carries the outcome of a background task back to the UI side: a success flag, a cancelled flag,
 * an optional error text and a Bundle of Serializable extras keyed by string.
 */
package com.synozo.android.asynctask;

import android.os.Bundle;

import java.io.Serializable;

public class AsyncResult implements Serializable {	
	private static final long serialVersionUID = -8601012355362265376L;
	
    private boolean success;
    private String errorDescription;
    private Bundle extras;
    private boolean cancelled = false;

    public AsyncResult(boolean success, boolean cancelled, String errorDescription, Bundle extras) {
        this.cancelled = cancelled;
        this.success = success;
        this.errorDescription = errorDescription;
        this.extras = extras;
    }

    /**
     * The default is a success with no error text and an empty extras Bundle, so setExtra can be
     * called right away.
     */
    public AsyncResult() {
        this(true, false, null, new Bundle());
    }

    public AsyncResult(boolean success) {
        this(success, false, null, new Bundle());
    }

    public AsyncResult(boolean success, String errorDescription) {
		this(success, false, errorDescription, new Bundle());
	}

    /**
     * The copy shares the template's extras Bundle instead of duplicating it, so extras set
     * through either object are seen by both.
     */
    public AsyncResult(AsyncResult template) {
        this(template.success, template.cancelled, template.errorDescription, template.extras);
    }

    /**
     * Merges the template's extras into this object's Bundle. Keys present in both end up with the
     * template's value, and the template is left unchanged.
     */
    public void copyExtras(AsyncResult template) {
        extras.putAll(template.extras);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public Serializable getExtra(String key) {
        return extras.getSerializable(key);
    }

    public void setExtra(String key, Serializable value) {
        extras.putSerializable(key, value);
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }
}

/*
 * Specializes the base task for server calls. The final doInBackground first checks connectivity,
 * then delegates to doServerTaskInBackground and turns a ServerException into a failed result. The
 * base class's callbacks are sealed here and forwarded to onServerError, onServerSuccess and
 * onServerResult, which subclasses override instead. A RenvetoException is not caught here. It
 * propagates to the base class, which logs it and returns a failed result carrying the exception
 * text.
 */
package com.synozo.android.asynctask;

import android.content.Context;

import com.synozo.android.R;
import com.synozo.android.exceptions.RenvetoException;
import com.synozo.android.exceptions.ServerException;
import com.synozo.android.utils.ConnectivityUtility;
import com.synozo.android.utils.LogUtility;

import java.util.Map;

public abstract class AsyncServerTask<T extends Context> extends RenvetoAsyncTask<T> {
	public AsyncServerTask(T context, boolean showError, boolean showLoader, boolean closeContextOnError,
			String progressDialogTitle, String progressDialogMessage) {
		super(context, showError, showLoader, closeContextOnError, progressDialogTitle, progressDialogMessage);
	}

	public AsyncServerTask(T context, boolean showError, boolean showLoader, boolean closeContextOnError,
			String progressDialogMessage) {
		super(context, showError, showLoader, closeContextOnError, progressDialogMessage);
	}

	public AsyncServerTask(T context, boolean showError, boolean showLoader, boolean closeContextOnError) {
		super(context, showError, showLoader, closeContextOnError);
	}

	public AsyncServerTask(T context, boolean showError, boolean showLoader) {
		super(context, showError, showLoader);
	}

	public AsyncServerTask(T context) {
		super(context);
	}

	/**
	 * Implemented by subclasses. It runs on the background thread only after the connectivity
	 * check passes, and its result is returned unchanged.
	 */
	protected abstract AsyncResult doServerTaskInBackground(Map<String, Object> args)
			throws ServerException, RenvetoException;
	
	protected void onServerError(String errorDescription){
		
	}
	
	protected void onServerSuccess(AsyncResult result){
		
	}
	
	protected void onServerResult(AsyncResult result){
		
	}

	@Override
	protected final void onError(String errorDescription) {
		this.onServerError(errorDescription);
	}
	
	@Override
	protected final void onSuccess(AsyncResult result) {
		this.onServerSuccess(result);
	}
	
	@Override
	protected final void onResult(AsyncResult result) {
		this.onServerResult(result);
	}
	
	@Override
	protected final AsyncResult doInBackground(Map<String, Object> args)
			throws RenvetoException {

		T context = getContext();
		
		// With no context the connectivity check is skipped and the server task still runs. With a
		// context but no connection the server task is never called, and the failure carries the
		// no-wifi text.
		if (context != null && !ConnectivityUtility.getInstance().canConnectToInternet(context)) {
			return (new AsyncResult(false, context.getText(R.string.ERROR_NO_WIFI).toString()));
		}
		
		try {
			return this.doServerTaskInBackground(args);
		} catch (ServerException e) {
			LogUtility.error(getClass().toString(), "Error occured while performing server task", e);
		} 
		// Reached only after a ServerException. Its details go to the log only, and the result
		// carries the fixed dropped-connection text while the context is still available.
		return (new AsyncResult(false,
				context != null ? context.getText(R.string.ERROR_CONNECTION_DROPPED).toString() : null));
	}
	
}

/*
 * Base AsyncTask that runs one background step on a map of arguments and reports an AsyncResult
 * back on the UI thread. onPreExecute can open a progress dialog against the weakly held context.
 * The final varargs doInBackground calls the subclass's single-map doInBackground and turns any
 * exception into a failed result. onPostExecute starts a joined follow-up task, then calls
 * onResult, the result listener and onSuccess or onError, and finally hides the dialog. The
 * dialog, its cancel behaviour and the executing and finished flags are shared across these steps,
 * and join must be called before the background step finishes.
 */
package com.synozo.android.asynctask;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;

import com.renveto.clientapi.bean.UserRegisterResponse;
import com.synozo.android.R;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.exceptions.AsynTaskException;
import com.synozo.android.exceptions.RenvetoException;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.LogUtility;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public abstract class RenvetoAsyncTask<T extends Context> extends AsyncTask<Map<String, Object>, AsyncProgress, AsyncResult> {

	/**
	 * cancelable and cancelListener are applied to the progress dialog when it is created, or
	 * straight away by setCancellable if the dialog already exists.
	 */
	private boolean cancelable;
	private DialogInterface.OnCancelListener cancelListener;
	private ProgressDialog progressDialog;
	private AlertDialog confirmationDialog;
	
	private boolean showLoader;
	private boolean showError;
	private boolean closeContextOnError;
	
	/**
	 * executing is true only while the background step runs. finished becomes true once that step
	 * ends, whether it returned or threw, and never resets.
	 */
	private boolean executing;
	private boolean finished;
	
	/**
	 * Set by the task that joined this one just before it starts this task, so this task's
	 * background step can read the earlier outcome.
	 */
	private AsyncResult previousTaskResult;
	
	/**
	 * Follow-up task and its arguments, started from this task's onPostExecute. A null map starts
	 * it with no arguments, which gives it an empty map in doInBackground.
	 */
	private RenvetoAsyncTask<T> joinedThread;
	private Map<String, Object> joinedArgs;
	
	private String progressDialogTitle;
	private String progressDialogMessage;
	
	/*
	 * The context is held through a weak reference so that the activity bound
	 * to the async task can be destroyed without waiting for completion of the
	 * background task.
	 */
	private WeakReference<T> weakContext;

	private OnResultListener<T> resultListener;

	public RenvetoAsyncTask(T context) {
		this(context, true, true, false);
	}

	public RenvetoAsyncTask(T context, boolean showError, boolean showLoader) {
		this(context, showError, showLoader, false);
	}

	public RenvetoAsyncTask(T context, boolean showError, boolean showLoader,
			boolean closeContextOnError) {
		this(context, showError, showLoader, closeContextOnError, null);
	}
	
	public RenvetoAsyncTask(T context, boolean showError, boolean showLoader, boolean closeContextOnError, String progressDialogMessage) {
		this(context, showError, showLoader, closeContextOnError, null, progressDialogMessage);
	}
	
	/**
	 * A null title becomes an empty string. A null message becomes the please-wait resource text,
	 * which needs a non-null context at construction time.
	 */
	public RenvetoAsyncTask(T context, boolean showError, boolean showLoader, boolean closeContextOnError, String progressDialogTitle, String progressDialogMessage) {
		super();

		weakContext = new WeakReference<T>(context);
		this.showError = showError;
		this.showLoader = showLoader;
		this.closeContextOnError = closeContextOnError;
		
		this.progressDialogTitle = progressDialogTitle == null ? "" : progressDialogTitle;
		this.progressDialogMessage = progressDialogMessage == null ? context.getText(R.string.MESSAGE_PLEASE_WAIT).toString() : progressDialogMessage;
	}

	/**
	 * The caller must pass a context of type T, because erasure means the cast is not checked
	 * here.
	 */
	@SuppressWarnings("unchecked")
	public void setContext(Context context) {
		weakContext = new WeakReference<T>((T) context);
	}

	/**
	 * Returns null once the referenced context has been collected or if no reference is set.
	 * Callers in this class check for null before touching dialogs.
	 */
	@SuppressWarnings("unchecked")
	public T getContext() {
		Context context = null;

		if (weakContext != null) {
			context = weakContext.get();

			if (context == null) {
				LogUtility.info(
						this.getClass().toString(),
						"Activity bound to async task has been destroyed, returning <null> reference");
			}
		}

		return (T) context;
	}

	protected void setCancellable(final boolean cancelable,
			final boolean confirm, final String confirmationMessage) {
		setCancellable(cancelable, confirm, confirmationMessage, false);
	}

	/**
	 * With confirm set, cancelling the progress dialog opens a Yes/No confirmation, plus Hide when
	 * threeButton is set, instead of cancelling at once. This only happens when the context is an
	 * Activity. Otherwise a cancel press with confirm does nothing further.
	 */
	protected void setCancellable(final boolean cancelable, final boolean confirm, final String confirmationMessage, final boolean threeButton) {
		this.cancelable = cancelable;

		if (cancelable) {
			cancelListener = new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (confirm) {
						final T context = getContext();

						if (context instanceof Activity) {
							DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// cancel(false) lets a running background step finish without
									// interrupting its thread. AsyncTask then calls onCancelled
									// instead of onPostExecute.
									cancel(false);
								}
							};

							DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Cancelling the progress dialog has already closed it, so
									// declining the confirmation shows it again.
									progressDialog.show();
								}
							};
							
							DialogInterface.OnClickListener hideListener = null;
							String hideText = null;
							
							if(threeButton){
								hideText = "Hide"; 
								// Hide leaves the progress dialog closed while the task keeps
								// running.
								hideListener = new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										//do nothing
									}
								};
							}

							confirmationDialog = AlertDialogAndNotificationUtility
									.showConfirmationDialog((Activity) context,
											confirmationMessage, "Yes", "No", hideText,
											yesListener, noListener, hideListener,
											"", false);
						}
					} else {
						cancel(false);
					}
				}
			};
		}

		// If the dialog already exists it is updated now. Otherwise these values are picked up
		// when showProgressDialog creates it.
		if (progressDialog != null) {
			progressDialog.setCancelable(cancelable);
			progressDialog.setOnCancelListener(cancelListener);
		}
	}

	protected void setCancellable(final boolean cancelable) {
		setCancellable(cancelable, false, null);
	}

	public ProgressDialog showProgressDialog(T context) {
		// The dialog is created once per task and then reused. hideProgressDialog clears it, so
		// the next call builds a fresh indeterminate dialog.
		if (progressDialog == null) {
			progressDialog = ProgressDialog
					.show(context,
							progressDialogTitle,
							progressDialogMessage,
							true, cancelable, cancelListener);
			
			//Ignore the search key.
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			    @Override
			    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			            // Only the first press of the search key is consumed. Repeats, with a
			            // repeat count above zero, fall through to normal handling.
			            if (event.getRepeatCount() == 0) {
			                return true; // Pretend we processed it
			            }
			        }
			        return false; // Any other keys are still processed as normal
			    }
			});
		} else {
			progressDialog.show();
		}

		return progressDialog;
	}

	public void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	public void setProgressInfo(String title, String message) {
		// Does nothing while no dialog exists, so in that case the stored title and message stay
		// unchanged too.
		if (progressDialog != null) {
			progressDialogTitle = title;
			progressDialogMessage = message;
			progressDialog.setTitle(progressDialogTitle);
			progressDialog.setMessage(progressDialogMessage);
		}
	}

	public void execute() {
		super.execute();
	}

	public void execute(Map<String, Object> args) {
		super.execute(args);
	}

	/**
	 * Wraps the single value in an argument map under the key id.
	 */
	public void execute(String param) {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("id", param);
		super.execute(args);
	}

	public void join(RenvetoAsyncTask<T> joinedThread) {
		join(joinedThread, null);
	}

	/**
	 * Throws once the background step has finished, including the gap before onPostExecute runs.
	 */
	public void join(RenvetoAsyncTask<T> joinedThread, Map<String, Object> joinedArgs) {
		if(finished){
			throw new AsynTaskException("Joining can not be done after background process completion");
		}
		
		this.joinedThread = joinedThread;
		this.joinedArgs = joinedArgs;
	}	

	/**
	 * Runs on the UI thread before the background step. The loader is shown only while the context
	 * is still alive, and onBeforeExecute runs either way.
	 */
	@Override
	protected final void onPreExecute() {
		if (this.showLoader) {
			final T context = getContext();
			
			if (context != null) {
				this.showProgressDialog(context);
			}
		}
		
		onBeforeExecute();
	}
	
	protected void onBeforeExecute(){
	
	}

	@Override
	protected final AsyncResult doInBackground(Map<String, Object>... params) {
		try {
			executing = true;
			// Only the first map is used. With no arguments at all, the subclass receives a new
			// empty map.
			return doInBackground(params != null && params.length > 0 ? params[0] : new HashMap<String, Object>());
		} catch(Exception e) {
			LogUtility.error(getClass().toString(), "Error executing async task: " + e);
			LogUtility.error(getClass().toString(), "Error executing async task", e);
			return new AsyncResult(false, "An Error Occured : " + e);
		} finally {
			executing = false;
			finished = true;
		}
	}

	/**
	 * The default does no work and reports success. Subclasses override this single-map form,
	 * since the varargs one is final.
	 */
	protected AsyncResult doInBackground(Map<String, Object> args) throws RenvetoException {
		return new AsyncResult(true);
	}
	
	protected void onExecutionCancelled(){
		
	}
	
	/**
	 * AsyncTask calls this instead of onPostExecute after cancel, so none of the result hooks run
	 * for a cancelled task.
	 */
	@Override
	protected final void onCancelled() {
		onExecutionCancelled();
	}

	@Override
	protected final void onProgressUpdate(AsyncProgress... progress) {
		for (AsyncProgress asyncProgress : progress) {
			this.onProgressUpdate(asyncProgress);
		}
	}

	@Override
	protected final void onPostExecute(AsyncResult result) {
		boolean hideLoader = true;
		
		T context = getContext();

		// Example: this task shows a loader with an open dialog, and the joined task also wants
		// one. The joined task's showLoader is forced to false, so its onPreExecute, run inside
		// execute, opens no dialog. The dialog is then handed over, showLoader is set back to
		// true, and the message switches to the joined task's text. If the joined task wants no
		// loader, its flag stays false and this task hides its own dialog as usual.
		if (joinedThread != null) {
			boolean joinedShowLoader = joinedThread.showLoader;
			/* If this task already shows the loader, the joined task does not
			 * open its own one; the dialog is handed over to it below.
			 */ 
			joinedThread.showLoader = !(this.showLoader && this.progressDialog != null) && joinedShowLoader;

			// Set before execute so the joined task's background step can read this result.
			joinedThread.setPreviousTaskResult(result);

			// The joined task starts before this task's onResult, listener and success or error
			// hooks run.
			if (joinedArgs != null) {
				joinedThread.execute(joinedArgs);
			} else {
				joinedThread.execute();
			}
			
			if(this.showLoader && joinedShowLoader && this.progressDialog != null){
				joinedThread.progressDialog = this.progressDialog;				
				joinedThread.showLoader = true;
				joinedThread.progressDialog.setMessage(joinedThread.progressDialogMessage);
				
				//Do not hide progress dialog as it will be passed to joined thread.
				hideLoader = false;
			}
		}

		onResult(result);

		if (resultListener != null) {
			resultListener.onResult(this, result);
		}

		// A confirmation still open from a cancel press is closed now that the task has completed.
		if (confirmationDialog != null && confirmationDialog.isShowing()) {
			confirmationDialog.dismiss();
		}

		if (result.isSuccess()) {
			onSuccess(result);
		} else {
    		// The error dialog needs an Activity context. With a collected or non-Activity
    		// context, only onError is called.
    		if(showError) {
				showError(context, result.getErrorDescription(), closeContextOnError);
    		}
			onError(result.getErrorDescription());
		}

		// The dialog is kept when it was handed to a joined task, and left alone when the context
		// is gone.
		if (this.showLoader && hideLoader && context != null) {
			this.hideProgressDialog();
		}
	}

	/**
	 * Shows error dialog or notification in Android.
	 */
	protected void showError(Context context, String errorMessage, boolean closeContext) {
		// Nothing is shown unless the context is an Activity. closeContext is passed through to
		// the dialog utility unchanged.
		if (context != null && context instanceof Activity) {
			AlertDialogAndNotificationUtility.showDialogOrNotification(context, 
					context.getText(R.string.HEADING_ERROR).toString(),
					errorMessage, closeContext);
			
		}
	}

	protected void onError(String errorDescription) {
	}

	protected void onSuccess(AsyncResult result){
		
	}
	
	protected void onResult(AsyncResult result) {

	}

	/**
	 * A progress of -1 leaves the bar unchanged, and a null status leaves the message unchanged.
	 * Updates are dropped when no dialog exists.
	 */
	protected void onProgressUpdate(AsyncProgress progress) {
		if (progressDialog != null) {
			if (progress.getProgress() != -1) {
				progressDialog.setProgress(progress.getProgress());
			}

			if (progress.getStatus() != null) {
				progressDialog.setMessage(progress.getStatus());
			}
		}
	}

	protected void publishProgress(int percentage, String status) {
		this.publishProgress(new AsyncProgress(percentage, status));
	}

	protected void publishProgress(String message) {
		this.publishProgress(new AsyncProgress(message));
	}

	/**
	 * Reuses the current dialog message as the status, so a bare percentage does not replace the
	 * message text.
	 */
	protected void publishProgress(int percentage) {
		this.publishProgress(new AsyncProgress(percentage, progressDialogMessage));
	}

	/**
	 * Both read from the ApplicationStateData singleton, so every task sees the same login and
	 * database adapter.
	 */
	protected UserRegisterResponse getLogin() {
		return getApplicationStateData().getLogin();
	}

	protected DBAdapter getDbAdapter() {
		return getApplicationStateData().getDBAdapter();
	}

	public ApplicationStateData getApplicationStateData() {
		return ApplicationStateData.getInstance();
	}

	public boolean isShowError() {
		return showError;
	}

	public void setShowError(boolean showError) {
		this.showError = showError;
	}

	public boolean isShowLoader() {
		return showLoader;
	}

	public void setShowLoader(boolean showLoader) {
		this.showLoader = showLoader;
	}

	public boolean isCloseContextOnError() {
		return closeContextOnError;
	}

	public void setCloseContextOnError(boolean closeContextOnError) {
		this.closeContextOnError = closeContextOnError;
	}

	public AsyncResult getPreviousTaskResult() {
		return previousTaskResult;
	}

	/**
	 * Private, so only the joining task calls it, from its onPostExecute, through class-level
	 * access.
	 */
	private void setPreviousTaskResult(AsyncResult previousTaskResult) {
		this.previousTaskResult = previousTaskResult;
	}

	public boolean isExecuting() {
		return executing;
	}
	
	public boolean isFinished() {
		return finished;
	}

	/**
	 * The listener is called in onPostExecute after onResult and before onSuccess or onError. A
	 * task holds one listener, and a later call replaces it.
	 */
	public void setOnResultListener(final OnResultListener<T> resultListener) {
		this.resultListener = resultListener;
	}

	public interface OnResultListener<T extends Context> {
		public void onResult(RenvetoAsyncTask<T> task,
				AsyncResult result);
	}
}

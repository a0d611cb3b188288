/*
 * A settings row whose dialog, when closed, either passes the result to a registered callback or,
 * when no callback is set and the user confirmed, clears all conversations in a background task
 * behind a "please wait" dialog. Construction reads custom styled attributes for a title colour
 * and a row background colour. The title is rewrapped in a colour span only when the colour
 * attribute is present. The background is applied each time the row view is bound, and show()
 * opens the dialog from code.
 */
package com.synozo.android.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.DialogPreference;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.synozo.android.R;

import java.lang.ref.WeakReference;

public class CustomDialogPreference extends DialogPreference {
	/**
	 * Title text colour, white when the attribute is absent; it is only used for the span built in
	 * init.
	 */
	private int color;
	/**
	 * Row background, taken from the attribute or else the app's window background colour
	 * resource.
	 */
	private int backgroundColor;

	/**
	 * Created in the task's onPreExecute and dismissed in its onPostExecute; it is held on the
	 * outer preference so both steps reach the same instance.
	 */
	private ProgressDialog dialog;

	private CharSequence mTitle;

	public interface CustomDialgCallback {
	    void onDialogClosed(boolean positiveResult);
	}

	/**
	 * When set, this replaces the built-in handling entirely, so the clear-conversations task no
	 * longer runs, even on a positive result.
	 */
	private CustomDialgCallback callback;

	public CustomDialogPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs);
	}

	public CustomDialogPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public CustomDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (callback != null) {
			callback.onDialogClosed(positiveResult);
		}
		else {
			if(positiveResult) {
				new ClearConversationTask(getContext()).execute();
			}
		}
	}
	
	@Override
	public void onBindView(View view) {
		super.onBindView(view);
		
		// Set on every bind so the colour is present whenever the row view is (re)bound.
		view.setBackgroundColor(backgroundColor);
	}

	private void init(Context context, AttributeSet attrs) {
		TypedArray a = context.getTheme().obtainStyledAttributes(
				attrs,
				R.styleable.RenvetoPreference,
				0, 0);
		
		try {
			// index 1: title color, index 0: background color
			color = a.getColor(R.styleable.RenvetoPreference_prefTitleColor, Color.WHITE);
			backgroundColor = a.getColor(R.styleable.RenvetoPreference_prefBackgroundColor, ContextCompat.getColor(getContext(), R.color.renveto_window_background_color));
			// Recolours only when the title colour attribute is set and there is a title.
			if(a.hasValue(R.styleable.RenvetoPreference_prefTitleColor) && getTitle() != null) {
				mTitle = getTitle();
				
				// Copies the title into a plain String, dropping any existing spans, so that one
				// colour span can cover its whole length.
				String subStr = mTitle.subSequence(0, mTitle.length()).toString();
				Spannable spanText = new SpannableString(subStr);
				spanText.setSpan(new ForegroundColorSpan(color), 0, spanText.length(), 0);
				setTitle(spanText);
			}
		} finally {
			a.recycle();
		}
	}

	public void setCallback(CustomDialgCallback callback) {
		this.callback = callback;
	}

	public void show() {
		// A null bundle means there is no saved dialog state to restore.
		showDialog(null);
	}

	private class ClearConversationTask extends AsyncTask<Void, Void, Void> {

		private WeakReference<Context> mContext;

		public ClearConversationTask(Context context) {
			mContext = new WeakReference<Context>(context);
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			dialog = new ProgressDialog(mContext.get());
			dialog.setMessage(mContext.get().getString(R.string.MESSAGE_PLEASE_WAIT));
			dialog.setCanceledOnTouchOutside(false);

			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the main thread and uses the preference's own context rather than the weak
			// reference.
			RenvetoManager.clearAllConversations(getContext());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Only dismisses a dialog that exists and is still on screen.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}

	}
}

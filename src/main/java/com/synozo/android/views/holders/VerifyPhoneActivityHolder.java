/*
 * Binds the phone-verification screen: it finds the main layout, the progress layout and the
 * number label, builds a spinner adapter from the CountryList array resource, and attaches a
 * QuickAction to the infoTV view. The Context is kept only through a WeakReference, and the device
 * locale is fetched while the views are being set up.
 */
package com.synozo.android.views.holders;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synozo.android.R;
import com.synozo.android.utils.DeviceInfoUtil;
import com.synozo.android.views.quickaction.QuickAction;

import java.lang.ref.WeakReference;

public class VerifyPhoneActivityHolder {

	private ViewGroup mainLayout;
	private TextView verifyNumber;
	private ProgressDialog dialog;
	private RelativeLayout relativelayoutProgress;
	private ArrayAdapter<CharSequence> adapter;
	private QuickAction qAction;
	private WeakReference<Context> mContext;
	private Handler handler;
	private String countryCode;
	private String formattedNumber;
	private boolean countryChanged = false;
	private boolean countryCodeChanged = false;

	public VerifyPhoneActivityHolder(Context context) {
		mContext = new WeakReference<>(context);
		// The Context is cast to Activity, so passing any other kind of Context throws
		// ClassCastException here.
		setViews((Activity) context);
	}

	public void setViews(Activity activity) {
		mainLayout = (ViewGroup) activity.findViewById(R.id.mainLayout);
		relativelayoutProgress = (RelativeLayout) activity.findViewById(R.id.relativelayout_progress);
		verifyNumber = (TextView) activity.findViewById(R.id.verifyNumber);
		adapter = ArrayAdapter.createFromResource(activity,
				R.array.CountryList, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		qAction = new QuickAction(activity, R.id.infoTV);
		// The locale returned by this call is not stored, so it is made here only for whatever the
		// call does itself.
		DeviceInfoUtil.getCurrentLocale(activity);
	}

	public ViewGroup getMainLayout() {
		return mainLayout;
	}

	public void setMainLayout(ViewGroup mainLayout) {
		this.mainLayout = mainLayout;
	}
}

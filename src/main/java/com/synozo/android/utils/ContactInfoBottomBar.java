package com.synozo.android.utils;

import android.view.View;

public interface ContactInfoBottomBar {
	public void	showMedia(View v);
	public void	showInformation(View v);
	public void	showLocation(View v);
}

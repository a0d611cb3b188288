/*
 * Click handlers, each taking the clicked View, that switch chats between all, flag, media and
 * location filters.
 */
package com.synozo.android.utils;

import android.view.View;

public interface ChatFilterActionBar {
	public void	showAll(View v);
	public void	showFlag(View v);
	public void	showMedia(View v);
	public void	showLocation(View v);
}

package com.synozo.android.utils;

import android.view.View;

public interface ContactsBottomBar{
	public void openAllContacts(View v);
	public void openRenvetoContacts(View v);
}

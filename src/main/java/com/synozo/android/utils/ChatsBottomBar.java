/*
 * Click handlers, each taking the clicked View, for opening chats or favourites.
 */
package com.synozo.android.utils;

import android.view.View;

public interface ChatsBottomBar{
	public void openChats(View v);
	public void openFavourites(View v);
}

/*
 * Contract for per-type row renderers: given the position, view type, recycled row and data
 * object, return the row view to show.
 */
package com.synozo.android.adpaters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.synozo.android.beans.ChatWindow;

public interface DelegateAdapter 
{
	 View getView(int position, int viewType, View row, ViewGroup parent, LayoutInflater layoutInflater, Object object, ChatWindow.ChatType chatType, boolean hasChatPrivilege);
}

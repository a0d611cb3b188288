/*
 * Click handlers for the bottom toolbar, each taking the clicked View.
 */
package com.synozo.android.generic;

import android.view.View;

public interface IMainToolBarBottom {

	public void newPost(View view);

	public void myPosts(View view);

	public void searchPosts(View view);

	public void openChats(View view);

	public void allPosts(View view);

}

/*
 * Declares the posting operations a client can call; each method takes a Request and a
 * RenvetoResponseHandler and returns void, so any result reaches the caller only through the
 * handler.
 */
package com.renveto.posting.clientapi;

import com.renveto.clientapi.RenvetoResponseHandler;
import com.renveto.clientapi.bean.Request;

public interface PostingAPI {

	public void getCategories(Request request,RenvetoResponseHandler handler);
	
	public void addNewPost(Request request,RenvetoResponseHandler handler);
	
	public void findPosts(Request request,RenvetoResponseHandler handler);
	
	public void reactToPost(Request request,RenvetoResponseHandler handler);
	
	public void updatePostStatus(Request request,RenvetoResponseHandler handler);
	
	public void updatePost(Request request,RenvetoResponseHandler handler);
	
	public void getPostDetails(Request request,RenvetoResponseHandler handler);
	
	public void uploadPosters(Request request,RenvetoResponseHandler handler);
	
	public void getPosterInfo(Request request,RenvetoResponseHandler handler);
	
	public void postAnswer(Request request,RenvetoResponseHandler handler);
}

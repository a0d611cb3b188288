/*
 * Maps each posting operation onto a server endpoint by appending a fixed "posts/..." segment to
 * the context path held by BaseAPI, then hands the request, the handler and the expected response
 * class to an inherited send helper. Nine of the ten operations go through sendJsonRequest;
 * uploadPosters alone goes through uploadFile. No method here inspects the request or the decoded
 * result, so whatever the helper produces is what the handler receives.
 */
package com.renveto.posting.clientapi;

import android.content.Context;

import com.renveto.clientapi.BaseAPI;
import com.renveto.clientapi.RenvetoResponseHandler;
import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.Request;
import com.renveto.posting.clientapi.beans.response.CategoryListResponse;
import com.renveto.posting.clientapi.beans.response.FindPostResponse;
import com.renveto.posting.clientapi.beans.response.NewPostResponse;
import com.renveto.posting.clientapi.beans.response.PostAnswerResponse;
import com.renveto.posting.clientapi.beans.response.PostDetailResponse;
import com.renveto.posting.clientapi.beans.response.PosterProfileResponse;
import com.renveto.posting.clientapi.beans.response.UploadResponse;
import com.renveto.security.SecureKeyManager;

public class PostingAPIImpl extends BaseAPI implements PostingAPI{

	/**
	 * All four arguments go straight to BaseAPI; since the paths below are built by plain
	 * concatenation, a context path such as "/api/" gives "/api/posts/find", while one without the
	 * trailing slash would give "/apiposts/find".
	 */
	public PostingAPIImpl(String host, String contextPath, SecureKeyManager.Environment env,Context context) {
		super(host, contextPath, env,context);	
	}

	@Override
	public void getCategories(Request request, RenvetoResponseHandler handler) {
		sendJsonRequest(getContextPath()+"posts/categories", request, handler,CategoryListResponse.class);
	}

	@Override
	public void addNewPost(Request request, RenvetoResponseHandler handler) {
		sendJsonRequest(getContextPath()+"posts/add", request, handler,NewPostResponse.class);
	}

	@Override
	public void findPosts(Request request,RenvetoResponseHandler handler) {
		sendJsonRequest(getContextPath()+"posts/find",request,handler,FindPostResponse.class);
	}

	/**
	 * Decoded only as BaseResponse, so the handler gets status and message but no post-specific
	 * fields.
	 */
	@Override
	public void reactToPost(Request request, RenvetoResponseHandler handler) {
		sendJsonRequest(getContextPath()+"posts/react",request,handler,BaseResponse.class);
	}

	/**
	 * Decoded as NewPostResponse, the same shape as adding a post, so a post_id can come back with
	 * the status.
	 */
	@Override
	public void updatePostStatus(Request request, RenvetoResponseHandler handler) {
		sendJsonRequest(getContextPath()+"posts/update_status",request,handler,NewPostResponse.class);
	}

	/**
	 * Like reactToPost, only the base status and message are decoded.
	 */
	@Override
	public void updatePost(Request request, RenvetoResponseHandler handler) {
		sendJsonRequest(getContextPath()+"posts/update",request,handler,BaseResponse.class);
	}

	@Override
	public void getPostDetails(Request request,
			RenvetoResponseHandler handler) {
		sendJsonRequest(getContextPath()+"posts/detail",request,handler,PostDetailResponse.class);
	}

	/**
	 * Uses uploadFile instead of a JSON body; UploadPostImagesRequest, which builds a multipart
	 * value map through FormInfo, is the request type shaped for this call.
	 */
	@Override
	public void uploadPosters(Request request, RenvetoResponseHandler handler) {
		uploadFile(getContextPath()+"posts/upload_posters",request,handler , UploadResponse.class);
	}

	@Override
	public void getPosterInfo(Request request, RenvetoResponseHandler handler) {
		sendJsonRequest(getContextPath()+"posts/poster",request,handler ,PosterProfileResponse.class);
	}

	@Override
	public void postAnswer(Request request, RenvetoResponseHandler handler) {
		sendJsonRequest(getContextPath()+"posts/answer",request,handler ,PostAnswerResponse.class);
	}
}
